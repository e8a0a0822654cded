/*
 * Tracks the card reader, RFID, UHF and EMV reader peripherals as static singletons. init creates
 * all four around the app context and UsbManager, so it must be called before any other method.
 * refresh walks the connected USB devices, matches each one to a peripheral and sets it up only if
 * USB permission is already held. Otherwise it requests permission and stops the scan. A receiver
 * registered for the permission answer unregisters itself and runs refresh again unless the answer
 * was a denial, so the scan moves forward one device at a time. The start and stop methods open
 * and close the peripherals, and each EMV start variant picks which card entry modes are enabled.
 */
package com.garbevia.tools.devices;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.garbevia.tools.devices.impl.CardReaderPeripheral;
import com.garbevia.tools.devices.impl.EmvSwipeReader;
import com.garbevia.tools.devices.impl.RFIDPeripheral;
import com.garbevia.tools.devices.impl.UHFPeripheral;
import com.garbevia.tools.logger.Logger;

import java.util.Collection;

/**
 * This class holds the logic for tracking the RFID, UHF, Credit Card, and EMV readers.
 *
 */

public class FCSDeviceManager {

    //Broadcast intents
    public static final String BROADCAST_TAG_READ = "com.garbevia.tools.device.RFID_TAG_READ";
    public static final String BROADCAST_CREDIT_CARD_READ = "com.garbevia.tools.device.CREDIT_CARD_READ";
    public static final String BROADCAST_EMV_SWIPE_CREDIT_CARD_READ = "com.garbevia.tools.device.EMV_SWIPE_CREDIT_CARD_READ";

    //Broadcast Intent Extras
    public static final String EXTRA_TAG_UID = "com.garbevia.tools.device.EXTRA_UID";
    public static final String EXTRA_CREDIT_CARD_TRACKS = "com.garbevia.tools.device.EXTRA_TRACKS";
    public static final String EXTRA_EMV_SWIPE_RESULT = "com.garbevia.tools.device.EMV_SWIPE_RESULT";
    public static final String EXTRA_EMV_SWIPE_CREDIT_CARD_DATA = "com.garbevia.tools.device.EMV_SWIPE_CREDIT_CARD_DATA";


    //USB permission action
    protected static final String ACTION_USB_PERMISSION = "com.garbevia.internalrfid.USB_PERMISSION";

    //application context instance
    protected static Context mContext;

    //single readers
    protected static CardReaderPeripheral mCardReader;
    protected static RFIDPeripheral mRFIDReader;
    protected static UHFPeripheral mUHFReader;

    private static UsbManager mUsbManager;

    protected static EmvSwipeReader mEmvSwipeReader;

    /**
     * This flag is only stored and returned here. Nothing in this class acts on it.
     */
    private static boolean keepACSLightsOn = false;

    public static void init(Context context) {

        mContext = context;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // Calling init again replaces all four peripherals with new ones.
        mCardReader = new CardReaderPeripheral(mContext);
        mRFIDReader = new RFIDPeripheral(mContext, mUsbManager);
        mUHFReader = new UHFPeripheral(mContext, mUsbManager);
        mEmvSwipeReader = new EmvSwipeReader(mContext);

        //Scan the existing devices to see what's
        //plugged and what's not!
        refresh(true);
    }

    public static EmvSwipeReader getEmvSwipeReader() {
        return mEmvSwipeReader;
    }

    public static boolean isKeepACSLightsOn() {
        return keepACSLightsOn;
    }

    public static void setKeepACSLightsOn(boolean keepACSLightsOn) {
        FCSDeviceManager.keepACSLightsOn = keepACSLightsOn;
    }

    /**
     *  Set Credit Card Reader Enable
     *
     */
    public static void startCardReader() {
        mCardReader.open(mUsbManager);
    }

    public static void stopCardReader() {
        mCardReader.close();
    }

    public static CardReaderPeripheral getCardReader() {
        return mCardReader;
    }
    /**
     *  Set RFID Reader Enable
     *
     */
    public static void openRfidReader() {
        // Only this method checks for null. The other open and close methods assume init has
        // already run.
        if(mRFIDReader != null) {
            mRFIDReader.open();
        }
    }

    public static void closeRfidReader()
    {
        mRFIDReader.close();
    }

    public static void startUHFReader() {
        mUHFReader.open(mUsbManager);
    }

    public static void stopUHFReader() {
        mUHFReader.close();
    }

    public static void startEmvReader() {
        // Each EMV start variant sets all three flags before opening, so modes chosen by an
        // earlier variant never carry over. This one enables swipe, chip and contactless.
        mEmvSwipeReader.setIsSwipeEnabled(true);
        mEmvSwipeReader.setIsChipEnabled(true);
        mEmvSwipeReader.setIsContactlessEnabled(true);
        mEmvSwipeReader.open(mUsbManager);
    }

