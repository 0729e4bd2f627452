/*
 * Holds one vocabulary card. Gson fills the word, phonetic text, part of speech, level, example
 * sentences, image and MP3 lists, while the unmapped fields keep per-card study state: favorite,
 * highlight, flip side, pending exam type, exam counts and Chinese visibility. Each language's
 * sentences arrive as one raw string. Their getters split it on newlines into the sentence lists
 * on every call, replacing what the set or add methods put there, and fall back to those lists
 * only when the raw string is null or empty. Word audio is a list that is read and written only at
 * index 0.
 */
package com.britedor.learningmaterial.model;

import android.view.View;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.britedor.learningmaterial.Constants;

import java.util.ArrayList;
import java.util.List;

public class VocabModel {
    private int _id = 0;
    private boolean isFavorite = false;
    @Expose
    @SerializedName("Vocab_Type")
    private String mPartOfSpeech = "";
    @Expose
    @SerializedName("Level")
    private String mVocabLevel = "";
    @Expose
    @SerializedName("Vocab_Index")
    private int mVocabIndex;
    /**
     * mVocabIndex is an int, so it stays 0 when the JSON has no Vocab_Index.
     */
    @Expose
    @SerializedName("Vocab_KK")
    private String mVocabKK;
    /**
     * Not mapped from JSON; it is null until setVocabKKFont is called.
     */
    private String mVocabKKFont;
    @Expose
    @SerializedName("Vocab_TW")
    private String mChineseVocab;
    @Expose
    @SerializedName("Voice_Vocab_TW_MP3")
    private List<VoiceModel> mChineseVocabMP3s;
    @Expose
    @SerializedName("Vocab_EN")
    private String mEnglishVocab;
    @Expose
    @SerializedName("Voice_Vocab_EN_MP3")
    private List<VoiceModel> mEnglishVocabMP3s;
    @Expose
    @SerializedName("Sentence_EN")
    private String mEnglishSentenceRAW;
    /**
     * These lists are derived, not deserialized: the sentence getters rebuild them from the raw
     * strings, or the set and add methods fill them.
     */
    private List<String> mEnglishSentences = new ArrayList<>();
    @Expose
    @SerializedName("Sentence_TW")
    private String mChineseSentenceRAW;
    private List<String> mChineseSentences = new ArrayList<>();
    @Expose
    @SerializedName("Sentence_EN_MP3")
    private List<VoiceModel> mSentenceMP3;
    @Expose
    @SerializedName("Sentence_Image_Name")
    private String mSentenceImgName;
    @Expose
    @SerializedName("Sentence_Image_URL")
    private String mSentenceImgURL;

    // 重點顯示單字的筆記
    private boolean isHighLight = false;

    // 預設的翻轉面
    private Constants.CARD_SIDE mFlipSide = Constants.CARD_SIDE.FRONT;

    // 即將測驗的題目類型
    private Constants.EXAM_TYPE mExamType = null;

    // 單字卡的測驗錯誤數
    private int mExamFailCount = 0;

    // 單字卡的測驗正確數
    private int mExamCorrectCount = 0;

    // 是否已變更中文顯示設定
    private boolean mSetChineseVisiableAction = false;

    // 預設隱藏各面的中文
    private int mFrontChineseVisiable = View.INVISIBLE;

    /**
     * Like the front field, these hold View visibility constants and start at INVISIBLE; the
     * setters accept any int.
     */
    private int mBack1ChineseVisiable = View.INVISIBLE;
    private int mBack2ChineseVisiable = View.INVISIBLE;

    public VocabModel() {
    }

    public int getDatabaseID() {
        return _id;
    }

    public void setDatabaseID(int databaseID) {
        _id = databaseID;
    }

    public int getVocabIndex() {
        return mVocabIndex;
    }

    public void setVocabIndex(int mVocabIndex) {
        this.mVocabIndex = mVocabIndex;
    }

    public boolean getIsFavoriteVocab() {
        return isFavorite;
    }

    /**
     * Gives the favorite flag as 1 or 0, for storage as an integer.
     */
    public int getIsFavoriteVocabInBinary() {
        return isFavorite ? 1 : 0;
    }

    public void setIsFavoriteVocab(boolean isFavoriteVocab) {
        this.isFavorite = isFavoriteVocab;
    }

    public String getPartOfSpeech() {
        return mPartOfSpeech;
    }

    public void setPartOfSpeech(String partOfSpeech) {
        this.mPartOfSpeech = partOfSpeech;
    }

    public String getVocabKK() {
        return mVocabKK;
    }

    public void setVocabKK(String mVocabKK) {
        this.mVocabKK = mVocabKK;
    }

    public void setVocabKKFont(String mVocabKKFont) {
        this.mVocabKKFont = mVocabKKFont;
    }

    public String getVocabKKFont() {
        return mVocabKKFont;
    }

    public String getChineseVocab() {
        return mChineseVocab;
    }

