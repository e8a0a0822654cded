/*
 * Drives a printer over TCP/IP through two connections, a print socket on port 9100 and a status
 * socket on port 26100, and finds printers on the local network by UDP broadcast. Method IDs 6 and
 * 12 go to the status socket and every other ID to the print socket, and each socket has its own
 * stream locks and keep timer. Callers run preprocessor before an exchange to reopen the socket or
 * stop its pending close, and postprocessor afterwards to schedule the idle close. Connect, send,
 * receive and discard run their blocking I/O on worker threads that the caller joins or polls
 * against a deadline. On I/O errors those workers tear sockets down through connectionFailed or
 * connectionLost. Discovery runs on its own thread, is bounded by a timer, and reports to the
 * listener's finishEvent.
 */
package com.brilavik.sdk.thermalprinter.port;

import com.brilavik.sdk.thermalprinter.PrinterEvent;
import com.brilavik.sdk.thermalprinter.PrinterException;
import com.brilavik.sdk.thermalprinter.PrinterInfo;
import com.brilavik.sdk.thermalprinter.PrinterListener;
import com.brilavik.sdk.thermalprinter.data.PrinterBaseInfo;
import com.brilavik.sdk.thermalprinter.data.TcpRequestPacket;
import com.brilavik.sdk.thermalprinter.util.LogCatUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// This class of the NW connection.
public class TcpManager extends ManagerBase
{
	private static final String CLASS_NAME = "TcpManager"; // Class Name

	public static final String IP_ADDRESS_V4_REGEX = "^(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])$"; // Regex of the IPv4 address
	public static final int PRINT_PORT_NO = 9100; // Print port
	public static final int STATUS_PORT_NO = 26100; // Status port
	/**
	 * The socket type is passed to worker threads so that connectionFailed and connectionLost know
	 * which handles to tear down.
	 */
	public static final int SOCKET_TYPE_PRINT = 0; // Socket type : Print
	public static final int SOCKET_TYPE_STATUS = 1; // Socket type : Status
	private static final String BROADCAST_ADDRESS = "255.255.255.255"; // Broadcast packet destination address

	// Sending-related member variables
	private final Object mStatusInputSync = new Object(); // Synchronous object for Status (input)
	/**
	 * This lock serializes send on the status stream, and the status input lock above serializes
	 * receive and deleteReceiveData on it. They mirror the inherited mOutputSync and mInputSync
	 * used for the print stream.
	 */
	private final Object mStatusOutputSync = new Object(); // Synchronous object for Status (output)

	// Connection-related member variables
	private Socket mSocket = null; // Socket
	private BufferedInputStream mInputStream = null; // Input stream
	private BufferedOutputStream mOutputStream = null; // Output stream
	private Socket mStatusSocket = null; // Status socket
	private BufferedInputStream mStatusInputStream = null; // Status input stream
	private BufferedOutputStream mStatusOutputStream = null; // Status output stream
	/**
	 * Set only after a successful connect. preprocessor needs it to open sockets and throws -12
	 * while it is null.
	 */
	private String mIpAddress = null; // Destination IP address
	/**
	 * The delay in milliseconds that postprocessor gives Timer.schedule before an idle socket is
	 * closed.
	 */
	private int mSocketKeepingTime; // Socket keeping time
	/**
	 * A non-null keep timer means the socket was left open with a close pending. preprocessor
	 * reuses the socket in that case and opens a new one otherwise.
	 */
	private Timer mSocketKeepingTimer; // Socket keeping timer
	private SocketKeepingTimerTask mSocketKeepingTimerTask; // Socket keeping timer task
	private Timer mStatusSocketKeepingTimer; // Status socket keeping timer
	private SocketKeepingTimerTask mStatusSocketKeepingTimerTask; // Status socket keeping timer task
	/**
	 * Guards the print keep-timer fields and handles. The timer task takes the same object, so
	 * closing and reuse cannot interleave.
	 */
	private final Object mSocketKeepingSync; // Synchronous object for keeping
	private final Object mStatusSocketKeepingSync; // Synchronous object for Status keeping

	// Discovery-related member variables
	private BroadcastSendThread mBroadcastSendThread; // Broadcast send thread
	private Timer mBroadcastTimer; // Broadcast processing timer
	private BroadcastTimerTask mBroadcastTimerTask; // Broadcast processing timer task

	/**
	 * socketKeepingTime is in milliseconds and is applied by postprocessor. Discovery and keep
	 * timers start out absent.
	 */
	public TcpManager(int socketKeepingTime)
	{
		// Initialize.
		mSocketKeepingTime = socketKeepingTime;
		mSocketKeepingTimer = null;
		mSocketKeepingTimerTask = null;
		mStatusSocketKeepingTimer = null;
		mStatusSocketKeepingTimerTask = null;
		mSocketKeepingSync = new Object();
		mStatusSocketKeepingSync = new Object();
		mLastSendSize = 0;
		mPrinterList = new ArrayList<PrinterInfo>();
		mBroadcastSendThread = null;
		mBroadcastTimer = null;
		mBroadcastTimerTask = null;
	}

	/**
	 * Accepts only a String holding a dotted IPv4 address; anything else fails with -9999 before
	 * any state changes. The open runs on a ConnectThread that this call joins, so it can block up
	 * to that thread's 60-second connect timeout. A second connect while a print socket exists and
	 * the state is not STATE_NONE fails with -11. On success the print handles and the address are
	 * stored and the state becomes STATE_CONNECTED. The status socket is not opened here;
	 * preprocessor opens it on first use.
	 */
	@Override
	public void connect(Object address)
			throws PrinterException
	{
		LogCatUtil.debug(CLASS_NAME, "connect", 0,
				String.valueOf(address));

		// Check parameters.
		if (!(address instanceof String))
		{
			String message = "Printer address is invalid.";
			LogCatUtil.debug(CLASS_NAME, "connect", 2,
					message);

			throw new PrinterException(-9999,
					"Parameter is invalid." + ":address is not String class.");
		}

		String ipAddress = (String)address;
		boolean check = checkIpAddress(ipAddress);
		if (!check)
		{
			String message = "Printer address is invalid.";
			LogCatUtil.debug(CLASS_NAME, "connect", 2,
					message);

			throw new PrinterException(-9999,
					"Parameter is invalid." + ":address=" + ipAddress);
		}

		// Check whether or not the port is opened.
		if (mSocket != null)
		{
			// Connection status
			int connectState = getConnectState();
			if (connectState != STATE_NONE)
			{
				throw new PrinterException(-11,
						"Port already open.");
			}
		}

		// Change status.
		setConnectState(STATE_CONNECTING);

		ConnectThread connectThread;
		connectThread = new ConnectThread(ipAddress, PRINT_PORT_NO,
				SOCKET_TYPE_PRINT);
		connectThread.start();

		// Wait for the thread to end.
		try
		{
			// If the wait is interrupted, whatever the worker had opened is adopted into the
			// fields so connectionFailed can close it under the keeping lock, and then -1 is
			// thrown.
			connectThread.join();
		}
		catch (InterruptedException e)
		{
			// Get a handle.
			mSocket = connectThread.getSocket();
			mInputStream = connectThread.getInputStream();
			mOutputStream = connectThread.getOutputStream();
			synchronized (mSocketKeepingSync)
			{
				// Process when failed to connect.
				connectionFailed(SOCKET_TYPE_PRINT);
			}

			throw new PrinterException(-1,
					"Failed to get handle.");
		}

		// Check the result.
		PrinterException exception = connectThread.getException();
		// ConnectThread reports failure through an exception object instead of throwing. For an
		// I/O failure it has already run connectionFailed, which resets the state to STATE_NONE.
		if (exception != null)
		{
			throw exception;
		}

		// Set a handle.
		mSocket = connectThread.getSocket();
		mInputStream = connectThread.getInputStream();
		mOutputStream = connectThread.getOutputStream();
		mIpAddress = ipAddress;

		// Change status.
		setConnectState(STATE_CONNECTED);
		// The sent-byte count starts from zero for the new connection.
		mLastSendSize = 0;

		LogCatUtil.debug(CLASS_NAME, "connect", 1);
	}

