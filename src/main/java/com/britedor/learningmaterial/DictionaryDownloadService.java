/*
 * Downloads the dictionary audio files listed as pending tasks in the database and reports
 * progress by broadcast. Each handled intent reads the task list, resets the shared counters and
 * submits one DownloadTask per entry to a pool of download threads. Results are taken in the order
 * they finish: a success removes its task from the database on a single separate thread, a failure
 * is counted, and each result triggers a progress broadcast. Once every submitted task has been
 * taken, a "DOWNLOAD_STATE" broadcast closes the run; an empty task list sends nothing.
 */
package com.britedor.learningmaterial;

import android.app.IntentService;
import android.content.Intent;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.britedor.learningmaterial.model.TaskModel;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import timber.log.Timber;

public class DictionaryDownloadService extends IntentService {

    /**
     * These counters and the finish flag are shared by onHandleIntent and updateProgress and are
     * reset at the start of each run with tasks.
     */
    private int mTotal = 0;
    private int mSuccessCount = 0;
    private int mFailCount = 0;
    private boolean mFinishedFlag = false;
    /**
     * Up to 20 downloads run at once. Database removals go through one thread, so they run one
     * after another. Both end with the service.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(20);
    private ExecutorService dbExecutor = Executors.newSingleThreadExecutor();

    public DictionaryDownloadService() {
        super("name");
    }

    @Override
    protected void onHandleIntent(Intent arg0) {
        List<TaskModel> data = DBHelper.getInstance(this).getDictionaryTask();
        if (data.size() != 0) {
            mTotal = data.size();
            Singleton.Logcat.e("Total Audio Download: " + mTotal);
            mSuccessCount = 0;
            mFailCount = 0;
            mFinishedFlag = false;
            // ExecutorCompletionService hands back futures as each download completes, not in the
            // order they were submitted.
            CompletionService<TaskModel> cs = new ExecutorCompletionService<>(executor);
            for (TaskModel taskModel : data) {
                cs.submit(new DownloadTask(taskModel));
            }

            // Exactly one take per submitted task, so the loop ends only after every download has
            // returned or thrown.
            for (int i = 0; i < mTotal; i ++) {
                try {
                    Future<TaskModel> future = cs.take();
                    final TaskModel task = future.get();
                    // A task that throws inside take or get adds to neither count and sends no
                    // progress broadcast for that round.
                    if (task.getDownloadSuccessful()) {
                        mSuccessCount++;
                        dbExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Removal is keyed by the file URL, and the single-thread executor
                                // runs removals one at a time, apart from the download threads.
                                DBHelper.getInstance(getApplicationContext()).removeDictionaryTask(task.getFileURL());
                            }
                        });

                        Singleton.Logcat.d("Success : " + mSuccessCount + ", Total : " + mTotal);
                    } else if (!future.get().getDownloadSuccessful()) {
                        mFailCount++;
                        Singleton.Logcat.e("Audio Fail : " + task.getFileName() + ", Count : " + mFailCount);
                    }
                    updateProgress();
                } catch (Exception e) {
                    e.printStackTrace();
                    Timber.e(e);
                }
            }

            // Sent once per run, after all results have been taken, independent of the finish
            // broadcast sent from updateProgress.
            Intent i = new Intent();
            i.setAction("DOWNLOAD_STATE");
            sendBroadcast(i);
        }
    }

    public class DownloadTask implements Callable<TaskModel> {

        final TaskModel mTask;

        DownloadTask(TaskModel task) {
            mTask = task;
        }

        @SuppressWarnings("resource")
        @Override
        public TaskModel call() throws Exception {
            // Files are stored under a fixed folder inside the app's files directory; a file
            // already on disk counts as a success without any request.
            File bookFile = new File(getFilesDir() + "/493", mTask.getFileName());
            if (!bookFile.exists()) {
                // The parallel downloads share the folder: made here, so that no handler fails to
                // create it while another one does.
                bookFile.getParentFile().mkdirs();
                // SyncHttpClient runs the request on the calling thread, so the handler has set
                // the success flag before call returns mTask.
                AsyncHttpClient client = new SyncHttpClient();
                client.get(mTask.getFileURL(), new FileAsyncHttpResponseHandler(bookFile) {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, File response) {
                        mTask.setDownloadSuccessful(true);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e, File errorResponse) {
                        // What was written is no audio: removed, so a later run fetches it again.
                        deleteTargetFile();
                        mTask.setDownloadSuccessful(false);
                        mTask.addFailCount();
                    }
                });
            } else {
                mTask.setDownloadSuccessful(true);
            }
            return mTask;
        }
    }

    /**
     * 更新下載進度
     */
    private void updateProgress() {
        if (!mFinishedFlag) {
            int doneCount = mSuccessCount + mFailCount;
            // For example 3 done out of 10 gives 30.0, so progress 30 is sent with the default
            // action; doneCount equal to mTotal always reaches the finish action.
            double rate = (double) doneCount / mTotal * 100;
            Timber.d("下載進度 = %f", rate);
            int progress = (int) rate;
            Intent i = new Intent();
            // At 99.5 or more the finish action is sent and the flag is set. The flag is reset
            // only when the next intent starts, so this run broadcasts no more progress. With 250
            // tasks, 249 done gives 99.6, so the finish is sent before the last task completes.
            if (rate >= 99.5) {
                mFinishedFlag = true;
            }
            if (doneCount != mTotal && !mFinishedFlag) {
                // default action
                i.setAction("BOOK_DOWNLOAD_DICTIONARY");
            } else {
                // finish
                i.setAction("BOOK_DOWNLOAD_DICTIONARY_FINISH");
            }
            i.putExtra("PROGRESS", progress);
            sendBroadcast(i);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both pools are shut down when the service ends, so tasks already queued can finish but
        // no new ones are taken.
        executor.shutdown();
        dbExecutor.shutdown();
        Timber.v("DictionaryDownloadService.onDestroy");
    }
}
