/*
 * Shows a settings screen that links to printer setup, the last transaction and, when the client
 * uses RFID, an RFID lookup reached through an entry dialog; it also shows the app version, the
 * last transaction time and a device reconnect control. onCreate wires every button to this
 * activity's onClick and fills the static labels. onResume then counts RFID records off the main
 * thread and posts the count and last update time back to the UI. The dialog callbacks either
 * start RFIDLookupActivity or just close the dialog.
 */
package com.garbevia.bestring.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.interfaces.SingleFieldEntryDialogListener;
import com.garbevia.bestring.sqlitedatabase.RFIDDBManager;
import com.garbevia.bestring.sqlitedatabase.RFIDStoredValueDBManager;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.transaction.TransactionManager;
import com.garbevia.bestring.userinterface.SingleFieldEntryDialog;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.Logger;
import com.garbevia.tools.devices.FCSDeviceManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/** A class for the settings menu, which has slightly different functions than the Main Activity (MenuActivity) menu.
 */
public class SettingsActivity extends BestRingActivity implements View.OnClickListener, SingleFieldEntryDialogListener {
    
    // Miscellaneous Object References
    @Inject TransactionManager mTransactionManager;
    /**
     * Both injected fields are null until the application's inject call in onCreate, and every
     * later use of ClientProducts depends on that call having run.
     */
    @Inject ClientProducts mClientProducts;
    
    // Various UI Control References
    private Button lastTransactionButton = null;
    private Button printerSetupButton = null;
    private Button menuButton = null;
    private Button rfidLookupButton = null;
    /**
     * Holds only the most recent lookup dialog; callbacks from any other dialog instance are
     * ignored by the identity checks below.
     */
    private SingleFieldEntryDialog adminCodeDialog = null;
    private TextView countTV;
    private TextView lastUpdatedTV;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((BestRingApp) getApplication()).inject(this);

        // The layout must be set before the findViewById calls below, which would otherwise return
        // null and fail on setOnClickListener.
        setContentView(R.layout.settings);
       
        // Initialize the view references
        printerSetupButton = (Button) findViewById(R.id.printerSetupButton);
        printerSetupButton.setOnClickListener(this);
        
        menuButton = (Button) findViewById(R.id.menuButton);
        menuButton.setOnClickListener(this);
        
        rfidLookupButton = (Button) findViewById(R.id.rfidLookupButton);
        rfidLookupButton.setOnClickListener(this);

        lastTransactionButton = (Button) findViewById(R.id.lastTransactionButton);
        lastTransactionButton.setOnClickListener(this);
        
        // This only turns the lookup button on; without RFID it keeps whatever visibility the
        // layout gives it.
        if (mClientProducts.isUsingRFID()) {
            rfidLookupButton.setVisibility(View.VISIBLE);
        }
        
        TextView appVersion = (TextView) findViewById(R.id.appVersionTV);
        String version = "Version 4.20.41";
        version = this.getString(R.string.app_short_name) + " " + version;
        appVersion.setText(version);


        countTV = (TextView) findViewById(R.id.rfidCountTV);
        lastUpdatedTV = (TextView) findViewById(R.id.rfidLastUpdatedTV);

        // With RFID, a placeholder shows until onResume's count arrives; without it, both RFID
        // labels are set to GONE so they take no space.
        if (mClientProducts.isUsingRFID()) {
            countTV.setText("RFID Count: loading...");
        }
        else{
            countTV.setVisibility(View.GONE);
            lastUpdatedTV.setVisibility(View.GONE);
        }
        
        // A null result means no transaction is recorded, and the time label then keeps its layout
        // text.
        BestRingTransaction bt = mTransactionManager.getLastTransaction();
        if (bt != null) {
            TextView lastTransactionTime = (TextView) findViewById(R.id.lastTransactionTime);
            // Two-digit month, day and year with a 24-hour clock; Locale.US fixes the digits and
            // separators regardless of the device locale.
            DateFormat		dateFormatter 	= new SimpleDateFormat("MM/dd/yy, HH:mm:ss", Locale.US);
            lastTransactionTime.setText("Last transaction date: " + dateFormatter.format(bt.getTransactionOccuranceTimeStamp()));
        }

