/*
 * Opens an RFCOMM socket to a Bluetooth device by its address string and moves bytes through the
 * socket's streams. Every failure and every close goes through connectionLost, which closes the
 * socket, clears the socket and streams, and sets the state back to none, so the next connect can
 * start over. Writes are serialised on mOutputSync, and reads and discards on mInputSync.
 * Discovery reports only paired devices.
 */
package com.brilavik.sdk.thermalprinter.port;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.brilavik.sdk.thermalprinter.PrinterEvent;
import com.brilavik.sdk.thermalprinter.PrinterException;
import com.brilavik.sdk.thermalprinter.PrinterInfo;
import com.brilavik.sdk.thermalprinter.PrinterListener;
import com.brilavik.sdk.thermalprinter.util.LogCatUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * Bluetooth connection (RFCOMM, Serial Port Profile) of the mobile printers.
 */
public class BluetoothManager extends ManagerBase {

	private static final String CLASS_NAME = "BluetoothManager";

	/** Serial Port Profile. */
	public static final int SPP = 0;

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Only SPP (0) passes connect; any other profile fails with -9999.
	 */
	private final int mProfile;
	/**
	 * These three are set together by connect and cleared together by connectionLost; a null
	 * stream is how the other methods see a closed port.
	 */
	private BluetoothSocket mSocket;
	private InputStream mInputStream;
	private OutputStream mOutputStream;

	public BluetoothManager(int profile) {
		mProfile = profile;
		mLastSendSize = 0;
	}

	/******************************************************************************
	 * Connect, Close
	 ******************************************************************************/
	@Override
	public void connect(Object address) throws PrinterException {
		connect(address, true);
	}

	@Override
	public void connect(Object address, boolean secure) throws PrinterException {
		LogCatUtil.debug(CLASS_NAME, "connect", 0);
		if (!(address instanceof String) || mProfile != SPP) {
			throw new PrinterException(-9999, "Parameter is invalid.:address is not String class.");
		}
		// Once connectionLost has run the socket is null, so only a live or connecting socket
		// blocks a new connect with -11.
		if (mSocket != null && getConnectState() != STATE_NONE) {
			throw new PrinterException(-11, "Port already open.");
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			throw new PrinterException(-1, "Failed to get handle.");
		}

		// From here on, any failure goes through connectionLost, which puts the state back to
		// none.
		setConnectState(STATE_CONNECTING);
		try {
			BluetoothDevice device = adapter.getRemoteDevice((String) address);
			if (secure) {
				mSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			} else {
				mSocket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
			}
			// A running inquiry slows the connection down.
			adapter.cancelDiscovery();
			mSocket.connect();
			mInputStream = mSocket.getInputStream();
			mOutputStream = mSocket.getOutputStream();
		} catch (IOException | RuntimeException e) {
			connectionLost();
			throw new PrinterException(-21, "Failed to connect.");
		}
		setConnectState(STATE_CONNECTED);
		mLastSendSize = 0;
		LogCatUtil.debug(CLASS_NAME, "connect", 1);
	}

	@Override
	public void close(boolean enabledLog) throws PrinterException {
		LogCatUtil.debug(CLASS_NAME, "close", 0);
		// Closing a port that is already closed is an error (-12), not a no-op.
		if (mSocket == null || getConnectState() == STATE_NONE) {
			throw new PrinterException(-12, "Port closed.");
		}
		connectionLost();
		LogCatUtil.debug(CLASS_NAME, "close", 1);
	}

