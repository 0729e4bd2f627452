/*
 * Holds one reading sentence as read by Gson: English and Chinese text plus normal and slow voice
 * lists. The unannotated index, title and highlight fields are set by callers and start at 0 or
 * false.
 */
package com.britedor.learningmaterial.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ReadingModel {

    @Expose
    @SerializedName("Reading_EN")
    private String mEnglishSentence;
    @Expose
    @SerializedName("Reading_TW")
    private String mChineseSentence;
    @Expose
    @SerializedName("Voice_Reading_MP3")
    private List<VoiceModel> mSentenceMP3;
    @Expose
    @SerializedName("Voice_Reading_MP3_slow")
    private List<VoiceModel> mSentenceSlowMP3;
    /**
     * Position of the sentence as set by callers; nothing in this class ties it to a list order.
     */
    private int mIndex = 0;
    private boolean isTitle = false;
    private boolean isHighLight = false;

    public String getEnglishSentence() {
        // Missing text is returned as "", here and in getChineseSentence.
        if (mEnglishSentence == null)
            return "";
        else
            return mEnglishSentence;
    }

    public void setEnglishSentence(String englishSentence) {
        mEnglishSentence = englishSentence;
    }

    public String getChineseSentence() {
        if (mChineseSentence == null)
            return "";
        else
            return mChineseSentence;
    }

    public void setChineseSentence(String chineseSentence) {
        mChineseSentence = chineseSentence;
    }

    public List<VoiceModel> getSentenceMP3() {
        // Unlike the text getters, the voice lists are returned as stored and are null when the
        // JSON lacks the key, so callers must check before iterating.
        return mSentenceMP3;
    }

    public void setSentenceMP3(List<VoiceModel> engSentenceMP3) {
        mSentenceMP3 = engSentenceMP3;
    }

    public List<VoiceModel> getSentenceSlowMP3() {
        return mSentenceSlowMP3;
    }

    public void setSentenceSlowMP3(List<VoiceModel> sentenceSlowMP3) {
        mSentenceSlowMP3 = sentenceSlowMP3;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public boolean getIsTitle() {
        return isTitle;
    }

    public void setIsTitle(boolean isTitle) {
        this.isTitle = isTitle;
    }

    public boolean getIsHighLight() {
        return isHighLight;
    }

    public void setIsHighLight(boolean isHighLight) {
        this.isHighLight = isHighLight;
    }
}
