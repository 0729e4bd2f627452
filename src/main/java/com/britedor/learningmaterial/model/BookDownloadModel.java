/*
 * Pairs a book ID with a serial number, both as text, under the JSON keys "Book_ID" and
 * "Book_Serial" so Gson can write or read the pair; the constructor sets both and setters can
 * replace either.
 */
package com.britedor.learningmaterial.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BookDownloadModel {
    @Expose
    @SerializedName("Book_ID")
    private String mBookID;
    @Expose
    @SerializedName("Book_Serial")
    private String mSerial;

    public BookDownloadModel(String bookID, String serial) {
        mBookID = bookID;
        mSerial = serial;
    }

    public String getBookID() {
        return mBookID;
    }

    public void setBookID(String bookID) {
        mBookID = bookID;
    }

    public String getSerialNumber() {
        return mSerial;
    }

    public void setSerialNumber(String serial) {
        mSerial = serial;
    }
}