    public void setChineseVocab (String chineseVocab) {
        this.mChineseVocab = chineseVocab;
    }

    /**
     * Joins the two with one space, so "n." and a word W give "n. W". A null field appears as the
     * text "null".
     */
    public String getChineseVocabWithPOS() {
        return mPartOfSpeech + " " + mChineseVocab;
    }

    public String getEnglishVocab() {
        return mEnglishVocab;
    }

    public void setEnglishVocab (String englishVocab) { this.mEnglishVocab = englishVocab; }

    /**
     * Returns only the first entry, or null when the list is missing or empty.
     */
    public VoiceModel getChineseVocabMP3() {
        if (mChineseVocabMP3s != null && mChineseVocabMP3s.size() != 0) {
            return mChineseVocabMP3s.get(0);
        }

        return null;
    }

    /**
     * Creates the list if needed, then fills or overwrites slot 0; any later entries from the JSON
     * stay untouched.
     */
    public void setChineseVocabMP3(VoiceModel voiceModel) {
        if (mChineseVocabMP3s == null) {
            mChineseVocabMP3s = new ArrayList<>();
        }

        if (mChineseVocabMP3s.size() == 0) {
            mChineseVocabMP3s.add(voiceModel);
        } else {
            mChineseVocabMP3s.set(0, voiceModel);
        }
    }

    public VoiceModel getEnglishVocabMP3() {
        if (mEnglishVocabMP3s != null && mEnglishVocabMP3s.size() != 0) {
            return mEnglishVocabMP3s.get(0);
        }

        return null;
    }

    public void setEnglishVocabMP3(VoiceModel voiceModel) {
        if (mEnglishVocabMP3s == null) {
            mEnglishVocabMP3s = new ArrayList<>();
        }

        if (mEnglishVocabMP3s.size() == 0) {
            mEnglishVocabMP3s.add(voiceModel);
        } else {
            mEnglishVocabMP3s.set(0, voiceModel);
        }
    }

    public String getEnglishSentenceRAW() {
        return mEnglishSentenceRAW;
    }

    /**
     * When the raw string is non-empty, each call clears and refills the list, so sentences added
     * through the setters are lost. For example, "A\nB" gives ["A", "B"]. String.split drops
     * trailing empty parts, so "A\n" gives ["A"] while "\nB" gives ["", "B"]. The internal list
     * itself is returned, so changes made by the caller show up here.
     */
    public List<String> getEnglishSentence() {
        if (mEnglishSentences == null) {
            mEnglishSentences = new ArrayList<>();
        }

        if (mEnglishSentenceRAW != null && !mEnglishSentenceRAW.equals("")) {
            if (mEnglishSentences.size() != 0) {
                mEnglishSentences.clear();
            }
            if (mEnglishSentenceRAW.contains("\n")) {
                String[] splitStr = mEnglishSentenceRAW.split("\n");
                for (int i = 0; i < splitStr.length; i++) {
                    mEnglishSentences.add(splitStr[i]);
                }
            } else {
                mEnglishSentences.add(mEnglishSentenceRAW);
            }
        }

        return mEnglishSentences;
    }

    /**
     * Appends without checking for duplicates. The next getEnglishSentence call discards the
     * result whenever the raw string is non-empty.
     */
    public void addEnglishSentence(String es) {
        if (mEnglishSentences == null) {
            mEnglishSentences = new ArrayList<>();
        }

        mEnglishSentences.add(es);
    }

    /**
     * Copies the elements into the existing list, so later changes to the argument don't reach it.
     * An empty argument is ignored and keeps the old sentences; a null argument throws
     * NullPointerException at size().
     */
    public void setEnglishSentences(List<String> englishSentences) {
        if (englishSentences.size() != 0) {
            if (mEnglishSentences == null) {
                mEnglishSentences = new ArrayList<>();
            }

            if (mEnglishSentences.size() != 0) {
                mEnglishSentences.clear();
            }

            for (String es : englishSentences) {
                mEnglishSentences.add(es);
            }
        }
    }

    public String getChineseSentenceRAW() {
        return mChineseSentenceRAW;
    }

    /**
     * Same rebuild as getEnglishSentence, driven by the Chinese raw string.
     */
    public List<String> getChineseSentence() {
        if (mChineseSentences == null) {
            mChineseSentences = new ArrayList<>();
        }

        if (mChineseSentenceRAW != null && !mChineseSentenceRAW.equals("")) {
            if (mChineseSentences.size() != 0) {
                mChineseSentences.clear();
            }
            if (mChineseSentenceRAW.contains("\n")) {
                String[] splitStr = mChineseSentenceRAW.split("\n");
                for (int i = 0; i < splitStr.length; i++) {
                    mChineseSentences.add(splitStr[i]);
                }
            } else {
                mChineseSentences.add(mChineseSentenceRAW);
            }
        }
        return mChineseSentences;
    }

    public void addChineseSentence(String cs) {
        if (mChineseSentences == null) {
            mChineseSentences = new ArrayList<>();
        }

        mChineseSentences.add(cs);
    }

