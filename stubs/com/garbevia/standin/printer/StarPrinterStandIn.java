// Stand-in for a Star receipt printer on the network (LAN interface), which can't be had here, for the
// real StarIO jar (com.starmicronics:stario) to talk to, as ../shared/notes/F_star_printer.md §2 says.
// UDP 22222: answers every datagram with the 302-byte search reply (MAC, IPv4, model).
// TCP 9100: reads the job stream, keeps the ETB counter (1B 1E 45 n [17] sets it, 17 1B 1D 03 04 00 00
// adds one) and keeps the print data, what lies between 1B 1D 03 03 00 00 and 17 1B 1D 03 04 00 00.
// TCP 9101: answers each 51-byte status request with the 9-byte status block of the chosen state.
// Start it with main() or from a test; jobs() gives back what was printed.
package com.garbevia.standin.printer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StarPrinterStandIn implements Closeable {

    public enum State { ONLINE, PAPER_EMPTY, COVER_OPEN }

    public static final int SEARCH_PORT = 22222;
    public static final int DATA_PORT = 9100;
    public static final int STATUS_PORT = 9101;

    private static final byte[] JOB_START = {0x1B, 0x1D, 0x03, 0x03, 0x00, 0x00};
    private static final byte[] JOB_END = {0x17, 0x1B, 0x1D, 0x03, 0x04, 0x00, 0x00};

    private final String host;
    private final List<byte[]> jobs = new ArrayList<>();
    private volatile State state = State.ONLINE;
    private volatile int etbCounter;
    private ServerSocket data;
    private ServerSocket status;
    private DatagramSocket search;

    /** @param host IPv4 address TCP 9100/9101 listen on and the search reply tells */
    public StarPrinterStandIn(String host) {
        this.host = host;
    }

    public StarPrinterStandIn state(State state) {
        this.state = state;
        return this;
    }

    /** Starts it for StarIOPort.getPort only (no searches). */
    public StarPrinterStandIn start() throws IOException {
        return start(false);
    }

    /**
     * Opens TCP 9100 and 9101 on the host, then UDP 22222: on all addresses when search is true
     * (searches broadcast), else on the host only, which StarIOPort.getPort is answered from.
     */
    public StarPrinterStandIn start(boolean search) throws IOException {
        try {
            data = listen(DATA_PORT);
            status = listen(STATUS_PORT);
            this.search = new DatagramSocket(null);
            this.search.setReuseAddress(true);
            InetSocketAddress udp = search ? new InetSocketAddress(SEARCH_PORT) : new InetSocketAddress(host, SEARCH_PORT);
            SeikoPrinterStandIn.bind(() -> this.search.bind(udp));
        } catch (IOException e) {
            close();
            throw e;
        }
        SeikoPrinterStandIn.daemon(this::searchLoop);
        SeikoPrinterStandIn.daemon(() -> accept(data, true));
        SeikoPrinterStandIn.daemon(() -> accept(status, false));
        return this;
    }

    /** The print data of each job received so far. */
    public synchronized List<byte[]> jobs() {
        return new ArrayList<>(jobs);
    }

    @Override
    public void close() {
        if (search != null) search.close();
        for (ServerSocket s : new ServerSocket[]{data, status}) {
            try {
                if (s != null) s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private ServerSocket listen(int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        SeikoPrinterStandIn.bind(() -> s.bind(new InetSocketAddress(host, port)));
        return s;
    }

    private void accept(ServerSocket server, boolean dataPort) {
        try {
            while (true) {
                Socket s = server.accept();
                SeikoPrinterStandIn.daemon(() -> {
                    try (Socket socket = s) {
                        if (dataPort) {
                            readJobs(socket.getInputStream());
                        } else {
                            answerStatus(socket);
                        }
                    } catch (IOException e) {
                        // the client went away
                    }
                });
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void readJobs(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int pos = 0;
        int jobStart = -1;
        for (int n; (n = in.read(buf)) > 0; ) {
            all.write(buf, 0, n);
            byte[] d = all.toByteArray();
            while (pos < d.length) {
                if (prefix(d, pos, JOB_START) || prefix(d, pos, JOB_END) || prefix(d, pos, new byte[]{0x1B, 0x1E, 0x45, 0, 0})) {
                    break; // wait for the rest of a possible command
                }
                if (jobStart < 0 && at(d, pos, new byte[]{0x1B, 0x1E, 0x45})) {
                    boolean etb = d[pos + 4] == 0x17;
                    count(d[pos + 3] + (etb ? 1 : 0), true);
                    pos += etb ? 5 : 4;
                } else if (jobStart < 0 && at(d, pos, JOB_START)) {
                    pos += JOB_START.length;
                    jobStart = pos;
                } else if (at(d, pos, JOB_END)) {
                    if (jobStart >= 0) {
                        synchronized (this) {
                            jobs.add(Arrays.copyOfRange(d, jobStart, pos));
                        }
                        jobStart = -1;
                    }
                    count(etbCounter + 1, false);
                    pos += JOB_END.length;
                } else {
                    pos++;
                }
            }
        }
    }

    /** A printer out of paper or with its cover open does not advance the counter; a reset always works. */
    private void count(int value, boolean reset) {
        if (reset || state == State.ONLINE) {
            etbCounter = value & 0x1F;
        }
    }

    /** Whether the bytes left at pos are a start of the pattern, too short to tell (pattern 0 matches any byte). */
    private static boolean prefix(byte[] d, int pos, byte[] pattern) {
        if (d.length - pos >= pattern.length) return false;
        for (int i = pos; i < d.length; i++) {
            if (pattern[i - pos] != 0 && d[i] != pattern[i - pos]) return false;
        }
        return true;
    }

    private static boolean at(byte[] d, int pos, byte[] pattern) {
        return d.length - pos >= pattern.length && Arrays.equals(Arrays.copyOfRange(d, pos, pos + pattern.length), pattern);
    }

    private void answerStatus(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        byte[] request = new byte[51];
        for (int got = 0, n; got < request.length && (n = in.read(request, got, request.length - got)) > 0; ) {
            got += n;
        }
        State s = state;
        int counter = etbCounter;
        byte[] block = {0x23, (byte) 0x86, 0, 0, 0, 0, 0, (byte) (((counter & 7) << 1) | ((counter >> 3) << 5)), 0};
        if (s == State.PAPER_EMPTY) {
            block[2] = 0x08;
            block[5] = 0x08;
        } else if (s == State.COVER_OPEN) {
            block[2] = 0x28;
        }
        socket.getOutputStream().write(block);
        socket.getOutputStream().flush();
        while (in.read(request) > 0) {
            // until the jar closes the connection
        }
    }

    private void searchLoop() {
        byte[] buf = new byte[512];
        try {
            while (true) {
                DatagramPacket request = new DatagramPacket(buf, buf.length);
                search.receive(request);
                byte[] reply = new byte[302];
                put(reply, 0x00, "STR_BCAST".getBytes(StandardCharsets.US_ASCII));
                put(reply, 0x10, "RS1.0.1".getBytes(StandardCharsets.US_ASCII));
                put(reply, 0x18, new byte[]{0x01, 0x2E});
                put(reply, 0x4E, new byte[]{0x00, 0x11, 0x62, 0x5A, 0x10, 0x01});
                put(reply, 0x58, InetAddress.getByName(host).getAddress());
                put(reply, 0xCC, "TSP143 (STR_T-001)".getBytes(StandardCharsets.US_ASCII));
                search.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            }
        } catch (IOException e) {
            // closed
        }
    }

    private static void put(byte[] to, int offset, byte[] what) {
        System.arraycopy(what, 0, to, offset, what.length);
    }

    /**
     * Usage: StarPrinterStandIn [host (127.0.0.1)] [online|paper-empty|cover-open] [file the jobs go to on exit]
     * Answers searches too, so start it inside a network namespace when a search is to find it.
     */
    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        State state = State.valueOf((args.length > 1 ? args[1] : "online").toUpperCase().replace('-', '_'));
        StarPrinterStandIn printer = new StarPrinterStandIn(host).state(state).start(true);
        String file = args.length > 2 ? args[2] : "star-jobs.bin";
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(file)) {
                for (byte[] job : printer.jobs()) out.write(job);
            } catch (IOException ignored) {
            }
        }));
        System.out.println("Star stand-in (" + state + ") on " + host + ":" + DATA_PORT + "/" + STATUS_PORT + ", search UDP " + SEARCH_PORT);
        Thread.currentThread().join();
    }
}
