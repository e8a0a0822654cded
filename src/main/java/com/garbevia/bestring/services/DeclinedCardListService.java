package com.garbevia.bestring.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;

import com.garbevia.bestring.api.BestRingApi;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.DeclinedCardList;
import com.garbevia.bestring.utilities.Logger;

import javax.inject.Inject;

import retrofit.RetrofitError;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Pulls the client's declined card list from the server into the shared DeclinedCardList, then
 * stops itself. onDestroy schedules the next run.
 */
public class DeclinedCardListService extends Service {
	/**
	 * Pulling the list
	 */
	@Inject BestRingApi mApi;
	/**
	 * The list the payment screens check cards against
	 */
	@Inject DeclinedCardList mDeclinedCardList;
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

		Logger.debug("DeclinedCardListService onCreate");

		// Without a client name there is no list to ask for, so the service stops at once.
		if (!TextUtils.isEmpty(mClientProducts.getName())) {
			updateDeclinedCardList();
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
		Logger.debug("DeclinedCardListService onDestroy");
		// Next run in 2 minutes, in the PendingIntent form the callers cancel.
		if ( !TextUtils.isEmpty(mClientProducts.getTableName()) ) {
			PendingIntent pendingIntent = PendingIntent.getService(this, 0, new Intent(this, DeclinedCardListService.class), 0);
			long futureInMillis = System.currentTimeMillis() + 2 * 60 * 1000;

			AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarm.set(AlarmManager.RTC, futureInMillis, pendingIntent);
		}

		super.onDestroy();
	}

	/**
	 * Function to update the declined card list, off the main thread
	 */
	private void updateDeclinedCardList() {
		mApi.getDeclinedCardList(mClientProducts.getName())
				.subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<String>() {
							   @Override
							   public void call(String list) {
								   // As with the other lists, "NO UPDATES" keeps the list held
								   if (list != null && !list.contains("NO UPDATES")) {
									   mDeclinedCardList.setList(list);
								   }
								   stopSelf();
							   }
						   }
						, new Action1<Throwable>() {
							@Override
							public void call(Throwable throwable) {
								// The old list stays; the service stops and onDestroy schedules a
								// retry.
								if (!(throwable instanceof RetrofitError)) {
									Logger.errorNotify(throwable);
								}
								stopSelf();
							}
						}
				);
	}
}