	@Override
	public void connect(Object printer, boolean isBluetoothConnection)
			throws PrinterException
	{
		// Connecting by a printer object is not supported on this transport, and this overload
		// always fails with -1.
		throw new PrinterException(-1, "Failed to get handle.");
	}

	/**
	 * Fails with -12 if the state is already STATE_NONE. For each socket, under that socket's
	 * keeping lock, the keep task is marked cancelled and its timer stopped, and then the streams
	 * and socket are closed and the fields nulled. isImmediate sets SO_LINGER to zero, so the
	 * close discards unsent data and resets the TCP connection instead of shutting it down
	 * gracefully.
	 */
	@Override
	public void close(boolean isImmediate)
			throws PrinterException
	{
		LogCatUtil.debug(CLASS_NAME, "close", 0);

		// Check whether or not the port is opened.
		int connectState = getConnectState();
		if (connectState == STATE_NONE)
		{
			throw new PrinterException(-12, "Port closed.");
		}

		// Close the port.
		synchronized (mSocketKeepingSync)
		{
			if (mSocketKeepingTimer != null)
			{
				// The state is set first because Timer.cancel does not stop a run that has already
				// fired and is waiting for this lock. That run checks the state once it holds the
				// lock and then does nothing.
				mSocketKeepingTimerTask
						.setStatus(SocketKeepingTimerTask.STATE_CANCELLED);
				mSocketKeepingTimer.cancel();
				mSocketKeepingTimer = null;
				mSocketKeepingTimerTask = null;
			}
			closeInputStream(mInputStream);
			closeOutputStream(mOutputStream);
			closeSocket(mSocket, isImmediate);
			mInputStream = null;
			mOutputStream = null;
			mSocket = null;
		}

		synchronized (mStatusSocketKeepingSync)
		{
			if (mStatusSocketKeepingTimer != null)
			{
				mStatusSocketKeepingTimerTask
						.setStatus(SocketKeepingTimerTask.STATE_CANCELLED);
				mStatusSocketKeepingTimer.cancel();
				mStatusSocketKeepingTimer = null;
				mStatusSocketKeepingTimerTask = null;
			}
			closeInputStream(mStatusInputStream);
			closeOutputStream(mStatusOutputStream);
			closeSocket(mStatusSocket, isImmediate);
			mStatusInputStream = null;
			mStatusOutputStream = null;
			mStatusSocket = null;
		}

		// Change status.
		setConnectState(STATE_NONE);

		LogCatUtil.debug(CLASS_NAME, "close", 1);
	}

	/**
	 * Starts an asynchronous broadcast discovery and returns at once; a call made while one is
	 * running is ignored. timeout is the receive wait per round in milliseconds and retry counts
	 * the extra rounds. The backstop timer therefore fires after (retry + 1) * timeout ms, for
	 * example 3000 ms for retry 2 and timeout 1000. Each start replaces mPrinterList with a new
	 * empty list.
	 */
	@Override
	public void startDiscoveryPrinter(PrinterListener listener, int retry,
			int timeout)
			throws PrinterException
	{
		synchronized (mDiscoveryPrinterSync)
		{
			if (!mIsDiscoveryPrinter)
			{
				mIsDiscoveryPrinter = true;

				// Initialize the printer list.
				mPrinterList = new ArrayList<PrinterInfo>();

				mListener = listener;

				// Create a broadcast send thread.
				mBroadcastSendThread = new BroadcastSendThread(timeout, retry);
				mBroadcastSendThread.start();

				// End the discovery after the first try and all retries have timed out.
				mBroadcastTimer = new Timer();
				mBroadcastTimerTask = new BroadcastTimerTask(
						mBroadcastSendThread);
				mBroadcastTimer.schedule(mBroadcastTimerTask,
						(retry + 1) * timeout);
			}
		}
	}

	/**
	 * Disarms the backstop timer and ends an unfinished thread with cancel set, so its finishEvent
	 * carries 2 instead of 1. Because mBroadcastSendThread is cleared, the ending thread leaves
	 * mIsDiscoveryPrinter alone, and this method resets that flag instead.
	 */
	@Override
	public void cancelDiscoveryPrinter()
	{
		synchronized (mDiscoveryPrinterSync)
		{
			if (mIsDiscoveryPrinter)
			{
				// End the timer.
				if (mBroadcastTimer != null)
				{
					mBroadcastTimerTask.setStatus(BroadcastTimerTask.STATE_CANCELLED);
					mBroadcastTimer.cancel();
					mBroadcastTimer = null;
					mBroadcastTimerTask = null;
				}

				// End the broadcast send thread.
				if (mBroadcastSendThread != null)
				{
					if (!mBroadcastSendThread.isCompleate())
					{
						mBroadcastSendThread.end(true);
						mBroadcastSendThread = null;
					}
				}
				mIsDiscoveryPrinter = false;
			}
		}
	}

	/**
	 * Resets the sent-byte count, rejects a null or empty array with -101, and then sends the
	 * whole array through the offset overload.
	 */
	@Override
	public void send(int methodID, byte[] printBuffer, int timeout)
			throws PrinterException
	{
		// Initialize.
		mLastSendSize = 0;

		if (printBuffer == null || printBuffer.length == 0)
		{
			throw new PrinterException(-101,
					"The data whose data size is 0 byte was specified.");
		}

		send(methodID, printBuffer, 0, printBuffer.length, timeout);
	}

