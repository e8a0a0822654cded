package com.garbevia.bestring.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;

import com.garbevia.bestring.api.BestRingApi;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.daos.RfidTagManager;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.sqlitedatabase.RFIDDBManager;
import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.Logger;

import java.util.Date;

import javax.inject.Inject;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Keeps a per-event copy of the RFID tag list by downloading it page by page into a local table,
 * then stops itself. onDestroy schedules the next run.
 */
public class RFIDTagListService extends Service {
	/**
	 * Shared preferences indexes for the event and last page ID
	 */
	public static final String SHARED_PREFS_FILE_NAME = "com.garbevia.bestring.pref.PREFERENCE_FILE_KEY";
	private static final String SHARED_PREF_EVENT_ID = "com.garbevia.bestring.pref.EVENT_ID";
	private static final String SHARED_PREF_LAST_PAGE = "com.garbevia.bestring.pref.LAST_PAGE";
	public static final String SHARED_PREF_LAST_UPDATED_TIME = "com.garbevia.bestring.pref.LAST_UPDATED_TIME";
	/**
	 * Posting update
	 */
	@Inject BestRingApi mApi;
	/**
	 * RFID Data manager
	 */
	private RfidTagManager mTagManager;
	/**
	 * RFID table name
	 */
	private String tableName;
	private String macAddress = null;
	/**
	 * Data encryption utility
	 */
	private EncryptionUtilities eu = null;
	/**
	 * Preferences Access
	 */
	@Inject ClientProducts mClientProducts;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Init
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		((BestRingApp)getApplication()).inject(this);

		Logger.debug("RFIDTagListService onCreate");


		// Without an event name there is no table to sync, so the service stops at once.
		if (!TextUtils.isEmpty(mClientProducts.getEventName())){
			eu = new EncryptionUtilities();
			mTagManager = new RfidTagManager(this);
			// Get the RFID table name for the event
			tableName = GeneralUtilities.getRFIDTableName(mClientProducts.getEventName());
			updateRFIDTagList();
		} else {
			stopSelf();
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Restart the service if it gets killed
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Logger.debug("RFIDTagListService onDestroy");
		// The next run is in 2 * 60 * 1000 = 120000 ms. An RTC alarm does not wake the device. The
		// same intent and request code 0 give the same PendingIntent, so a new alarm replaces the
		// one already pending.
		if ( !TextUtils.isEmpty(mClientProducts.getTableName()) ) {
			PendingIntent pendingIntent = PendingIntent.getService(this, 0, new Intent(this, RFIDTagListService.class), 0);
			long futureInMillis = System.currentTimeMillis() + 2 * 60 * 1000;

			AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarm.set(AlarmManager.RTC, futureInMillis, pendingIntent);
		}

		super.onDestroy();
	}