	/******************************************************************************
	 * Discovery Printer
	 ******************************************************************************/
	/**
	 * Reports the paired devices as found printers, then sends the finish event (type 1).
	 */
	@Override
	public void startDiscoveryPrinter(PrinterListener listener, Context context) throws PrinterException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			throw new PrinterException(-1, "Failed to get handle.");
		}
		mListener = listener;
		mPrinterList = new ArrayList<PrinterInfo>();
		try {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				// Only paired devices are listed, each with its device name as model name and no
				// IP address; nothing is searched over the air.
				mPrinterList.add(new PrinterInfo(device.getName(), device.getAddress(), null));
			}
		} catch (SecurityException e) {
			throw new PrinterException(-1, "Failed to get handle.");
		}
		if (mListener != null) {
			mListener.finishEvent(new PrinterEvent(this, 1));
		}
		mListener = null;
	}

	/******************************************************************************
	 * Send, Receive
	 ******************************************************************************/
	@Override
	public void send(int interfaceId, byte[] sendData, int timeout) throws PrinterException {
		mLastSendSize = 0;
		if (sendData == null || sendData.length == 0) {
			throw new PrinterException(-101, "The data whose data size is 0 byte was specified.");
		}
		send(interfaceId, sendData, 0, sendData.length, timeout);
	}

	@Override
	public void send(int interfaceId, byte[] sendData, int index, int size, int timeout) throws PrinterException {
		mLastSendSize = 0;
		if (sendData == null || sendData.length == 0) {
			throw new PrinterException(-101, "The data whose data size is 0 byte was specified.");
		}
		if (mOutputStream == null) {
			throw new PrinterException(-12, "Port closed.");
		}
		synchronized (mOutputSync) {
			try {
				// Writes at most SEND_BUFFER_SIZE bytes at a time and flushes each, so twice that
				// size plus one goes out in three writes. After a failed write, mLastSendSize
				// still holds the bytes written before it.
				while (mLastSendSize < size) {
					int chunk = Math.min(SEND_BUFFER_SIZE, size - mLastSendSize);
					mOutputStream.write(sendData, index + mLastSendSize, chunk);
					mOutputStream.flush();
					mLastSendSize += chunk;
				}
			} catch (IOException e) {
				connectionLost();
				throw new PrinterException(-12, "Port closed.");
			}
		}
	}

	/**
	 * Returns the bytes that arrived before the timeout, at most 1024.
	 */
	@Override
	public byte[] receive(int interfaceId, int timeout) throws PrinterException {
		if (mInputStream == null) {
			throw new PrinterException(-12, "Port closed.");
		}
		// The deadline is fixed before taking the lock, so time spent waiting for another reader
		// counts against the timeout; with a timeout of 0, an empty stream fails at once with
		// -201.
		long timeoutTime = new Date().getTime() + timeout;
		synchronized (mInputSync) {
			try {
				// Polls every 10 ms instead of blocking in read, because a blocking read could not
				// keep to the timeout.
				while (mInputStream.available() <= 0) {
					if (timeoutTime <= new Date().getTime()) {
						LogCatUtil.debug(CLASS_NAME, "receive", 2, "Receive timeout.");
						throw new PrinterException(-201, "Receive timeout.");
					}
					Thread.sleep(10);
				}
				// Takes only what is already buffered, up to 1024 bytes; the rest waits for the
				// next call, and the copy trims the buffer when read returns fewer.
				byte[] buffer = new byte[Math.min(mInputStream.available(), 1024)];
				int size = mInputStream.read(buffer);
				if (size < 0) {
					// End of stream takes the same path as a read error: the port is closed and
					// -12 is thrown.
					throw new IOException("end of stream");
				}
				byte[] receiveData = new byte[size];
				System.arraycopy(buffer, 0, receiveData, 0, size);
				return receiveData;
			} catch (IOException | InterruptedException e) {
				connectionLost();
				throw new PrinterException(-12, "Port closed.");
			}
		}
	}

	@Override
	public void deleteReceiveData(int interfaceId) throws PrinterException {
		if (mInputStream == null) {
			return;
		}
		synchronized (mInputSync) {
			try {
				// Drops only bytes already buffered; anything arriving afterwards stays for
				// receive.
				long skip = mInputStream.available();
				if (skip > 0) {
					mInputStream.skip(skip);
				}
			} catch (IOException e) {
				connectionLost();
				throw new PrinterException(-12, "Port closed.");
			}
		}
	}

	/**
	 * Bluetooth has no port reset.
	 */
	@Override
	public void reset(int timeout) throws PrinterException {
		throw new PrinterException(-1, "The port which cannot be used was specified.");
	}

	/**
	 * Locks the manager itself, not the stream locks held by send and receive. Close errors are
	 * ignored because the socket and streams are dropped either way.
	 */
	private synchronized void connectionLost() {
		try {
			if (mSocket != null) {
				mSocket.close();
			}
		} catch (IOException e) {
			// ignore
		}
		mSocket = null;
		mInputStream = null;
		mOutputStream = null;
		setConnectState(STATE_NONE);
	}
}