	/**
	 * The write runs on a SendThread while this thread polls every 10 ms until the write completes
	 * or timeout milliseconds pass. On timeout the worker is only flagged to stop, which it checks
	 * between 1024-byte chunks, so a chunk already being written still finishes, and -201 is
	 * thrown. Only the print path records in mLastSendSize the bytes that reached the stream,
	 * including a partial count on timeout, for example 2048 after two chunks of a 3000-byte job.
	 */
	@Override
	public void send(int methodID, byte[] printBuffer, int offset, int length,
			int timeout)
			throws PrinterException
	{
		LogCatUtil.debug(CLASS_NAME, "send", 0);

		// Initialize.
		mLastSendSize = 0;

		// Only the array's own length is checked, not the length argument, so a zero length on a
		// non-empty array passes and sends nothing.
		if (printBuffer == null || printBuffer.length == 0)
		{
			throw new PrinterException(-101,
					"The data whose data size is 0 byte was specified.");
		}

		// Check whether or not the port is opened.
		if (methodID == 6
				|| methodID == 12)
		{
			// Status
			if (mStatusOutputStream == null)
			{
				throw new PrinterException(-12,
						"Port closed.");
			}
		}
		else
		{
			if (mOutputStream == null)
			{
				throw new PrinterException(-12,
						"Port closed.");
			}
		}

		// Check the timeout period.
		if (timeout <= 0)
		{
			throw new PrinterException(-201,
					"Send timeout.");
		}

		if (methodID == 6
				|| methodID == 12)
		{
			//*************************************
			// for Status
			//*************************************
			// Send the data asynchronously.
			synchronized (mStatusOutputSync)
			{
				// The deadline is wall-clock time from Date, so changing the system clock during
				// the wait shortens or stretches it.
				long endTime = new Date().getTime() + timeout;

				SendThread sendThread = new SendThread(mStatusOutputStream,
						printBuffer, offset, length, SOCKET_TYPE_STATUS);
				sendThread.start();

				// Check for timeout.
				while (!sendThread.isCompleate())
				{
					if (endTime > new Date().getTime())
					{
						try
						{
							Thread.sleep(10L);
						}
						catch (InterruptedException e)
						{
						}
					}
					else
					{
						// cancel only sets a flag. The worker is not interrupted or joined, and
						// the stream stays open.
						sendThread.cancel();

						// Set a log.
						String message = "Send timeout.";
						LogCatUtil.debug(CLASS_NAME, "send",
								2, message);

						throw new PrinterException(
								-201,
								"Send timeout.");
					}
				}

				// Check the result.
				PrinterException exception = sendThread.getException();
				if (exception != null)
				{
					throw exception;
				}
			}
		}
		else
		{
			//*************************************
			// Common
			//*************************************
			// Send the data asynchronously.
			synchronized (mOutputSync)
			{
				long endTime = new Date().getTime() + timeout;

				SendThread sendThread = new SendThread(mOutputStream,
						printBuffer, offset, length, SOCKET_TYPE_PRINT);
				sendThread.start();

				// Check for timeout.
				while (!sendThread.isCompleate())
				{
					if (endTime > new Date().getTime())
					{
						try
						{
							Thread.sleep(10L);
						}
						catch (InterruptedException e)
						{
						}
					}
					else
					{
						sendThread.cancel();

						// Set a log.
						String message = "Send timeout.";
						LogCatUtil.debug(CLASS_NAME, "send",
								2, message);

						// Set the issued bytes.
						mLastSendSize = sendThread.getSendSize();

						throw new PrinterException(
								-201,
								"Send timeout.");
					}
				}

				// Set the issued bytes.
				mLastSendSize = sendThread.getSendSize();

				// Check the result.
				PrinterException exception = sendThread.getException();
				if (exception != null)
				{
					throw exception;
				}
			}
		}
		LogCatUtil.debug(CLASS_NAME, "send", 1);
	}

	/**
	 * Polls for up to timeout milliseconds and returns whatever bytes are available as soon as at
	 * least one has arrived. It does not wait for a complete reply, so one reply can be split
	 * across several calls. The stream and lock are chosen by the same 6-or-12 test as in send,
	 * and a null stream fails with -12.
	 */
	@Override
	public byte[] receive(int methodID, int timeout)
			throws PrinterException
	{
		LogCatUtil.debug(CLASS_NAME, "receive", 0);

		// Check whether or not the port is opened.
		if (methodID == 6
				|| methodID == 12)
		{
			// Status
			if (mStatusInputStream == null)
			{
				throw new PrinterException(-12,
						"Port closed.");
			}
		}
		else
		{
			if (mInputStream == null)
			{
				throw new PrinterException(-12,
						"Port closed.");
			}
		}

		// Check the timeout period.
		if (timeout <= 0)
		{
			throw new PrinterException(-201,
					"Receive timeout.");
		}

		// Receive the data asynchronously.
		byte[] receiveData;

		if (methodID == 6
				|| methodID == 12)
		{
			//*************************************
			// for Status
			//*************************************
			// Receive the data asynchronously.
			synchronized (mStatusInputSync)
			{
				long endTime = new Date().getTime() + timeout;
				ReceiveThread receiveThread = new ReceiveThread(mStatusInputStream,
						SOCKET_TYPE_STATUS);
				receiveThread.start();

				// Check for timeout.
				while (!receiveThread.isCompleate())
				{
					if (endTime > new Date().getTime())
					{
						try
						{
							Thread.sleep(10L);
						}
						catch (InterruptedException e)
						{
						}
					}
					else
					{
						// The reader sees the flag at its next 10 ms poll and exits without
						// reading.
						receiveThread.cancel();

						// Set a log.
						String message = "Receive timeout.";
						LogCatUtil.debug(CLASS_NAME, "receive",
								2, message);

						throw new PrinterException(
								-201,
								"Receive timeout.");
					}
				}

				// Check the result.
				PrinterException exception = receiveThread.getException();
				if (exception != null)
				{
					throw exception;
				}

				// Get received data.
				receiveData = receiveThread.getReceiveData();
			}
		}
		else
		{
			//*************************************
			// Common
			//*************************************
			// Receive the data asynchronously.
			synchronized (mInputSync)
			{
				long endTime = new Date().getTime() + timeout;
				ReceiveThread receiveThread = new ReceiveThread(mInputStream,
						SOCKET_TYPE_PRINT);
				receiveThread.start();

				// Check for timeout.
				while (!receiveThread.isCompleate())
				{
					if (endTime > new Date().getTime())
					{
						try
						{
							Thread.sleep(10L);
						}
						catch (InterruptedException e)
						{
						}
					}
					else
					{
						receiveThread.cancel();

						// Set a log.
						String message = "Receive timeout.";
						LogCatUtil.debug(CLASS_NAME, "receive",
								2, message);

						throw new PrinterException(
								-201,
								"Receive timeout.");
					}
				}

				// Check the result.
				PrinterException exception = receiveThread.getException();
				if (exception != null)
				{
					throw exception;
				}

				// Get received data.
				receiveData = receiveThread.getReceiveData();
			}
		}
		LogCatUtil.debug(CLASS_NAME, "receive", 1);

		return receiveData;
	}

