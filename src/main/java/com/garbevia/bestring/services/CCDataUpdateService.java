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
import com.garbevia.bestring.daos.CCInfoManager;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.Logger;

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
 * Keeps a per-event copy of the card holders' e-mail list by downloading it page by page into the
 * local table CCInfoManager reads, then stops itself. onDestroy schedules the next run.
 * The counter sent is the number of list entries already received for the event, so the server
 * sends only the ones added after them.
 */
public class CCDataUpdateService extends Service {
	/**
	 * Shared preferences indexes for the event, last page and counter of the card info list
	 */
	private static final String SHARED_PREF_CC_EVENT_ID = "com.garbevia.bestring.pref.CC_EVENT_ID";
	private static final String SHARED_PREF_LAST_PAGE_CC = "com.garbevia.bestring.pref.LAST_PAGE_CC";
	private static final String SHARED_PREF_CC_COUNTER = "com.garbevia.bestring.pref.CC_COUNTER";
	/**
	 * Posting update
	 */
	@Inject BestRingApi mApi;
	/**
	 * Preferences Access
	 */
	@Inject ClientProducts mClientProducts;
	/**
	 * Card info data manager
	 */
	private CCInfoManager mCCInfoManager;
	/**
	 * Card info table name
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

		Logger.debug("CCDataUpdateService onCreate");

		// Without an event name there is no table to sync, so the service stops at once.
		if (!TextUtils.isEmpty(mClientProducts.getEventName())) {
			eu = new EncryptionUtilities();
			mCCInfoManager = new CCInfoManager(this);
			tableName = GeneralUtilities.getCCInfoTableName(mClientProducts.getEventName());
			updateCCInfoList();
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
		Logger.debug("CCDataUpdateService onDestroy");
		// Next run in 2 minutes, in the PendingIntent form the callers cancel.
		if ( !TextUtils.isEmpty(mClientProducts.getTableName()) ) {
			PendingIntent pendingIntent = PendingIntent.getService(this, 0, new Intent(this, CCDataUpdateService.class), 0);
			long futureInMillis = System.currentTimeMillis() + 2 * 60 * 1000;

			AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarm.set(AlarmManager.RTC, futureInMillis, pendingIntent);
		}

		super.onDestroy();
	}

	/**
	 * Function to update the card info database, off the main thread
	 */
	private void updateCCInfoList() {
		Observable.create(new Observable.OnSubscribe<Object>() {
			@Override
			public void call(Subscriber<? super Object> subscriber) {
				Logger.debug("updating card info list");

				SharedPreferences sharedPref = getSharedPreferences(RFIDTagListService.SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				// A new event starts its list from the beginning
				if (!tableName.equals(sharedPref.getString(SHARED_PREF_CC_EVENT_ID, null))) {
					editor.putString(SHARED_PREF_CC_EVENT_ID, tableName);
					editor.putInt(SHARED_PREF_CC_COUNTER, 0);
					editor.putInt(SHARED_PREF_LAST_PAGE_CC, 0);
					editor.apply();
				}

				int counter = sharedPref.getInt(SHARED_PREF_CC_COUNTER, 0);
				String macAddress = sharedPref.getString("com.garbevia.bestring.pref.MAC_ADDRESS", "");

				String queryKey = "870E8C745C3A165C3F62C584EC599000F3A512180A649C0F48ABEA81C0A8E1865A9876EA877A4C099FE95F4369F6411FF548F8EDB771BF90103AF3F93C5B58399C2A088B4FC75AD7478FE52BB287E14CBCEA5C4ACD80287893B197FCA17DB9FD9DFFA5923586E6C91F5A457DBA506787";
				int maxRows = 10000;
				int actualRows = maxRows;
				// Resumes at the last stored page; "replace into" makes the repeat harmless.
				int startRow = sharedPref.getInt(SHARED_PREF_LAST_PAGE_CC, 0);
				// entries received in this pass, counting the full pages before the resumed one
				int received = startRow * maxRows;

				do {
					Logger.debug("CC info service, starting to download page: " + startRow);

					Response theResponse = mApi.updateCCInfoList("UpdateCCInfoData", tableName, counter, queryKey, startRow, maxRows, macAddress);

					if (theResponse.getBody() != null) {
						String serverResponseString = new String(((TypedByteArray) theResponse.getBody()).getBytes());

						if (!TextUtils.isEmpty(serverResponseString)) {
							if (serverResponseString.contains("NO UPDATES")) {
								actualRows = 0;
								Logger.debug("CC info service: no updates");
								break;
							}
							final String decryptedData = eu.decrypt(serverResponseString, 1);
							if (decryptedData != null) {
								actualRows = mCCInfoManager.updateDataInLocalDB(decryptedData, tableName);
							} else {
								Logger.debug("CC info service, undecryptable response: " + serverResponseString);
								break;
							}
							Logger.debug("CC info service page " + startRow + " inserted with total: " + actualRows);
							received = startRow * maxRows + actualRows;

							// Save the last inserted page and move to the next one
							editor.putInt(SHARED_PREF_LAST_PAGE_CC, startRow);
							editor.apply();

							startRow++;
						} else {
							break;
						}
					} else {
						break;
					}
				} while (maxRows == actualRows);

				// Only a finished pass resets the page and moves the counter forward.
				if (maxRows > actualRows) {
					editor.putInt(SHARED_PREF_LAST_PAGE_CC, 0);
					editor.putInt(SHARED_PREF_CC_COUNTER, counter + received);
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
