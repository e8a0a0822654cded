/*
 * Runs a UHF tag reader over USB through UsbCommunication and the MtiCmd command classes,
 * broadcasting a shortened ID for each tag found. init binds UsbCommunication to the device and
 * sets the antenna power, and must come before open. open sets the open flag and starts getTagRead
 * on the AsyncTask thread pool. That loop issues inventory commands until close clears the flag,
 * and each result is delivered on the main-thread scheduler, where non-empty IDs are broadcast.
 * disconnect closes first and then unbinds the device.
 */
package com.garbevia.tools.devices.impl;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.garbevia.tools.devices.FCSPeripheral;
import com.garbevia.tools.devices.minime.CMD_AntPortOp;
import com.garbevia.tools.devices.minime.CMD_Iso18k6cTagAccess;
import com.garbevia.tools.devices.minime.MtiCmd;
import com.garbevia.tools.devices.minime.UsbCommunication;
import com.garbevia.tools.logger.Logger;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class UHFPeripheral extends FCSPeripheral {

    private static final String TAG = UHFPeripheral.class.getName();

    private static final int VENDOR_ID = 4901 ;
    private static final int PRODUCT_ID = 49193;

    /**
     * Passed as a single byte to the antenna power-level command in setPowerLevel.
     */
    private static final int POWER_LEVEL = 14;

    private Context mContext;

    private UsbManager mUsbManager;

    /**
     * Set by open and cleared by close on the caller's thread while the background loop reads it,
     * hence volatile.
     */
    private volatile boolean mIsOpen;

    private UsbCommunication mUsbCommunication;

    /**
     * Holds the latest inventory command, which getTagRead replaces on every pass.
     */
    private MtiCmd mMtiCmd;

    private static UsbDeviceConnection mConnection;

    public UHFPeripheral(Context context, UsbManager usbManager) {
        mContext = context;
        mUsbManager = usbManager;
        // Initialize the USB communication
        mUsbCommunication = UsbCommunication.newInstance();
    }

    /**
     * Records the device in the superclass, points UsbCommunication at it through the manager,
     * then sends the power level, so the reader is configured before open starts inventories.
     */
    public void init(UsbDevice usbDevice) {
        setUsbDevice(usbDevice);
        mUsbCommunication.setUsbInterface(mUsbManager, usbDevice);
        setPowerLevel();
    }

    //close any open connections that this Tag Scanner has created
    public void disconnect() {
        // Closing first tells the inventory loop to stop before the communication layer loses its
        // interface.
        close();
        mUsbCommunication.setUsbInterface(null, null);
        setUsbDevice(null);
    }

    @Override
    public boolean isUsbDevice(UsbDevice device) {
        return device != null && device.getVendorId() == VENDOR_ID && device.getProductId() == PRODUCT_ID ;
    }

    @Override
    public void open(UsbManager usbManager) {
        // The manager argument is not used. Communication instead goes through the UsbManager
        // given to the constructor and bound in init.
        open(AndroidSchedulers.mainThread());
    }

    /**
     * Does nothing without a device or when already open. The scheduler argument only decides
     * where results are delivered.
     */
    protected void open(Scheduler mainThreadScheduler) {
        if (getUsbDevice() != null && !mIsOpen) {
            mIsOpen = true ;
            getTagRead().
                    subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR)).
                    observeOn(mainThreadScheduler).
                    subscribe(new Action1<String>() {
                        @Override
                        public void call(String result) {
                            if (!TextUtils.isEmpty(result)) {
                                Logger.debug("Sending broadcast with uid");
                                Intent intent = new Intent("com.garbevia.tools.device.RFID_TAG_READ");
                                intent.putExtra("com.garbevia.tools.device.EXTRA_UID", result);
                                mContext.sendBroadcast(intent);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Logger.error(throwable);
                        }
                    });
        }
    }

    private Observable<String> getTagRead() {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                Logger.debug("wait for uid info");
                while(mIsOpen) {
                    // A fresh inventory command is built for every pass, so no command object
                    // carries over between reads.
                    mMtiCmd = new CMD_Iso18k6cTagAccess.RFID_18K6CTagInventory(mUsbCommunication);
                    CMD_Iso18k6cTagAccess.RFID_18K6CTagInventory cmd1 = (CMD_Iso18k6cTagAccess.RFID_18K6CTagInventory) mMtiCmd;
                    if(cmd1.setCmd(CMD_Iso18k6cTagAccess.Action.StartInventory)) {
                        String uid = cmd1.getTagId();
                        // Only IDs longer than five characters are kept, and only their last six
                        // characters are emitted. For example, "0123456789AB" becomes "6789AB".
                        if(cmd1.getTagNumber() > 0 && uid.length() > 5) {
                            String abbrTag = uid.substring(uid.length() - 6, uid.length());
                            subscriber.onNext(abbrTag);
                        }
                    } else {
                        Log.d(TAG, "UHF could not start inventory");
                    }

                }
                Logger.debug("stop waiting for uid info");
                // Reached only after close clears mIsOpen. The current pass finishes first.
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public void close() {
        // Clearing the flag stops getTagRead after its current pass. mConnection is static, so
        // this release applies to a connection shared by every instance.
        mIsOpen = false ;
        if (mConnection != null) {
            UsbInterface intf = getUsbDevice().getInterface(0);
            if (intf.getEndpointCount() > 0) {
                mConnection.releaseInterface(intf);
            }
            mConnection.close();
            mConnection = null ;
        }
    }


    /**
     * Builds the antenna-port power command on the shared UsbCommunication and sends POWER_LEVEL.
     * init calls this after the interface is set.
     */
    public void setPowerLevel() {
        // Launch a command
        MtiCmd cmd = new CMD_AntPortOp.RFID_AntennaPortSetPowerLevel(mUsbCommunication);
        ((CMD_AntPortOp.RFID_AntennaPortSetPowerLevel)cmd).setCmd((byte)POWER_LEVEL);
    }
}