        //Manual way to reconnect to the walker
        Button reconnectWalker = (Button) findViewById(R.id.reconnectWalker);
        reconnectWalker.setOnClickListener(new View.OnClickListener() {

           @Override
           public void onClick(View v) {
               // Runs on the main thread on every tap, calling init on the reader returned by the
               // static device manager.
               FCSDeviceManager.getEmvSwipeReader().init();
           }

        });

    }

    @Override
    public void onResume(){
        super.onResume();

        // This runs on each resume, so the count is refreshed after returning from the lookup or
        // any other screen.
        if(mClientProducts.isUsingRFID()) {
            // Counting happens on the AsyncTask pool inside getRFICount; observeOn moves the
            // result back to the main thread because the callbacks write to TextViews.
            getRFICount()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long count) {

                            countTV.setText("RFID count: " + count);

                            long timestamp;
                            // The preference key follows the same isStoredValueLocalized flag that
                            // chose which database was counted, so the count and the time describe
                            // the same store.
                            if(mClientProducts.isStoredValueLocalized()) {
                                timestamp = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", 0)
                                        .getLong("com.garbevia.bestring.pref.LAST_UPDATED_TIME_SV", 0);
                            } else {
                                timestamp = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", 0)
                                        .getLong("com.garbevia.bestring.pref.LAST_UPDATED_TIME", 0);
                            }
                            // getLong returns the default 0 when the key was never written, which
                            // is shown as no updates; any other value is read as epoch
                            // milliseconds by new Date.
                            if (timestamp == 0) {
                                lastUpdatedTV.setText("No updates");
                            } else {
                                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yy, HH:mm:ss", Locale.US);
                                lastUpdatedTV.setText("Last updated: " + formatter.format(new Date(timestamp)));
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Logger.error(throwable);
                            // An error only changes the count label; lastUpdatedTV keeps its
                            // previous text.
                            countTV.setText("RFID count: not available");
                        }
                    });

        }

    }

    private Observable<Long> getRFICount() {
        return Observable.create(new Observable.OnSubscribe<Long>() {
            @Override
            public void call(Subscriber<? super Long> subscriber) {
                // The table name comes from the current event name through GeneralUtilities.
                final String db = GeneralUtilities.getRFIDTableName(mClientProducts.getEventName());
                // Each subscription opens a new manager for the chosen store and emits exactly one
                // count followed by completion.
                if (mClientProducts.isStoredValueLocalized()){
                    final RFIDStoredValueDBManager dbManager = new RFIDStoredValueDBManager(SettingsActivity.this, db);
                    subscriber.onNext(dbManager.getCount());
                    subscriber.onCompleted();
                }
                else{
                    final RFIDDBManager dbManager = new RFIDDBManager(SettingsActivity.this, db);
                    subscriber.onNext(dbManager.getCount());
                    subscriber.onCompleted();
                }
            }
        })
        .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
        .doOnError(new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Logger.error(throwable);
            }
        });
    }

    /** Launch the appropriate next activity, based upon which button was clicked.
     *
     */
    public void onClick(View v) {
        if (v.getId() == R.id.printerSetupButton) {
            Intent i = new Intent(this, PrinterSetupActivity.class);
            startActivity(i);
        } else if (v.getId() == menuButton.getId()) {
            finish();
        } else if (v.getId() == rfidLookupButton.getId()) {
            // Get the admin code so we can do the stuff
            adminCodeDialog = new SingleFieldEntryDialog(this, "ENTER RFID LOOKUP CODE", "", mClientProducts);
            adminCodeDialog.setRFIDLookupCode(true);
            adminCodeDialog.setListener(this);
            adminCodeDialog.show();
        } else if (v.getId() == lastTransactionButton.getId()) {
            // Show the last transaction
            Intent intent = new Intent(this, LastTransactionActivity.class);
            startActivity(intent);
        }
    }

    // ========================= SINGLE FIELD ENTRY DIALOG METHODS =========================

    @Override
    public void sfedPositiveButtonClicked(String fieldContents, SingleFieldEntryDialog dialog) {
        // A positive click on the current dialog closes it before RFIDLookupActivity is started.
        if (dialog == adminCodeDialog) {
            adminCodeDialog.dismiss();
            //Need to call the lookupActivity to display stuff
            Intent i = new Intent(this, RFIDLookupActivity.class);
            startActivity(i);
        }
    }

    @Override
    public void sfedNegativeButtonClicked(SingleFieldEntryDialog dialog) {
        // Cancelling only closes the dialog; the reference stays set until the next lookup tap
        // replaces it.
        if (dialog == adminCodeDialog) {
            adminCodeDialog.dismiss();
        }
    }

}