	/**
	 * Discards the bytes already available on the chosen stream without waiting for more, so a
	 * later receive starts on new data. It does nothing when that stream is closed. The read runs
	 * on a joined worker, and an interrupted wait is treated as a lost connection.
	 */
	@Override
	public void deleteReceiveData(int methodID)
			throws PrinterException
	{
		// Delete the receive data.
		if ((methodID == 6 || methodID == 12) ? mStatusInputStream != null : mInputStream != null)
		{
			if (methodID == 6
					|| methodID == 12)
			{
				// Status
				synchronized (mStatusInputSync)
				{
					DeleteReceiveDataThread deleteReceiveDataThread = new DeleteReceiveDataThread(
							mStatusInputStream, SOCKET_TYPE_STATUS);
					deleteReceiveDataThread.start();

					// Wait for the thread to end.
					try
					{
						deleteReceiveDataThread.join();
					}
					catch (InterruptedException e)
					{
						// A status-type loss closes only the status socket and leaves the print
						// socket and the connection state as they are.
						connectionLost(SOCKET_TYPE_STATUS);

						throw new PrinterException(-12,
								"Port closed.");
					}

					// Check the result.
					PrinterException exception = deleteReceiveDataThread.getException();
					if (exception != null)
					{
						throw exception;
					}
				}
			}
			else
			{
				synchronized (mInputSync)
				{
					DeleteReceiveDataThread deleteReceiveDataThread = new DeleteReceiveDataThread(
							mInputStream, SOCKET_TYPE_PRINT);
					deleteReceiveDataThread.start();

					// Wait for the thread to end.
					try
					{
						deleteReceiveDataThread.join();
					}
					catch (InterruptedException e)
					{
						connectionLost(SOCKET_TYPE_PRINT);

						throw new PrinterException(-12,
								"Port closed.");
					}

					// Check the result.
					PrinterException exception = deleteReceiveDataThread.getException();
					if (exception != null)
					{
						throw exception;
					}
				}
			}
		}
	}

	/**
	 * Does nothing on this transport, and timeout is ignored.
	 */
	@Override
	public void reset(int timeout)
			throws PrinterException
	{

	}

	/**
	 * Closes the print socket and drops its keep-timer references, but leaves the connection state
	 * and mIpAddress as they are, so preprocessor can open the socket again.
	 */
	@Override
	public void closeConnection()
			throws PrinterException
	{
		closeConnection(SOCKET_TYPE_PRINT);
	}

	//**************************************
	// Closing-related
	//**************************************
	@SuppressWarnings("incomplete-switch")
	private void closeConnection(int socketType)
	{
		// SocketKeepingTimerTask calls this while holding the matching keeping lock. The timer
		// references are nulled without Timer.cancel because the calling task is that timer's only
		// scheduled run. The status type closes only the status socket and any other type only the
		// print socket. Unlike connectionLost, neither changes the connection state.
		switch (socketType)
		{
		case SOCKET_TYPE_STATUS: // Status
			if (mStatusSocketKeepingTimer != null)
			{
				mStatusSocketKeepingTimer = null;
				mStatusSocketKeepingTimerTask = null;
			}
			closeInputStream(mStatusInputStream);
			closeOutputStream(mStatusOutputStream);
			closeSocket(mStatusSocket, false);
			mStatusInputStream = null;
			mStatusOutputStream = null;
			mStatusSocket = null;
			break;

		default: // common
			if (mSocketKeepingTimer != null)
			{
				mSocketKeepingTimer = null;
				mSocketKeepingTimerTask = null;
			}
			closeInputStream(mInputStream);
			closeOutputStream(mOutputStream);
			closeSocket(mSocket, false);
			mInputStream = null;
			mOutputStream = null;
			mSocket = null;
			break;
		}
	}

	/**
	 * Cleans up after a failed open. For the print type it cancels the print keep timer, closes
	 * the print handles and sets STATE_NONE, and for both types it then closes the status socket.
	 * It takes no locks. ConnectThread calls it while the starting thread holds a keeping lock and
	 * waits in join, so the locking connectionLost would wait there forever.
	 */
	private void connectionFailed(int socketType)
	{
		switch (socketType)
		{
		case SOCKET_TYPE_STATUS: // Status
			break;

		default: // common
			if (mSocketKeepingTimer != null)
			{
				mSocketKeepingTimerTask
						.setStatus(SocketKeepingTimerTask.STATE_CANCELLED);
				mSocketKeepingTimer.cancel();
				mSocketKeepingTimer = null;
				mSocketKeepingTimerTask = null;
			}
			closeInputStream(mInputStream);
			closeOutputStream(mOutputStream);
			closeSocket(mSocket, false);
			mInputStream = null;
			mOutputStream = null;
			mSocket = null;
			setConnectState(STATE_NONE);
			break;
		}


		if (mStatusSocketKeepingTimer != null)
		{
			mStatusSocketKeepingTimerTask
					.setStatus(SocketKeepingTimerTask.STATE_CANCELLED);
			mStatusSocketKeepingTimer.cancel();
			mStatusSocketKeepingTimer = null;
			mStatusSocketKeepingTimerTask = null;
		}
		closeInputStream(mStatusInputStream);
		closeOutputStream(mStatusOutputStream);
		closeSocket(mStatusSocket, false);
		mStatusInputStream = null;
		mStatusOutputStream = null;
		mStatusSocket = null;
	}

	/**
	 * Cleans up after an I/O error on an open socket and is called by the send, receive and
	 * discard workers. A print-type loss closes both sockets and sets STATE_NONE, while a
	 * status-type loss closes only the status socket. Timer cancellation runs under the keeping
	 * locks, but the closing of the handles does not.
	 */
	private void connectionLost(int socketType)
	{
		switch (socketType)
		{
		case SOCKET_TYPE_STATUS: // Status
			break;

		default: // common
			synchronized (mSocketKeepingSync)
			{
				if (mSocketKeepingTimer != null)
				{
					mSocketKeepingTimerTask
							.setStatus(SocketKeepingTimerTask.STATE_CANCELLED);
					mSocketKeepingTimer.cancel();
					mSocketKeepingTimer = null;
					mSocketKeepingTimerTask = null;
				}
			}
			closeInputStream(mInputStream);
			closeOutputStream(mOutputStream);
			closeSocket(mSocket, false);
			mInputStream = null;
			mOutputStream = null;
			mSocket = null;
			setConnectState(STATE_NONE);
			break;
		}

		synchronized (mStatusSocketKeepingSync)
		{
			if (mStatusSocketKeepingTimer != null)
			{
				mStatusSocketKeepingTimerTask
						.setStatus(SocketKeepingTimerTask.STATE_CANCELLED);
				mStatusSocketKeepingTimer.cancel();
				mStatusSocketKeepingTimer = null;
				mStatusSocketKeepingTimerTask = null;
			}
		}
		closeInputStream(mStatusInputStream);
		closeOutputStream(mStatusOutputStream);
		closeSocket(mStatusSocket, false);
		mStatusInputStream = null;
		mStatusOutputStream = null;
		mStatusSocket = null;
	}

