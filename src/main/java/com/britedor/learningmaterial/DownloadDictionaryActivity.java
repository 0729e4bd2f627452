/*
 * Downloads a dictionary into the local database and queues its audio files for a background
 * service, showing one combined progress figure. On resume it checks the network, then asks the
 * server for dictionary info. If the server version differs from the stored one,
 * BackgroundDownloadTask fetches pages of vocabulary and stores each page, and collects audio
 * tasks in a shared queue. Once paging ends, DownloadAudioTask moves those tasks into the database
 * and starts DictionaryDownloadService. Both tasks write the same progress fields. beforeFinish
 * cancels both tasks before closing the screen.
 */
package com.britedor.learningmaterial;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.britedor.learningmaterial.model.TaskModel;
import com.britedor.learningmaterial.model.VocabModel;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadDictionaryActivity extends BaseActivity {

    private RelativeLayout vRootView;
    private ProgressBar vProgressBar;
    private TextView vProgressText;

    private final int DICTIONARY_FOLDER = Constants.DICTIONARY_FOLDER;
    /**
     * Percentage from 0 to 100, last computed by addSuccessCount and drawn by whichever task
     * publishes progress.
     */
    private int mCurrentProgress = 0;
    /**
     * Version being downloaded, and the page bounds for the next data request; both bounds are
     * replaced from each page's callback.
     */
    private String mDictionaryVersion, mNextStart, mNextEnd;
    /**
     * Running count of finished units: one per stored vocab and one per audio task queued into the
     * database. It is a double so the division in addSuccessCount is not integer division.
     */
    private double mDownloadCount = 0;
    /**
     * Target count of units, twice the server total, because each vocab counts once as data and
     * once as audio. It is lowered by one for each vocab with no audio URL.
     */
    private int mTotal;

    private ExecutorService executor = Executors.newCachedThreadPool();

    private BackgroundDownloadTask mDownloadTask = new BackgroundDownloadTask();
    /**
     * Created once with the activity and started at most once, when paging ends or a page comes
     * back empty.
     */
    private DownloadAudioTask mDownloadAudioTask = new DownloadAudioTask();
    /**
     * Holds this screen's audio tasks from the page callbacks until DownloadAudioTask moves them
     * into the database.
     */
    private Queue<TaskModel> mTaskQueue = new LinkedList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_download_dictionary);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        vRootView = findViewById(R.id.dictionary_root_view);
        // Stays hidden until the version check answers, so no progress bar shows before a download
        // is known to be needed.
        vRootView.setVisibility(View.INVISIBLE);

        vProgressBar = findViewById(R.id.progressBar);
        vProgressText = findViewById(R.id.txt_progress);

        vProgressBar.setProgress(0);
        vProgressText.setText("0%");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to the screen checks the network again. The status
        // check inside skips the version check once a page task has started.
        waitForNetworkConnect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        beforeFinish();
    }

    /**
     * Retries until the network is up. Each dismissal of the offline alert schedules another check
     * on the main thread, so the alert keeps coming back while offline.
     */
    private void waitForNetworkConnect() {

        boolean isNetworkAvailable = Singleton.getInstance(this).isNetworkAvailable();
        if (!isNetworkAvailable) {
            DialogInterface.OnClickListener doNext = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    waitForNetworkConnect();
                                }
                            });
                        }
                    }).start();
                }
            };
            showNetworkNotAvailableAlert(doNext);

        } else {

            // PENDING means no page task has been executed yet. Once one runs, later resumes do
            // not repeat the version check.
            if (mDownloadTask.getStatus() == AsyncTask.Status.PENDING) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        checkDictionaryVersion();
                    }
                });
            }
        }
    }

    private void checkDictionaryVersion() {

        showProgressDialog(getString(R.string.dictionary_check_version), false);

        ApiManager.getDictionaryInfo(this, new ApiManager.GetDictionaryInfoCallback() {
            @Override
            public void onResult(boolean isSuccessful, String errorMessage, final String version, String total, String start, String end) {
                // The callback shows the root view and hides the spinner in both branches, before
                // either a download starts or an alert appears.
                vRootView.setVisibility(View.VISIBLE);
                hideProgressDialog();

                if (isSuccessful) {

                    String dictionaryVocabVersion = DBHelper.getInstance(getApplicationContext()).getDictionaryVocabVersion();

                    // A null stored version, or one equal to the server's, means nothing to
                    // download, and the screen closes.
                    if (dictionaryVocabVersion != null && !dictionaryVocabVersion.equals(version)) {

                        // An empty stored version skips the clear. Any other differing version
                        // wipes the stored dictionary before the new pages are written.
                        if (!dictionaryVocabVersion.equals("")) {
                            DBHelper.getInstance(getApplicationContext()).clearDictionary();
                        }

                        mDictionaryVersion = version;
                        mNextStart = start;
                        mNextEnd = end;

                        // Example: a total of "50" gives mTotal 100. With an empty or null total,
                        // mTotal keeps its previous value.
                        if (total != null && !total.equals("")) {
                            mTotal = Integer.parseInt(total) * 2;
                        }

                        // Cancels any earlier page task and replaces it with a fresh one, because
                        // an AsyncTask instance can only be executed once.
                        if (mDownloadTask != null) {
                            mDownloadTask.cancel(true);
                            mDownloadTask = new BackgroundDownloadTask();
                        }

                        mDownloadTask.execute();

                    } else {
                        beforeFinish();
                    }

                } else {
                    // Only this exact error text leads to forced logout. After a successful logout
                    // the welcome screen opens and this screen closes.
                    if (errorMessage.equals("Permissions Denied")) {

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {

                                new AlertDialog.Builder(DownloadDictionaryActivity.this)
                                        .setTitle(R.string.alert_permission_deny)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.btn_text_ok_zh, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                logout(new ApiManager.OnLogoutCallback() {
                                                    @Override
                                                    public void onResult(boolean isSuccessful, String errorMessage) {
                                                        if (isSuccessful) {
                                                            hideProgressDialog();
                                                            startActivity(new Intent(DownloadDictionaryActivity.this, WelcomeActivity.class));
                                                            beforeFinish();
                                                        }
                                                    }
                                                });
                                            }
                                        }).show();
                            }
                        });

                    } else {
                        // Any exception from showing the error dialog is swallowed, so the screen
                        // stays open without an alert.
                        try {
                            new AlertDialog.Builder(DownloadDictionaryActivity.this)
                                    .setTitle(errorMessage)
                                    .setPositiveButton(R.string.btn_text_ok_zh, null)
                                    .show();
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Fetches the first page. Each later page is requested from a new plain thread inside the
     * result callback, until the task is cancelled.
     */
    private class BackgroundDownloadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            DownloadDictionary();
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

            vProgressBar.setProgress(mCurrentProgress);
            vProgressText.setText(String.valueOf(mCurrentProgress) + "%");
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        /**
         * Requests one page from mNextStart to mNextEnd. The callback stores the page, queues its
         * audio tasks and then either starts the next page on a new thread or starts the audio
         * task.
         */
        private void DownloadDictionary() {

            ApiManager.getDictionaryData(DownloadDictionaryActivity.this, mNextStart, mNextEnd, new ApiManager.GetDictionaryDataCallback() {
                @Override
                public void onResult(boolean isSuccessful, String errorMessage, List<VocabModel> listofItems, String nextStart, String nextEnd) {
                    // A failed or cancelled result does nothing, so paging stops with no error
                    // shown and the audio task never starts.
                    if (isSuccessful && !isCancelled()) {

                        mNextStart = nextStart;
                        mNextEnd = nextEnd;

                        if (listofItems.size() != 0) {

                            // Progress is taken before this page's audio-less items lower mTotal.
                            // Example: mTotal 100, page of 10 gives 10%.
                            mCurrentProgress = addSuccessCount(listofItems.size());

                            for (VocabModel model : listofItems) {

                                Singleton.Logcat.e("DEBUG: " + model.getEnglishVocab());

                                // Vocab with an empty audio URL gets no task. Lowering mTotal
                                // keeps the bar able to reach 100% without that unit.
                                if (!model.getEnglishVocabMP3().getURL().equals("")) {
                                    mTaskQueue.offer(new TaskModel(model.getEnglishVocabMP3().getName(), model.getEnglishVocabMP3().getURL(), DICTIONARY_FOLDER));
                                } else {
                                    Singleton.Logcat.e("Vocab doesn't have audio: " + model.getEnglishVocab());
                                    mTotal--;
                                }
                            }

                            // The page is written with the version from the info call, so stored
                            // rows carry the server version.
                            DBHelper.getInstance(DownloadDictionaryActivity.this).addDictionaryData(listofItems, mDictionaryVersion);

                            publishProgress();

                            // An empty next start marks the last page. The next request runs on a
                            // plain thread, not inside this AsyncTask.
                            if (!mNextStart.equals("")) {

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DownloadDictionary();
                                    }
                                }).start();

                            } else {
                                mDownloadAudioTask.execute();
                            }

                        } else {
                            // An empty page also ends paging, even if the next bounds are not
                            // empty.
                            mDownloadAudioTask.execute();
                        }

                    }
                }
            });
        }
    }

    /**
     * Adds finished units and returns the percentage, locked on the activity so page and audio
     * threads update the count one at a time. Example: 58 of 100 gives 58.
     */
    public int addSuccessCount(int addValue) {

        synchronized (this) {
            mDownloadCount = mDownloadCount + addValue;
            return (int) ((mDownloadCount / mTotal) * 100);
        }
    }

    /**
     * Moves queued audio tasks into the database one by one, each adding one unit of progress.
     * When the queue is empty it starts the download service and ends.
     */
    private class DownloadAudioTask extends AsyncTask<Void, Void, Void> {

        /**
         * Set by beforeFinish so the loop stops at its next check, alongside cancel.
         */
        private boolean mCancel = false;

        @Override
        protected Void doInBackground(Void... voids) {

            while (!mCancel) {

                // The service starts only after the queue has been emptied into the database, so
                // it sees every queued task.
                if (mTaskQueue.size() == 0) {
                    startService(new Intent(DownloadDictionaryActivity.this, DictionaryDownloadService.class));
                    break;

                } else {

                    TaskModel task = mTaskQueue.poll();
                    DBHelper.getInstance(DownloadDictionaryActivity.this).addDictionaryDownloadTask(task);
                    mCurrentProgress = addSuccessCount(1);
                    publishProgress();
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

            vProgressBar.setProgress(mCurrentProgress);
            vProgressText.setText(String.valueOf(mCurrentProgress) + "%");
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Shows the completion dialog once the whole queue is in the database.
            taskfinish();
        }

        public void taskfinish() {

            new AlertDialog.Builder(DownloadDictionaryActivity.this)
                    .setTitle(R.string.dictionary_background_download_title)
                    .setPositiveButton(R.string.btn_text_ok_zh, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            beforeFinish();
                        }
                    }).show();
        }
    }

    /**
     * Downloads one task's file with a blocking client. The handler callbacks have run by the time
     * call returns, so the returned task already carries its success flag and any added fail
     * count.
     */
    public class DownloadAudioCallable implements Callable<TaskModel> {

        TaskModel mTask;

        public DownloadAudioCallable(TaskModel task) {
            mTask = task;
        }

        @Override
        public TaskModel call() throws Exception {

            String fileName = mTask.getFileName();
            // Target is the app files directory plus the folder constant and the task's file name.
            File downloadFile = new File(DownloadDictionaryActivity.this.getFilesDir() + "/" + DICTIONARY_FOLDER, fileName);

            SyncHttpClient client = new SyncHttpClient();
            client.get(mTask.getFileURL(), new FileAsyncHttpResponseHandler(downloadFile) {
                @Override
                public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
                    mTask.addFailCount();
                    mTask.setDownloadSuccessful(false);
                }

                @Override
                public void onSuccess(int i, Header[] headers, File file) {
                    mTask.setDownloadSuccessful(true);
                }
            });

            return mTask;
        }
    }

    /**
     * Stops both tasks, swallowing any exception from cancel, then closes the screen. It also runs
     * from onDestroy.
     */
    private void beforeFinish() {

        try {
            mDownloadTask.cancel(true);
        } catch (Exception ex) {
        }

        mDownloadAudioTask.mCancel = true;

        try {
            mDownloadAudioTask.cancel(true);
        } catch (Exception ex) {
        }

        finish();
    }
}
