/*
 * Drives a smart-card reader through the com.acs.smartcard Reader library and broadcasts the UID
 * of each card placed on it. The constructor builds the Reader and registers mStateChangeListener.
 * setUsbDevice must be called before open, which opens the reader on a thread-pool thread and
 * sends it a control command. When the reader reports a card present, the listener resets the
 * card, sends the UID command, hex-encodes the reply without its status word and broadcasts the
 * result. close shuts the reader on a background thread. slotNumber is shared: the listener writes
 * it and open reads it.
 */
package com.garbevia.tools.devices.impl;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;

import com.acs.smartcard.Reader;
import com.acs.smartcard.ReaderException;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.logger.Logger;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class RFIDPeripheral {

    private Context mContext;

    private UsbDevice mDevice;

    private Reader mReader;

    /**
     * Holds the last slot reported by a state change. It starts at 0, so an open before any state
     * change sends its control command to slot 0.
     */
    private int slotNumber = 0;

    private static final byte[] COMMAND_START_AUTO_PICC = new byte[]{
            (byte) 0xff, (byte) 0x00, (byte) 0x51, (byte) 0xff, (byte) 0x00
    };

    private static final byte[] COMMAND_GET_UID = new byte[]{
            (byte) 0xFF, (byte) 0xCA, (byte) 0x00, (byte) 0x00, (byte) 0x00,
    };

    protected final Reader.OnStateChangeListener mStateChangeListener
            = new Reader.OnStateChangeListener() {

        @Override
        public void onStateChange(final int aSlotNum, final int aPrevState, final int aCurrState) {
            // Recorded so that open addresses its control command to this slot.
            RFIDPeripheral.this.slotNumber = aSlotNum;

            if (aCurrState == Reader.CARD_PRESENT) {
                Logger.debug("RFID reader expected state: " + Reader.CARD_PRESENT + " (card present)");
                // card present so get the UID
                try {
                    // The card is warm-reset and its protocol set to T0 or T1 before transmitting.
                    // The reply lands in a 300-byte buffer, and transmit returns how much of it
                    // was filled.
                    RFIDPeripheral.this.mReader.power(aSlotNum, Reader.CARD_WARM_RESET);
                    RFIDPeripheral.this.mReader.setProtocol(aSlotNum, Reader.PROTOCOL_T0 | Reader.PROTOCOL_T1);
                    byte[] mControlbuffer = new byte[300];
                    int bufferLength = RFIDPeripheral.this.mReader.transmit(aSlotNum, COMMAND_GET_UID, COMMAND_GET_UID.length, mControlbuffer, mControlbuffer.length);

                    //UID Length = bufferLength - 'status word' (2 bytes)
                    String uid = "";
                    // The last 2 bytes are a status word, so only a longer reply carries a UID.
                    // For example, a 4-byte UID gives bufferLength 6, which is 12 hex characters,
                    // and removing the last 4 leaves the 8 characters of the UID.
                    if (bufferLength > 2) {
                        uid = toHexString(mControlbuffer, bufferLength);
                        uid = uid.substring(0, uid.length() - 4);
                        Logger.debug("Sending broadcast with uid : " + uid);
                    } else {
                        Logger.debug("Bad read, sending empty uid");
                    }
                    // Sent after every transmit that does not throw, with an empty UID when the
                    // reply was too short. A ReaderException skips the broadcast and is only
                    // logged.
                    Intent intent = new Intent("com.garbevia.tools.device.RFID_TAG_READ");
                    intent.putExtra("com.garbevia.tools.device.EXTRA_UID", uid);
                    mContext.sendBroadcast(intent);
                } catch (ReaderException e) {
                    Logger.error(e);
                }
            }
        }
    };

    /**
     * The listener is registered here, before any open, so the first state change is already
     * caught.
     */
    public RFIDPeripheral(final Context context, final UsbManager manager) {
        mContext = context;
        mReader = new Reader(manager);
        mReader.setOnStateChangeListener(mStateChangeListener);
    }

    public void setUsbDevice(UsbDevice device) {
        mDevice = device;
    }

    public UsbDevice getUsbDevice() {
        return mDevice;
    }

    public boolean isUsbDevice(final UsbDevice device) {
        // Support is decided by the Reader library rather than by vendor and product ids.
        return mReader != null && mReader.isSupported(device);
    }

    /**
     * Does nothing without a device. The work runs on the AsyncTask thread pool, and the
     * subscriber is never signalled, so the empty success action never runs. An exception from
     * mReader.open reaches the error action, while one from control is caught and logged inside.
     */
    public void open() {
        Logger.debug("RFIDPeripheral.open() called");
        if (mDevice != null) {
            Observable.create(new Observable.OnSubscribe<Object>() {
                @Override
                public void call(Subscriber<? super Object> subscriber) {

                    RFIDPeripheral.this.mReader.open(mDevice); // open the device

                    Logger.debug("FLAG FOR LIGHTS IS " + FCSDeviceManager.isKeepACSLightsOn());
                    byte[] rawValue = new byte[14];
                    try {
                        // Sends COMMAND_START_AUTO_PICC with control code 3500 to the current
                        // slot. Up to 14 response bytes are written to rawValue, which is not read
                        // afterwards.
                        RFIDPeripheral.this.mReader.control(
                                RFIDPeripheral.this.slotNumber,
                                3500,
                                COMMAND_START_AUTO_PICC,
                                COMMAND_START_AUTO_PICC.length,
                                rawValue,
                                rawValue.length);
                    }
                    catch(Exception ex) {
                        Logger.error(ex);
                    }
                }
            }).
            subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR)).
            subscribe(new Action1<Object>() {
                @Override
                public void call(Object o) {

                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    Logger.error(throwable);
                }
            });
        }
    }

    public void close() {
        Logger.debug("RFIDPeripheral.close() called");
        // Closing runs on a pool thread so the caller does not block. As in open, only an
        // exception thrown by mReader.close reaches the error action.
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                RFIDPeripheral.this.mReader.close();
            }
        }).
        subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR)).
        subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {

            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Logger.error(throwable);
            }
        });
    }

    /**
     * Writes each of the first count bytes as two uppercase hex digits, negative bytes included.
     * For example, 0x0A becomes "0A" and (byte) 0xFF becomes "FF".
     */
    private String toHexString(byte[] buffer, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(String.format("%02X", buffer[i]));
        }
        return sb.toString();
    }
}