	/**
	 * The close helpers ignore null and IOException, so teardown can run on partly opened or
	 * already closed handles, and any other throwable is rethrown. Synchronizing on the manager
	 * serializes closes arriving from several worker threads.
	 */
	private synchronized void closeSocket(Socket socket, boolean isImmediate)
	{
		try
		{
			if (socket != null)
			{
				if (isImmediate)
				{
					// A zero linger time makes close abort the connection with a reset instead of
					// the normal FIN handshake.
					socket.setSoLinger(true, 0);
				}
				socket.close();
			}
		}
		catch (IOException e)
		{
		}
		catch (Throwable t)
		{
			throw t;
		}
	}

	private synchronized void closeInputStream(InputStream is)
	{
		try
		{
			if (is != null)
			{
				is.close();
			}
		}
		catch (IOException e)
		{
		}
		catch (Throwable t)
		{
			throw t;
		}
	}

	private synchronized void closeOutputStream(OutputStream os)
	{
		try
		{
			if (os != null)
			{
				os.close();
			}
		}
		catch (IOException e)
		{
		}
		catch (Throwable t)
		{
			throw t;
		}
	}

	/**
	 * Prepares the socket for methodID before an exchange. If that socket's keep timer is pending,
	 * the timer is stopped and the open socket reused. If no timer exists, a new connection to
	 * mIpAddress on the matching port is opened and joined, and its handles replace the current
	 * fields. It returns true only when a new print socket was opened here, and false on reuse and
	 * on every status path. Each call should be followed by postprocessor, which schedules the
	 * idle close.
	 */
	@Override
	public boolean preprocessor(int methodID)
			throws PrinterException
	{

		LogCatUtil.debug(CLASS_NAME, "preprocessor", 0);

		boolean connectSetting = false;

		// Check the IP address before connecting.
		if (mIpAddress == null)
		{
			// Stays -12 until connect has succeeded, since mIpAddress is set only there.
			throw new PrinterException(-12, "Port closed.");
		}

		if (methodID == 6
				|| methodID == 12)
		{
			// Status
			synchronized (mStatusSocketKeepingSync)
			{
				if (mStatusSocketKeepingTimer == null)
				{
					// Reconnect if the Status socket is closed.
					if (methodID != 2)
					{
						ConnectThread connectThread;
						connectThread = new ConnectThread(mIpAddress,
								STATUS_PORT_NO, SOCKET_TYPE_STATUS);
						connectThread.start();

						// Wait for the thread to end.
						try
						{
							connectThread.join();
						}
						catch (InterruptedException e)
						{
							// Get a handle.
							mStatusSocket = connectThread.getSocket();
							mStatusInputStream = connectThread.getInputStream();
							mStatusOutputStream = connectThread.getOutputStream();

							// Process when failed to connect.
							connectionFailed(SOCKET_TYPE_STATUS);

							throw new PrinterException(
									-1, "Failed to get handle.");
						}

						// Check the result.
						PrinterException exception = connectThread.getException();
						if (exception != null)
						{
							throw exception;
						}

						// Set a handle.
						mStatusSocket = connectThread.getSocket();
						mStatusInputStream = connectThread.getInputStream();
						mStatusOutputStream = connectThread.getOutputStream();
					}
				}
				else
				{
					// Stop the keeping timer and reuse the Status socket.
					mStatusSocketKeepingTimerTask
							.setStatus(SocketKeepingTimerTask.STATE_CANCELLED);
					mStatusSocketKeepingTimer.cancel();
					mStatusSocketKeepingTimer = null;
					mStatusSocketKeepingTimerTask = null;
				}
			}
		}
		else
		{
			synchronized (mSocketKeepingSync)
			{
				if (mSocketKeepingTimer == null)
				{
					// Reconnect if the socket is closed.
					if (methodID != 2)
					{
						ConnectThread connectThread;
						connectThread = new ConnectThread(mIpAddress,
								PRINT_PORT_NO, SOCKET_TYPE_PRINT);
						connectThread.start();

						// Wait for the thread to end.
						try
						{
							connectThread.join();
						}
						catch (InterruptedException e)
						{
							// Get a handle.
							mSocket = connectThread.getSocket();
							mInputStream = connectThread.getInputStream();
							mOutputStream = connectThread.getOutputStream();

							// Process when failed to connect.
							connectionFailed(SOCKET_TYPE_PRINT);

							throw new PrinterException(
									-1, "Failed to get handle.");
						}

						// Check the result.
						PrinterException exception = connectThread.getException();
						if (exception != null)
						{
							throw exception;
						}

						// Set a handle.
						mSocket = connectThread.getSocket();
						mInputStream = connectThread.getInputStream();
						mOutputStream = connectThread.getOutputStream();
						// This is the only place the result becomes true.
						connectSetting = true;
					}
				}
				else
				{
					// Stop the keeping timer and reuse the socket.
					mSocketKeepingTimerTask
							.setStatus(SocketKeepingTimerTask.STATE_CANCELLED);
					mSocketKeepingTimer.cancel();
					mSocketKeepingTimer = null;
					mSocketKeepingTimerTask = null;
				}
			}
		}
		LogCatUtil.debug(CLASS_NAME, "preprocessor", 1);

		return connectSetting;
	}

	/**
	 * Arms the idle close after an exchange. If the socket for methodID is open and no timer is
	 * pending, a SocketKeepingTimerTask closes it after mSocketKeepingTime ms unless a later
	 * preprocessor cancels it first. For example, with a keeping time of 5000, jobs 3 s apart
	 * reuse one connection, while a 6 s gap makes preprocessor reconnect.
	 */
	@Override
	public void postprocessor(int methodID)
			throws PrinterException
	{

		LogCatUtil.debug(CLASS_NAME, "postprocessor", 0);

		if (methodID == 6
				|| methodID == 12)
		{
			// Status
			synchronized (mStatusSocketKeepingSync)
			{
				if (mStatusSocketKeepingTimer == null
						&& mStatusSocket != null)
				{
					// Start the timer for Status socket keeping.
					mStatusSocketKeepingTimer = new Timer();
					mStatusSocketKeepingTimerTask = new SocketKeepingTimerTask(
							mStatusSocketKeepingSync, SOCKET_TYPE_STATUS);
					mStatusSocketKeepingTimer.schedule(mStatusSocketKeepingTimerTask,
							mSocketKeepingTime);
				}
			}
		}
		else
		{
			synchronized (mSocketKeepingSync)
			{
				if (mSocketKeepingTimer == null && mSocket != null)
				{
					// Start the timer for socket keeping.
					mSocketKeepingTimer = new Timer();
					mSocketKeepingTimerTask = new SocketKeepingTimerTask(
							mSocketKeepingSync, SOCKET_TYPE_PRINT);
					mSocketKeepingTimer.schedule(mSocketKeepingTimerTask,
							mSocketKeepingTime);
				}
			}
		}
		LogCatUtil.debug(CLASS_NAME, "postprocessor", 1);
	}

	//**************************************
	// Utility method
	//**************************************
	// IP address check
	private boolean checkIpAddress(String ipAddress)
	{
		// The pattern is compiled again on every call.
		Pattern pattern = Pattern.compile(IP_ADDRESS_V4_REGEX);
		Matcher matcher = pattern.matcher(ipAddress);
		return matcher.matches();
	}