	/**
	 * Function to update RFID tag database
	 */
	private void updateRFIDTagList() {
		// The download runs on the AsyncTask pool. Success and error both come back on the main
		// thread, where stopSelf is called.
		Observable.create(new Observable.OnSubscribe<Object>() {
			@Override
			public void call(Subscriber<? super Object> subscriber) {
				Logger.debug("updating RFID list");

				// Create local copy of the database, if not already exists
				RFIDDBManager dbManager = new RFIDDBManager(getApplicationContext(), tableName);
				SharedPreferences sharedPref = getSharedPreferences(SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
				String actualTableName = sharedPref.getString(SHARED_PREF_EVENT_ID, null);
				// On the first run no event id is stored, so the table starts empty and a full
				// download follows.
				if(actualTableName == null) {
					// Store the event id and start with empty data
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putString(SHARED_PREF_EVENT_ID, tableName);
					editor.apply();

					dbManager.dropTable();
				} else {
					// If the table name has changed, we need to drop the table
					if(!actualTableName.equals(tableName)) {
						new RFIDDBManager(getApplicationContext(), actualTableName).dropTable();

						// Store the event id and start with empty data
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putString(SHARED_PREF_EVENT_ID, tableName);
						editor.putLong(SHARED_PREF_LAST_UPDATED_TIME, 0);
						editor.putInt(SHARED_PREF_LAST_PAGE, 0);
						editor.apply();
					}
				}

				// Recreates the table after a drop. If the table already exists, this does
				// nothing.
				dbManager.createRFIDTable();

				Response theResponse;

				// This is used to get the last updated time
				long lastUpdatedTime = sharedPref.getLong(SHARED_PREF_LAST_UPDATED_TIME, 0);
				macAddress = sharedPref.getString("com.garbevia.bestring.pref.MAC_ADDRESS", "");

				String queryKey = "870E8C745C3A165C3F62C584EC599000F3A512180A649C0F48ABEA81C0A8E1865A9876EA877A4C099FE95F4369F6411FF548F8EDB771BF90103AF3F93C5B58399C2A088B4FC75AD7478FE52BB287E14CBCEA5C4ACD80287893B197FCA17DB9FD9DFFA5923586E6C91F5A457DBA506787";
				int maxRows = 10000;
				int actualRows = maxRows;
				// Resumes at the last stored page, which is the last one inserted. That page is
				// fetched again, and "replace into" makes the repeat harmless.
				int startRow = sharedPref.getInt(SHARED_PREF_LAST_PAGE, 0);
				long newTimeMilliseconds = 0;
				long dbDuration = 0;

				// Get all tags from remote server and store the data into local data base
				do {
					Logger.debug("RFID service, starting to download page: " + startRow);

					// Save the current time before we send the first request to remote server
					// so that we don't miss any updates occurring during getting and storing
					// the data into database
					if (newTimeMilliseconds == 0) {
						newTimeMilliseconds = new Date().getTime() -20 * (1000);
					}

					// Pull all the rows
					theResponse = mApi.updateRFIDTagList("UpdateWristbandData", tableName, lastUpdatedTime, queryKey, startRow, maxRows, macAddress);

					// With no body or an empty one, the loop ends and the next run resumes from
					// the stored page.
					if (theResponse.getBody() != null) {
						// copy the response into a String object
						byte[] data = ((TypedByteArray) theResponse.getBody()).getBytes();
						String serverResponseString = new String(data);

						// Process the response
						if (!TextUtils.isEmpty(serverResponseString)) {
							if (!TextUtils.isEmpty(serverResponseString)) {
								// 0 ends the loop and lets the block below store the new time.
								if (serverResponseString.contains("NO UPDATES")) {
									actualRows = 0;
									Logger.debug("RFID service: no updates");
									break;
								}
								Logger.debug("RFID service, starting insertion of page: " + startRow);
								// Decrypt the response
								final String decryptedData = eu.decrypt(serverResponseString, 1);
								// If decryption returns null, the loop ends and the page is fetched
								// again on the next run.
								if(decryptedData != null) {
									// Save the old time
									long oldTime = new Date().getTime();
									// Save data into local database
									actualRows = mTagManager.updateDataInLocalDB(decryptedData, tableName);

									// Increase the total time spent saving to disk
									dbDuration += (new Date().getTime() - oldTime);
								}
								else{
									Logger.debug("^^^^^^^^^^^^^^^^^^^ RESPONSE WAS: " + serverResponseString);
									break;
								}
								Logger.debug("RFID service page " + startRow + " inserted with total: " + actualRows);

								// Save the last inserted page and move to the next one
								SharedPreferences.Editor editor = sharedPref.edit();
								editor.putInt(SHARED_PREF_LAST_PAGE, startRow);
								editor.apply();

								startRow++;
							}
						} else {
							break;
						}
					} else {
						break;
					}
				} while(maxRows == actualRows);


				Logger.debug("############################################################################\nDURATION: "+dbDuration+"\n############################################################################");

				// Only a finished pass resets the page and moves the time forward. Otherwise the
				// next run resumes from the stored page.
				if(maxRows > actualRows) {
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putInt(SHARED_PREF_LAST_PAGE, 0);
					editor.putLong(SHARED_PREF_LAST_UPDATED_TIME, newTimeMilliseconds);
					editor.apply();
				}
				subscriber.onNext(null);
				subscriber.onCompleted();
			}
		}
		).subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<Object>() {
							   @Override
							   public void call(Object servicesInfo) {
								   stopSelf();
							   }
						   }
						, new Action1<Throwable>() {
							@Override
							public void call(Throwable throwable) {
								// RetrofitError failures are not reported. In every case the
								// service stops, and onDestroy may schedule a retry.
								if(!(throwable instanceof RetrofitError)) {
									Logger.errorNotify(throwable);
								}
								stopSelf();
							}
						}
				);

	}
}
