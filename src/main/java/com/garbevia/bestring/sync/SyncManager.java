/*
 * Mirrors the objects of one S3 bucket into the app's private files directory, and checks a second
 * bucket for a newer app package. sync lists the bucket page by page on a fixed worker pool and
 * fetches each listed object there. Local files whose MD5 matches the object's ETag are not
 * downloaded again. The completion time is saved only if cancelSync was not called in the
 * meantime. lookForAppUpdate compares the installed package file's modification time with the
 * remote package's date. downloadAPK fetches that package into the public downloads folder behind
 * progress dialogs and then opens it for installation.
 */
package com.garbevia.bestring.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.garbevia.bestring.R;
import com.garbevia.bestring.utilities.DialogHelper;
import com.garbevia.bestring.utilities.Logger;
import com.garbevia.bestring.utilities.MD5;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Syncs the files of an S3 bucket into the app's files directory, downloading
 * only those files whose MD5 differs from the local copy.
 * <p/>
 * Step 1.
 * <ul>
 * <li>Create S3 client with AWSCredentials</li>
 * <li>Create ListObjectsRequest with bucket name</li>
 * <li>Get listed files from above request</li>
 * <li>Fetch file from the listed files</li>
 * <li>Check if file exists</li>
 * <ul>
 * <li>yes: validate MD5 of existing file</li>
 * <ul>
 * <li>valid: do nothing: subscribe</li>
 * <li>invalid: delete and then GetObjectRequest with ObjectListing</li>
 * <li>subscribe</li>
 * </ul>
 * <li>no: GetObjectRequest with ObjectListing</li>
 * <li>subscribe</li>
 * </ul>
 * <li>withMarker: object listing and subscribe</li>
 * <p/>
 * Step 2.
 * <ul>
 * <li>Subscribe to listener and listen for sync completion</li>
 * <li>On completion save sync date to preference</li>
 * <p/>
 */
public class SyncManager {
    private static final String COGNITO_POOL_ID = "us-east-1:COGNITO_POOL_ID_PLACEHOLDER";
    /**
     * Preference file and key holding the last successful sync time in epoch milliseconds; an
     * absent key reads as 0, meaning never synced.
     */
    private static final String PREFS_NAME = "sync";
    private static final String KEY_LAST_SYNC_DATE = "lastSync";
    /**
     * The work queue is unbounded, so the executor runs at most these five core threads and
     * further listing and fetch tasks wait in the queue.
     */
    private static final int CORE_POOL_SIZE = 5;
    private static final int MAXIMUM_POOL_SIZE = 256;
    private static final int KEEP_ALIVE = 1;
    /**
     * Numbers threads in creation order, giving names such as "AsyncTask #1", then "AsyncTask #2".
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };
    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<>();
    private static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
            KEEP_ALIVE, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory, new ThreadPoolExecutor.DiscardOldestPolicy());
    private File mFileDirectory;
    private AWSCredentials mAWSCreds;
    private String mS3Bucket;
    private String mAPKBucket;
    private SharedPreferences mPrefs;
    /**
     * Volatile because cancelSync may run on another thread while listing runs on a pool thread.
     * False stops paging after the current page and keeps the sync date from being saved.
     */
    private volatile boolean canContinue;
    private boolean cancelAppUpdate;
    
    private Context mContext;

    public SyncManager(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mAWSCreds = getAwsCredentials(context);
        mFileDirectory = context.getFilesDir();
        mS3Bucket = context.getString(R.string.s3_bucket);
        mAPKBucket = context.getString(R.string.apk_bucket);
        mContext = context;
    }

    public void cancelSync() {
        canContinue = false;
    }

    public Date getLastSyncDate() {
        // Returns null when no sync has ever completed.
        long lastSync = mPrefs.getLong(KEY_LAST_SYNC_DATE, 0);
        return lastSync > 0 ? new Date(lastSync) : null;
    }

    private void saveLastSyncDate() {
        mPrefs.edit().putLong(KEY_LAST_SYNC_DATE, new Date().getTime()).apply();
    }
    
    public void setCancelAppUpdate(boolean canCancelAppUpdate) {
    	this.cancelAppUpdate = canCancelAppUpdate;
    }

