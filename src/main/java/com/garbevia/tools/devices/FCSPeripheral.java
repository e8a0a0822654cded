package com.garbevia.tools.devices;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Base of the USB readers driven by FCSDeviceManager. It holds the UsbDevice that
 * FCSDeviceManager matched with isUsbDevice; null while the reader is not attached.
 */
public abstract class FCSPeripheral {

    private UsbDevice mUsbDevice;

    public abstract boolean isUsbDevice(UsbDevice device);

    public abstract void open(UsbManager usbManager);

    public abstract void close();

    public UsbDevice getUsbDevice() {
        return mUsbDevice;
    }

    public void setUsbDevice(UsbDevice device) {
        mUsbDevice = device;
    }
}
