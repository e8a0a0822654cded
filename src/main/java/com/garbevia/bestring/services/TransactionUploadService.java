package com.garbevia.bestring.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.garbevia.bestring.daos.BatchedTransactionDao;
import com.garbevia.bestring.datamodel.BatchedTransaction;
import com.garbevia.bestring.sqlitedatabase.SQLiteException;
import com.garbevia.bestring.transaction.TransactionUploadTask;
import com.garbevia.bestring.utilities.Logger;

import retrofit.RetrofitError;

/**
 * Service responsible for uploading the batched transactions to the servers. The sequence to run on the service will be: <br/>
 * <ol>
 *     <li>
 *         Get the transaction from the database, 1 by 1, sequential.
 *     </li>
 *     <li>
 *         Upload the transaction to the server.
 *     </li>
 *     <li>
 *         Delete the transaction from the database. When the server call is successful.
 *     </li>
 * </ol>
 * <b>Note:</b> The reason of the sequential processing is to guarantee that email updates are sent after the user account is created.
 */
public class TransactionUploadService extends Service implements TransactionUploadTask.Callback {

	/**
	 * Stores local batched transactions
	 */
	private BatchedTransactionDao dao;

	/**
	 * Holds the current transaction being executed from the service
	 */
	private BatchedTransaction currentTransaction;

	/**
	 * Holds the first non processed transaction
	 */
	private BatchedTransaction firstNonProccessedTransaction;

	/**
	 * Checks if service is currently sending a transaction
	 */
	private boolean mRunning;

	/**
	 * Initializes the service instance also cancels pending service alarm
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		dao = new BatchedTransactionDao(this);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The pending retry alarm is cancelled because the service is running now. onDestroy sets
		// it again if rows remain.
		alarmManager.cancel(getPendingIntent());

		Logger.debug("transaction service created");
	}

	/**
	 * Starts the next execution in the queue
	 * @return Int result of start command
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		executeNext();
		Logger.debug("transaction service started");
		return START_STICKY;
	}

	/**
	 * Resets next callback in 5 minutes if there are still pending transactions on the service
	 * also destroys service instance
	 */
	@Override
	public void onDestroy() {
		Logger.debug("transaction service destroyed");
		if ( dao.getBatchedTransactionsCount() > 0) {
			Logger.debug("creating alarm");
			// The retry comes 5 * 60 * 1000 = 300000 ms later, and only while transactions remain
			// queued.
			long futureInMillis = System.currentTimeMillis() + 5 * 60 * 1000;

			AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			PendingIntent intent = getPendingIntent();
			alarm.set(AlarmManager.RTC, futureInMillis, intent);

		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Called when a request succeeds and removes the transaction from database, then
	 * goes to next one
	 */
	@Override
	public void onSuccess() {
		// Clearing firstNonProccessedTransaction after a success starts a fresh round of failure
		// tracking.
		dao.delete(currentTransaction);
		mRunning = false;
		currentTransaction = null;
		firstNonProccessedTransaction = null;
		executeNext();
	}

	/**
	 * Called when a request fails, stops the service if there is no other transaction or last executed,
	 * and recalls next one if not. This is used to maintain non-proccessable transactions in queue.
	 *
	 * @param error Throwable error returned by failed task
	 */
	@Override
	public void onFailure(Throwable error) {
		mRunning = false;

		// Log an error if it exists
		if (error != null && !(error instanceof RetrofitError)) {
			Logger.errorNotify(error);
		}

		// The first failure is remembered and the queue keeps rotating. When that same transaction
		// fails again, every queued one has failed since the last success, so the service stops.
		// With one or no rows there is nothing to rotate to.
		if (dao.getBatchedTransactionsCount() > 1) {
			if (firstNonProccessedTransaction == null) {
				firstNonProccessedTransaction = currentTransaction;
				moveTransactionToEndAndContinue();
			} else {
				if (firstNonProccessedTransaction.getTransactionId().equals(currentTransaction.getTransactionId())
						&& firstNonProccessedTransaction.getType() == currentTransaction.getType()) {
					stopSelf();
				} else {
					moveTransactionToEndAndContinue();
				}
			}
		} else {
			stopSelf();
		}

	}

	/**
	 * Executes next transaction on queue, this is done
	 * checking there are transactions to be executed
	 * and currently there is no service actually running
	 */
	private void executeNext() {

		// mRunning keeps a second onStartCommand from starting another upload while one is in
		// flight.
		if(!mRunning) {

			if(dao.getBatchedTransactionsCount() > 0 && hasNetworkConnection()) {
				currentTransaction = dao.peek();

				if (currentTransaction != null) {
					mRunning = true;
					// An EMAIL transaction waits while an ADD with the same transaction id is
					// still queued. It is treated as a failure so it moves behind the ADD.
					if (currentTransaction.getType() == BatchedTransaction.Type.EMAIL) {
						if (dao.isBatched(currentTransaction.getTransactionId(), BatchedTransaction.Type.ADD)) {
							onFailure(null);
						} else {
							Logger.debug("Sending transaction " + currentTransaction.getTransactionId());
							TransactionUploadTask task = new TransactionUploadTask(this, currentTransaction);
							task.execute(this);
						}
					} else {
						Logger.debug("Sending transaction " + currentTransaction.getTransactionId());
						TransactionUploadTask task = new TransactionUploadTask(this, currentTransaction);
						task.execute(this);
					}
				} else {
					stopSelf();
				}
			} else {
				stopSelf();
			}
		}
	}

	/**
	 * Moves current transaction to the end of the queue
	 */
	private void moveTransactionToEndAndContinue() {
		// The id is set to 0 so save inserts a new row with a fresh autoincrement id.
		dao.delete(currentTransaction);
		currentTransaction.setId(0);
		try {
			dao.save(currentTransaction);
		} catch (SQLiteException e) {
			Logger.errorNotify("Move transaction to end failed, could not save it");
		}
		executeNext();
	}

	/**
	 * Checks if device has network connection
	 * @return true if there is connection
	 */
	private boolean hasNetworkConnection() {
		ConnectivityManager connectivityManager;

		connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// Both checks must pass. Otherwise the service stops and waits for the alarm.
		return (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected());
	}

	/**
	 * Gets a pending intent for this service
	 * @return pending intent for this service
	 */
	private PendingIntent getPendingIntent() {
		// This must match the intent used in onCreate and onDestroy so that cancel finds the alarm
		// set by set.
		return PendingIntent.getService(this, 0, new Intent(this, TransactionUploadService.class), 0);
	}

}