    /**
     * Each call resets cancellation and builds a new observable, and no network work starts until
     * it is subscribed. flatMap turns each listed summary into one fetch on the pool, so files are
     * emitted as fetches finish, not in listing order.
     */
    public Observable<File> sync() {
        canContinue = true;
        // connect to AWS S3
        final AmazonS3 s3 = new AmazonS3Client(mAWSCreds);
        // get objects list
        final ListObjectsRequest listObjectsRequest = new ListObjectsRequest().withBucketName(mS3Bucket);
        // List file info
        return getListedFiles(s3, listObjectsRequest)
                // Fetch files
                .flatMap(new Func1<S3ObjectSummary, Observable<File>>() {
                    @Override
                    public Observable<File> call(S3ObjectSummary objectSummary) {
                        return fetchFile(s3, objectSummary);
                    }
                }).doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        // A cancelled sync still completes normally but leaves the previously
                        // saved date in place.
                        if (canContinue) {
                            saveLastSyncDate();
                        }
                    }
                });
    }

    /**
     * Reads the access and secret keys from the app's own manifest metadata; returns null if the
     * package lookup fails.
     */
    private AWSCredentials getAwsCredentials(Context context) {
        AWSCredentials credentials = null;
        try {
        	ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            String accessKey = bundle.getString("com.garbevia.bestring.aws.accesskey");
        	String secretKey = bundle.getString("com.garbevia.bestring.aws.secretkey");

	    	credentials =
	    			new BasicAWSCredentials(accessKey, secretKey);
        } catch (PackageManager.NameNotFoundException e) {
        	Logger.error(e);
        }
        return credentials;
    }

    /**
     * Emits the object summaries of the bucket one page at a time, repeating listObjects while the
     * listing reports more results and sync has not been cancelled.
     */
    private Observable<S3ObjectSummary> getListedFiles(final AmazonS3 s3, final ListObjectsRequest request) {
        return Observable.create(new Observable.OnSubscribe<S3ObjectSummary>() {
            @Override
            public void call(Subscriber<? super S3ObjectSummary> subscriber) {
                ObjectListing objectListing;
                do {
                    objectListing = s3.listObjects(request);
                    for (S3ObjectSummary objectSummary : objectListing.getObjectSummaries()) {
                        subscriber.onNext(objectSummary);
                    }
                    // The marker from this page tells the next listObjects call where to resume.
                    request.setMarker(objectListing.getNextMarker());
                } while (objectListing.isTruncated() && canContinue);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.from(THREAD_POOL_EXECUTOR));
    }

    /**
     * Emits the local file for one summary and then completes, whether the object was downloaded
     * or skipped.
     */
    private Observable<File> fetchFile(final AmazonS3 s3, final S3ObjectSummary objectSummary) {
        return Observable.create(
                new Observable.OnSubscribe<File>() {
                    @Override
                    public void call(Subscriber<? super File> subscriber) {
                        // Only the last path segment of the key is kept. For example,
                        // "menus/lunch/items.json" maps to items.json in the files directory, and
                        // a folder key "menus/" maps to "menus", since split drops the trailing
                        // empty segment.
                        String[] nameArry = objectSummary.getKey().split("/");
                        String fileName = nameArry[nameArry.length - 1];
                        File menuFile = new File(mFileDirectory.getPath(), fileName);

                        if (menuFile.exists()) {
                            if (shouldOverwriteFile(objectSummary, menuFile)) {
                                // The stale copy is removed before downloading so the new content
                                // does not end up mixed with old bytes.
                                menuFile.delete();
                                downloadFile(s3, objectSummary, menuFile);
                            } else {
                                Logger.debug("skipping file " + fileName);
                            }
                        } else {
                            downloadFile(s3, objectSummary, menuFile);
                        }
                        subscriber.onNext(menuFile);
                        subscriber.onCompleted();
                    }
                }
        ).subscribeOn(Schedulers.from(THREAD_POOL_EXECUTOR));
    }

    /**
     * True when the local file's MD5 does not match the object's ETag, as judged by MD5.checkMD5.
     */
    private boolean shouldOverwriteFile(S3ObjectSummary objectSummary, File menuFile) {
        return !MD5.checkMD5(objectSummary.getETag(), menuFile);
    }

    /**
     * Keys ending in '/' are folder markers and become directories; other keys are streamed into
     * the file in 32 KB chunks.
     */
    private void downloadFile(AmazonS3 s3, S3ObjectSummary objectSummary, File menuFile) {
        S3Object s3object;
        if (objectSummary.getKey().endsWith("/")) {
            menuFile.mkdir();
        } else {
            try {
                s3object = s3.getObject(new GetObjectRequest(mS3Bucket, objectSummary.getKey()));
                InputStream objectData = s3object.getObjectContent();
                try {
                    FileOutputStream fos = new FileOutputStream(menuFile);
                    try {
                        byte[] streamBuffer = new byte[32768];
                        int bc = 0;
                        // read returns -1 at end of stream; until then each chunk of bc bytes is
                        // written out.
                        while (bc > -1) {
                            bc = objectData.read(streamBuffer);
                            if (bc > -1) {
                                fos.write(streamBuffer, 0, bc);
                            }
                        }
                    } finally {
                        fos.close();
                    }
                } finally {
                    objectData.close();
                }
            } catch (FileNotFoundException error) {
                Logger.error(error);
                throw new RuntimeException(error);
            } catch (IOException error) {
                Logger.error(error);
                menuFile.delete();
                throw new RuntimeException(error);
            }
        }
    }

    /**
     * Emits true when the release package in the APK bucket was modified after the installed
     * package file, and false otherwise. For example, installed at 10:00 and uploaded at 11:00
     * gives true. It emits null when an I/O or package lookup error occurs.
     */
    public Observable<Boolean> lookForAppUpdate() {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                	//get app last update
                    String packageName = mContext.getPackageName();
                    PackageManager pm = mContext.getPackageManager();
                    ApplicationInfo appInfo = pm.getApplicationInfo(packageName,0);
                    String appFile = appInfo.sourceDir;
                    // The modification time of the installed package file serves as the app's
                    // install time.
                    long installed = new File(appFile).lastModified();
                    Date appLastMod = new Date(installed);
                    Logger.debug("App Last Modified :" + appLastMod.toString());

                    //get apk last modified
                    AmazonS3 s3 = new AmazonS3Client(mAWSCreds);
                    String bucketSubDirectory = "RELEASE";
                    GetObjectRequest gor = new GetObjectRequest(mAPKBucket, bucketSubDirectory + "/BestRingApp.apk");
                    S3Object s3o = s3.getObject(gor);
                    Date apkDate = s3o.getObjectMetadata().getLastModified();
                    Logger.debug("Apk Last Modified :" + apkDate.toString());
                    boolean isNewer = apkDate.getTime() > appLastMod.getTime();

                    // Only the metadata is needed, so the object is closed without reading its
                    // content.
                    s3o.close();
                    subscriber.onNext(isNewer);
                    subscriber.onCompleted();
                } catch (IOException | PackageManager.NameNotFoundException e) {
                    Log.e("", "", e);
                    // Emitting null instead of an error lets subscribers tell an unknown result
                    // apart from false.
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                }
            }
        }).subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.wtf("", "An unexpected error occurred trying to process an order", throwable);
                    }
                });
    }

    /**
     * Downloads the release package through TransferUtility into the public downloads folder. Once
     * the transfer is in progress, the caller's dialog is swapped for a horizontal progress
     * dialog. On completion the system is asked to open the file as a package. On error both
     * dialogs are dismissed and listener.onAPKError is called.
     */
    public void downloadAPK(final Context context, final ProgressDialog progressDialog, final SyncManagerListener listener) {
        final ProgressDialog downloadDialog = DialogHelper.getProgressDialog(context, "Downloading application update...");
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        TransferUtility transferUtility = TransferUtility.builder()
                .context(context.getApplicationContext())
                .s3Client(new AmazonS3Client(mAWSCreds))
                .defaultBucket(mContext.getString(R.string.apk_bucket))
                .build();

        final File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        final File outputFile = new File(downloadsDir.getPath() + "/BestRingApp.apk");

        String bucketSubDirectory = "RELEASE";
        TransferObserver downloadObserver = transferUtility.download(
                mContext.getString(R.string.apk_bucket),
                bucketSubDirectory + "/BestRingApp.apk",
                outputFile
        );

        downloadObserver.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
                if (state == TransferState.IN_PROGRESS) {
                    progressDialog.dismiss();
                    downloadDialog.setIndeterminate(false);
                    downloadDialog.show();
                } else if (state == TransferState.COMPLETED) {
                    progressDialog.dismiss();
                    downloadDialog.dismiss();

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(outputFile), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The read grant lets the activity that handles the file read the package.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(intent);
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                if (bytesTotal > 0) {
                    // Multiplying before dividing keeps the percentage exact in long arithmetic;
                    // for example, 2,500,000 of 10,000,000 bytes gives 25. The bytesTotal check
                    // avoids dividing by zero before the size is known.
                    int progress = (int) (100 * bytesCurrent / bytesTotal);
                    downloadDialog.setProgress(progress);
                }
            }

            @Override
            public void onError(int id, Exception ex) {
            	progressDialog.dismiss();
                downloadDialog.dismiss();
                listener.onAPKError();
            }

        });
    }

    /**
     * Receives the failure callback from downloadAPK.
     */
    public interface SyncManagerListener {

        void onAPKError();
    }

    public enum AppStatus {
        UP_TO_DATE,
        UPDATED
    }
}
