package com.garbevia.standin;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.acs.smartcard.Reader;
import com.bbpos.bbdevice.BBDeviceController;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.impl.EmvSwipeReader;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.Shadows;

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

    /**
     * Attaches USB devices ({vendor, product}, permission granted) and sets the readers up again
     * for this test's application: the card reader's controller and state are made once a process,
     * so those of an earlier test's application are dropped first.
     */
    public static void attachReaders(Application app, int[]... ids) throws Exception {
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        for (int[] id : ids) {
            Shadows.shadowOf(usb).addOrUpdateUsbDevice(device(id[0], id[1]), true);
        }
        for (Class<?> c : new Class<?>[]{EmvSwipeReader.class, BBDeviceController.class, Reader.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, f.getType() == boolean.class ? (Object) false : null);
                }
            }
        }
        FCSDeviceManager.init(app);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    public static UsbDevice device(int vendor, int product, UsbConfiguration... configurations) {
        return new UsbDevice.Builder("/dev/bus/usb/001/" + vendor + product, vendor, product, 0, 0, 0, "m", "p",
                "1", configurations, "s", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    public static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
