/*
 * Describes one file download for a book, with a URL, a file name, a broadcast filter name, a
 * success flag and a count of failed attempts that only grows through addFailCount.
 */
package com.britedor.learningmaterial.model;

public class TaskModel {
    private String mFileName;
    private String mFileURL;
    private String mBroadcastFilter;
    private int mBookID;
    private int mFailCount = 0;
    private boolean mDownloadSuccessful = false;

    public TaskModel(String fileName, String fileURL, int bookID) {
        // The constructor stores its arguments as given, so a null name or URL stays null here,
        // while setFileName and setFileURL turn null into "".
        mFileName = fileName;
        mFileURL = fileURL;
        mBookID = bookID;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        if (fileName == null)
            fileName = "";
        mFileName = fileName;
    }

    public String getFileURL() {
        return mFileURL;
    }

    public void setFileURL(String fileURL) {
        if (fileURL == null)
            fileURL = "";
        mFileURL = fileURL;
    }

    public int getBookID() {
        return mBookID;
    }

    public void setBookID(int bookID) {
        mBookID = bookID;
    }

    public String getBroadcastFilter() {
        if (mBroadcastFilter == null)
            return "";

        return mBroadcastFilter;
    }

    public TaskModel setBroadcastFilter(String broadcastFilter) {
        // Returns this so it can be chained onto the constructor, e.g. new TaskModel(name, url,
        // 3).setBroadcastFilter(filter); a null filter reads back as "" through the getter.
        mBroadcastFilter = broadcastFilter;
        return this;
    }

    public void setDownloadSuccessful(boolean downloadSuccessful) {
        mDownloadSuccessful = downloadSuccessful;
    }

    public boolean getDownloadSuccessful() {
        return mDownloadSuccessful;
    }

    public int getFailCount() {
        return mFailCount;
    }

    public void addFailCount() {
        mFailCount++;
    }
}
