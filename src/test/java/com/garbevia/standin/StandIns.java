package com.garbevia.standin;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Starts the stand-ins for a test; their ports may be briefly held by another run on this machine. */
public class StandIns {

    public interface Start<T> {
        T start() throws Exception;
    }

    public static <T> T bind(Start<T> start) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return start.start();
            } catch (BindException e) {
                if (i == 300) throw e;
                Thread.sleep(100);
            }
        }
    }

    /**
     * The app server stand-in. Android's HttpURLConnection is OkHttp's (the JDK's one refuses the
     * body-less chunked POST Volley sends for a poke), so http URLs get OkHttp's, as on a device.
     */
    public static AppServer app(File dataDir) throws Exception {
        try {
            OkUrlFactory okHttp = new OkUrlFactory(new OkHttpClient());
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("http") ? okHttp.createURLStreamHandler(protocol) : null);
        } catch (Error alreadySet) {
            // once a JVM
        }
        AppServer server = bind(() -> new AppServer(dataDir, 8080));
        server.start();
        return server;
    }

    /** The S3 stand-in, trusted by this JVM (the host names come from the pom's hosts file). */
    public static S3Server s3(File root) throws Exception {
        File keyStore = S3Server.makeKeyStore(new File("target/s3-standin.p12"));
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", S3Server.PASSWORD);
        S3Server server = bind(() -> new S3Server(root, keyStore));
        server.start();
        return server;
    }

    public static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
