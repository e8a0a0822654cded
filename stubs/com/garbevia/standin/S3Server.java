// Stand-in for Amazon S3, which can't be reached here: an HTTPS server on 127.0.0.1:443 that
// serves each sub-folder of a folder as a bucket (bestring-content for the content sync,
// bestring-releases with RELEASE/BestRingApp.apk for the app update), for the unchanged
// AmazonS3Client: ListObjects (ETag = MD5 of the file), GetObject and HEAD (Last-Modified = file
// time), HEAD on a bucket. The app's JVM reaches it with -Djdk.net.hosts.file=<file mapping
// s3.amazonaws.com and <bucket>.s3.amazonaws.com, <bucket>.s3-us-west-1.amazonaws.com to 127.0.0.1>
// and -Djavax.net.ssl.trustStore=<the key store below> -Djavax.net.ssl.trustStorePassword=standin.
// Start: mvn -q -o exec:java -Dexec.mainClass=com.garbevia.standin.S3Server
// -Dexec.args="<folder> [key store, target/s3-standin.p12]"
package com.garbevia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers S3 REST calls over TLS from a folder: the Host name or the first path segment picks a
 * bucket sub-folder, the rest of the path names a file, and ListObjects, GetObject and HEAD
 * replies are built from the files on disk.
 */
public class S3Server {

    public static final String PASSWORD = "standin";

    private final File root;
    private final HttpsServer server;

    public S3Server(File root, File keyStore) throws Exception {
        this.root = root;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(makeKeyStore(keyStore))) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                answer(exchange);
            } catch (Exception e) {
                // Any failure becomes a 500 with the exception's text as plain text, whereas S3
                // answers errors with an XML Error body.
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    /**
     * Makes the key store with keytool, when it is not there yet: a key and a certificate for the
     * S3 host names. It serves the JVMs that talk to the stand-in as their trust store too.
     */
    public static File makeKeyStore(File file) throws Exception {
        if (!file.isFile()) {
            file.getAbsoluteFile().getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-alias", "s3",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=s3.amazonaws.com",
                    "-ext", "SAN=dns:s3.amazonaws.com,dns:*.s3.amazonaws.com,dns:*.s3-us-west-1.amazonaws.com")
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        return file;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new S3Server(new File(args[0]), new File(args.length > 1 ? args[1] : "target/s3-standin.p12")).start();
        System.out.println("S3 stand-in on https://127.0.0.1:443 serving " + args[0]);
    }

    private void answer(HttpExchange exchange) throws Exception {
        // virtual-host style (<bucket>.s3.amazonaws.com/key) or path style (s3.amazonaws.com/bucket/key)
        String host = exchange.getRequestHeaders().getFirst("Host").split(":")[0];
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8).substring(1);
        String bucket;
        if (host.startsWith("s3.") || host.startsWith("s3-") || !host.contains(".s3")) {
            bucket = path.split("/")[0];
            path = path.substring(Math.min(path.length(), bucket.length() + 1));
        } else {
            bucket = host.substring(0, host.indexOf(".s3"));
        }
        File bucketDir = new File(root, bucket);
        File file = new File(bucketDir, path);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        // Every reply names us-east-1 as the bucket region for any bucket, whereas S3 gives the
        // bucket's own region.
        exchange.getResponseHeaders().add("x-amz-bucket-region", "us-east-1");
        if (!bucketDir.isDirectory() || bucket.isEmpty() || bucket.startsWith(".")) {
            send(exchange, 404, "application/xml", error("NoSuchBucket"));
        } else if (path.isEmpty()) {
            send(exchange, 200, "application/xml", head ? null : list(bucketDir, exchange.getRequestURI().getRawQuery()));
        } else if (!file.isFile() || path.contains("..")) {
            send(exchange, 404, "application/xml", error("NoSuchKey"));
        } else {
            exchange.getResponseHeaders().add("ETag", "\"" + md5(file) + "\"");
            exchange.getResponseHeaders().add("Last-Modified", date("EEE, dd MMM yyyy HH:mm:ss 'GMT'", file));
            if (head) {
                exchange.getResponseHeaders().add("Content-Length", String.valueOf(file.length()));
            }
            send(exchange, 200, "application/octet-stream", head ? null : Files.readAllBytes(file.toPath()));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        if (body == null && !exchange.getResponseHeaders().containsKey("Content-Length")) {
            exchange.getResponseHeaders().add("Content-Length", "0");
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] error(String code) {
        // The Message only repeats the code, where S3 gives a readable description.
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + code
                + "</Message></Error>").getBytes(StandardCharsets.UTF_8);
    }

    /** ListObjects (version 1): keys after marker, max-keys of them, folders as "name/" keys */
    private byte[] list(File bucketDir, String query) throws Exception {
        String marker = "";
        String prefix = "";
        int maxKeys = 1000;
        // Only marker, prefix and max-keys are read; delimiter and other list parameters are
        // ignored, so no CommonPrefixes are returned, unlike S3, which groups keys up to the
        // delimiter.
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            if (kv[0].equals("marker")) {
                marker = value;
            } else if (kv[0].equals("prefix")) {
                prefix = value;
            } else if (kv[0].equals("max-keys")) {
                maxKeys = Integer.parseInt(value);
            }
        }
        List<String> keys = new ArrayList<>();
        collect(bucketDir, "", keys);
        Collections.sort(keys);
        StringBuilder contents = new StringBuilder();
        int count = 0;
        String last = null;
        boolean truncated = false;
        for (String key : keys) {
            if (key.compareTo(marker) <= 0 || !key.startsWith(prefix)) {
                continue;
            }
            if (count == maxKeys) {
                truncated = true;
                break;
            }
            File file = new File(bucketDir, key);
            contents.append("<Contents><Key>").append(xml(key)).append("</Key><LastModified>")
                    .append(date("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", file)).append("</LastModified><ETag>&quot;")
                    .append(file.isFile() ? md5(file) : "d41d8cd98f00b204e9800998ecf8427e").append("&quot;</ETag><Size>")
                    .append(file.isFile() ? file.length() : 0).append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
            count++;
            last = key;
        }
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Name>"
                + bucketDir.getName() + "</Name><Prefix>" + xml(prefix) + "</Prefix><Marker>" + xml(marker) + "</Marker><MaxKeys>"
                + maxKeys + "</MaxKeys><IsTruncated>" + truncated + "</IsTruncated>"
                + (truncated ? "<NextMarker>" + xml(last) + "</NextMarker>" : "") + contents + "</ListBucketResult>")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static void collect(File dir, String prefix, List<String> keys) {
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.isDirectory()) {
                // Each sub-folder is listed as its own key ending in "/", whereas S3 lists only
                // stored objects.
                keys.add(prefix + f.getName() + "/");
                collect(f, prefix + f.getName() + "/", keys);
            } else {
                keys.add(prefix + f.getName());
            }
        }
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String date(String format, File file) {
        SimpleDateFormat f = new SimpleDateFormat(format, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(file.lastModified()));
    }

    private static String md5(File file) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
