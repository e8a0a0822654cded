// Stand-in for a Seiko RP-E10 / RP-D10 receipt printer on the network, which can't be had here.
// TCP 9100 (print channel): answers the connect handshake (1B 40 -> B2, 1D 49 01 -> the printer ID
// of the SDK's printer.RP_E10 / RP_D10 as a nibble frame, 12 6C 00 -> 40 function-setting bytes,
// 576 dots) and each execution-response request 12 71 n -> 80|n, and keeps every byte it is sent.
// UDP 26100: answers a discovery request ('S' .. 40 88 ..) with a 'S' .. C1 88 .. header and the
// device info data.PrinterBaseInfo reads: MAC [0..5], IPv4 [6..9], model name ended by 00.
// Start it with main() or from a test; received() gives back what was printed.
package com.garbevia.standin.printer;

import com.brilavik.sdk.thermalprinter.printer.RP_D10;
import com.brilavik.sdk.thermalprinter.printer.RP_E10;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class SeikoPrinterStandIn implements Closeable {

    public static final int PRINT_PORT = 9100;
    public static final int DISCOVERY_PORT = 26100;

    private final String host;
    private final String model;
    private final byte printerId;
    private final byte[] mac;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private ServerSocket server;
    private DatagramSocket discovery;

    /**
     * @param host  IPv4 address the print channel listens on (and tells in discovery replies)
     * @param model "RP-E10" or "RP-D10"
     */
    public SeikoPrinterStandIn(String host, String model) {
        this.host = host;
        this.model = model;
        this.printerId = "RP-D10".equals(model) ? RP_D10.PRINTER_ID : RP_E10.PRINTER_ID;
        this.mac = new byte[]{0x00, 0x40, 0x1A, 0x10, 0x20, printerId};
    }

    /** Opens TCP 9100 on the host and, when discovery is true, UDP 26100 on all addresses. */
    public SeikoPrinterStandIn start(boolean discovery) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        bind(() -> server.bind(new InetSocketAddress(host, PRINT_PORT)));
        daemon(this::acceptLoop);
        if (discovery) {
            this.discovery = new DatagramSocket(null);
            try {
                bind(() -> this.discovery.bind(new InetSocketAddress(DISCOVERY_PORT)));
            } catch (IOException e) {
                close();
                throw e;
            }
            daemon(this::discoveryLoop);
        }
        return this;
    }

    /** Everything sent to the print channel so far, over all connections. */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    @Override
    public void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        if (discovery != null) {
            discovery.close();
        }
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket s = server.accept();
                daemon(() -> serve(s));
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(Socket s) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        int pos = 0;
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0; ) {
                synchronized (this) {
                    received.write(buf, 0, n);
                }
                all.write(buf, 0, n);
                byte[] data = all.toByteArray();
                int len;
                while (pos < data.length && (len = commandLength(data, pos)) > 0) {
                    byte[] reply = reply(data, pos, len);
                    if (reply != null) {
                        out.write(reply);
                        out.flush();
                    }
                    pos += len;
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** Length of the command (or data byte) at pos, or 0 if it has not all arrived yet. */
    private static int commandLength(byte[] d, int pos) {
        int left = d.length - pos;
        int b = d[pos] & 0xFF;
        if (b != 0x1B && b != 0x1D && b != 0x1C && b != 0x12 && b != 0x10) {
            return 1;
        }
        if (left < 2) {
            return 0;
        }
        int c = d[pos + 1] & 0xFF;
        int len = 3;
        if (b == 0x1B && c == 0x40 || b == 0x1C && c == 0x2E) {
            len = 2;
        } else if (b == 0x1B && c == 0x44) { // tab stops, ended by 00
            len = 2;
            while (pos + len < d.length && d[pos + len] != 0) len++;
            len = pos + len < d.length ? len + 1 : Integer.MAX_VALUE;
        } else if (b == 0x1D && c == 0x76) { // GS v 0 m xL xH yL yH: raster data follows
            len = left < 8 ? Integer.MAX_VALUE
                    : 8 + ((d[pos + 4] & 0xFF) + (d[pos + 5] & 0xFF) * 256) * ((d[pos + 6] & 0xFF) + (d[pos + 7] & 0xFF) * 256);
        } else if (b == 0x1D && c == 0x28) { // GS ( L pL pH: parameters follow
            len = left < 5 ? Integer.MAX_VALUE : 5 + (d[pos + 3] & 0xFF) + (d[pos + 4] & 0xFF) * 256;
        } else if (b == 0x1D && c == 0x56) {
            len = 4;
        } else if (b == 0x10 && c == 0x14 || b == 0x12 && c == 0x77) {
            len = 5;
        }
        return len <= left ? len : 0;
    }

    private byte[] reply(byte[] d, int pos, int len) {
        int b = d[pos] & 0xFF, c = len > 1 ? d[pos + 1] & 0xFF : -1, p = len > 2 ? d[pos + 2] & 0xFF : -1;
        if (b == 0x1B && c == 0x40) return new byte[]{(byte) 0xB2};
        if (b == 0x1D && c == 0x49 && p == 0x01) return nibbles(new byte[]{printerId});
        if (b == 0x12 && c == 0x6C && p == 0x00) {
            byte[] settings = new byte[40];
            settings[3] = 0x18;  // paper width 576 dots
            settings[12] = 0x04; // real-time commands enabled
            return nibbles(settings);
        }
        if (b == 0x12 && c == 0x71) return new byte[]{(byte) (0x80 | (p & 0x0F))};
        return null;
    }

    /** 0E, then each byte as low and high nibble (E0|n), then 00. */
    private static byte[] nibbles(byte[] data) {
        byte[] frame = new byte[data.length * 2 + 2];
        frame[0] = 0x0E;
        for (int i = 0; i < data.length; i++) {
            frame[1 + 2 * i] = (byte) (0xE0 | (data[i] & 0x0F));
            frame[2 + 2 * i] = (byte) (0xE0 | ((data[i] >> 4) & 0x0F));
        }
        return frame;
    }

    private void discoveryLoop() {
        byte[] buf = new byte[256];
        try {
            while (true) {
                DatagramPacket request = new DatagramPacket(buf, buf.length);
                discovery.receive(request);
                if (request.getLength() < 7 || buf[0] != 'S' || buf[6] != (byte) 0x88) {
                    continue;
                }
                byte[] name = model.getBytes(StandardCharsets.US_ASCII);
                byte[] reply = new byte[13 + 10 + name.length + 1];
                reply[0] = 'S';
                reply[5] = (byte) 0xC1;
                reply[6] = (byte) 0x88;
                reply[11] = (byte) reply.length;
                System.arraycopy(mac, 0, reply, 13, 6);
                System.arraycopy(InetAddress.getByName(host).getAddress(), 0, reply, 19, 4);
                System.arraycopy(name, 0, reply, 23, name.length);
                discovery.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            }
        } catch (IOException e) {
            // closed
        }
    }

    interface Bind {
        void run() throws IOException;
    }

    /** Binds, waiting up to a minute while another run still holds the port. */
    static void bind(Bind bind) throws IOException {
        for (int i = 0; ; i++) {
            try {
                bind.run();
                return;
            } catch (BindException e) {
                if (i > 300) throw e;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Usage: SeikoPrinterStandIn [host (127.0.0.1)] [RP-E10|RP-D10] [file the received bytes go to on exit]
     * Answers discovery too, so start it inside a network namespace when a search is to find it.
     */
    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        SeikoPrinterStandIn printer = new SeikoPrinterStandIn(host, args.length > 1 ? args[1] : "RP-E10").start(true);
        String file = args.length > 2 ? args[2] : "seiko-received.bin";
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(printer.received());
            } catch (IOException ignored) {
            }
        }));
        System.out.println("Seiko " + printer.model + " stand-in on " + host + ":" + PRINT_PORT + ", discovery UDP " + DISCOVERY_PORT);
        Thread.currentThread().join();
    }
}
