/*
 * Drives a printer over Android's USB host API. The constructor gets the system USB service and a
 * permission PendingIntent; connect searches the attached devices for one that matches VENDOR_ID
 * and the given product ID, takes the bulk IN and OUT endpoints of its interface 0, then opens the
 * device and claims that interface. send, receive and reset need a successful connect first and
 * report -12 otherwise. send cuts the data into chunks of at most 1024 bytes, all of them bound by
 * one deadline. receive starts a ReceiveThread that polls the IN endpoint while the caller waits
 * for it until the deadline. A failed transfer that does not come from a timeout goes through
 * connectionLost, which releases and closes the connection, clears the endpoints and sets
 * STATE_NONE.
 */
package com.brilavik.sdk.thermalprinter.port;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.brilavik.sdk.thermalprinter.PrinterException;
import com.brilavik.sdk.thermalprinter.util.LogCatUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class UsbManager extends ManagerBase {

	/******************************************************************************
	 * USB Constant
	 ******************************************************************************/
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	private static final String CLASS_NAME = "UsbManager";

	/**
	 * Matched against each attached device together with the product ID passed to connect.
	 */
	private static final int VENDOR_ID = 1561;

	/******************************************************************************
	 * USB Variables
	 ******************************************************************************/
	private android.hardware.usb.UsbManager mUsbManager;
	private UsbDeviceConnection mConnection;
	private PendingIntent mPermissionIntent;


	/**
	 * The interface and both endpoints are set by connect and set to null by
	 * closeUsbDeviceConnection; send, receive and reset test the endpoints to detect a closed
	 * port.
	 */
	private UsbInterface mInterface;
	private UsbEndpoint mInputEndpoint;
	private UsbEndpoint mOutputEndpoint;

	public UsbManager(Context context) {

		mUsbManager = (android.hardware.usb.UsbManager)context.getSystemService(Context.USB_SERVICE);
        // Target of the permission request made in connect, with no flags.
        mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);

	}
	/******************************************************************************
	 * Connect
	 ******************************************************************************/
	@Override
	public void connect(Object connectionObject) throws PrinterException {
		// The connection object's string form is parsed as a decimal product ID: "1234" becomes
		// 1234 and is logged as 000004D2; text that is not a number makes the Integer constructor
		// throw NumberFormatException.
		String strProductId = connectionObject.toString();
		Integer productId = new Integer(strProductId);

    	LogCatUtil.debug(CLASS_NAME, "connect", 0, String.format("%08X", productId));

		if (mUsbManager == null) {
			throw new PrinterException(-1, "Failed to get handle.");
    	}

    	boolean usbFound = false;

    	HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        for (Iterator<UsbDevice> it = deviceList.values().iterator(); it.hasNext();) {

            UsbDevice usbDevice = it.next();

        	int devVendorId = usbDevice.getVendorId();
        	int devProductId = usbDevice.getProductId();

        	if (devVendorId == VENDOR_ID && devProductId == productId){

        		// requestPermission is asynchronous and only reports its answer through the
        		// PendingIntent; openDevice runs right after it, and a SecurityException from
        		// openDevice is reported as -1.
        		mUsbManager.requestPermission(usbDevice, mPermissionIntent);

        		// Only interface 0 is searched; if it has several bulk endpoints in one direction,
        		// the last one found is kept.
        		mInterface = usbDevice.getInterface(0);
                int endpointCount = mInterface.getEndpointCount();
                for (int index = 0; index < endpointCount; index++) {
                	if (mInterface.getEndpoint(index).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                		if (mInterface.getEndpoint(index).getDirection() == UsbConstants.USB_DIR_IN) {
                			mInputEndpoint = mInterface.getEndpoint(index);
                		} else {
                			mOutputEndpoint = mInterface.getEndpoint(index);
                		}
                	}
                }

				try {
					mConnection = mUsbManager.openDevice(usbDevice);
				} catch (SecurityException e) {
					throw new PrinterException(-1, "Failed to get handle.");
				}

    			if (mConnection == null) {
    				throw new PrinterException(-21, "Failed to connect.");
    			}

    			// Passing true lets Android detach a kernel driver that holds the interface.
    			mConnection.claimInterface(mInterface, true);
            	usbFound = true;

            	// The first matching device ends the search; any later matches are ignored.
            	break;
        		}
        }

        if (usbFound == false) {
        	throw new PrinterException(-21, "Failed to connect.");
        }

        setConnectState(STATE_CONNECTED);

        mLastSendSize = 0;

    	LogCatUtil.debug(CLASS_NAME, "connect", 1);
	}
	@Override
	public void connect(Object connectionObject, boolean reConnect) throws PrinterException {
		throw new PrinterException(-1, "Failed to get handle.");
	}

	/******************************************************************************
	 * Close
	 ******************************************************************************/
	@Override
	public void close(boolean enabledLog) throws PrinterException {

    	LogCatUtil.debug(CLASS_NAME, "close", 0);

    	// getConnectState also runs the checkConnectState hook; after one close the state is
    	// STATE_NONE, so a second close throws -12.
    	int state = getConnectState();
    	if (mConnection == null || state == STATE_NONE) {
			throw new PrinterException(-12, "Port closed.");
    	}
    	closeUsbDeviceConnection(mConnection, mInterface);

		setConnectState(STATE_NONE);

    	LogCatUtil.debug(CLASS_NAME, "close", 1);
	}

	/******************************************************************************
	 * Send, Receive
	 ******************************************************************************/
	@Override
	public void send(int interfaceId, byte[] sendData, int timeout) throws PrinterException {
		// Rejects null or empty data, then sends the whole array from offset 0.
		mLastSendSize = 0;
		if (sendData == null || sendData.length == 0) {
			throw new PrinterException(-101, "The data whose data size is 0 byte was specified.");
		}
		send(interfaceId, sendData, 0, sendData.length, timeout);
	}

	@Override
	public void send(int interfaceId, byte[] sendData, int index, int size, int timeout) throws PrinterException {

    	LogCatUtil.debug(CLASS_NAME, "send", 0);

		mLastSendSize = 0;
		if (sendData == null || sendData.length == 0) {
			throw new PrinterException(-101, "The data whose data size is 0 byte was specified.");
		}

		if (mConnection == null || mOutputEndpoint == null) {
			throw new PrinterException(-12, "Port closed.");
		}

		if (timeout <= 0) {
			throw new PrinterException(-201, "Send timeout.");
		}

		synchronized (mOutputSync) {
			Date timeoutDate = new Date();
			// A single deadline covers the whole transfer: with a timeout of 3000 ms and 2500
			// bytes, the chunks of 1024, 1024 and 452 bytes each get only the time still left.
			long timeoutTime = timeoutDate.getTime() + timeout;

			byte[] sendBuffer = new byte[SEND_BUFFER_SIZE];
			while (mLastSendSize < size) {
				int sendTotalSize = size - mLastSendSize;
				int sendChunkSize = (sendTotalSize > SEND_BUFFER_SIZE) ? SEND_BUFFER_SIZE : sendTotalSize;

				// mLastSendSize doubles as the offset into the caller's range, so index + size
				// must lie within sendData or arraycopy throws.
				System.arraycopy(sendData, index + mLastSendSize, sendBuffer, 0, sendChunkSize);
				int remainder = (int)(timeoutTime - (new Date()).getTime());
				if (remainder <= 0) {
					// send timeout error
					throw new PrinterException(-201, "Send timeout.");
				}
				// bulkTransfer returns the byte count or a negative value on failure; any
				// non-negative result advances the counter by the full chunk size.
				int result = mConnection.bulkTransfer(mOutputEndpoint, sendBuffer, sendChunkSize, (remainder));
				if (result < 0) {
					// The time left decides the cause: with more than 16 ms left, the failure is
					// taken as a lost connection and the port is closed; otherwise it is reported
					// as a timeout.
					remainder = (int)(timeoutTime - (new Date()).getTime());
					if (remainder > 16) {
						// failed well before the timeout: treat as disconnected
						connectionLost();
						throw new PrinterException(-12, "Port closed.");
					} else {
						// send timeout error
						throw new PrinterException(-201, "Send timeout.");
					}
				}
				// If an exception ends the loop, mLastSendSize keeps the bytes already sent, and
				// getLastSendSize can read them.
				mLastSendSize += sendChunkSize;
			}
		}

    	LogCatUtil.debug(CLASS_NAME, "send", 1);
	}

	@Override
	public byte[] receive(int interfaceId, int timeout) throws PrinterException {

    	LogCatUtil.debug(CLASS_NAME, "receive", 0);

		byte[] receiveData;

		if (mConnection == null || mInputEndpoint == null) {
			throw new PrinterException(-12, "Port closed.");
		}

		if (timeout <= 0) {
			throw new PrinterException(-201, "Receive timeout.");
		}

		synchronized (mInputSync) {
			Date timeoutDate = new Date();
			long timeoutTime = timeoutDate.getTime() + timeout;

			// A new thread is started for each call and ends once it has data or has been
			// cancelled.
			ReceiveThread receiveThread = new ReceiveThread(mConnection, mInputEndpoint);
			receiveThread.start();

			// wait receive complete or receive timeout
			while (!receiveThread.isCompleate()) {

				if (timeoutTime <= new Date().getTime()) {
					// The thread sees the cancel flag within about one 10 ms read plus one 10 ms
					// sleep; anything it reads after that is discarded.
					receiveThread.cancel();
            		LogCatUtil.debug(CLASS_NAME, "receive", 2, "Receive timeout.");
            		throw new PrinterException(-201, "Receive timeout.");
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// nop.
				}
			}
    		// The thread only completes without cancel after reading data, so this array holds
    		// between 1 and 1024 bytes.
    		receiveData = receiveThread.getReceiveData();
		}

    	LogCatUtil.debug(CLASS_NAME, "receive", 1);

		return receiveData;
	}

	@Override
	public void deleteReceiveData(int interfaceId) throws PrinterException {
		// Returns quietly when not connected, unlike receive.
		if (mConnection == null || mInputEndpoint == null) {
			return;
		}

		synchronized (mInputSync) {
			byte[] receiveData = new byte[256];
			// A single read of up to 256 bytes, waiting at most 10 ms, is discarded; any data
			// beyond that stays queued.
			mConnection.bulkTransfer(mInputEndpoint, receiveData, receiveData.length, 10);
		}

	}
	/******************************************************************************
	 * Reset
	 ******************************************************************************/
	@Override
	public void reset(int timeout) throws PrinterException {

    	LogCatUtil.debug(CLASS_NAME, "reset", 0);

		if (mConnection == null || mOutputEndpoint == null) {
			throw new PrinterException(-12, "Port closed.");
		}

		if (timeout <= 0) {
			throw new PrinterException(-201, "Send timeout.");
		}

		synchronized (mOutputSync) {
			// A class-specific OUT request to the interface, with request code 2, value and index
			// 0 and no data stage; the caller's timeout is passed straight through.
			int result = mConnection.controlTransfer(
					(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_CLASS | 0x01 /* USB_RECIP_INTERFACE */),
		    			2, 0, 0, null, 0, timeout);
			if (result < 0) {
				// control transfer failed: treat as disconnected
		    	connectionLost();
				throw new PrinterException(-12, "Port closed.");
			}
		}

    	LogCatUtil.debug(CLASS_NAME, "reset", 1);

	}

    /**
     * Shared by send and reset when a transfer fails without timing out.
     */
    private void connectionLost() {
    	closeUsbDeviceConnection(mConnection, mInterface);
		setConnectState(STATE_NONE);
    }
    /**
     * Synchronized on this instance; errors from release or close are swallowed, and the interface
     * and endpoints are cleared in the finally block. Nothing is done when the connection is null.
     */
    private synchronized void closeUsbDeviceConnection(UsbDeviceConnection usbConnection, UsbInterface usbInterace) {
    	if (usbConnection != null) {
    		try {
				if (usbInterace != null) {
	    			usbConnection.releaseInterface(usbInterace);
	    		}
	    		usbConnection.close();
    		} catch (Exception e) {
    			// ignore
    		} finally {
    			mInterface = null;
    			mInputEndpoint = null;
    			mOutputEndpoint = null;
    		}
    	}
    }

    /*
     *******************************************************************
     * Receive Thread Class
     *******************************************************************
     */
    public class ReceiveThread extends Thread {

        /*
        ******************************************************************************
        * ReceiveThread Constant
        ******************************************************************************
        */
    	private static final String CLASS_NAME = "ReceiveThread";

        /*
        ******************************************************************************
        * ReceiveThread Variables
        ******************************************************************************
        */
        private UsbDeviceConnection mConnection;
        /**
         * Holds the connection and endpoint passed in at creation, so closing the port afterwards
         * does not change the objects this thread reads from.
         */
        private UsbEndpoint mInputEndpoint;
        /**
         * The flags are volatile so the waiting caller sees them; since mReceiveData is written
         * before the volatile write of mCompleate, a caller that reads mCompleate as true also
         * sees the data.
         */
        private volatile boolean mCompleate;
        private volatile boolean mCancel;
        private byte[] mReceiveData;

        /*
        ******************************************************************************
        * ReceiveThread constructor
        ******************************************************************************
        */
        public ReceiveThread(UsbDeviceConnection connection, UsbEndpoint inputEndpoint) {
        	mConnection = connection;
        	mInputEndpoint = inputEndpoint;
        	mCompleate = false;
        	mCancel = false;
        	mReceiveData = new byte[0];
        }

        /*
        ******************************************************************************
        * ReceiveThread run
        ******************************************************************************
        */
        @Override
        public void run() {

        	LogCatUtil.debug(CLASS_NAME, "run", 0);

        	// One read fills at most 1024 bytes, which caps the size of each receive.
        	byte[] readBuffer = new byte[1024];
        	int result = 0;

        	while(!mCancel) {

            	// Each attempt waits at most 10 ms; results of zero or below are retried until
            	// cancel is called.
            	result = mConnection.bulkTransfer(mInputEndpoint, readBuffer, readBuffer.length, 10);

            	// Stops at the first read that returns data: if the printer sends 3 bytes,
            	// mReceiveData is 3 bytes long.
            	if (result > 0) {
            		break;
            	}
            	try {
    				sleep(10);
    			} catch (InterruptedException e) {
    				// ignore
    			}
        	}

        	if (result > 0) {
        		mReceiveData = new byte[result];
        		System.arraycopy(readBuffer, 0, mReceiveData, 0, result);
        	} else {
        		// Reached only after a cancel with no data read.
        		mReceiveData = new byte[0];
        	}
        	LogCatUtil.debug(CLASS_NAME, "receive", 2, "Receive size:" + Integer.toString(result));

        	// Set last, so isCompleate turns true only after mReceiveData has been assigned.
        	mCompleate = true;

        	LogCatUtil.debug(CLASS_NAME, "run", 1);
        }
        public boolean isCompleate() {
        	return mCompleate;
        }
        public void cancel() {
        	mCancel = true;
        }
        public byte[] getReceiveData() {
        	return mReceiveData;
        }

    }

}
