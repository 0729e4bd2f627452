/*
 * Holds a member API reply read by Gson: an error code, token, email, name and type, all as text.
 * The same code means different things per request, so the caller names the request kind with
 * setResponseType, which builds a code-to-message table, and getErrorMessage then looks the
 * received code up in that table.
 */
package com.britedor.learningmaterial.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class MemberResponseModel {
    @Expose
    @SerializedName("errorcode")
    private String mErrorCode;
    @Expose
    @SerializedName("token")
    private String mToken;
    @Expose
    @SerializedName("email")
    private String mEmail;
    @Expose
    @SerializedName("name")
    private String mName;
    @Expose
    @SerializedName("type")
    private String mType;
    /**
     * Not filled by Gson; stays null until setResponseType runs.
     */
    private HashMap<String, String> mErrorCodeMessage;

    public String getToken() {
        return mToken;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        // Requires setResponseType to have run first, or the null table throws
        // NullPointerException; a code absent from the table, or a null code, gives null.
        return mErrorCodeMessage.get(mErrorCode);
    }

    public String getEmail() {
        return mEmail;
    }

    public String getName() {
        return mName;
    }

    public String getType() {
        return mType;
    }

    public void setResponseType(ResponseType responseType) {
        // Each call replaces the table, so switching kind drops the old messages rather than
        // merging them; e.g. code "03" maps to a different message under Register than under
        // Login.
        mErrorCodeMessage = new HashMap<>();
        switch (responseType) {
            case Register:
                mErrorCodeMessage.put("01", "註冊失敗，欄位資料有誤");
                mErrorCodeMessage.put("02", "註冊失敗，該筆會員資料已註冊");
                mErrorCodeMessage.put("03", "註冊失敗，查無會員資料");
                mErrorCodeMessage.put("04", "註冊失敗，驗證碼與伺服器不相符");
                mErrorCodeMessage.put("05", "密碼格式不正確");
                mErrorCodeMessage.put("06", "廠商代碼錯誤或空白");
                break;
            case Login:
                mErrorCodeMessage.put("01", "登入失敗，驗證碼錯誤");
                mErrorCodeMessage.put("02", "登入失敗，帳號密碼錯誤");
                mErrorCodeMessage.put("03", "廠商代碼錯誤或空白");
                break;
            case FacebookLogin:
                mErrorCodeMessage.put("01", "登入失敗，驗證碼錯誤");
                mErrorCodeMessage.put("02", "登入失敗，帳號空白");
                mErrorCodeMessage.put("03", "廠商代碼錯誤或空白");
                mErrorCodeMessage.put("04", "登入失敗，帳號建立失敗");
                break;
            case GetMemberInfo:
                mErrorCodeMessage.put("01", "登入失敗，驗證碼錯誤");
                mErrorCodeMessage.put("02", "登入失敗，帳號空白");
                mErrorCodeMessage.put("03", "廠商代碼錯誤或空白");
                break;
            case UpdateMemberInfo:
                mErrorCodeMessage.put("01", "修改失敗，驗證碼錯誤");
                mErrorCodeMessage.put("02", "修改失敗，欄位資料有誤");
                mErrorCodeMessage.put("03", "廠商代碼錯誤或空白");
                break;
        }
    }

    public enum ResponseType {
        Register,
        Login,
        FacebookLogin,
        GetMemberInfo,
        UpdateMemberInfo
    }
}
