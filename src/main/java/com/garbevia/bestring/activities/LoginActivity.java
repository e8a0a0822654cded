/*
 * Runs the login screen: it takes a client code and clerk ID, checks them against a local menu
 * file and the ClerkIDs list, saves them to LoginInfo and opens ClientMenuActivity for a result.
 * On start it either checks for an app update or, in the demo flavor, starts a data sync. The
 * update check waits up to 31 seconds for a network and hands any update found to SyncManager for
 * download. One SyncManager, two RxJava subscriptions and a countdown timer are shared by the
 * update, sync and cancel paths, and onDestroy releases them. A receiver registered in onResume
 * and removed in onPause keeps the batched-transaction count current, and login needs a stored
 * device identifier.
 */
package com.garbevia.bestring.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.garbevia.bestring.BuildConfig;
import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.BatchedTransactionDao;
import com.garbevia.bestring.datamodel.ClerkIDs;
import com.garbevia.bestring.datamodel.DeviceNFCReader;
import com.garbevia.bestring.datamodel.LoginInfo;
import com.garbevia.bestring.exceptions.AppUpdateException;
import com.garbevia.bestring.holdr.Holdr_ActivityLogin;
import com.garbevia.bestring.sync.SyncManager;
import com.garbevia.bestring.utilities.DialogHelper;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.Logger;
import com.garbevia.bestring.utilities.MacAddressUtils;
import com.garbevia.bestring.utilities.RFIDUtilities;
import com.garbevia.tools.devices.FCSDeviceManager;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Implements the FCS Best Ring Login Screen
 */

