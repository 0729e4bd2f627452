/*
 * Downloads a batch of book files in the background. Each start command takes one task list from
 * Singleton's download queue and runs it in an AsyncTask. The AsyncTask fetches the files on five
 * threads and broadcasts a percentage each time a file finishes. Files that fail are recorded
 * through DBHelper as book download tasks, written on one separate thread. The service returns
 * START_NOT_STICKY, so a killed process does not re-run the command.
 */
package com.britedor.learningmaterial;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.britedor.learningmaterial.model.TaskModel;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class BackgroundDownloadService extends Service {

    /**
     * Only used in log output.
     */
    private int service_count = 0;

    public BackgroundDownloadService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        service_count++;
        Timber.d("service onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.d("service onStartCommand: "+service_count+", startID: "+startId);
        if (Singleton.getInstance(this).getDownloadTaskQueue().size()!=0) {
            // One task list per start command; an empty queue makes the command do nothing.
            // AsyncTask.execute runs tasks one after another, so several batches download in turn.
            List<TaskModel> taskModel = Singleton.getInstance(this).getDownloadTaskQueue().poll();
            new AsyncDownload().execute(taskModel);
        }
        super.onStartCommand(intent, startId, startId);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Singleton.Logcat.e("service onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each batch gets its own pool of five download threads and one database thread; both are shut
     * down in onPostExecute.
     */
    private class AsyncDownload extends AsyncTask<List<TaskModel>, Void, Void> {
        private int mDownloadCount, mTotalCount;
        private ExecutorService executor = Executors.newFixedThreadPool(5);
        private ExecutorService dbExecutor = Executors.newSingleThreadExecutor();
        /**
         * Hands results back in the order they finish, not the order submitted, so progress counts
         * finished files.
         */
        CompletionService completionPool = new ExecutorCompletionService(executor);
        private int mFailCount = 0;
        private boolean mCancel = false;
        private Queue<TaskModel> mTaskQueue = new LinkedList<>();


        @Override
        protected Void doInBackground(List<TaskModel>... params) {
            mDownloadCount = 0;
            mTotalCount = params[0].size();
            Timber.d("mDownloadCount:%d, mTotalCount:%d", mDownloadCount, mTotalCount);
            if (params[0] != null) {
                for (final TaskModel task : params[0]) {
                    completionPool.submit(new DownloadTask(task));
                }

                // take blocks until the next download finishes; the loop makes one take for each
                // task submitted.
                for (int i = 0; i < mTotalCount; i++) {
                    try {
                        // If take or get throws, that file sends no progress broadcast and is not
                        // counted as failed.
                        final TaskModel task = (TaskModel) completionPool.take().get();
                        if (!task.getDownloadSuccessful()) {
                            mFailCount += 1;
                            // Keep failed files so the download can be retried later
                            dbExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // The book id, file name and URL are stored so the same file
                                    // can be requested again.
                                    DBHelper.getInstance(getApplicationContext()).addBookDownloadTask(task.getBookID(), task.getFileName(), task.getFileURL());
                                }
                            });
                        }
                        // Example with 3 files: i=0 gives 33, i=1 gives 66 (200/3 truncated) and
                        // i=2 gives 100.
                        int progress = (int) (((i + 1.0f) * 100) / mTotalCount);
                        Timber.d("progress:%d i:%d", progress, i);
                        // The broadcast action comes from the task, and the intent carries the
                        // BOOK_ID and DOWNLOAD_PROGRESS extras.
                        broadcastProgress(task.getBroadcastFilter(), task.getBookID(), progress);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Timber.e(e);
                    }
                }
                Timber.d("Total: " + mTotalCount + ", Download Fail: " + mFailCount);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Timber.d("Download finish, kill executor");
            if (executor != null) {
                try {
                    executor.shutdown();
                    executor = null;
                    dbExecutor.shutdown();
                } catch (Exception e) {
                    e.printStackTrace();
                    Timber.e(e);
                }
            }
        }

        private void broadcastProgress(String broadcastFilter, int bookID, int progress) {
            Intent intent = new Intent(broadcastFilter);
            intent.putExtra("BOOK_ID", bookID);
            intent.putExtra("DOWNLOAD_PROGRESS", progress);
            sendBroadcast(intent);
        }
    }

    /**
     * Downloads to getFilesDir()/bookID/fileName. A file that already exists counts as success
     * without being fetched; a failed download leaves no file. SyncHttpClient blocks until the
     * response, so the success flag is set before call returns.
     */
    public class DownloadTask implements Callable<TaskModel> {
        TaskModel mTask;

        DownloadTask(TaskModel task) {
            mTask = task;
        }

        @Override
        public TaskModel call() {
            // The same path layout that AudioPlayerService reads clips from.
            File f = new File(getFilesDir() + "/" + mTask.getBookID(), mTask.getFileName());
            if (!f.exists()) {
                // The parallel downloads share the book's folder: made here, so that no handler
                // fails to create it while another one does.
                f.getParentFile().mkdirs();
                new SyncHttpClient().get(mTask.getFileURL(), new FileAsyncHttpResponseHandler(f) {
                    @Override
                    public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
                        Timber.e("下載失敗 statusCode:%d, message:%s , %s", i, throwable.getMessage(), mTask.getFileURL());
                        // What was written is no media file: removed, so a retry fetches it again.
                        deleteTargetFile();
                        mTask.setDownloadSuccessful(false);
                        // Raises the task's own failure count; nothing in this service reads it.
                        mTask.addFailCount();
                    }

                    @Override
                    public void onSuccess(int i, Header[] headers, File file) {
                        Timber.d("onSuccess");
                        mTask.setDownloadSuccessful(true);
                    }
                });
            } else {
                // An existing file is not checked for size or content.
                mTask.setDownloadSuccessful(true);
            }
            return mTask;
        }
    }

}
