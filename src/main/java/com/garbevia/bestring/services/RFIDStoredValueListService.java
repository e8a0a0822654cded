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
import com.garbevia.bestring.daos.RfidStoredValueTagManager;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.sqlitedatabase.RFIDStoredValueDBManager;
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
 * Keeps a per-event copy of the stored-value (RFID tags and tokens) list by downloading it page by
 * page into the local stored-value table, then stops itself. onDestroy schedules the next run.
 */
public class RFIDStoredValueListService extends Service {
	/**
	 * Shared preferences indexes for the event, last page and last update of the stored-value list
	 */
	private static final String SHARED_PREF_EVENT_ID = "com.garbevia.bestring.pref.EVENT_ID";
	private static final String SHARED_PREF_LAST_PAGE_SV = "com.garbevia.bestring.pref.LAST_PAGE_SV";
	public static final String SHARED_PREF_LAST_UPDATED_TIME_SV = "com.garbevia.bestring.pref.LAST_UPDATED_TIME_SV";
	/**
	 * Posting update
	 */
	@Inject BestRingApi mApi;
	/**
	 * Preferences Access
	 */
	@Inject ClientProducts mClientProducts;
	/**
	 * Stored value data manager
	 */
	private RfidStoredValueTagManager mTagManager;
	/**
	 * Stored value table name
	 */
	private String tableName;
	/**
	 * Data encryption utility
	 */
	private EncryptionUtilities eu = null;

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

		Logger.debug("RFIDStoredValueListService onCreate");

		// Without an event name there is no table to sync, so the service stops at once.
		if (!TextUtils.isEmpty(mClientProducts.getEventName())){
			eu = new EncryptionUtilities();
			mTagManager = new RfidStoredValueTagManager(this);
			tableName = GeneralUtilities.getRFIDTableName(mClientProducts.getEventName());
			updateStoredValueList();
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
		Logger.debug("RFIDStoredValueListService onDestroy");
		// Next run in 2 minutes, in the PendingIntent form the callers cancel.
		if ( !TextUtils.isEmpty(mClientProducts.getTableName()) ) {
			PendingIntent pendingIntent = PendingIntent.getService(this, 0, new Intent(this, RFIDStoredValueListService.class), 0);
			long futureInMillis = System.currentTimeMillis() + 2 * 60 * 1000;

			AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarm.set(AlarmManager.RTC, futureInMillis, pendingIntent);
		}

		super.onDestroy();
	}

	/**
	 * Function to update the stored value database, off the main thread
	 */
	private void updateStoredValueList() {
		Observable.create(new Observable.OnSubscribe<Object>() {
			@Override
			public void call(Subscriber<? super Object> subscriber) {
				Logger.debug("updating stored value list");

				RFIDStoredValueDBManager dbManager = new RFIDStoredValueDBManager(getApplicationContext(), tableName);
				SharedPreferences sharedPref = getSharedPreferences(RFIDTagListService.SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
				String actualTableName = sharedPref.getString(SHARED_PREF_EVENT_ID, null);
				SharedPreferences.Editor editor = sharedPref.edit();
				// A new event drops the old event's table; a missing table (new event, first run
				// or dropped by the database upgrade) is downloaded in full.
				if (actualTableName != null && !actualTableName.equals(tableName)) {
					new RFIDStoredValueDBManager(getApplicationContext(), actualTableName).dropTable();
				}
				if (!tableName.equals(actualTableName) || !dbManager.isTableAvailable()) {
					editor.putString(SHARED_PREF_EVENT_ID, tableName);
					editor.putLong(SHARED_PREF_LAST_UPDATED_TIME_SV, 0);
					editor.putInt(SHARED_PREF_LAST_PAGE_SV, 0);
					editor.apply();
				}
				dbManager.createRFIDTable();

				long lastUpdatedTime = sharedPref.getLong(SHARED_PREF_LAST_UPDATED_TIME_SV, 0);
				String macAddress = sharedPref.getString("com.garbevia.bestring.pref.MAC_ADDRESS", "");

				String queryKey = "870E8C745C3A165C3F62C584EC599000F3A512180A649C0F48ABEA81C0A8E1865A9876EA877A4C099FE95F4369F6411FF548F8EDB771BF90103AF3F93C5B58399C2A088B4FC75AD7478FE52BB287E14CBCEA5C4ACD80287893B197FCA17DB9FD9DFFA5923586E6C91F5A457DBA506787";
				int maxRows = 10000;
				int actualRows = maxRows;
				// Resumes at the last stored page; "replace into" makes the repeat harmless.
				int startRow = sharedPref.getInt(SHARED_PREF_LAST_PAGE_SV, 0);
				long newTimeMilliseconds = 0;

				do {
					Logger.debug("SV service, starting to download page: " + startRow);
					// Taken before the first request so that no update made meanwhile is missed
					if (newTimeMilliseconds == 0) {
						newTimeMilliseconds = new Date().getTime() - 20 * (1000);
					}

					Response theResponse = mApi.updateRFIDSVTagList("UpdateWristbandData", tableName, lastUpdatedTime, queryKey, startRow, maxRows, macAddress);

					if (theResponse.getBody() != null) {
						String serverResponseString = new String(((TypedByteArray) theResponse.getBody()).getBytes());

						if (!TextUtils.isEmpty(serverResponseString)) {
							if (serverResponseString.contains("NO UPDATES")) {
								actualRows = 0;
								Logger.debug("SV service: no updates");
								break;
							}
							final String decryptedData = eu.decrypt(serverResponseString, 1);
							if (decryptedData != null) {
								actualRows = mTagManager.updateDataInLocalDB(decryptedData, tableName);
							} else {
								Logger.debug("SV service, undecryptable response: " + serverResponseString);
							}
							Logger.debug("SV service page " + startRow + " inserted with total: " + actualRows);

							// Save the last inserted page and move to the next one
							editor.putInt(SHARED_PREF_LAST_PAGE_SV, startRow);
							editor.apply();

							startRow++;
						}
					}
				} while (maxRows == actualRows);

				// Only a finished pass resets the page and moves the time forward.
				if (maxRows > actualRows) {
					editor.putInt(SHARED_PREF_LAST_PAGE_SV, 0);
					editor.putLong(SHARED_PREF_LAST_UPDATED_TIME_SV, newTimeMilliseconds);
					editor.apply();
				}
				subscriber.onNext(null);
				subscriber.onCompleted();
			}
		}).subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<Object>() {
							   @Override
							   public void call(Object o) {
								   stopSelf();
							   }
						   }
						, new Action1<Throwable>() {
							@Override
							public void call(Throwable throwable) {
								// The service stops in every case; onDestroy schedules a retry.
								if (!(throwable instanceof RetrofitError)) {
									Logger.errorNotify(throwable);
								}
								stopSelf();
							}
						}
				);
	}
}
