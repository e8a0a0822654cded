/*
 * Watches a USB magnetic card reader and turns each swipe into a broadcast delivered only within
 * this app. open obtains a UsbDeviceConnection, sets the open flag and subscribes to getCardData
 * on the AsyncTask thread pool, where a blocking bulk-read loop runs. Each non-empty read is
 * delivered on the chosen scheduler and broadcast with the track text as an extra. close clears
 * the flag and drops the connection, which ends that loop. The device comes from the superclass
 * through getUsbDevice, so it must be set before open does anything.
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

import com.garbevia.tools.devices.FCSPeripheral;
import com.garbevia.tools.logger.Logger;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class CardReaderPeripheral extends FCSPeripheral {

    public static final int VENDOR_ID = 2049 ;
    public static final int PRODUCT_ID = 2;

    //amount of bytes that we can get from a swipe
    private static final int SWIPE_BUFFER_SIZE = 340;

    /**
     * A read with no swipe returns after this many milliseconds, so while idle the loop rechecks
     * mIsOpen and mConnection at least this often.
     */
    private static final int SWIPE_TIMEOUT = 3000 ; //3 seconds

    /**
     * Written by open and close on the caller's thread and read by the background read loop, hence
     * volatile.
     */
    private volatile boolean mIsOpen;
    private volatile UsbDeviceConnection mConnection;

    private Context mContext;

    public CardReaderPeripheral(Context context) {
        mContext = context;
    }

    @Override
    public boolean isUsbDevice(UsbDevice device) {
        return device != null && device.getVendorId() == VENDOR_ID && device.getProductId() == PRODUCT_ID ;
    }

    @Override
    public void open(UsbManager usbManager) {
        open(usbManager, AndroidSchedulers.mainThread());
    }

    /**
     * The scheduler argument picks where results are delivered, and the public overload passes the
     * Android main thread. Calling again while already open does nothing. If openDevice returns
     * null the flag stays false, so a later call can retry.
     */
    protected void open(UsbManager usbManager, Scheduler mainThreadScheduler) {
        if (getUsbDevice() != null && !mIsOpen) {
            mConnection = usbManager.openDevice(getUsbDevice());
            if (mConnection == null) {
                return;
            }
            mIsOpen = true ;
            // subscribeOn moves the blocking loop off the caller's thread, and observeOn moves
            // each result to the delivery scheduler before the Context is used to broadcast.
            getCardData().
                    subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR)).
                    observeOn(mainThreadScheduler).
                    subscribe(new Action1<String>() {
                        @Override
                        public void call(String result) {
                            if (!TextUtils.isEmpty(result)) {
                                Logger.debug("Sending broadcast with credit card tracks");
                                Intent intent = new Intent("com.garbevia.tools.device.CREDIT_CARD_READ");
                                // Setting the package limits delivery to receivers inside this
                                // app.
                                intent.setPackage(mContext.getPackageName());
                                intent.putExtra("com.garbevia.tools.device.EXTRA_TRACKS", result);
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

    @Override
    public void close() {
        // Clearing the flag first lets the read loop stop at its next check. Nulling mConnection
        // afterwards also fails the loop's identity test.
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

    private Observable<String> getCardData() {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                // The connection is copied once so the loop keeps using the one it claimed. If
                // close or a reopen replaces mConnection, the identity test ends this loop instead
                // of letting it read from a different connection.
                final UsbDeviceConnection connection = mConnection;
                if (getUsbDevice() != null && connection != null) {
                    UsbInterface intf = getUsbDevice().getInterface(0);
                    if (intf.getEndpointCount() > 0) {
                        // Claims interface 0 with force set, detaching a kernel driver if needed,
                        // before reading from its first endpoint.
                        connection.claimInterface(intf, true);
                        Logger.debug("wait for cc info");
                        while(mIsOpen && mConnection == connection) {
                            byte[] data = new byte[SWIPE_BUFFER_SIZE];
                            int length = connection.bulkTransfer(intf.getEndpoint(0), data, SWIPE_BUFFER_SIZE, SWIPE_TIMEOUT);
                            if (length > 0) {
                                Logger.debug("got cc data!");
                                // Decodes only the bytes received, using the platform default
                                // charset. For example, a 120-byte read yields a string built from
                                // those 120 bytes, never more than SWIPE_BUFFER_SIZE (340).
                                String ccData = new String(data, 0, length);
                                subscriber.onNext(ccData);
                            }
                        }
                        Logger.debug("stop waiting for cc info");
                    }
                }
                // Also reached when no device, connection or endpoint was available, so the
                // subscription then ends without emitting anything.
                subscriber.onCompleted();
            }
        });
    }
}
