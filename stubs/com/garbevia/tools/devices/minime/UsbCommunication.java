// Stand-in for the UHF reader's USB link of the MTI "ME" reader command code
// (com.garbevia.tools.devices.minime.UsbCommunication), whose vendor protocol no served package has.
// It opens the reader and claims its interface; the reader's field holds the tags a run or test
// presents with the stand-in-only presentTag, and the next inventory round reads them.
package com.garbevia.tools.devices.minime;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbCommunication {

    /** Tags in the reader's field that no inventory round has read yet. */
    private static final List<String> sField = new ArrayList<>();

    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;

    public static UsbCommunication newInstance() {
        return new UsbCommunication();
    }

    /**
     * Opens the reader and claims its first interface; (null, null) releases it.
     */
    public synchronized void setUsbInterface(UsbManager manager, UsbDevice device) {
        if (mConnection != null) {
            if (mInterface != null) {
                mConnection.releaseInterface(mInterface);
            }
            mConnection.close();
            mConnection = null;
            mInterface = null;
        }
        if (manager != null && device != null) {
            mConnection = manager.openDevice(device);
            if (mConnection != null && device.getInterfaceCount() > 0
                    && mConnection.claimInterface(device.getInterface(0), true)) {
                mInterface = device.getInterface(0);
            }
        }
    }

    synchronized boolean isConnected() {
        return mConnection != null;
    }

    /** Takes the tags out of the field: what one inventory round reads. */
    static List<String> takeTags() {
        synchronized (sField) {
            List<String> tags = new ArrayList<>(sField);
            sField.clear();
            return tags;
        }
    }

    /** Stand-in only: a tag with this EPC (hex) enters the reader's field. */
    public static void presentTag(String epc) {
        synchronized (sField) {
            sField.add(epc);
        }
    }
}
