// Stand-in for the app's back end at R.string.server_url, which can't be had here: a small HTTP
// server on loopback that does the back end's work on what the app sends, sharing the app's
// EncryptionUtilities. Start: mvn -q -o exec:java -Dexec.mainClass=com.garbevia.standin.AppServer
// -Dexec.args="<data folder> [port, 8080 as in server_url]"
//
// Data folder (plain text; the server encrypts what it sends, as the app expects it):
//   tags/<table>.csv         RFID tag list: rfidtag,email,pin,status,emailfreq,declined
//   storedvalue/<table>.csv  stored-value list: rfidtag,email,pin,status,emailfreq,declined,
//                            token_counter,token_type,token_value,loaded_funds,sv_pin,sv_email,cc_type
//   ccinfo/<table>.csv       card holders: lastfour,lastname,email
//   declined_cards.txt       card numbers the server declines, one a line
//   transactions.xml         written: every transaction received, decrypted, one after another
// <table> is GeneralUtilities.getRFIDTableName(event) (getCCInfoTableName for ccinfo).
//
// Approval rule: voids and e-mail-only records are accepted. A card is declined when its number
// (for chip and tap sales the one in the chip's message) is in declined_cards.txt or fails the Luhn check. A wristband (RFIDTAG) is declined when it is
// in neither list of the event, is de-registered (status 0) or marked declined there, its PIN (when the sale carries one and
// the list has one) differs, or the sale charges loaded funds beyond the tag's loaded_funds. Cash
// is accepted. Real-time sales get "APPROVED"/"DECLINED" (chip sales with ",emvData:<issuer
// data>"), queued uploads (RealTime OFF) get "<TransactionID>:APPROVED"/"<TransactionID>:DECLINED".
package com.garbevia.standin;