	//**************************************
	// Thread class for connection
	//**************************************
	public class ConnectThread extends Thread
	{
		/**
		 * Opens one TCP connection away from the calling thread and keeps the outcome in fields.
		 * The caller joins the thread, reads getException first, and relies on the handles only
		 * when that is null.
		 */
		private static final String CLASS_NAME = "ConnectThread";

		// Timeout of connection
		private static final int CONNECT_TIMEOUT = 60000;

		private final String mIpAddress;
		private final int mPortNo;
		private Socket mSocket;
		private BufferedInputStream mInputStream;
		private BufferedOutputStream mOutputStream;
		private int mSocketType;
		private PrinterException mException;

		public ConnectThread(String ipAddress, int portNo, int socketType)
		{
			mIpAddress = ipAddress;
			mPortNo = portNo;
			mSocket = null;
			mInputStream = null;
			mOutputStream = null;
			mSocketType = socketType;
			mException = null;
		}

		@Override
		public void run()
		{
			LogCatUtil.debug(CLASS_NAME, "run", 0);

			try
			{
				// The address has already passed the IPv4 check, so getByName parses the literal
				// without a name lookup.
				InetAddress inetAddress = InetAddress.getByName(mIpAddress);
				InetSocketAddress inetSoketAddress = new InetSocketAddress(
						inetAddress, mPortNo);

				// Open the port.
				mSocket = new Socket();
				// Waits at most 60 seconds for the connection before an IOException ends the
				// attempt.
				mSocket.connect(inetSoketAddress, CONNECT_TIMEOUT);

				// Generate the input and output streams.
				mInputStream = new BufferedInputStream(mSocket.getInputStream());
				// With a 1024-byte buffer, each 1024-byte chunk from SendThread is at least the
				// buffer size, so BufferedOutputStream hands it straight to the socket stream.
				mOutputStream = new BufferedOutputStream(
						mSocket.getOutputStream(), 1024);
			}
			catch (UnknownHostException e)
			{
				// UnknownHostException is caught before its parent IOException, so this case
				// yields -1 and skips the cleanup below.
				String message = "Connection failed. " + e.getMessage();
				LogCatUtil.debug(CLASS_NAME, "run", 2,
						message);

				mException = new PrinterException(-1,
						"Failed to get handle.");
			}
			catch (IOException e)
			{
				String message = "Connection failed. " + e.getMessage();
				LogCatUtil.debug(CLASS_NAME, "run", 2,
						message);
				closeInputStream(mInputStream);
				closeOutputStream(mOutputStream);
				closeSocket(mSocket, false);
				// connectionFailed works on the manager's fields, not this thread's. It therefore
				// also closes the handles the manager currently holds, for the print type both
				// sockets, and sets STATE_NONE.
				connectionFailed(mSocketType);

				mException = new PrinterException(-21,
						"Failed to connect.");
			}
			LogCatUtil.debug(CLASS_NAME, "run", 1);
		}

		//**************************************
		// Getter
		//**************************************
		public Socket getSocket()
		{
			return mSocket;
		}

		public BufferedInputStream getInputStream()
		{
			return mInputStream;
		}

		public BufferedOutputStream getOutputStream()
		{
			return mOutputStream;
		}

		public PrinterException getException()
		{
			return mException;
		}
	}

	//**************************************
	// Thread class for receiving data
	//**************************************
	public class ReceiveThread extends Thread
	{
		/**
		 * Polls the stream every 10 ms and ends with the first non-empty batch of available bytes.
		 * The volatile flags carry completion to the polling caller and cancellation back to this
		 * thread.
		 */
		private static final String CLASS_NAME = "ReceiveThread";

		private BufferedInputStream mInputStream;
		private int mSocketType;
		private PrinterException mException;
		private volatile boolean mCompleate;
		private volatile boolean mCancel;
		private byte[] mReceiveData;

		public ReceiveThread(BufferedInputStream inputStream, int socketType)
		{
			mInputStream = inputStream;
			mSocketType = socketType;
			mException = null;
			mCompleate = false;
			mCancel = false;
			mReceiveData = null;
		}

		@Override
		public void run()
		{
			LogCatUtil.debug(CLASS_NAME, "run", 0);

			try
			{
				// read
				while (!mCancel)
				{
					int available = mInputStream.available();
					// The array is sized by available() on every pass, so a pass that finds
					// nothing leaves an empty array behind.
					mReceiveData = new byte[available];
					if (available > 0)
					{
						// Read the data whose data size is received.
						mInputStream.read(mReceiveData);
						break;
					}

					try
					{
						sleep(10L);
					}
					catch (InterruptedException e)
					{
					}
				}
			}
			catch (IOException e)
			{
				String message = "Receive data failed.\n" + e.getMessage();
				LogCatUtil.debug(CLASS_NAME, "run", 2,
						message);
				// connectionLost is called here, on the worker thread, before the exception is
				// published.
				connectionLost(mSocketType);

				mException = new PrinterException(-12,
						"Port closed.");
			}
			// Completion is set after both success and failure, so receive checks getException
			// before using the data.
			mCompleate = true;

			LogCatUtil.debug(CLASS_NAME, "run", 1);
		}

		public boolean isCompleate()
		{
			return mCompleate;
		}

		public void cancel()
		{
			mCancel = true;
		}

		//**************************************
		// Getter
		//**************************************
		public PrinterException getException()
		{
			return mException;
		}

		public byte[] getReceiveData()
		{
			return mReceiveData;
		}
	}

	//**************************************
	// Timer class for socket keeping
	//**************************************
	public class SocketKeepingTimerTask extends TimerTask
	{
		/**
		 * Closes an idle socket when the keep delay expires. Owners cancel it by setting
		 * STATE_CANCELLED while holding the same keeping lock that run takes, so a run that
		 * already fired finds the state changed and leaves the reused socket open.
		 */
		private static final String CLASS_NAME = "SocketKeepingTimerTask";

		public static final int STATE_SCHEDULED = 0; // Waiting state
		public static final int STATE_COMPLETE = 1; // Completion state
		public static final int STATE_CANCELLED = 2; // End state
		private final Object mSocketKeepingSync;
		private int mSocketType;
		private int mState;

		public SocketKeepingTimerTask(Object socketKeepingSync,
				int socketType)
		{
			mSocketKeepingSync = socketKeepingSync;
			mSocketType = socketType;
			mState = STATE_SCHEDULED;
		}

		@Override
		public void run()
		{
			// The lock is the socket's keeping object passed in by postprocessor, so closing and
			// preprocessor's reuse exclude each other.
			synchronized (mSocketKeepingSync)
			{
				// Complete the socket keeping.
				if (mState == STATE_SCHEDULED)
				{
					closeConnection(mSocketType);
					mState = STATE_COMPLETE;
				}
			}
		}

		//**************************************
		// Getter and Setter
		//**************************************
		public int getStatus()
		{
			return mState;
		}

		public void setStatus(int state)
		{
			mState = state;
		}
	}