    public static void startEmvSwipeReader() {
        mEmvSwipeReader.setIsSwipeEnabled(true);
        mEmvSwipeReader.setIsChipEnabled(false);
        mEmvSwipeReader.setIsContactlessEnabled(false);
        mEmvSwipeReader.open(mUsbManager);
    }

    public static void startEmvDipTapReader() {
        mEmvSwipeReader.setIsSwipeEnabled(false);
        mEmvSwipeReader.setIsChipEnabled(true);
        mEmvSwipeReader.setIsContactlessEnabled(true);
        mEmvSwipeReader.open(mUsbManager);
    }

    public static void startEmvInsertReader() {
        mEmvSwipeReader.setIsSwipeEnabled(false);
        mEmvSwipeReader.setIsChipEnabled(true);
        mEmvSwipeReader.setIsContactlessEnabled(false);
        mEmvSwipeReader.open(mUsbManager);
    }

    public static void startEmvTapReader() {
        mEmvSwipeReader.setIsSwipeEnabled(false);
        mEmvSwipeReader.setIsChipEnabled(false);
        mEmvSwipeReader.setIsContactlessEnabled(true);
        mEmvSwipeReader.open(mUsbManager);
    }

    public static void stopEMVReader() {
        mEmvSwipeReader.close();
    }

    public static void disconnectEMVReader() {
        mEmvSwipeReader.disconnect();
    }

    /**
     * The device is checked against the card reader, then UHF, then RFID. An EMV device, or any
     * other device, matches none of them, so nothing happens here.
     */
    public static void disconnectDevice(UsbDevice device) {
        if(mCardReader.isUsbDevice(device)) {
            mCardReader.close();
        } else if (mUHFReader.isUsbDevice(device)) {
            mUHFReader.disconnect();
        } else if (mRFIDReader.isUsbDevice(device)) {
            closeRfidReader();
        }
    }


    /**
     * If initUHF is false, a found UHF device still goes through the permission check but is not
     * initialized.
     */
    public static void refresh(boolean initUHF) {

        Logger.debug("Refresh called");

        Collection<UsbDevice> devices = mUsbManager.getDeviceList().values();
        for (UsbDevice dev : devices) {
            Logger.debug("connected device: " + dev.getDeviceName());
            if (mCardReader.isUsbDevice(dev)) {
                // The card reader is given the device before the permission check, so it already
                // has it when the scan runs again after permission is granted.
                mCardReader.setUsbDevice(dev);
                if (!checkDeviceForPermission(dev)) {
                    // Returning ends the scan at the first device that needs permission. Devices
                    // after it are handled on the rescan started by the permission broadcast.
                    return;
                }
            } else if (mUHFReader.isUsbDevice(dev)) {
                Logger.debug("Found the UHF device");
                if (checkDeviceForPermission(dev)) {
                    if (initUHF) {
                        mUHFReader.init(dev);
                    }
                } else {
                    return;
                }
            } else if (mEmvSwipeReader.isUsbDevice(dev)) {
                Logger.debug("Found the EMV reader device");
                // No permission check is made for the EMV reader before init.
                mEmvSwipeReader.init();
            } else if (mRFIDReader.isUsbDevice(dev)) {
                Logger.debug(String.format("vendor: %d product: %d",  dev.getVendorId(), dev.getProductId()));
                mRFIDReader.setUsbDevice(dev);
                if (checkDeviceForPermission(dev)) {
                    openRfidReader();
                } else {
                    return;
                }
            }
        }
    }

    private static boolean checkDeviceForPermission(UsbDevice device) {
        boolean result;
        if (!mUsbManager.hasPermission(device)) {
            Logger.debug("requesting permission for device: " + device.getDeviceName());
            registerBroadcastReceiver();
            // The answer arrives as an ACTION_USB_PERMISSION broadcast, which the receiver
            // registered just above picks up. Because every caller returns right after a false
            // result, at most one registration happens per scan.
            mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0,
                    new Intent(ACTION_USB_PERMISSION), 0));
            result = false;
        } else {
            Logger.debug("device permission already granted: " + device.getDeviceName());
            result = true;
        }
        return result;
    }

    private static void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        // The bare "permission" action is also accepted. An intent of that kind without the grant
        // extra counts as granted below.
        filter.addAction("permission");
        mContext.registerReceiver(mPermissionBroadcastReceiver, filter);
    }
    private final static BroadcastReceiver mPermissionBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Logger.debug("ACTION RECEIVED: " + intent.getAction());
            // It unregisters on the first broadcast, whether permission was granted or denied,
            // then rescans unless the answer was a denial. The rescan registers it again if another
            // device still lacks permission.
            mContext.unregisterReceiver(this);
            // A missing extra defaults to true, so only an explicit denial stops the rescan. The
            // rescan always passes true, so the UHF device is initialized even if the first scan
            // did not ask for it.
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true)) {
                refresh(true);
            }
        }
    };

}
