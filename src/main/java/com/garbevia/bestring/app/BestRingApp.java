/*
 * Sets up process-wide state when the app starts: crash reporting, the Volley helper, the
 * stored-value database manager, the Dagger object graph, the transaction upload service and the
 * device manager. It also registers USB receivers so readers are dropped or rescanned as hardware
 * is unplugged or plugged in. onTerminate stops the service, unregisters the receivers and closes
 * the readers. Other classes call inject to have their fields filled from the graph.
 */
package com.garbevia.bestring.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.provider.Settings;

import com.crashlytics.android.Crashlytics;
import com.garbevia.bestring.services.TransactionUploadService;
import com.garbevia.bestring.sqlitedatabase.RFIDStoredValueDBManager;
import com.garbevia.bestring.utilities.Logger;
import com.garbevia.bestring.webservices.VolleyHelper;
import com.garbevia.tools.devices.FCSDeviceManager;

import dagger.ObjectGraph;

import io.fabric.sdk.android.Fabric;

import java.util.Arrays;
import java.util.List;

public class BestRingApp extends Application {

    private ObjectGraph objectGraph;

    private Intent transactionUploadServiceIntent;

    /**
     * Reads the detached UsbDevice from the broadcast extra and passes it to FCSDeviceManager so
     * that device is disconnected.
     */
    private BroadcastReceiver usbDetachedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice udev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            FCSDeviceManager.disconnectDevice(udev);
        }

    };

    /**
     * Any USB attach triggers a full device refresh; the intent's device extra is not read.
     */
    private BroadcastReceiver usbAttachedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FCSDeviceManager.refresh(true);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Starts first, so that failures in the setup steps below can be reported.
        startCrashlytics();

        VolleyHelper.init(this);

        new RFIDStoredValueDBManager(this, "");

        // inject dereferences this graph, so inject must not be called before onCreate has run.
        objectGraph = ObjectGraph.create(getModules().toArray());

        // Names the class that the standard SAX XMLReaderFactory instantiates when no reader class
        // is given.
        System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");

        // Below API 17 the automatic-time flag is in Settings.System; writing it needs the
        // write-settings permission.
        if (Build.VERSION.SDK_INT < 17) {
            Settings.System.putInt(getContentResolver(), Settings.System.AUTO_TIME, 1);
        }

        // Kept in a field so onTerminate can stop the same service.
        transactionUploadServiceIntent = new Intent(this, TransactionUploadService.class);
        BestRingApp.this.startService(transactionUploadServiceIntent);

        // Initialised before the USB receivers are registered, since both receivers call into
        // FCSDeviceManager.
        FCSDeviceManager.init(getApplicationContext());

        Logger.debug("Calling mDeviceManager.startRfidReader() in ProductMenuActivity.onCreate");

        // Register intent filter for usb detached
        BestRingApp.this.registerReceiver(usbDetachedReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));

        IntentFilter usbAttachedFilter = new IntentFilter();
        usbAttachedFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        BestRingApp.this.registerReceiver(usbAttachedReceiver, usbAttachedFilter);
    }

    /**
     * Android calls onTerminate only in emulated process environments, never on production
     * devices, so this cleanup does not run on real hardware.
     */
    @Override
    public void onTerminate() {
        // Shut down Transaction Service
        BestRingApp.this.stopService(transactionUploadServiceIntent);

        // Shut down receivers registered in onCreate
        BestRingApp.this.unregisterReceiver(usbDetachedReceiver);
        BestRingApp.this.unregisterReceiver(usbAttachedReceiver);

        // Shut down any devices that are on
        FCSDeviceManager.closeRfidReader();
        FCSDeviceManager.stopUHFReader();
        FCSDeviceManager.disconnectEMVReader();

        super.onTerminate();
    }

    /**
     * Protected so a subclass can supply other modules; the app passes itself as the module's
     * context.
     */
    protected List<Object> getModules() {
        return Arrays.<Object>asList(new BestRingModule(this));
    }

    public void inject(Object object) {
        objectGraph.inject(object);
    }

    /**
     * Protected so a subclass can replace or skip crash reporting.
     */
    protected void startCrashlytics() {
        Fabric.with(this, new Crashlytics());
    }
}