	//**************************************
	// Thread class for sending data
	//**************************************
	public class SendThread extends Thread
	{
		/**
		 * Writes a slice of the caller's buffer in chunks of at most 1024 bytes, flushing after
		 * each one. The volatile flags carry completion and cancellation between this thread and
		 * send.
		 */
		private static final String CLASS_NAME = "SendThread";

		private final BufferedOutputStream mOutputStream;
		private final byte[] mBuffer;
		private int mOffset;
		private final int mSize;
		private int mSocketType;
		private PrinterException mException;
		private volatile boolean mCompleate;
		private volatile boolean mCancel;
		private int mSendTotalSize;

		public SendThread(BufferedOutputStream outputStream, byte[] buffer,
				int offset, int size, int socketType)
		{
			mOutputStream = outputStream;
			mBuffer = buffer;
			mOffset = offset;
			mSize = size;
			mSocketType = socketType;
			mException = null;
			mCompleate = false;
			mCancel = false;
			mSendTotalSize = 0;
		}

		@Override
		public void run()
		{
			LogCatUtil.debug(CLASS_NAME, "run", 0);

			try
			{
				int dataPos = 0;
				// Output the data to the printer.
				while (dataPos < mSize)
				{
					if (mCancel)
					{
						break;
					}
					// at 1024 bytes each
					int dataLen = mSize - dataPos;
					// For example, 2500 bytes go out as 1024, 1024 and 452.
					if (dataLen > 1024)
					{
						dataLen = 1024;
					}
					mOutputStream.write(mBuffer, mOffset + dataPos, dataLen);
					mOutputStream.flush();
					dataPos += dataLen;

					// Updated after each flushed chunk, so a timeout can report progress; for 2500
					// bytes the count steps through 1024, 2048 and 2500.
					mSendTotalSize = dataPos;
				}
			}
			catch (IOException e)
			{
				String message = "Send data failed.\n" + e.getMessage();
				LogCatUtil.debug(CLASS_NAME, "run", 2,
						message);
				// A failed write counts as a lost connection. For the print type that closes both
				// sockets and resets the state.
				connectionLost(mSocketType);

				mException = new PrinterException(-12,
						"Port closed.");
			}
			mCompleate = true;

			LogCatUtil.debug(CLASS_NAME, "run", 1);
		}

		public boolean isCompleate()
		{
			return mCompleate;
		}

		public void cancel()
		{
			mCancel = true;
		}

		//**************************************
		// Getter
		//**************************************
		public PrinterException getException()
		{
			return mException;
		}

		public int getSendSize()
		{
			return mSendTotalSize;
		}
	}

	//**************************************
	// Thread class for deleting the receive data
	//**************************************
	public class DeleteReceiveDataThread extends Thread
	{
		/**
		 * Reads once whatever is available on the stream and drops it, without waiting for more to
		 * arrive.
		 */
		private static final String CLASS_NAME = "DeleteReceiveDataThread";

		private BufferedInputStream mInputStream;
		private int mSocketType;
		private PrinterException mException;

		public DeleteReceiveDataThread(BufferedInputStream inputStream,
				int socketType)
		{
			mInputStream = inputStream;
			mSocketType = socketType;
			mException = null;
		}

		@Override
		public void run()
		{
			LogCatUtil.debug(CLASS_NAME, "run", 0);

			try
			{
				// If nothing is available, a zero-length array is allocated and no read is made.
				int available = mInputStream.available();
				byte[] readData = new byte[available];
				if (available > 0)
				{
					mInputStream.read(readData);
				}
			}
			catch (IOException e)
			{
				String message = "Receive data failed.\n" + e.getMessage();
				LogCatUtil.debug(CLASS_NAME, "write", 2,
						message);
				// An error during the drain is handled as a lost connection, like a failed
				// receive.
				connectionLost(mSocketType);

				mException = new PrinterException(-12,
						"Port closed.");
			}
			LogCatUtil.debug(CLASS_NAME, "run", 1);
		}

		public PrinterException getException()
		{
			return mException;
		}
	}

	//**************************************
	// Thread class for discovering a printer 
	//**************************************
	public class BroadcastSendThread extends Thread
	{
		/**
		 * Each round sends one request to the broadcast address on the status port and then reads
		 * replies until the socket's receive timeout. Rounds repeat up to mRetry + 1 times or
		 * until end() is called. Parsed printers are added to the manager's mPrinterList.
		 */
		private static final String CLASS_NAME = "BroadcastSendThread";

		private int mTimeout; // Timeout
		private int mRetry; // Number of retries

		private volatile boolean mCompleate; // End state
		private volatile boolean mCancel; // Cancel
		private volatile boolean mEnd;
		private PrinterException mException;
		/**
		 * Package-visible and closed from other threads by end(), which unblocks a receive in
		 * progress.
		 */
		DatagramSocket mSocket;

		public BroadcastSendThread(int timeout, int retry)
		{
			mTimeout = timeout;
			mRetry = retry;

			mSocket = null;
			mCompleate = false;
			mEnd = false;
			mCancel = false;
			mException = null;
		}