public class LoginActivity extends BestRingActivity implements
        View.OnKeyListener,
        TextWatcher,
        Holdr_ActivityLogin.Listener {
    private static final String TAG = LoginActivity.class.getName();

    /**
     * Singleton set up in onCreate and set up again after each finished sync. It supplies the
     * clerk ID length that gates the login button and the check that accepts or rejects a clerk ID
     * at login.
     */
    private ClerkIDs clerkIDs = null;

    /**
     * Passed to startActivityForResult when ClientMenuActivity is opened, so onActivityResult can
     * tell that result apart from the storage-permission case.
     */
    private static final int REQUEST_CODE_CLIENT_MENU = 2;
    /**
     * Used both as the runtime permission request code and as a case in onActivityResult, which
     * retries the update check if storage access is now granted.
     */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 3;

    private Holdr_ActivityLogin mHoldr;
    /**
     * Polls for network connectivity before the update check. It is cancelled by
     * onBtnCancelSyncClick (and so by a successful login) and by onDestroy.
     */
    private CountDownTimer syncTimer;
    private AlertDialog appUpdateDialog;
    /**
     * Ensures the update check starts at most once per timer run. It is set true just before the
     * timer starts and cleared when a connection is found or the user cancels. Once it is false,
     * later ticks do nothing and onFinish shows no error.
     */
    private boolean canTimerContinue;
    /**
     * Set true only after the receiver is registered in onResume, so onPause never unregisters a
     * receiver that was not registered.
     */
    private boolean doUnregister;

    /**
     * Built once in onCreate from the application context. It is shared by the update check, the
     * APK download, the sync, sync cancellation and the last-sync label.
     */
    private SyncManager mSyncManager;

    /**
     * Kept so that a running sync can be cancelled by the cancel button, by login, or when the
     * activity is destroyed.
     */
    private Subscription mSyncSubscription;

    /**
     * Kept only so that onDestroy can drop a pending update-check result before it reaches
     * destroyed views.
     */
    private Subscription mAppUpdateSubscription;

    @Override
    @SuppressLint("HardwareIds")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // When another activity of the app is already at the root of the task, a new launch or
        // USB-attach intent must not stack a second login screen. This activity therefore finishes
        // at once and skips the rest of the setup.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String intentAction = intent.getAction();

            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                    intentAction != null &&
                    intentAction.equals(Intent.ACTION_MAIN)) {
                Logger.debug("Main Activity is not the root.  Finishing Main Activity instead of launching.");
                finish();
                return;
            }

            // When a USB device attach event reaches a non-root instance, the device manager is
            // refreshed before that instance closes.
            if (intentAction != null && intentAction.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                Logger.debug("Main Activity is not the root.  Finishing Main Activity instead of launching.");
                FCSDeviceManager.refresh(true);
                finish();
                return;
            }
        }

        FCSDeviceManager.stopUHFReader();

        setContentView(R.layout.activity_login);

        // The holder wraps the content view. Its listener receives the button callbacks handled
        // below: login, sync, cancel sync and update APK.
        mHoldr = new Holdr_ActivityLogin(findViewById(android.R.id.content));
        mHoldr.setListener(this);

        // getDefaultAdapter returns null on devices without NFC, and that null is passed through
        // unchanged.
        RFIDUtilities.setNFCAdapter(NfcAdapter.getDefaultAdapter(this));

        // Fresh identifier lookup, used only to choose the startup action below. onResume and
        // login check the stored preference instead.
        String macAddress = MacAddressUtils.getMacAddress(this);

        // The demo flavor never checks for updates, because onBtnUpdateAPKClick does nothing
        // there, so its button is hidden.
        if (BuildConfig.FLAVOR.equals("festDemo")) {
            mHoldr.btnUpdateAPK.setVisibility(View.INVISIBLE);
        }

        // Login stays disabled until afterTextChanged sees a full client code and a clerk ID of
        // the required length. Both fields report to this one watcher.
        mHoldr.loginButton.setEnabled(false);
        mHoldr.loginClientCode.addTextChangedListener(this);
        mHoldr.loginClerkID.addTextChangedListener(this);

        String version = "Version 4.20.41";

        String versionText = getString(R.string.app_short_name) + " " + version;

        mHoldr.titleTextView.setText(versionText);

        clerkIDs = ClerkIDs.getInstance();   // instantiate the ClerkIDs Singleton
        // Must run before onResume: its setText("") calls fire afterTextChanged, which reads
        // getIDLength from this instance.
        clerkIDs.init(this);

        // A USB device on the card reader is shown to the user as HID swiper mode. Without one,
        // the label from the layout stays.
        if(FCSDeviceManager.getCardReader().getUsbDevice() != null) {
            mHoldr.swiperCfgTextView.setText("Swiper Mode: HID");
        }

        mSyncManager = new SyncManager(getApplicationContext());
        // Shows the stored last sync time. If no sync has been recorded, the label from the layout
        // is left as it is.
        setLastSyncDate();
        // With a known identifier the app checks for APK updates; the demo flavor syncs instead.
        if (macAddress != null && !BuildConfig.FLAVOR.equals("festDemo")) {
            Log.d("#########", "OnCreate calling onSyncButtonClick");
            onBtnUpdateAPKClick(null);
        } else if(BuildConfig.FLAVOR.equals("festDemo")){
            onSyncButtonClick(null);
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        // Runs each time the screen returns, for example after ClientMenuActivity closes. It drops
        // the previous login and empties both fields, so the next user has to enter everything
        // again.
        LoginInfo.clear(this);
        mHoldr.loginClientCode.setText("");
        mHoldr.loginClerkID.setText("");
        mHoldr.loginButton.setEnabled(false);
        mHoldr.loginClientCode.requestFocus();
        mHoldr.syncLabel.setText(getString(R.string.label_sync));

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Raises the keyboard for the client code field, which has just received focus.
        imm.showSoftInput(mHoldr.loginClientCode,0);

        BatchedTransactionDao batchedTransactionDao = new BatchedTransactionDao(this);
        // Reads the count once on resume. The receiver registered below keeps it current while the
        // screen is visible. A count of 0 or less hides the banner.
        long batchedCount = batchedTransactionDao.getBatchedTransactionsCount();

        if (batchedCount > 0) {
            mHoldr.batchedTextView.setText(getString(R.string.batched_transactions, batchedCount));
            mHoldr.batchedTextView.setVisibility(View.VISIBLE);
        } else {
            mHoldr.batchedTextView.setVisibility(View.INVISIBLE);
        }
        // The receiver listens for a broadcast action specific to the app. It must be paired with
        // the unregister in onPause, and doUnregister records that this pairing is owed.
        registerReceiver(batchCountListener, new IntentFilter("com.garbevia.bestring.broadcast.BATCHED_COUNT_CHANGED"));
        doUnregister = true;

        SharedPreferences prefs = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        // A missing identifier in the private preferences shows the blocking dialog on every
        // resume. Login performs the same check again before it proceeds.
        String macAddress = prefs.getString("com.garbevia.bestring.pref.MAC_ADDRESS", null);
        if(macAddress == null){
            showMacAddressErrorDialog();
        }

    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        // Foreground NFC dispatch is stopped only when internal RFID is enabled, which is the only
        // case in which it is expected to be active.
        if(RFIDUtilities.isInternalRFIDEnabled()) {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            DeviceNFCReader.stopForegroundDispatch(this, nfcAdapter);
        }

        if (doUnregister) unregisterReceiver(batchCountListener);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Unsubscribing here stops sync and update callbacks from touching views or showing
        // dialogs after destruction. Cancelling the timer stops it from polling connectivity.
        if (mSyncSubscription != null) mSyncSubscription.unsubscribe();
        if (mAppUpdateSubscription != null) mAppUpdateSubscription.unsubscribe();
        if (syncTimer != null) syncTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case REQUEST_CODE_CLIENT_MENU:

                Logger.debug("Result Code :" +resultCode);
                // ClientMenuActivity reports a failure by cancelling with an "exception" extra.
                // Text containing FileNotFoundException is shown as an unauthorized client code,
                // and any other text as a product file error. A cancel without that extra shows
                // nothing.
                if (resultCode == RESULT_CANCELED) {
                    if( data != null && data.hasExtra("exception")){
                        String exception = data.getStringExtra("exception");
                        if (exception.contains("FileNotFoundException")) {
                            GeneralUtilities.showOKAlert(this, "UNAUTHORIZED CLIENT CODE", "Login Error");
                        } else {
                            GeneralUtilities.showOKAlert(this, "Check Product File, UNKNOWN ERROR.", "Error Launching Client List");
                        }
                    }
                }
                break;
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE:
                // Re-checks the grant instead of trusting resultCode. Only a granted
                // WRITE_EXTERNAL_STORAGE restarts the update check.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    onBtnUpdateAPKClick(null);
                }
                break;
            default:
        }
    }

    @Override
    public void onBackPressed(){
        // Back does not close the screen directly. Only the positive button of this confirmation
        // calls finish, and "no" just dismisses the dialog.
        new AlertDialog.Builder(this).setTitle("Really Exit ?").setMessage("Are you sure you want to exit ?")
                .setNegativeButton(android.R.string.no, null).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                finish();
            }
        }).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the first entry is inspected. The request made in onBtnUpdateAPKClick lists
        // READ_EXTERNAL_STORAGE first, so its result decides the outcome, and requestCode is not
        // checked.
        String permission = permissions[0];

        // A rationale is due when the user denied without choosing never to be asked again. The
        // dialog then calls onBtnUpdateAPKClick, which asks again because permission is still
        // missing.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            new AlertDialog.Builder(this)
                    .setTitle("PERMISSION NEEDED")
                    .setCancelable(false)
                    .setMessage("Please grant storage access for app update")
                    .setPositiveButton("UPDATE PERMISSIONS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onBtnUpdateAPKClick(null);
                        }
                    }).create().show();
        } else {
            // Without a rationale, the request was either granted, in which case the update check
            // proceeds, or denied for good. In the second case only the app's system settings page
            // can restore access, so the dialog opens it.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                onBtnUpdateAPKClick(null);
            else {
                new AlertDialog.Builder(this)
                        .setTitle("PERMISSION DENIED")
                        .setCancelable(false)
                        .setMessage("Downloading files requires access to device's storage. Please enable storage permission in the app settings for BestRingApp.")
                        .setPositiveButton("OPEN SETTINGS", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setAction(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package",
                                        getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        }).create().show();
            }
        }
    }

    @Override
    public void onBtnUpdateAPKClick(Button btnUpdateAPK) {
        // In the demo flavor the method does nothing, so calls from onCreate, permission results
        // and onActivityResult have no effect there.
        if(!BuildConfig.FLAVOR.equals("festDemo")){
            // Clears any earlier cancel and resets the sync area to its idle state (label shown,
            // progress and cancel hidden) before a new update attempt.
            mSyncManager.setCancelAppUpdate(false);
            mHoldr.syncProgress.setVisibility(View.INVISIBLE);
            mHoldr.syncLabel.setText(getString(R.string.label_sync));
            mHoldr.syncLabel.setVisibility(View.VISIBLE);
            mHoldr.btnCancelSync.setVisibility(View.INVISIBLE);

            // From Android M on, storage permission is granted at runtime. If it is missing, the
            // method requests it and returns. The attempt resumes through
            // onRequestPermissionsResult, which calls this method again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE
                                    , Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
                    return;
                }
            }

            // Non-cancelable wait dialog. Its cancel button flags SyncManager to stop the update
            // and clears canTimerContinue. The timer keeps ticking but can no longer start the
            // check or show the timeout error.
            appUpdateDialog = new AlertDialog.Builder(this)
                    .setMessage("Please wait while checking for APK updates...")
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mSyncManager.setCancelAppUpdate(true);
                            canTimerContinue = false;
                            dialog.dismiss();
                        }
                    }).setCancelable(false).create();
            appUpdateDialog.show();

            canTimerContinue = true;
            // Waits up to 31 seconds for a network connection before checking for updates
            syncTimer = new CountDownTimer(31000, 1000){
                @Override
                public void onTick(long l) {
                    Log.d("#########", "Trying in " + l);
                    ConnectivityManager mConnectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
                    if(canTimerContinue && mConnectivityManager != null && mConnectivityManager.getActiveNetworkInfo() != null &&
                            mConnectivityManager.getActiveNetworkInfo().isConnected() && mConnectivityManager.getActiveNetworkInfo().isAvailable()){
                        canTimerContinue = false;
                        appUpdateDialog.dismiss();
                        checkForAppUpdate();
                    }
                }

                @Override
                public void onFinish() {
                    Log.d("############", "Times on finish");
                    if(canTimerContinue && !isFinishing()){
                        appUpdateDialog.dismiss();
                        new AlertDialog.Builder(LoginActivity.this)
                                .setTitle(R.string.sync_error_title)
                                .setMessage(R.string.sync_error_message)
                                .setPositiveButton(R.string.ok, null)
                                .create().show();
                    }else {
                        Logger.debug("LoginActivity is finishing");
                    }
                }
            }.start();
        }
    }

    @Override
    public void onSyncButtonClick(FrameLayout syncButton) {
        // The visibility of the progress view doubles as the "sync running" flag, so repeated taps
        // cannot start a second sync while one is in progress.
        if (mHoldr.syncProgress.getVisibility() != View.VISIBLE) {
            mHoldr.syncProgress.setVisibility(View.VISIBLE);
            mHoldr.syncLabel.setVisibility(View.INVISIBLE);
            mHoldr.btnCancelSync.setVisibility(View.VISIBLE);
            doSync();
        }
    }

    @Override
    public void onLoginButtonClick(Button loginButton) {
        SharedPreferences prefs = getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        String macAddress = prefs.getString("com.garbevia.bestring.pref.MAC_ADDRESS", null);
        // Login requires the stored identifier. Without it, the identifier dialog appears and
        // nothing else happens.
        if(macAddress != null){
            String clientCode = mHoldr.loginClientCode.getText().toString();
            String clerkID = mHoldr.loginClerkID.getText().toString();

            // An empty clerk ID is replaced with "0000" before validation. For example, if
            // getIDLength is 0, the button can be enabled with an empty clerk field, and "0000" is
            // then what isClerkIDValid checks.
            if (clerkID.length() == 0)
                clerkID = "0000";
            // The client code is checked first. A failure clears only the offending field and
            // disables the button, so the user must retype that field before trying again.
            if(!isClientCodeIdValid(clientCode)) {
                mHoldr.loginClientCode.setText("");
                mHoldr.loginButton.setEnabled(false);
                GeneralUtilities.showOKAlert(this, getString(R.string.msg_invalid_client_code), getString(R.string.dlg_title_login_error));
            }
            else if (!clerkIDs.isClerkIDValid(clerkID)) {
                mHoldr.loginClerkID.setText("");
                mHoldr.loginButton.setEnabled(false);
                GeneralUtilities.showOKAlert(this, getString(R.string.msg_invalid_clerk_id), getString(R.string.dlg_title_login_error));
            } else {
                // Login details are saved before ClientMenuActivity starts. Any running sync or
                // connectivity timer is stopped first. The result returns through
                // REQUEST_CODE_CLIENT_MENU.
                LoginInfo.setClientCode(this, clientCode);
                LoginInfo.setClerkID(this, clerkID);

                onBtnCancelSyncClick(null);
                Intent i = new Intent(this, ClientMenuActivity.class);
                this.startActivityForResult(i, REQUEST_CODE_CLIENT_MENU);
            }
        }else {
            showMacAddressErrorDialog();
        }

    }

    /**
     * Ignores the broadcast's extras and reads the count from the DAO again, applying the same
     * show/hide rule as onResume.
     */
    private BroadcastReceiver batchCountListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BatchedTransactionDao batchedTransactionDao = new BatchedTransactionDao(LoginActivity.this);
            long batchedCount = batchedTransactionDao.getBatchedTransactionsCount();

            if (batchedCount > 0) {
                mHoldr.batchedTextView.setText(getString(R.string.batched_transactions, batchedCount));
                mHoldr.batchedTextView.setVisibility(View.VISIBLE);
            } else {
                mHoldr.batchedTextView.setVisibility(View.INVISIBLE);
            }
        }
    };



    @Override
    public void onBtnCancelSyncClick(Button btnCancelSync) {
        // Cancels the timer, then stops the sync. SyncManager.cancelSync is called only when a
        // sync subscription has ever been created. The UI is reset to idle whether or not anything
        // was running.
        if(syncTimer != null){
            syncTimer.cancel();
        }
        if (mSyncSubscription != null) {
            mSyncSubscription.unsubscribe();
            mSyncManager.cancelSync();
        }
        mHoldr.syncProgress.setVisibility(View.INVISIBLE);
        mHoldr.syncLabel.setVisibility(View.VISIBLE);
        mHoldr.btnCancelSync.setVisibility(View.INVISIBLE);
    }

    private void checkForAppUpdate(){
        // The progress dialog is dismissed on the null, false and error paths. When an update
        // exists, it is handed to downloadAPK instead.
        final ProgressDialog progressDialog = DialogHelper.showProgressDialog(this, "Please wait while checking for APK updates...");
        // Only observeOn is set, so the three outcomes below (null means the check failed, true
        // means download, false means no update) and errors are all handled on the main thread.
        mAppUpdateSubscription = mSyncManager.lookForAppUpdate()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                    new Action1<Boolean>() {
                        @Override
                        public void call(Boolean updateAvailable) {
                            if (updateAvailable == null) {
                                progressDialog.dismiss();
                                mHoldr.syncProgress.setVisibility(View.INVISIBLE);
                                mHoldr.syncLabel.setText(getString(R.string.label_sync_completed));
                                mHoldr.syncLabel.setVisibility(View.VISIBLE);
                                mHoldr.btnCancelSync.setVisibility(View.INVISIBLE);
                                new AlertDialog.Builder(LoginActivity.this)
                                        .setTitle(R.string.apk_update_error_title)
                                        .setMessage(R.string.apk_update_error_message)
                                        .setPositiveButton(R.string.ok, null)
                                        .create().show();
                            } else if (updateAvailable) {
                                // The download keeps the progress dialog. Only a download failure
                                // reported through onAPKError resets the sync area and shows the
                                // update error.
                                mSyncManager.downloadAPK(LoginActivity.this, progressDialog, new SyncManager.SyncManagerListener() {
                                    @Override
                                    public void onAPKError() {
                                        mHoldr.syncProgress.setVisibility(View.INVISIBLE);
                                        mHoldr.syncLabel.setText(getString(R.string.label_sync_completed));
                                        mHoldr.syncLabel.setVisibility(View.VISIBLE);
                                        mHoldr.btnCancelSync.setVisibility(View.INVISIBLE);
                                        new AlertDialog.Builder(LoginActivity.this)
                                                .setTitle(R.string.apk_update_error_title)
                                                .setMessage(R.string.apk_update_error_message)
                                                .setPositiveButton(R.string.ok, null)
                                                .create().show();
                                    }
                                });

                            } else {
                                progressDialog.dismiss();
                                // Offers the next step. The positive button, labelled cancel, just
                                // closes the dialog, and the negative "SYNC" button starts a data
                                // sync through onSyncButtonClick.
                                AlertDialog dialog = new AlertDialog.Builder(LoginActivity.this)
                                        .setMessage("No updates available. Cancel to continue.")
                                        .setPositiveButton(android.R.string.cancel, null)
                                        .setNegativeButton("SYNC", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                onSyncButtonClick(null);
                                            }
                                        })
                                        .setCancelable(false)
                                        .create();
                                dialog.show();
                            }
                        }
                    },
                    new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // A failed update check also marks the sync area as completed, so the
                            // user can go on to sync or log in.
                            progressDialog.dismiss();
                            mHoldr.syncProgress.setVisibility(View.INVISIBLE);
                            mHoldr.syncLabel.setText(getString(R.string.label_sync_completed));
                            mHoldr.syncLabel.setVisibility(View.VISIBLE);
                            mHoldr.btnCancelSync.setVisibility(View.INVISIBLE);
                            new AlertDialog.Builder(LoginActivity.this)
                                    .setTitle(R.string.apk_update_error_title)
                                    .setMessage(R.string.apk_update_error_message)
                                    .setPositiveButton(R.string.ok, null)
                                    .create().show();
                            Logger.error(throwable);
                        }
                    }

        );
    }

    private void doSync() {
        // The sync runs on the AsyncTask thread pool, and its emissions reach the main thread.
        // Each synced File is only logged. On completion the UI is reset, the last sync date is
        // refreshed and ClerkIDs is loaded again so that newly synced clerk IDs take effect.
        mSyncSubscription = mSyncManager.sync()
                .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        mHoldr.syncProgress.setVisibility(View.INVISIBLE);
                        mHoldr.syncLabel.setText(getString(R.string.label_sync_completed));
                        mHoldr.syncLabel.setVisibility(View.VISIBLE);
                        mHoldr.btnCancelSync.setVisibility(View.INVISIBLE);
                        setLastSyncDate();
                        clerkIDs.init(LoginActivity.this);
                    }
                })
                .subscribe(
                        new Action1<File>() {
                            @Override
                            public void call(File file) {
                                Logger.debug("finished syncing: " + file.getName());
                            }
                        },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // An AppUpdateException counts as a sync that completed with an
                                // update error: the last sync date and the "completed" label are
                                // refreshed. Any other error leaves the label text unchanged and
                                // shows the generic sync error.
                                if(throwable instanceof AppUpdateException) {
                                    setLastSyncDate();
                                    mHoldr.syncProgress.setVisibility(View.INVISIBLE);
                                    mHoldr.syncLabel.setText(getString(R.string.label_sync_completed));
                                    mHoldr.syncLabel.setVisibility(View.VISIBLE);
                                    mHoldr.btnCancelSync.setVisibility(View.INVISIBLE);
                                    new AlertDialog.Builder(LoginActivity.this)
                                            .setTitle(R.string.apk_update_error_title)
                                            .setMessage(R.string.apk_update_error_message)
                                            .setPositiveButton(R.string.ok, null)
                                            .create().show();
                                    Logger.error(throwable);
                                }else {
                                    mHoldr.syncProgress.setVisibility(View.INVISIBLE);
                                    mHoldr.syncLabel.setVisibility(View.VISIBLE);
                                    mHoldr.btnCancelSync.setVisibility(View.INVISIBLE);
                                    new AlertDialog.Builder(LoginActivity.this)
                                            .setTitle(R.string.sync_error_title)
                                            .setMessage(R.string.sync_error_message)
                                            .setPositiveButton(R.string.ok, null)
                                            .create().show();
                                    Logger.error(throwable);
                                }
                            }
                        }
                );
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enables login when the client code has more than 3 characters and the clerk ID is at
        // least getIDLength long. For example, with an ID length of 4, "1234" and "0001" enable
        // the button, and "123" does not.
        String clientCode = mHoldr.loginClientCode.getText().toString();
        String clerkID = mHoldr.loginClerkID.getText().toString();
        int clerkIDLength = clerkIDs.getIDLength();

        if (clientCode.length() > 3 && clerkID.length() >= clerkIDLength)
            mHoldr.loginButton.setEnabled(true);
        else
            mHoldr.loginButton.setEnabled(false);

        // Returning false leaves the key event to the view, so typing still reaches the field.
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* DO NOTHING */ }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { /* DO NOTHING */ }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after any edit to either field, including the setText("") calls in onResume and
        // after a failed login. The button is enabled only when the client code is exactly 4
        // characters and the clerk ID is at least getIDLength long.
        String clientCode = mHoldr.loginClientCode.getText().toString();
        String clerkID = mHoldr.loginClerkID.getText().toString();
        int clerkIDLength = clerkIDs.getIDLength();

        if (clientCode.length() == 4 && clerkID.length() >= clerkIDLength)
            mHoldr.loginButton.setEnabled(true);
        else
            mHoldr.loginButton.setEnabled(false);
    }

    private void setLastSyncDate(){
        Date lastSyncDate = mSyncManager.getLastSyncDate();
        if(lastSyncDate != null){
            // Appends the time to the label as two-digit month/day/year, then 24-hour time with
            // seconds. Locale.US keeps the digits and separators fixed whatever the device locale.
            DateFormat dateFormatter = new SimpleDateFormat("MM/dd/yy, HH:mm:ss", Locale.US);
            mHoldr.lastSyncTextView.setText(getString(R.string.label_last_sync) + dateFormatter.format(lastSyncDate));
        }
    }

    private boolean isClientCodeIdValid(String clientCode){
        // A client code is valid only if "menulist_<code>.xml" exists in the app's private files
        // directory. For example, "1234" needs menulist_1234.xml. Nothing else about the code is
        // checked here.
        File localFile = getFileStreamPath("menulist_" + clientCode + ".xml");
        return localFile.exists();
    }

    private void showMacAddressErrorDialog(){
        // Non-cancelable dialog. "Try again" looks up the identifier again and reopens this dialog
        // while it is still null. On success the dialog just closes, and nothing here stores the
        // value, so onResume and login keep reading the preference.
        new AlertDialog.Builder(this)
                .setTitle("Identifier Unavailable")
                .setMessage("Unable to retrieve tablet's identifier. Please verify the WiFi is ON and try again the application. If the problem continues please contact an administrator.")
                .setPositiveButton("Try again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String macAddress = MacAddressUtils.getMacAddress(LoginActivity.this);
                        if(macAddress == null){
                            showMacAddressErrorDialog();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(false)
                .create().show();
    }

}