import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.XMLParser;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppServer {

    private final File dataDir;
    private final HttpServer server;
    private final EncryptionUtilities eu = new EncryptionUtilities();
    private final XMLParser parser = XMLParser.getInstance();
    /** every transaction received, decrypted */
    public final List<String> transactions = Collections.synchronizedList(new ArrayList<String>());

    public AppServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // the JDK server decodes chunked request bodies (Volley sends them so)
        server.createContext("/Poke", exchange -> reply(exchange, "TUANIS"));
        server.createContext("/TransactionHandler", handler(this::transaction));
        server.createContext("/DeclinedCardList", handler(this::declinedCards));
        server.createContext("/RFIDTagTabletServlet", handler(p -> list(p, "tags", new int[]{1, 2}, -1)));
        server.createContext("/RFIDTagAndTokensTabletServlet", handler(p -> list(p, "storedvalue", new int[]{1, 2}, 10)));
        server.createContext("/CreditCardInfoServlet", handler(this::ccInfo));
        server.createContext("/StoredValueTagInfo", handler(this::storedValueInfo));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new AppServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080).start();
        System.out.println("App server stand-in on http://127.0.0.1:" + (args.length > 1 ? args[1] : "8080"));
    }

    private interface Answer {
        String answer(Map<String, String> params) throws IOException;
    }

    /** Query and form fields in, text out. */
    private HttpHandler handler(Answer answer) {
        return exchange -> {
            Map<String, String> params = new HashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), params);
            parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            reply(exchange, answer.answer(params));
        };
    }

    private static void parse(String form, Map<String, String> params) {
        if (form == null) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** null for text that is not cipher text of that key */
    private String decrypt(String text, int key) {
        try {
            return eu.decrypt(text, key);
        } catch (LinkageError noAndroidLog) {
            // outside Android, logging the failure has no log to write to
            return null;
        }
    }

    private String transaction(Map<String, String> params) throws IOException {
        String xml = decrypt(params.get("transactionData"), 2);
        if (xml == null) {
            return "ERROR: TRANSACTION NOT LOGGED";
        }
        transactions.add(xml);
        try (Writer w = new FileWriter(new File(dataDir, "transactions.xml"), StandardCharsets.UTF_8, true)) {
            w.write(xml + "\n");
        }
        boolean approved = approve(xml);
        String result = approved ? "APPROVED" : "DECLINED";
        if ("OFF".equals(tag("RealTime", xml))) {
            return tag("TransactionID", xml) + ":" + result;
        }
        String epd = tag("EncryptedPaymentData", xml);
        if (epd != null && tag("emvData", epd) != null) {
            // issuer data for the chip: tag 8A, authorisation response code "00" or "05"
            byte[] issuerData = {(byte) 0x8A, 2, '0', (byte) (approved ? '0' : '5')};
            result += ",emvData:" + Base64.getEncoder().encodeToString(issuerData);
        }
        return result;
    }

    private boolean approve(String xml) throws IOException {
        String type = tag("TransactionType", xml);
        if ("VOID".equals(type) || "TO_EMAIL".equals(type)) {
            return true;
        }
        String epd = tag("EncryptedPaymentData", xml);
        String track2 = epd == null ? null : tag("encTrack2", epd);
        String number = epd == null ? null : tag("emvData", epd) != null ? chipPan(tag("emvData", epd))
                : track2 != null && !track2.isEmpty() ? swipedPan(track2) : decrypt(tag("CardNumber", epd), 1);
        if (number != null && (lines(new File(dataDir, "declined_cards.txt")).contains(number) || !luhn(number))) {
            return false;
        }
        String rfid = tag("RFIDTAG", xml);
        if (rfid != null) {
            String table = GeneralUtilities.getRFIDTableName(String.valueOf(tag("Event", xml)));
            String[] row = find(new File(dataDir, "storedvalue/" + table + ".csv"), rfid);
            row = row != null ? row : find(new File(dataDir, "tags/" + table + ".csv"), rfid);
            String pin = tag("RFIDPIN", xml);
            // a loaded-funds sale carries the stored-value PIN (column 10), any other the tag's PIN (column 2)
            String known = row == null ? null : xml.contains("<RFIDLOADEDFUNDS>") && row.length > 10 ? row[10] : row[2];
            return row != null && !"0".equals(row[3]) && !"1".equals(row[5])
                    && (pin == null || known.isEmpty() || "null".equals(known) || known.equals(decrypt(pin, 2)))
                    && (!xml.contains("<RFIDLOADEDFUNDS>") || (row.length > 9 && !"null".equals(row[9])
                    && Double.parseDouble(row[9]) >= Double.parseDouble(tag("Total", xml))));
        }
        return true;
    }

    /** the card number of a swipe's track 2 (";PAN=..."), which the BBPOS stand-in sends as plain hex */
    private static String swipedPan(String hexTrack2) {
        String track = new String(new java.math.BigInteger("10" + hexTrack2, 16).toByteArray(), StandardCharsets.ISO_8859_1);
        return track.substring(track.indexOf(';') + 1, track.indexOf('='));
    }

    /** the card number (tag 5A) of the chip's message that a chip or tap sale carries as emvData */
    private static String chipPan(String emvData) {
        byte[] m = Base64.getMimeDecoder().decode(emvData);
        for (int i = 0; i + 1 < m.length; ) {
            int tagLength = (m[i] & 0x1F) == 0x1F ? 2 : 1;
            int length = m[i + tagLength] & 0xFF;
            if (m[i] == 0x5A) {
                StringBuilder pan = new StringBuilder();
                for (int j = i + 2; j < i + 2 + length; j++) {
                    pan.append(String.format("%02X", m[j]));
                }
                return pan.toString().replace("F", "");
            }
            i += tagLength + 1 + length;
        }
        return null;
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? d : (d * 2 > 9 ? d * 2 - 9 : d * 2);
        }
        return number.matches("[0-9]{12,19}") && sum % 10 == 0;
    }

    /** JSON text of the declined card numbers, each encrypted as the app's cards are (key 1) */
    private String declinedCards(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String number : lines(new File(dataDir, "declined_cards.txt"))) {
            sb.append(eu.encrypt(number, 1)).append("\n");
        }
        return new Gson().toJson(sb.toString());
    }

    /**
     * A page of a list file changed since the tablet's timestamp: its lines with the fields at
     * key1Fields encrypted with key 1 and the one at key3Field with key 3, the whole encrypted
     * with key 1.
     */
    private String list(Map<String, String> params, String folder, int[] key1Fields, int key3Field) throws IOException {
        File file = new File(dataDir, folder + "/" + params.get("tableName") + ".csv");
        if (!params.get("tableName").matches("\\w+") || file.lastModified() <= Long.parseLong(params.get("timestamp"))) {
            return "NO UPDATES";
        }
        List<String> page = new ArrayList<>();
        for (String line : page(lines(file), 0, params)) {
            String[] fields = line.split(",", -1);
            for (int i : key1Fields) {
                fields[i] = encryptValue(fields[i], 1);
            }
            if (key3Field >= 0) {
                fields[key3Field] = encryptValue(fields[key3Field], 3);
            }
            page.add(String.join(",", fields));
        }
        return page.isEmpty() ? "NO UPDATES" : eu.encrypt(String.join("\n", page), 1);
    }

    private String encryptValue(String value, int key) {
        return value.isEmpty() || "null".equals(value) ? value : eu.encrypt(value, key);
    }

    /** card holders after the first "counter" ones: ccid (encrypted last four _ last name), email */
    private String ccInfo(Map<String, String> params) throws IOException {
        if (!params.get("tableName").matches("\\w+")) {
            return "NO UPDATES";
        }
        List<String> page = new ArrayList<>();
        for (String line : page(lines(new File(dataDir, "ccinfo/" + params.get("tableName") + ".csv")),
                Integer.parseInt(params.get("counter")), params)) {
            String[] f = line.split(",", -1);
            page.add(eu.encrypt(f[0], 1) + "_" + eu.encrypt(f[1], 1) + "," + eu.encrypt(f[2], 1));
        }
        return page.isEmpty() ? "NO UPDATES" : eu.encrypt(String.join("\n", page), 1);
    }

    private static List<String> page(List<String> lines, int skip, Map<String, String> params) {
        int size = Integer.parseInt(params.get("offset"));
        int from = Math.min(lines.size(), skip + Integer.parseInt(params.get("page")) * size);
        return lines.subList(from, Math.min(lines.size(), from + size));
    }

    private String storedValueInfo(Map<String, String> params) throws IOException {
        JsonObject reply = new JsonObject();
        String[] row = find(new File(dataDir, "storedvalue/" + GeneralUtilities.getRFIDTableName(params.get("event")) + ".csv"),
                params.get("uid"));
        reply.addProperty("code", row == null ? "NOT_FOUND" : "OK");
        if (row != null) {
            JsonObject content = new JsonObject();
            if (!"null".equals(row[9])) {
                JsonObject currency = new JsonObject();
                currency.addProperty("amountLeft", Double.parseDouble(row[9]));
                currency.addProperty("email", "null".equals(row[11]) ? "" : row[11]);
                currency.addProperty("pin", "null".equals(row[10]) ? "" : eu.encrypt(row[10], 3));
                content.add("svCurrency", currency);
            }
            if (!"null".equals(row[8])) {
                JsonObject tokens = new JsonObject();
                tokens.addProperty("value", Double.parseDouble(row[8]));
                tokens.addProperty("count", Integer.parseInt(row[6]));
                content.add("0".equals(row[7]) ? "svCashTokens" : "svItemTokens", tokens);
            }
            reply.add("content", content);
        }
        return reply.toString();
    }

    private String tag(String name, String xml) {
        return parser.getTagValue(name, xml, true);
    }

    private static List<String> lines(File file) throws IOException {
        List<String> lines = new ArrayList<>();
        if (file.isFile()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                }
            }
        }
        return lines;
    }

    /** the row of the tag, the first field matched without regard to case */
    private static String[] find(File file, String tagId) throws IOException {
        for (String line : lines(file)) {
            String[] fields = line.split(",", -1);
            if (fields[0].equalsIgnoreCase(tagId)) {
                return fields;
            }
        }
        return null;
    }
}