		@Override
		public void run()
		{
			LogCatUtil.debug(CLASS_NAME, "run", 0);

			// Generate the discovery request.
			TcpRequestPacket requestPacket = new TcpRequestPacket(
					(byte) -120);
			byte[] sendBuf = requestPacket.getPacketData();
			// A datagram longer than 256 bytes is cut to the buffer length by DatagramPacket.
			byte[] receiveBuf = new byte[256];

			int retry = 0; // Number of retries
			DatagramPacket sendPacket = null;
			DatagramPacket receivePacket = null;

			try
			{
				// retry counts completed rounds from 0, so mRetry 2 gives rounds 0, 1 and 2.
				while (retry <= mRetry && !mEnd)
				{
					if (sendPacket == null)
					{
						// Generate the broadcast packet.
						InetSocketAddress sockAddr = new InetSocketAddress(BROADCAST_ADDRESS, STATUS_PORT_NO);
						sendPacket = new DatagramPacket(sendBuf, sendBuf.length, sockAddr);
					}
					if (receivePacket == null)
					{
						receivePacket = new DatagramPacket(receiveBuf, receiveBuf.length);
					}
					if (mSocket == null)
					{
						mSocket = new DatagramSocket();
						// Each receive waits at most mTimeout ms, and a timeout ends the current
						// round.
						mSocket.setSoTimeout(mTimeout);
					}

					// Send the broadcast packet.
					mSocket.send(sendPacket);

					byte[] responseHeader = new byte[256]; // Response header
					// receiveNum, deviceNum and devicePos persist across datagrams within a round,
					// so a header or record can span two datagrams.
					int receiveNum = -1; // Header position, -1 while waiting for the start of a response
					int deviceNum = 0; // Remaining bytes of the device information
					int devicePos = 0; // Position in the device information
					byte[] deviceInfo = new byte[128]; // Device information

					// Receive the discovery responses until the discovery ends.
					while (!mEnd)
					{
						try
						{
							mSocket.receive(receivePacket);

							int receiveLen = receivePacket.getLength();
							// This flag is reset for each datagram, so device bytes continuing
							// from an earlier datagram are skipped instead of stored.
							boolean receiveData = false;
							for (int i = 0; i < receiveLen; i++)
							{
								// Remaining device bytes are consumed before any header scan. They
								// are stored only when the header passed both checks.
								if (deviceNum > 0)
								{
									deviceNum--;
									if (receiveData)
									{
										deviceInfo[devicePos] = receiveBuf[i];
										devicePos++;
										if (deviceNum == 0)
										{
											// Generate device information.
											PrinterBaseInfo baseInfo = new PrinterBaseInfo(deviceInfo);
											String modelName = baseInfo
													.getModelName();
											String macAddress = baseInfo
													.getMacAddress();
											String ipAddress = baseInfo
													.getIpAddress();

											// Duplicate or incomplete records are not added, but a
											// known MAC still has its IP refreshed.
											if (!checkDuplicateDevice(modelName,
													macAddress, ipAddress))
											{
												PrinterInfo printerInfo = new PrinterInfo(
														modelName, macAddress,
														ipAddress);
												mPrinterList.add(printerInfo);
											}
										}
									}
								}
								else if (receiveNum == -1)
								{
									// A response starts with 'S'.
									if (receiveBuf[i] == 83)
									{
										responseHeader[0] = receiveBuf[i];
										receiveNum = 1;
										receiveData = false;
									}
								}
								else
								{
									responseHeader[receiveNum] = receiveBuf[i];
									receiveNum++;
									// receiveNum counts stored header bytes, so 6 means index 5
									// was just read. A record is kept only if index 5 equals -63
									// and index 6 equals the request code.
									if (receiveNum == 6)
									{
										if (receiveBuf[i] == -63)
										{
											receiveData = true;
										}
									}
									else if (receiveNum == 7)
									{
										if (receiveBuf[i] != -120)
										{
											receiveData = false;
										}
									}
									else if (receiveNum == 13)
									{
										// Length of the device information following the header
										deviceNum = (receiveBuf[12] & 0x000000ff) * 256
												+ (receiveBuf[11] & 0x000000ff) - receiveNum;
										// Just before this line the length is read as a 16-bit
										// little-endian total from fixed buffer positions 11 and
										// 12, which holds only when the header starts the
										// datagram. The 13 header bytes are subtracted, so a total
										// of 80 leaves 67 device bytes.
										devicePos = 0;
										receiveNum = -1;
									}
								}
							}
						}
						catch (SocketTimeoutException e)
						{
							// End this try and send the broadcast again.
							break;
						}
						catch (SocketException e)
						{
							// The socket was closed by end().
							break;
						}
						catch (ArrayIndexOutOfBoundsException e)
						{
							// Discard the malformed response.
							receiveNum = -1;
							// A record longer than the 128-byte deviceInfo array ends up here. The
							// parser state is reset, the rest of that datagram is dropped, and
							// receiving continues.
							deviceNum = 0;
							devicePos = 0;
						}
					}
					// The round is counted only after a timeout or a closed socket ends the
					// receive loop.
					retry++;
				}
			}
			catch (IOException e)
			{
				String message = "Broadcast failed.\n" + e.getMessage();
				LogCatUtil.debug(CLASS_NAME, "run", 2,
						message);
				mException = new PrinterException(-12,
						"Port closed.");
			}
			finally
			{
				if (mSocket != null)
				{
					mSocket.close();
				}
				if (mListener != null)
				{
					PrinterEvent e;
					if (!mCancel)
					{
						// 1 reports a normal end, either all rounds done or the backstop timer's
						// end(false), and 2 reports a cancel through cancelDiscoveryPrinter.
						e = new PrinterEvent(this, 1);
					}
					else
					{
						e = new PrinterEvent(this, 2);
					}
					mListener.finishEvent(e);
				}
				// The listener is cleared so it is notified only once per discovery.
				mListener = null;
				synchronized (mDiscoveryPrinterSync)
				{
					// Only the thread still registered as current clears the flag, so a late
					// finish from a cancelled run cannot mark a newer discovery as stopped.
					if (mBroadcastSendThread == this)
					{
						mIsDiscoveryPrinter = false;
					}
				}
			}
			mCompleate = true;
			LogCatUtil.debug(CLASS_NAME, "run", 1);
		}

		/**
		 * Returns true to skip a record when any field is null or the MAC is already listed. In
		 * the second case the listed entry's IP is replaced with the new one. Matching uses the
		 * MAC only, through case-sensitive String.equals.
		 */
		private boolean checkDuplicateDevice(String modelName,
				String macAddress, String ipAddress)
		{
			boolean result = false;

			if (modelName == null || macAddress == null || ipAddress == null)
			{
				// If the value of the device is null
				result = true;
			}
			else
			{
				// If the device is already registered
				int num = mPrinterList.size();
				for (int i = 0; i < num; i++)
				{
					PrinterInfo registerInfo = mPrinterList.get(i);
					if (macAddress.equals(registerInfo.getMacAddress()))
					{
						result = true;
						registerInfo.setIpAddress(ipAddress);
						break;
					}
				}
			}
			return result;
		}

		//**************************************
		// Getter and Setter
		//**************************************
		public boolean isCompleate()
		{
			return mCompleate;
		}

		// Cancel
		public void end(boolean cancel)
		{
			// Closing the socket makes a receive blocked in run throw SocketException. mEnd then
			// stops both loops, and mCancel selects the event code reported in finally.
			if(mSocket != null) {
				mSocket.close();
				mSocket = null;
			}
			mEnd = true;
			mCancel = cancel;
		}

		public PrinterException getException()
		{
			return mException;
		}
	}

	//**************************************
	// Timer class for broadcast processing
	//**************************************
	public class BroadcastTimerTask extends TimerTask
	{
		/**
		 * When it fires, the backstop ends an unfinished broadcast thread as a normal,
		 * non-cancelled finish. Its state is not lock-protected, and once cancelDiscoveryPrinter
		 * sets STATE_CANCELLED a later run does nothing.
		 */
		private static final String CLASS_NAME = "BroadcastTimeoutTask";

		public static final int STATE_SCHEDULED = 0; // Valid
		public static final int STATE_COMPLETE = 1; // Completion state
		public static final int STATE_CANCELLED = 2; // Canceled
		private BroadcastSendThread mThread; // Broadcast thread
		private int mState;

		public BroadcastTimerTask(BroadcastSendThread thread)
		{
			mState = STATE_SCHEDULED;
			mThread = thread;
		}

		@Override
		public void run()
		{
			if (mState == STATE_SCHEDULED)
			{
				if (!mThread.isCompleate())
				{
					mThread.end(false);
				}
				mState = STATE_COMPLETE;
			}
		}

		//**************************************
		// Getter and Setter
		//**************************************
		public int getStatus()
		{
			return mState;
		}

		public void setStatus(int state)
		{
			mState = state;
		}
	}
}
