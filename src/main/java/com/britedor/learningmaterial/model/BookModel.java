/*
 * Describes one book: the fields with @SerializedName are read by Gson from the book JSON,
 * including its list of UnitModel units, while the unannotated fields hold state that callers set,
 * such as lock, delete mode, selection, download progress, a serial number and a cover file path.
 * The cover name and URL getters turn a missing value into "", and getUnits creates and keeps an
 * empty list when none was read, so callers can add units to it directly, as
 * DictionarySearchResultModel.addBook does.
 */
package com.britedor.learningmaterial.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class BookModel {

    @Expose
    @SerializedName("Book_ID")
    private int mBookID;
    @Expose
    @SerializedName("Book_Name")
    private String mBookName;
    @Expose
    @SerializedName("Book_Type_ID")
    private int mBookType;
    @Expose
    @SerializedName("Book_Type_Name")
    private String mBookTypeName;
    @Expose
    @SerializedName("Book_Version")
    private String mBookVersion;
    /**
     * Stays null after parsing when the JSON has no "Book_Unit"; read it through getUnits rather
     * than the field.
     */
    @Expose
    @SerializedName("Book_Unit")
    private List<UnitModel> mUnits;
    @Expose
    @SerializedName("User_Type")
    private int mUserType;
    @Expose
    @SerializedName("Book_Cover_Image_Name")
    private String mBookCoverImgName;
    @Expose
    @SerializedName("Book_Cover_Image_URL")
    private String mBookCoverImgURL;
    @Expose
    @SerializedName("Serial_Status")
    private String mSerialAvailable;
    @Expose
    @SerializedName("Font_Name")
    private String mFontname;
    @Expose
    @SerializedName("Content_Version")
    private String mContentVersion;
    /**
     * These fields carry no Gson annotations and keep the defaults shown until a setter changes
     * them; mBookSerialNumber starts as "" so getSerialNumber gives text rather than null before a
     * serial is set.
     */
    private boolean mLock = false;
    private boolean mDeletModeOn = false;
    private boolean isBookDelete = false;
    private int mDownloadProgress = 0;
    private boolean isBookSelected = false;
    private String mBookSerialNumber = "";
    private String mBookCoverFilePath;

    public BookModel() {
    }

    public int getBookType() {
        return mBookType;
    }

    public void setBookType(int bookType) {
        mBookType = bookType;
    }

    public String getBookTypeName() {
        return mBookTypeName;
    }

    public void setBookTypeName(String bookTypeName) {
        mBookTypeName = bookTypeName;
    }

    public String getBookName() {
        return mBookName;
    }

    public void setBookName(String bookName) {
        mBookName = bookName;
    }

    public int getBookID() {
        return mBookID;
    }

    public void setBookID(int bookID) {
        mBookID = bookID;
    }

    public String getBookVersion() {
        return mBookVersion;
    }

    public void setBookVersion(String bookVersion) {
        mBookVersion = bookVersion;
    }

    public String getBookCoverImgName() {
        // Returns "" instead of null so callers can use the name without a null check;
        // getBookCoverImgURL does the same for the URL.
        if (mBookCoverImgName == null)
            return "";
        else
            return mBookCoverImgName;
    }

    public void setBookCoverImgName(String bookCoverImgName) {
        mBookCoverImgName = bookCoverImgName;
    }

    public String getBookCoverImgURL() {
        if (mBookCoverImgURL == null)
            return "";
        else
            return mBookCoverImgURL;
    }

    public void setBookCoverImgURL(String bookCoverImgURL) {
        mBookCoverImgURL = bookCoverImgURL;
    }

    public int getUserType() {
        return mUserType;
    }

    public void setUserType(int userType) {
        mUserType = userType;
    }

    /**
     * True only for the exact text "Y". Any other status, including lowercase "y" or none, gives
     * false.
     */
    public boolean getSerialAvailbale() {
        return "Y".equals(mSerialAvailable);
    }

    public void setSerialAvailable(String status) {
        mSerialAvailable = status;
    }

    public List<UnitModel> getUnits() {
        // The new list is stored in the field, so items added to the returned list stay on the
        // book; a list passed to setUnits is kept as that same object.
        if (mUnits == null)
            mUnits = new ArrayList<>();

        return mUnits;
    }

    public void setUnits(List<UnitModel> units) {
        mUnits = units;
    }

    public boolean isBookLock() {
        return mLock;
    }

    public void setBookLock(boolean lock) {
        mLock = lock;
    }

    public boolean getBookDeleteMode() {
        return mDeletModeOn;
    }

    public void setBookDeleteMode(boolean deleteModeOn) {
        mDeletModeOn = deleteModeOn;
    }

    public boolean isBookDelete() {
        return isBookDelete;
    }

    public void setBookDelete(boolean bookDelete) {
        isBookDelete = bookDelete;
    }

    public int getDownloadProgress() {
        return mDownloadProgress;
    }

    public void setDownloadProgress(int progress) {
        mDownloadProgress = progress;
    }

    public boolean getBookSelected() {
        return isBookSelected;
    }

    public void setBookSelected(boolean bookSelected) {
        isBookSelected = bookSelected;
    }

    public String getSerialNumber() {
        return mBookSerialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        mBookSerialNumber = serialNumber;
    }

    /**
     * Returns the "Font_Name" value read from JSON; there is no setter, so only parsing fills it.
     */
    public String getVocabKKFontName() {
        return mFontname;
    }

    public String getContentVersion() {
        return mContentVersion;
    }

    public void setContentVersion(String contentVersion) {
        mContentVersion = contentVersion;
    }
}