    /**
     * Same rules as setEnglishSentences: empty input is ignored and null throws.
     */
    public void setChineseSentences(List<String> chineseSentences) {
        if (chineseSentences.size() != 0) {
            if (mChineseSentences == null) {
                mChineseSentences = new ArrayList<>();
            }

            if (mChineseSentences.size() != 0) {
                mChineseSentences.clear();
            }

            for (String cs : chineseSentences) {
                mChineseSentences.add(cs);
            }
        }
    }

    /**
     * Never returns null. A missing list is replaced by a stored empty one, so items added to the
     * returned list stay.
     */
    public List<VoiceModel> getSentenceMP3() {
        if (mSentenceMP3 == null) {
            mSentenceMP3 = new ArrayList<>();
        }

        return mSentenceMP3;
    }

    public void addSentenceMP3(VoiceModel voiceModel) {
        if (mSentenceMP3 == null) {
            mSentenceMP3 = new ArrayList<>();
        }

        mSentenceMP3.add(voiceModel);
    }

    /**
     * Unlike the sentence setters, an empty argument clears the list. Elements are copied in, and
     * a null argument throws.
     */
    public void setSentenceMP3(List<VoiceModel> sentenceMP3) {
        if (mSentenceMP3 == null) {
            mSentenceMP3 = new ArrayList<>();
        }

        if (mSentenceMP3.size() != 0) {
            mSentenceMP3.clear();
        }

        for (VoiceModel sMP3 : sentenceMP3) {
            mSentenceMP3.add(sMP3);
        }
    }

    /**
     * Trims on every read while the stored value keeps its whitespace; null reads as "".
     */
    public String getSentenceImgName() {
        if (mSentenceImgName == null) {
            return "";
        }

        return mSentenceImgName.trim();
    }

    public void setSentenceImgName(String sentenceImgName) {
        this.mSentenceImgName = sentenceImgName;
    }

    public String getSentenceImgURL() {
        if (mSentenceImgURL == null) {
            return "";
        }

        return mSentenceImgURL.trim();
    }

    public void setSentenceImgURL(String sentenceImgURL) {
        this.mSentenceImgURL = sentenceImgURL;
    }

    public boolean getIsHighLight() {
        return isHighLight;
    }

    public void setIsHighLight(boolean isHighLight) {
        this.isHighLight = isHighLight;
    }

    public Constants.CARD_SIDE getFlipSide() {
        return mFlipSide;
    }

    public void setFlipSide(Constants.CARD_SIDE flipSide) {
        this.mFlipSide = flipSide;
    }

    public Constants.EXAM_TYPE getExamType() {
        return mExamType;
    }

    public void setExamType(Constants.EXAM_TYPE examType) {
        this.mExamType = examType;
    }

    public int getExamFailCount() {
        return mExamFailCount;
    }

    /**
     * The counters only grow here. setExamFailCount can overwrite the fail count, while the
     * correct count is reset only by initExamRecord.
     */
    public void addExamFailCount() {
        mExamFailCount ++;
    }

    public void setExamFailCount(int failCount) {
        mExamFailCount = failCount;
    }

    public int getExamCorrectCount() {
        return mExamCorrectCount;
    }

    public void addExamCorrectCount() {
        mExamCorrectCount ++;
    }

    /**
     * Leaves flip side, highlight and visibility settings as they are.
     */
    public void initExamRecord() {
        mExamFailCount = 0;
        mExamCorrectCount = 0;
        mExamType = null;
    }

    /**
     * Stores "" in place of a null left by setVocabLevel or by the JSON.
     */
    public String getVocabLevel() {
        if (mVocabLevel == null) {
            mVocabLevel = "";
        }

        return mVocabLevel;
    }

    public void setVocabLevel(String vocabLevel) {
        this.mVocabLevel = vocabLevel;
    }

    /**
     * Returns the flag that records whether the visibility settings were changed, not the
     * visibility itself.
     */
    public boolean getChineseVisiable() {
        return mSetChineseVisiableAction;
    }

    public void setChineseVisiable(boolean vis) {
        this.mSetChineseVisiableAction = vis;
    }

    public int getFrontChineseVisiable() {
        return mFrontChineseVisiable;
    }

    public void setFrontChineseVisiable(int mFrontChineseVisiable) {
        this.mFrontChineseVisiable = mFrontChineseVisiable;
    }

    public int getBack1ChineseVisiable() {
        return mBack1ChineseVisiable;
    }

    public void setBack1ChineseVisiable(int mBack1ChineseVisiable) {
        this.mBack1ChineseVisiable = mBack1ChineseVisiable;
    }

    public int getBack2ChineseVisiable() {
        return mBack2ChineseVisiable;
    }

    public void setBack2ChineseVisiable(int mBack2ChineseVisiable) {
        this.mBack2ChineseVisiable = mBack2ChineseVisiable;
    }
}
