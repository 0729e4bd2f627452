/*
 * Gson target for a response header with "Executed_Time" and "Doc" text; only the "Doc" text has a
 * getter.
 */
package com.britedor.learningmaterial.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HeaderModel {
    @Expose
    @SerializedName("Executed_Time")
    public String mExecuteTime;
    @Expose
    @SerializedName("Doc")
    public String mMessage;

    public String getMessage() {
        return mMessage;
    }
}
