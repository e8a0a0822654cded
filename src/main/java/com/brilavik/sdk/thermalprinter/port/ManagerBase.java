/*
 * Abstract base for the printer port managers: subclasses supply connect, close, send, receive,
 * deleteReceiveData and reset, and the base gives them shared locks, a connection-state field and
 * default hooks. Discovery is refused with error -1 unless a subclass overrides it. The optional
 * hooks (closeConnection, preprocessor, postprocessor, checkConnectState) do nothing by default.
 * getConnectState runs checkConnectState before reading the state, so a subclass can refresh the
 * state at that point; setConnectState logs each change and stores the new value under mStateSync.
 */
package com.brilavik.sdk.thermalprinter.port;

import android.content.Context;

import com.brilavik.sdk.thermalprinter.PrinterException;
import com.brilavik.sdk.thermalprinter.PrinterInfo;
import com.brilavik.sdk.thermalprinter.PrinterListener;
import com.brilavik.sdk.thermalprinter.util.LogCatUtil;

import java.util.ArrayList;

public abstract class ManagerBase {

	/******************************************************************************
	 * Common Constant
	 ******************************************************************************/
	protected static final int SEND_BUFFER_SIZE = 1024;

	/**
	 * Connection states that setConnectState stores; a new instance starts at STATE_NONE because
	 * mNetworkState defaults to 0.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private static final String CLASS_NAME = "ManagerBase";


	/******************************************************************************
	 * Common Variables
	 ******************************************************************************/
	protected PrinterListener mListener;
	protected boolean mIsDiscoveryPrinter;
	/**
	 * Printers found by discovery; getFoundPrinter hands out this list object itself, not a copy.
	 */
	protected ArrayList<PrinterInfo> mPrinterList;

	/**
	 * Separate locks for the receive side and the send side, so a receive can run while a send
	 * holds the other lock; UsbManager takes mInputSync in receive and deleteReceiveData and
	 * mOutputSync in send and reset.
	 */
	protected final Object mInputSync = new Object();
	protected final Object mOutputSync = new Object();

	/**
	 * Read and written only while holding mStateSync.
	 */
	private int mNetworkState;
	protected final Object mStateSync = new Object();

	protected final Object mDiscoveryPrinterSync = new Object();

	/**
	 * Static, so every manager instance shares one counter; it holds the bytes transferred by the
	 * most recent send, and is set to 0 on connect and at the start of each send.
	 */
	protected static int mLastSendSize = 0;

	/******************************************************************************
	 * Connect, Close
	 ******************************************************************************/
	public abstract void connect(Object connectionObject) throws PrinterException;
	public abstract void connect(Object connectionObject, boolean reConnect) throws PrinterException;

	public abstract void close(boolean enabledLog) throws PrinterException;

	public void closeConnection() throws PrinterException{
	}


	/******************************************************************************
	 * Discovery Printer
	 ******************************************************************************/
	public void startDiscoveryPrinter(PrinterListener listener, Context context) throws PrinterException {
		// Discovery is unsupported unless a subclass overrides this.
		throw new PrinterException(-1, "The port which cannot be used was specified.");
	}

	public void startDiscoveryPrinter(PrinterListener listener, int retry, int timeout) throws PrinterException{
        throw new PrinterException(-1, "The port which cannot be used was specified.");
	}

	public void cancelDiscoveryPrinter() {
	}

	/**
	 * Never returns null: with no discovery list an empty list is returned.
	 */
	public ArrayList<PrinterInfo> getFoundPrinter() {
    	if (mPrinterList != null) {
        	return mPrinterList;
    	} else {
    		return new ArrayList<PrinterInfo>();
    	}
	}

	public int getLastSendSize() {
		return mLastSendSize;
	}

	/******************************************************************************
	 * State Management
	 ******************************************************************************/
	public int getConnectState() {
		// The hook runs before the lock is taken, so a subclass may update the state first and the
		// value returned already reflects that update.
		checkConnectState();
		synchronized (mStateSync) {
			return mNetworkState;
		}
	}

    protected void checkConnectState() {
    }

    protected void setConnectState(int state) {
    	synchronized (mStateSync) {
    		// Logs the transition as "old -> new", for example "3 -> 0" when a connection drops.
    		LogCatUtil.debug(CLASS_NAME, "setConnectState", 2, Integer.toString(mNetworkState) + " -> " + Integer.toString(state));
        	mNetworkState = state;
    	}
    }

	/******************************************************************************
	 * Preprocess, Postprocess, Send, Receive
	 ******************************************************************************/
	public boolean preprocessor(int interfaceId) throws PrinterException {
		// Returns false by default.
		return false;
	}
	public void postprocessor(int interfaceId) throws PrinterException {
	}

	public abstract void send(int interfaceId, byte[] sendData, int index, int size, int timeout) throws PrinterException;
	public abstract void send(int interfaceId, byte[] sendData, int timeout) throws PrinterException;

	public abstract byte[] receive(int interfaceId, int timeout) throws PrinterException;

	public abstract void deleteReceiveData(int interfaceId) throws PrinterException;

	public abstract void reset(int timeout) throws PrinterException;
}
