package com.brilavik.sdk.thermalprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brilavik.sdk.thermalprinter.printerenum.CuttingMethod;
import com.brilavik.sdk.thermalprinter.printerenum.DrawerNum;
import com.brilavik.sdk.thermalprinter.printerenum.PulseWidth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PrinterManagerTest {

    /** Printer on 127.0.0.1:9100 answering as A_printing.md §7.1 says, with the given printer ID. */
    static class Peer extends Thread {
        final ServerSocket server = new ServerSocket();
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        final int printerId;
        int pos;

        Peer(int printerId) throws Exception {
            this.printerId = printerId;
            server.setReuseAddress(true);
            // Retries while the port is still held, sleeping 200 ms between tries; the throw comes
            // once i reaches 301, so about 60 seconds of waiting in all.
            for (int i = 0; ; i++) {
                try {
                    server.bind(new InetSocketAddress("127.0.0.1", 9100));
                    break;
                } catch (BindException e) { // another build's peer may hold the port for a while
                    if (i > 300) throw e;
                    Thread.sleep(200);
                }
            }
            // Daemon, so a peer left blocked in accept does not keep the test JVM alive.
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // Serves one connection at a time; close shuts the server socket, which makes
                    // accept throw and ends this loop.
                    try (Socket s = server.accept()) {
                        serve(s.getInputStream(), s.getOutputStream());
                    }
                }
            } catch (IOException e) {
                // server closed
            }
        }

        private void serve(InputStream in, OutputStream out) throws IOException {
            byte[] buf = new byte[4096];
            // pos indexes the whole history kept in received, which spans every connection, so
            // bytes already handled are never answered twice.
            for (int n; (n = in.read(buf)) > 0; ) {
                byte[] all = received(buf, n);
                while (pos < all.length) {
                    // A command is taken as 2 bytes after 0x1B, 3 after 0x1D or 0x12, otherwise 1.
                    // An incomplete command waits for the next read, and a byte with no reply is
                    // skipped on its own, so the scan can resync on the next byte.
                    int b = all[pos] & 0xFF, len = b == 0x1B ? 2 : (b == 0x1D || b == 0x12) ? 3 : 1;
                    if (pos + len > all.length) break;
                    byte[] reply = reply(Arrays.copyOfRange(all, pos, pos + len));
                    if (reply == null) {
                        pos++;
                    } else {
                        out.write(reply);
                        out.flush();
                        pos += len;
                    }
                }
            }
        }

        /**
         * Answers only four command shapes. The 0x12 0x71 n form echoes the low nibble of n, so
         * 0x12 0x71 0x0F gets 0x8F.
         */
        private byte[] reply(byte[] c) {
            if (Arrays.equals(c, bytes(0x1B, 0x40))) return bytes(0xB2);
            if (Arrays.equals(c, bytes(0x1D, 0x49, 0x01))) return nibbles(bytes(printerId));
            if (Arrays.equals(c, bytes(0x12, 0x6C, 0x00))) {
                byte[] settings = new byte[40];
                settings[3] = 0x18;  // 576 dots
                settings[12] = 0x04; // real-time commands enabled
                return nibbles(settings);
            }
            if (c.length == 3 && c[0] == 0x12 && c[1] == 0x71) return bytes(0x80 | (c[2] & 0x0F));
            return null;
        }

        /**
         * Sends each byte as two bytes, low nibble first, each ORed with 0xE0, after a leading
         * 0x0E and before a trailing 0x00 that the array's zero fill supplies. For example,
         * printerId 0x1C goes out as 0x0E 0xEC 0xE1 0x00.
         */
        private static byte[] nibbles(byte[] data) {
            byte[] frame = new byte[data.length * 2 + 2];
            frame[0] = 0x0E;
            for (int i = 0; i < data.length; i++) {
                frame[1 + 2 * i] = (byte) (0xE0 | (data[i] & 0x0F));
                frame[2 + 2 * i] = (byte) (0xE0 | ((data[i] >> 4) & 0x0F));
            }
            return frame; // ends with 0x00
        }

        /**
         * Shared by the peer thread, which appends, and the test thread, which passes null only to
         * read a snapshot.
         */
        synchronized byte[] received(byte[] buf, int n) {
            if (buf != null) received.write(buf, 0, n);
            return received.toByteArray();
        }

        void close() throws IOException {
            server.close();
        }
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void connectToRpD10AndSendCommands() throws Exception {
        Peer peer = new Peer(0x1C);
        try {
            PrinterManager manager = new PrinterManager();
            manager.connect(PrinterManager.PRINTER_MODEL_RP_D10, "127.0.0.1");
            assertTrue(manager.isConnect());
            // Counts the bytes from the connect handshake, so the assertion below sees only what
            // the three calls send.
            int mark = peer.received(null, 0).length;

            manager.cutPaper(CuttingMethod.CUT_PARTIAL);
            manager.openDrawer(DrawerNum.DRAWER_1, PulseWidth.ON_OFF_TIME_400);
            manager.sendBinary(bytes(0x41, 0x0A));

            byte[] all = peer.received(null, 0);
            // Each of the three calls is expected to be followed by 0x12 0x71 0x0F, which the peer
            // answers at once.
            assertArrayEquals(bytes(0x1D, 0x56, 0x42, 0x00, 0x12, 0x71, 0x0F,
                    0x10, 0x14, 0x01, 0x00, 0x04, 0x12, 0x71, 0x0F,
                    0x41, 0x0A, 0x12, 0x71, 0x0F), Arrays.copyOfRange(all, mark, all.length));
            manager.disconnect();
        } finally {
            peer.close();
        }
    }

    @Test
    public void connectRefusesOtherPrinterId() throws Exception {
        // 0x1A differs from the 0x1C the first test connects with, and connect must then throw
        // PrinterException with code -31.
        Peer peer = new Peer(0x1A);
        try {
            new PrinterManager().connect(PrinterManager.PRINTER_MODEL_RP_D10, "127.0.0.1");
            fail("connected to a printer of another model");
        } catch (PrinterException e) {
            assertEquals(-31, e.getErrorCode());
        } finally {
            peer.close();
        }
    }
}
