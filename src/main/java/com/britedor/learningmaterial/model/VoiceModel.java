/*
 * Pairs an MP3 name with its URL, both mapped by Gson; the getters turn null into "" and trim on
 * each read.
 */
package com.britedor.learningmaterial.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VoiceModel {
    @Expose
    @SerializedName("MP3_Name")
    private String mVoiceName;
    @Expose
    @SerializedName("MP3_URL")
    private String mVoiceURL;

    public VoiceModel(String voiceName, String voiceURL) {
        this.mVoiceName = voiceName;
        this.mVoiceURL = voiceURL;
    }

    /**
     * Trimming happens only on read, so the stored name keeps any surrounding spaces.
     */
    public String getName() {
        if (mVoiceName == null) {
            return "";
        }

        return mVoiceName.trim();
    }

    public void setName (String name) {
        this.mVoiceName = name;
    }

    public String getURL() {
        if (mVoiceURL == null) {
            return "";
        }

        return mVoiceURL.trim();
    }

    public void setURL(String voiceURL) {
        this.mVoiceURL = voiceURL;
    }
}
