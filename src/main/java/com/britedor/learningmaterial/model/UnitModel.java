/*
 * Holds one unit of a book as read by Gson, with its index, name, cover image name and URL, and
 * lists of ReadingModel readings and VocabModel words. Text getters turn null into "" and trim the
 * cover values, the list getters create and keep an empty list when none was read, and the
 * selection flag and _id field are set by callers.
 */
package com.britedor.learningmaterial.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class UnitModel {
    @Expose
    @SerializedName("Unit_Index")
    private int mUnitIndex;
    @Expose
    @SerializedName("Unit_Name")
    private String mUnitName;
    @Expose
    @SerializedName("Unit_Cover_Image_Name")
    private String mUnitCoverName;
    @Expose
    @SerializedName("Unit_Cover_Image_URL")
    private String mUnitCoverURL;
    @Expose
    @SerializedName("Unit_Reading")
    private List<ReadingModel> mReadings;
    @Expose
    @SerializedName("Unit_Vocab")
    private List<VocabModel> mVocabs;
    private boolean mUnitSelected = false;
    int _id;

    public int getDatabaseID() {
        return _id;
    }

    public void setDatabaseID(int id) {
        _id = id;
    }

    public int getUnitIndex() {
        return mUnitIndex;
    }

    public void setUnitIndex(int unitindex) {
        this.mUnitIndex = unitindex;
    }

    public String getUnitName() {
        if (mUnitName == null)
            return "";
        else
            return mUnitName;
    }

    public void setUnitName(String unitname) {
        this.mUnitName = unitname;
    }

    public String getUnitCoverName() {
        if (mUnitCoverName == null)
            return "";
        else
            return mUnitCoverName.trim();
    }

    public void setUnitCoverName(String unitCoverName) {
        mUnitCoverName = unitCoverName;
    }

    public String getUnitCoverURL() {
        if (mUnitCoverURL == null)
            return "";
        else
            return mUnitCoverURL.trim();
    }

    public void setUnitCoverURL(String unitCoverURL) {
        mUnitCoverURL = unitCoverURL;
    }

    public List<ReadingModel> getReadings() {
        if (mReadings == null)
            mReadings = new ArrayList<>();

        return mReadings;
    }

    public void setReadings(List<ReadingModel> mReading) {
        this.mReadings = mReading;
    }

    public List<VocabModel> getVocabs() {
        if (mVocabs == null)
            mVocabs = new ArrayList<>();

        return mVocabs;
    }

    public List<VocabModel> getFavoriteVocabs() {
        // Builds a new list on each call holding the vocab objects whose getIsFavoriteVocab is
        // true; it does not create mVocabs, and adding to or removing from the result leaves the
        // unit's list unchanged.
        List<VocabModel> favoriteVocabs = new ArrayList<>();
        if (mVocabs != null)
            for (VocabModel vocab : mVocabs)
                if (vocab.getIsFavoriteVocab())
                    favoriteVocabs.add(vocab);

        return favoriteVocabs;
    }

    public void setVocabs(List<VocabModel> mVocabs) {
        this.mVocabs = mVocabs;
    }

    public boolean getUnitSelected() {
        return mUnitSelected;
    }

    public void setUnitSelected(boolean unitSelected) {
        mUnitSelected = unitSelected;
    }
}
