/*
 * Holds one banner entry as read by Gson from the JSON keys "Marquee_UUID", "Image_URL" and
 * "Click_URL"; all three values can be read, and only the UUID can be changed afterwards.
 */
package com.britedor.learningmaterial.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BannerModel {
    @Expose
    @SerializedName("Marquee_UUID")
    private String bannerUUID;
    @Expose
    @SerializedName("Image_URL")
    private String imgURL;
    @Expose
    @SerializedName("Click_URL")
    private String hyperLink;

    public String getBannerUUID() {
        return bannerUUID;
    }

    public String getImgURL() {
        return imgURL;
    }

    public String getHyperLink() {
        return hyperLink;
    }

    public void setBannerUUID(String bannerUUID) {
        this.bannerUUID = bannerUUID;
    }
}
