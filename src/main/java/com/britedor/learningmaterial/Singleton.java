/*
 * Keeps one process-wide instance that wraps app-private preferences and the files directory, next
 * to a static queue of download batches. Callers turn a book, or a list of books, into TaskModel
 * entries, offer that list to the queue, and a consumer drains it through getDownloadTaskQueue.
 * The statically stored context backs the connectivity, free-space and file checks. So getInstance
 * must first be called with a non-null context before any of them. Deleting a book's folder runs
 * on its own background thread for each book.
 */
package com.britedor.learningmaterial;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.Patterns;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.britedor.learningmaterial.ext.ContextKt;
import com.britedor.learningmaterial.model.BookModel;
import com.britedor.learningmaterial.model.ReadingModel;
import com.britedor.learningmaterial.model.TaskModel;
import com.britedor.learningmaterial.model.UnitModel;
import com.britedor.learningmaterial.model.UserModel;
import com.britedor.learningmaterial.model.VocabModel;
import com.britedor.learningmaterial.model.VoiceModel;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class Singleton{

    /**
     * Static, so every call on the instance uses the most recently stored context.
     */
    private static Context mContext;
    private static Singleton singleton = null;

    protected SharedPreferences sharedPreferences;

    // 下載任務Queue
    private static Queue<List<TaskModel>> mTaskQueue = new LinkedList<>();

    private Singleton(Context mContext) {
        Singleton.mContext = mContext;
        this.sharedPreferences = mContext.getSharedPreferences("PaPaGoShare", Context.MODE_PRIVATE);
    }

    public static Singleton getInstance(Context context){
        // After the first call has stored a context, a later non-null context replaces it. The
        // first call stores its context through the constructor instead.
        if(mContext != null && context != null)
            mContext = context;

        if(singleton==null) {
            synchronized (Singleton.class) {
                // The second check under the lock stops two threads that both saw null from each
                // building an instance.
                if (singleton == null) {
                    singleton = new Singleton(context);
                }
            }
        }
        return singleton;
    }

    /**
     * Sends every message under one fixed tag, so all of this app's logs can be filtered together.
     */
    public static class Logcat{
        public static void d(String log){
            Log.d("lungtengpapago", log);
        }
        public static void w(String log){
            Log.w("lungtengpapago", log);
        }

        public static void e(String log){
            Log.e("lungtengpapago", log);
        }
    }

    /**
     * Returns true only when an active network reports connected. With no active network the
     * lookup yields null, and the call on it throws. The catch turns that, like any other failure,
     * into false.
     */
    public boolean isNetworkAvailable(){ try{
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork=cm.getActiveNetworkInfo();
        if(activeNetwork.isConnected())
            return true;
        return false;
    }catch (Exception e){
        Singleton.Logcat.e("isNetworkAvailable ERROR: " + e.getMessage());
        return false;
    }}

    /**
     * SharedPreferences Operation
     */
    public String getUserRawData(){
        return sharedPreferences.getString("UserRaw", "");
    }

    /**
     * Null stores an empty string, the same default getUserRawData returns. Otherwise only fields
     * carrying Gson's Expose annotation are written.
     */
    public void setUserRawData(UserModel userModel){
        if(userModel == null)
            putStringSharedPreference("UserRaw", "");
        else{
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            putStringSharedPreference("UserRaw", gson.toJson(userModel));
        }
    }

    public boolean getIsRegisterFinish(){
        return sharedPreferences.getBoolean("IsRegisterFinish", false);
    }

    public void setIsRegisterFinish(boolean isRegisterFinish){
        // apply writes to disk in the background, but readers of the same preferences see the new
        // value at once.
        sharedPreferences.edit().putBoolean("IsRegisterFinish", isRegisterFinish).apply();
    }

    public String getAccessToken(){
        return sharedPreferences.getString("AccessToken", "");
    }

    public String getUserKey(){
        return sharedPreferences.getString("UserKey", "");
    }

    public void putStringSharedPreference(String key, String content){
            sharedPreferences.edit().putString(key, content).apply();
    }

    /***
     * Available size
     */
    public boolean haveEnoughSpace(){
        // Free space on the files directory is in bytes and must strictly exceed the threshold, so
        // an equal amount counts as not enough.
        return mContext.getFilesDir().getFreeSpace() > Constants.FREE_SPACE_REQUIRE;
    }

    /**
     * Queue task operation
     */
    // 把下載任務加到TaskQueue
    public List<TaskModel> putDownloadTaskToQueue(BookModel book, String filter){
        // Tasks are ordered as follows: the book cover, then each unit's cover and vocabulary
        // images, then all audio at the end. The audio comes last because it is collected across
        // units in voiceList first.
        List<TaskModel> taskList = new ArrayList<>();
        List<VoiceModel> voiceList = new ArrayList<>();

        // An empty name means no file to fetch, so no task is created. This method does not check
        // whether the file already exists.
        if(!book.getBookCoverImgName().equals(""))
            taskList.add(new TaskModel(book.getBookCoverImgName(),
                    book.getBookCoverImgURL(), book.getBookID()).setBroadcastFilter(filter));

        for(UnitModel unit : book.getUnits()){

            // Unit Cover
            if(!unit.getUnitCoverName().equals(""))
                taskList.add(new TaskModel(unit.getUnitCoverName(),
                        unit.getUnitCoverURL(), book.getBookID()).setBroadcastFilter(filter));

            for(ReadingModel reading : unit.getReadings()){
                // Each reading adds both its normal and its slow sentence audio.
                voiceList.addAll(reading.getSentenceMP3());
                voiceList.addAll(reading.getSentenceSlowMP3());
            }

            for(VocabModel vocab : unit.getVocabs()){
                // These audio entries are added unfiltered; ones with empty names are dropped in
                // the loop below.
                voiceList.add(vocab.getChineseVocabMP3());
                voiceList.add(vocab.getEnglishVocabMP3());
                voiceList.addAll(vocab.getSentenceMP3());
                if(!vocab.getSentenceImgName().equals(""))
                    taskList.add(new TaskModel(vocab.getSentenceImgName(),
                            vocab.getSentenceImgURL(), book.getBookID()).setBroadcastFilter(filter));
            }
        }

        for(VoiceModel voice : voiceList){
            if(!voice.getName().equals(""))
                taskList.add(new TaskModel(voice.getName(), voice.getURL(), book.getBookID()).setBroadcastFilter(filter));
        }

        // The same list is queued and returned, so the caller sees exactly the batch the consumer
        // will take.
        mTaskQueue.offer(taskList);
        return taskList;
    }

    // 放入只下載書本封面的queue
    public List<TaskModel> putCoverDownloadTaskToQueue(List<BookModel> book, String filter){
        List<TaskModel> taskList = new ArrayList<>();
        for(BookModel bookModel : book){
            // Skips books with no cover name and covers already stored in the book's folder.
            if(!bookModel.getBookCoverImgName().equals("") && !isFileExist(bookModel.getBookID(), bookModel.getBookCoverImgName())){
                taskList.add(new TaskModel(bookModel.getBookCoverImgName(),
                        bookModel.getBookCoverImgURL(), bookModel.getBookID()).setBroadcastFilter(filter));
            }
        }
        // A batch is queued even when every cover already exists and the list is empty.
        mTaskQueue.offer(taskList);
        return taskList;
    }

    public Queue<List<TaskModel>> getDownloadTaskQueue(){
        // The live queue is returned, not a copy; polling it removes batches for all callers.
        return mTaskQueue;
    }

    /**
     * File operation
     */
    @Deprecated
    public boolean isFileExist(int bookID, String fileName){
        return ContextKt.isBookFileExist(mContext, bookID, fileName);
    }

    // 字典語音存放於 files/493 資料夾
    public boolean isDictionaryAudioExist(String fileName){
        // Dictionary audio lives in a fixed folder, not under a book ID.
        File f = new File(mContext.getFilesDir() + "/493", fileName);
        return f.exists();
    }

    public boolean isFileExist(String filePath){
        File file = new File(filePath);
        return file.exists();
    }

    // 刪除檔案只針對 "整本書" 刪除
    // 每個Unit的cover, voice 都會在 TaskModel內紀錄
    // 所以必須要刪除 Book ID 的資料夾就好
    // 且刪除動作同樣要開Thread!!!!!!!!!!!
    public void deleteBookFile(List<BookModel> book){
        for(BookModel bookModel : book){
            // Each book's files sit in a folder named after its ID under the files directory.
            final File file = new File(mContext.getFilesDir() + "/" + bookModel.getBookID());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        // listFiles returns null when the folder does not exist. The resulting
                        // exception lands in the catch and is only logged.
                        File files[] = file.listFiles();
                        for(int i=0;i< files.length;i++){
                            Logcat.e("file delete: " + files[i].getAbsolutePath() + ", " + files[i].getName());
                            files[i].delete();
                        }
                        // The folder is deleted last because File.delete removes a directory only
                        // once it is empty.
                        file.delete();
                    }catch (Exception e){
                        Logcat.e("Delete file fail: " + e.getMessage());
                    }
                }
            }).start();

        }
    }

    public boolean isEmailValid(String email) {
        // The whole string must match Android's email pattern; a partial match returns false.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
