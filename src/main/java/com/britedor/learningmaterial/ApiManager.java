/*
 * Wraps the app's server calls behind static methods. Each endpoint method builds RequestParams,
 * hands them to the private get or post helper, and reports the parsed outcome through its own
 * single-method callback interface. Before sending, the helpers feed the stored access token and
 * user key from Singleton into AuthUtil, then copy its authorization, request-time and user-agent
 * values onto the chosen client as headers. Most handlers parse a JSON object with a Header, whose
 * message decides success, and a Body that carries the data. The member calls instead map the
 * whole reply onto MemberResponseModel and treat error code "00" as success, while the two static
 * HTTP clients and the one Gson instance are shared by every call.
 */
package com.britedor.learningmaterial;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.britedor.learningmaterial.Utils.AESUtils;
import com.britedor.learningmaterial.Utils.AuthUtil;
import com.britedor.learningmaterial.Utils.MD5Utils;
import com.britedor.learningmaterial.model.BannerModel;
import com.britedor.learningmaterial.model.BookModel;
import com.britedor.learningmaterial.model.HeaderModel;
import com.britedor.learningmaterial.model.MemberResponseModel;
import com.britedor.learningmaterial.model.UserModel;
import com.britedor.learningmaterial.model.VocabModel;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

/**
 * Manager API 控制所有 API 資料流程
 */

public class ApiManager {
  /**
   * Blocking client, used when the calling thread has no Looper; the request runs on the calling
   * thread instead of on a background pool.
   */
  private static AsyncHttpClient syncHttpClient = new SyncHttpClient();
  /**
   * Asynchronous client for threads that have a Looper; results are posted back to that thread, so
   * handlers run on it after get or post has already returned.
   */
  private static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
  /**
   * Shared by most handlers; a few handlers build their own Gson instead, which parses the same
   * way because neither instance is configured.
   */
  private static final Gson gson = new Gson();

  /**
   * Picks a client for the current thread on each call. post and get call it once per header and
   * once more to send, and all of those calls happen on the same thread, so they always land on
   * the same client.
   */
  private static AsyncHttpClient getClient() {

    // Threads without a Looper cannot receive async callbacks, so use the synchronous client there
    if (Looper.myLooper() == null) {

      return syncHttpClient;
    } else {

      return asyncHttpClient;
    }
  }

  /**
   * @param url
   *        the url to send the request to.
   * @param params
   *        additional POST parameters or files to send with the request
   * @param handler
   *        the content Handler
   */
  private static void post(Context context, String url, RequestParams params,
                           AsyncHttpResponseHandler handler) {

    // Any exception while signing or sending is only logged here, so the handler is never invoked
    // and the endpoint's callback receives no result for that request.
    try {

      // 加入權限控管
      AuthUtil.encrypt(Singleton.getInstance(context).getAccessToken(), Singleton.getInstance(context).getUserKey());
      // The three header values are read only after encrypt has been given the current token and
      // key. They are set on the shared client rather than on this one request.
      getClient().addHeader("X-Authorization", AuthUtil.getAuthorization());
      getClient().addHeader("X-Request-Time", AuthUtil.getRequestTime());
      getClient().addHeader("X-User-Agent", AuthUtil.getUserAgent());

      // Returns at once on the asynchronous client; the outcome arrives only through handler.
      getClient().post(url, params, handler);

    } catch (Exception e) {

      Singleton.Logcat.e("AsyncHttpClient POST error: " + e.getMessage());
    }
  }

  /**
   * @param url
   *        the url to send the request to.
   * @param params
   *        additional GET parameters to send with the request
   * @param handler
   *        the content Handler
   */
  private static void get(Context context, String url, RequestParams params,
                          AsyncHttpResponseHandler handler) {

    // Same signing sequence as post; only the HTTP method differs.
    try {

      // 加入權限控管
      AuthUtil.encrypt(Singleton.getInstance(context).getAccessToken(), Singleton.getInstance(context).getUserKey());
      getClient().addHeader("X-Authorization", AuthUtil.getAuthorization());
      getClient().addHeader("X-Request-Time", AuthUtil.getRequestTime());
      getClient().addHeader("X-User-Agent", AuthUtil.getUserAgent());

      // Every GET caller in this class passes null params, so any query values must already be
      // part of url, as the book and dictionary calls do by appending path segments.
      getClient().get(url, params, handler);

    } catch (Exception e) {

      Singleton.Logcat.e("AsyncHttpClient GET error: " + e.getMessage());
    }
  }

  /**
   * Callback for get getBooksAllowDownload api
   */
  public interface PostBooksAllowDownloadCallback {

    /**
     * On success the message is null and the list is non-null, though it may be empty. On failure
     * the list is null and the message holds the response body, the header message or the
     * exception text, or an empty string when the failure had no body.
     */
    void onResult(boolean isSuccess, String message, List<BookModel> BookModelList);
  }

  /**
   * Fetches the list of books that the fixed member type may download. The list is empty when Body
   * is an empty array.
   */
  static void getBooksAllowDownload(Context context, final PostBooksAllowDownloadCallback callback) {

    try {

      // The member type is fixed here rather than taken from the user, so every call requests the
      // same list.
      Constants.MemberType memberType = Constants.MemberType.VHST;
      Timber.d("會員類型: " + memberType.getValue());

      // The type's value is appended straight to the base URL, and no separator is added here.
      ApiManager.get(context, Constants.URL_BOOK_ALLOW_DOWNLOAD + memberType.getValue(), null, new TextHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

          // Failures with no response body report an empty message instead of null, so callers can
          // show the message without a null check.
          if (responseString == null) {

            callback.onResult(false, "", null);
          } else {

            callback.onResult(false, responseString, null);
          }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {

          try {

            // A reply that is not a JSON object makes getAsJsonObject throw, and the catch below
            // turns that into a failed result carrying the exception text.
            JsonElement jsonElement = new JsonParser().parse(responseString);

            HeaderModel headerModel = gson.fromJson(jsonElement
                    .getAsJsonObject()
                    .getAsJsonObject("Header")
                    .toString(), HeaderModel.class);

            // Only this exact header message counts as a rejection; any other message falls
            // through and Body is parsed. A missing message makes equals throw, which ends in the
            // catch.
            if (headerModel.getMessage().equals("Permissions Denied")) {

              callback.onResult(false, headerModel.getMessage(), null);
              return;
            }

            // getAsJsonArray returns null when Body is absent, and the size call below then throws
            // into the catch.
            JsonArray BodyJSONArray = jsonElement
                                      .getAsJsonObject()
                                      .getAsJsonArray("Body");

            // Each array element becomes one BookModel, kept in server order. An element that is
            // not an object throws, and the whole list is discarded.
            List<BookModel> BookModelList = new ArrayList<>();
            for (int i = 0; i < BodyJSONArray.size(); ++i) {

              BookModel BookModel = gson.fromJson(BodyJSONArray.get(i).getAsJsonObject(), BookModel.class);
              BookModelList.add(BookModel);
            }

            callback.onResult(true, null, BookModelList);
          } catch (Exception e) {
            e.printStackTrace();
            Timber.e("Error: " + e.getMessage());

            callback.onResult(false, e.getMessage(), null);
          }
        }
      });
    } catch (Exception e) {
      // Reached only when building or sending the request throws outside the handler; the callback
      // is not called in that case.
      e.printStackTrace();
      Timber.e("get allow download book error: " + e.getMessage());
    }
  }


  /**
   * Method for post book download api
   */
  public interface PostDownloadCallback {

    /**
     * On success the book is non-null and the message is null; on failure the book is null.
     */
    void onResult(boolean isSuccess, String message, BookModel BookModel);
  }

  /**
   * Requests one book's download record. All four values are sent as form fields exactly as given,
   * and none of them is checked here.
   */
  static void postDownloadBook(Context context, String bookId, String userId, String serialNumber, String userUUID, final PostDownloadCallback callback) {

    try {

      RequestParams params = new RequestParams();
      params.add("Book_ID", bookId);
      params.add("User_ID", userId);
      params.add("Serial_Number", serialNumber);
      params.add("User_UUID", userUUID);

      ApiManager.post(context, Constants.URL_BOOK_DOWNLOAD, params, new TextHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

          if (responseString == null) {

            callback.onResult(false, "", null);
          } else {

            callback.onResult(false, responseString, null);
          }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {

          try {

            JsonElement jsonElement = new JsonParser().parse(responseString);

            HeaderModel headerModel = gson.fromJson(jsonElement
                                                   .getAsJsonObject()
                                                   .getAsJsonObject("Header")
                                                   .toString(), HeaderModel.class);

            // Gson returns null for a missing Body rather than throwing, and that is the case the
            // next check handles.
            JsonObject bodyJSONObject = jsonElement
                                        .getAsJsonObject()
                                        .getAsJsonObject("Body");

            // Without a Body, the header message is passed on as the reason; the header was parsed
            // first so that it is available here.
            if (bodyJSONObject == null) {

              callback.onResult(false, headerModel.getMessage(), null);
              return;
            }

            // Body is turned back into text and mapped onto BookModel. Gson ignores unknown keys,
            // and absent fields keep their default values.
            BookModel BookModel = gson.fromJson(bodyJSONObject.toString(), BookModel.class);

            callback.onResult(true, null, BookModel);
          } catch (Exception e) {

            Singleton.Logcat.e("Error: " + e.getMessage());

            callback.onResult(false, e.getMessage(), null);
          }
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
      Timber.e(e);
    }
  }

    /**
     * Method for post user authorization api
     */
    public interface PostUserAuthorizationCallback {

      /**
       * On success the three strings are unquoted values taken from Body; on any failure all three
       * are null.
       */
      void onResult(boolean isSuccess, String message, String accessToken, String userKey, String userUuid);
    }

  /**
   * Sends the user's profile to the server and returns the access token, user key and UUID that it
   * issues.
   */
  static void postUserAuthorization(Context context, UserModel userModel, final PostUserAuthorizationCallback callback) {

    try {

      RequestParams params = new RequestParams();
      // A Google sign-in sends Google_ID; any other sign-in sends the model's id under FB_ID, so
      // exactly one of the two keys is present.
      if(userModel.isGoogleLogin()){

        params.add("Google_ID", userModel.getGoogleId());
      }
      else{

        params.add("FB_ID", userModel.getId());
      }
      params.add("Name", userModel.getName());
      params.add("Email", userModel.getEmail());
      // The member type is sent by its string value, and Grade comes from getApiMemberGrade rather
      // than from a raw field.
      params.add("User_Type", userModel.getMemberType().getValue());
      params.add("Gender", userModel.getGender());
      params.add("School", userModel.getHighSchoolName());
      params.add("Grade", userModel.getApiMemberGrade());
      params.add("Location", userModel.getLocation());
      params.add("Birthday", userModel.getBirthday());

      ApiManager.post(context, Constants.URL_USER_AUTH, params, new TextHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

          if (responseString == null) {

            callback.onResult(false, "", null,null,null);
          } else {

            callback.onResult(false, responseString, null,null,null);
          }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {

          try {

            JsonElement jsonElement = new JsonParser().parse(responseString);

            JsonObject jsonObject = jsonElement
                    .getAsJsonObject()
                    .getAsJsonObject("Body");

            // Every key must be present. A missing Body or key throws, and the callback is told of
            // the failure.
            String accessToken = jsonObject.get("AccessToken").toString();
            String userKey = jsonObject.get("UserKey").toString();
            String userUUID = jsonObject.get("User_UUID").toString();

            // toString on a JSON string keeps its surrounding quotes, so every quote character is
            // removed. For example, the quoted text "abc" becomes abc.
            accessToken = accessToken.replace("\"", "");
            userKey = userKey.replace("\"",  "");
            userUUID = userUUID.replace("\"", "");

            callback.onResult(true, null, accessToken,
                    userKey, userUUID);
          } catch (Exception e) {

            Singleton.Logcat.e("user Auth error: " + e.getMessage());

            // A parse failure gives null for all three values, the same as an HTTP failure.
            callback.onResult(false, e.getMessage(), null, null, null);
          }
        }
      });
    } catch (Exception e) {

      // Only the message is logged; the callback is not called when the request could not be
      // built.
      Singleton.Logcat.e(e.getMessage());
    }
  }

    /**
     * Method for Post verify Serial_Number api
     */
    public interface PostVerifySerialNumberCallback {

      /**
       * isSuccess is true only when the header message is exactly Process Finished. In either
       * case, message carries that header message.
       */
      void onResult(boolean isSuccess, String message);
    }

  /**
   * Sends the same four fields as postDownloadBook, but to the verification URL, and reports only
   * whether the server accepted them.
   */
  static void postVerifySerialNumber(Context context, String bookId, String userId, String SerialNumber, String userUUID, final PostVerifySerialNumberCallback callback) {

    try {

      RequestParams params = new RequestParams();
      params.add("Book_ID", bookId);
      params.add("User_ID", userId);
      params.add("Serial_Number", SerialNumber);
      params.add("User_UUID", userUUID);

      ApiManager.post(context, Constants.URL_SERIAL_VERIFY, params, new TextHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

          if (responseString == null) {

            callback.onResult(false, "");
          } else {

            callback.onResult(false, responseString);
          }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {

          try {

            JsonElement jsonElement = new JsonParser().parse(responseString);

            HeaderModel headerModel = new Gson().fromJson(jsonElement
              .getAsJsonObject()
              .getAsJsonObject("Header")
              .toString(), HeaderModel.class);

            // Any other header message, a rejection included, is reported as a failure with the
            // message unchanged.
            if (headerModel.getMessage().equals("Process Finished")) {

              callback.onResult(true, headerModel.getMessage());
            } else {

              callback.onResult(false, headerModel.getMessage());
            }
          } catch (Exception e) {

            Singleton.Logcat.e("Error: " + e.getMessage());

            callback.onResult(false, e.getMessage());
          }
        }
      });
    } catch (Exception e) {

      Singleton.Logcat.e(e.getMessage());
    }
  }

  /**
   * Callback for get getDictionaryInfo api
   */
  public interface GetDictionaryInfoCallback {

    /**
     * On success, version and total are unquoted strings and the two limit values are passed on as
     * strings; on failure all four are null.
     */
    void onResult(boolean isSuccess, String message, String version, String total, String nextLimitStart, String nextLimitEnd);
  }

  /**
   * Reads dictionary metadata from Body; no parameters are sent.
   */
  static void getDictionaryInfo(Context context, final GetDictionaryInfoCallback callback) {

    try {

      ApiManager.get(context, Constants.URL_DICTIONARY_INFO, null, new TextHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

          if (responseString == null) {

            callback.onResult(false, "", null, null, null, null);
          } else {

            callback.onResult(false, responseString, null, null, null, null);
          }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {

          try {

            // This local Gson shadows the shared field for the rest of the handler.
            Gson gson = new Gson();

            JsonElement jsonElement = new JsonParser().parse(responseString);

            HeaderModel headerModel = gson.fromJson(jsonElement
              .getAsJsonObject()
              .getAsJsonObject("Header")
              .toString(), HeaderModel.class);

              // The rejection is checked before the success message so that it returns with its
              // own message; any third message goes to the else branch below.
              if (headerModel.getMessage().equals("Permissions Denied")) {

                  callback.onResult(false, headerModel.getMessage(), null, null, null, null);
                  return;
              }

              if (headerModel.getMessage().equals("Process Finished")) {

                  // Each value is read with toString, so a JSON string arrives wrapped in quotes.
                  // A missing key makes get return null, and the toString call then throws into
                  // the catch.
                  String version = jsonElement.getAsJsonObject().getAsJsonObject("Body").get("Version").toString();
                  String total = jsonElement.getAsJsonObject().getAsJsonObject("Body").get("Total").toString();

                  String nextLimitStart = jsonElement.getAsJsonObject().getAsJsonObject("Body").get("Next_Limit_Start").toString();
                  String nextLimitEnd = jsonElement.getAsJsonObject().getAsJsonObject("Body").get("Next_Limit_End").toString();

                  // Strip the surrounding JSON quotes
                  version = version.substring(version.indexOf("\"") + 1, version.lastIndexOf("\""));
                  // Keeps the text between the first and last quote; for example, the quoted text
                  // "42" becomes 42. A value with no quotes gives indexes 0 and -1, and substring
                  // then throws into the catch.
                  total = total.substring(total.indexOf("\"") + 1, total.lastIndexOf("\""));

                  if (!nextLimitStart.equals("")) {

                      nextLimitStart = nextLimitStart.substring(nextLimitStart.indexOf("\"") + 1, nextLimitStart.lastIndexOf("\""));
                      nextLimitEnd = nextLimitEnd.substring(nextLimitEnd.indexOf("\"") + 1, nextLimitEnd.lastIndexOf("\""));
                  }

                  // A success result always carries a null message.
                  callback.onResult(true, null, version, total, nextLimitStart, nextLimitEnd);
              } else {

                  callback.onResult(false, headerModel.getMessage(), null, null, null, null);
              }
          } catch (Exception e) {

            Singleton.Logcat.e("Error: " + e.getMessage());

            callback.onResult(false, e.getMessage(), null, null, null, null);
          }
        }
      });
    } catch (Exception e) {

      Singleton.Logcat.e("getDictionaryInfo Error: " + e.getMessage());
    }
  }

    /**
     * Callback for get getDictionaryData api
     */
    public interface GetDictionaryDataCallback {

      /**
       * On success the list holds one entry per element of Data, and the limits are unquoted. On
       * failure the list and both limits are null.
       */
      void onResult(boolean isSuccess, String message, List<VocabModel> vocabModelList, String nextLimitStart, String nextLimitEnd);
    }

  /**
   * Downloads dictionary entries; both arguments become path segments of the URL.
   */
  static void getDictionaryData(Context context, String dictionaryName, String dictionaryTotal, final GetDictionaryDataCallback callback) {

    try {

      // For example, a name of en and a total of 500 give the base URL followed by en/500. The
      // values are joined as given, with no encoding.
      String apiUrl = Constants.URL_DICTIONARY_DOWNLOAD + dictionaryName + "/" + dictionaryTotal;

      ApiManager.get(context, apiUrl, null, new TextHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

          if (responseString == null) {

            callback.onResult(false, "", null, null, null);
          } else {

            callback.onResult(false, responseString, null, null, null);
          }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {

          try {

            Gson gson = new Gson();

            JsonElement jsonElement = new JsonParser().parse(responseString);

            HeaderModel headerModel = gson.fromJson(jsonElement
              .getAsJsonObject()
              .getAsJsonObject("Header")
              .toString(), HeaderModel.class);

            if (headerModel.getMessage().equals("Permissions Denied")) {

              callback.onResult(false, headerModel.getMessage(), null, null, null);
              return;
            }

            // Only this header message leads to parsing; any other message is returned as the
            // failure reason.
            if (headerModel.getMessage().equals("Process Finished")) {

                // Here the limits sit one level deeper, under Body then Info, whereas
                // getDictionaryInfo reads them directly from Body.
                String nextLimitStart = jsonElement.getAsJsonObject().getAsJsonObject("Body").getAsJsonObject("Info").get("Next_Limit_Start").toString();
                String nextLimitEnd = jsonElement.getAsJsonObject().getAsJsonObject("Body").getAsJsonObject("Info").get("Next_Limit_End").toString();

                if (!nextLimitStart.equals("")) {

                    nextLimitStart = nextLimitStart.substring(nextLimitStart.indexOf("\"") + 1, nextLimitStart.lastIndexOf("\""));
                    nextLimitEnd = nextLimitEnd.substring(nextLimitEnd.indexOf("\"") + 1, nextLimitEnd.lastIndexOf("\""));
                }

                // Data is read only after the header has said Process Finished. A missing Data
                // array makes size throw into the catch.
                JsonArray dataJSONArray = jsonElement
                                            .getAsJsonObject()
                                            .getAsJsonObject("Body")
                                            .getAsJsonArray("Data");

                // Each element of Data becomes one VocabModel, in server order.
                List<VocabModel> vocabModelList = new ArrayList<>();
                for (int i = 0; i < dataJSONArray.size(); ++i) {

                  VocabModel vocabModel = gson.fromJson(dataJSONArray.get(i).getAsJsonObject(), VocabModel.class);
                  vocabModelList.add(vocabModel);
                }

              callback.onResult(true, null, vocabModelList, nextLimitStart, nextLimitEnd);
            } else {

              callback.onResult(false, headerModel.getMessage(), null, null, null);
            }
          } catch (Exception e) {

            Singleton.Logcat.e("Error: " + e.getMessage());

            callback.onResult(false, e.getMessage(), null, null, null);
          }
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
      Timber.e(e);
    }
  }

  /**
   * Method for Post member register api
   */
  public interface PostMemberRegisterCallback {

    /**
     * On success, token holds the server's token. A server-side error gives an empty token, and a
     * failed request or parse gives null.
     */
    void onResult(boolean isSuccess, String message, String token);
  }

  /**
   * Creates an account. Email, password and name are AES encrypted before sending, while apiid,
   * type and validatecode are sent as plain text.
   */
  static void postMemberRegister(Context context, String email, String pw,
                                   String name, final PostMemberRegisterCallback callback) {

    try {

      RequestParams params = new RequestParams();
      params.add("apiid", "YOUR_API_ID");
      params.add("email", AESUtils.encrypt(email));
      params.add("pw", AESUtils.encrypt(pw));
      params.add("name", AESUtils.encrypt(name));
      // The type is always 1 for this call.
      params.add("type", "1");
      // validatecode is the MD5 of the current date written as year, month and day digits with no
      // separators. The device's default time zone is used, so the code changes at local midnight.
      params.add("validatecode", MD5Utils.encrypt(new SimpleDateFormat("yyyyMMdd").format(new Date())));

      ApiManager.post(context, Constants.URL_MEMBER_REGISTER, params, new TextHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

          if (responseString == null) {

            callback.onResult(false, "", null);
          } else {

            callback.onResult(false, responseString, null);
          }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {

          try {

            JsonElement jsonElement = new JsonParser().parse(responseString);
            // The whole top-level object is mapped, since these member replies are not split into
            // Header and Body.
            MemberResponseModel memberResponseModel = new Gson().fromJson(jsonElement.
                                                                              getAsJsonObject().
                                                                              toString(), MemberResponseModel.class);
            // The model is tagged with the kind of call before its error code and message are
            // read.
            memberResponseModel.setResponseType(MemberResponseModel.ResponseType.Register);
            // Error code 00 is the only success value. A missing code makes equals throw into the
            // catch.
            if (memberResponseModel.getErrorCode().equals("00")) {

              callback.onResult(true, null, memberResponseModel.getToken());
            } else {

              callback.onResult(false, memberResponseModel.getErrorMessage(), "");
            }
          } catch (Exception e) {

            // A parse failure reports the exception text with a null token, unlike a server error,
            // which gives an empty token.
            callback.onResult(false, e.getMessage(), null);
          }
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
      Timber.e(e);
    }
  }

  /**
   * Method for Post member login api
   */
  public interface PostMemberLoginCallback {

    /**
     * Same contract as the register callback: a token on success, an empty token on a server
     * error, and null when the request or parse fails.
     */
    void onResult(boolean isSuccess, String message, String token);
  }

  /**
   * Signs in with email and password, both AES encrypted; no name or type is sent.
   */
  static void postMemberLogin(Context context, String email,
                              String pw, final PostMemberLoginCallback callback) {

    try {

      RequestParams params = new RequestParams();
      params.add("apiid", "YOUR_API_ID");
      params.add("email", AESUtils.encrypt(email));
      params.add("pw", AESUtils.encrypt(pw));
      // The validatecode is derived from the date in the same way as for registration, so both
      // calls agree on the same day.
      params.add("validatecode", MD5Utils.encrypt(new SimpleDateFormat("yyyyMMdd").format(new Date())));

      ApiManager.post(context, Constants.URL_MEMBER_LOGIN, params, new TextHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

          if (responseString == null) {

            callback.onResult(false, "", null);
          } else {

            callback.onResult(false, responseString, null);
          }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {

          try {

            JsonElement jsonElement = new JsonParser().parse(responseString);
            MemberResponseModel memberResponseModel = gson.
                                                      fromJson(jsonElement
                                                              .getAsJsonObject()
                                                              .toString(), MemberResponseModel.class);
            memberResponseModel.setResponseType(MemberResponseModel.ResponseType.Login);

            if (memberResponseModel.getErrorCode().equals("00")) {

              callback.onResult(true, null, memberResponseModel.getToken());
            } else {

              callback.onResult(false, memberResponseModel.getErrorMessage(), "");
            }
          } catch (Exception e) {

            callback.onResult(false, e.getMessage(), null);
          }
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
      Timber.e(e);
    }
  }

  /**
   * Method for Post member fb login api
   */
  public interface PostMemberFBLoginCallback {

    /**
     * token follows the same null-versus-empty rule as the login callback.
     */
    void onResult(boolean isSuccess, String message, String token);
  }

  /**
   * Signs in with only a name and an email, both AES encrypted, and no password; the reply is
   * tagged as a Facebook login.
   */
  static void postMemberFBLogin(Context context, String name, String email, final PostMemberFBLoginCallback callback) {

    try {

      RequestParams params = new RequestParams();
      params.add("apiid", "YOUR_API_ID");
      params.add("name", AESUtils.encrypt(name));
      params.add("email", AESUtils.encrypt(email));
      params.add("validatecode", MD5Utils.encrypt(new SimpleDateFormat("yyyyMMdd").format(new Date())));

      ApiManager.post(context, Constants.URL_MEMBER_FBLOGIN, params, new TextHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

          if (responseString == null) {

            callback.onResult(false, "", null);
          } else {

            callback.onResult(false, responseString, null);
          }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {

          try {

            JsonElement jsonElement = new JsonParser().parse(responseString);
            MemberResponseModel memberResponseModel = gson.
                                                      fromJson(jsonElement
                                                              .getAsJsonObject()
                                                              .toString(), MemberResponseModel.class);
            memberResponseModel.setResponseType(MemberResponseModel.ResponseType.FacebookLogin);
            if (memberResponseModel.getErrorCode().equals("00")) {

              callback.onResult(true, null, memberResponseModel.getToken());
            } else {

              callback.onResult(false, memberResponseModel.getErrorMessage(), "");
            }
          } catch (Exception e) {

            callback.onResult(false, e.getMessage(), null);
          }
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
      Timber.e(e);
    }
  }

  /**
   * Method for Post member info api
   */
  public interface PostMemberInfoCallback {

    /**
     * The full parsed model is returned on success; on failure it is null.
     */
    void onResult(boolean isSuccess, String message, MemberResponseModel memberResponseModel);
  }

  /**
   * Looks up the member behind accessToken. The token is sent as plain text, and validatecode is
   * derived from the date as in the other member calls.
   */
  static void postMemberInfo(Context context, String accessToken, final PostMemberInfoCallback callback) {

    try {

      RequestParams params = new RequestParams();
      params.add("apiid", "YOUR_API_ID");
      params.add("token", accessToken);
      params.add("validatecode", MD5Utils.encrypt(new SimpleDateFormat("yyyyMMdd").format(new Date())));

      ApiManager.post(context, Constants.URL_MEMBER_INFO, params, new TextHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

          if (responseString == null) {

            callback.onResult(false, "", null);
          } else {

            callback.onResult(false, responseString, null);
          }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {

          try {

            JsonElement jsonElement = new JsonParser().parse(responseString);
            MemberResponseModel memberResponseModel = new Gson().fromJson(jsonElement.
                                                                         getAsJsonObject().
                                                                         toString(), MemberResponseModel.class);
            memberResponseModel.setResponseType(MemberResponseModel.ResponseType.GetMemberInfo);
            if (memberResponseModel.getErrorCode().equals("00")) {

              // The caller receives the model already tagged as a member-info reply.
              callback.onResult(true, null, memberResponseModel);
            } else {

              callback.onResult(false, memberResponseModel.getErrorMessage(), null);
            }
          } catch (Exception e) {

            callback.onResult(false, e.getMessage(), null);
          }
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
      Timber.e(e);
    }
  }

  /**
   * Method for Post update member info api
   */
  public interface PostUpdateMemberInfoCallback {

    /**
     * message is null on success and holds the server's or the exception's text on failure.
     */
    void onResult(boolean isSuccess, String message);
  }

  /**
   * Updates the member's email and name, both AES encrypted, under the given token; type is sent
   * unchanged as a plain string.
   */
  static void postUpdateMemberInfo(Context context, String accessToken, String email,
                                   String name, String type, final PostUpdateMemberInfoCallback callback) {

    try {

      RequestParams params = new RequestParams();
      params.add("apiid", "YOUR_API_ID");
      params.add("token", accessToken);
      params.add("email", AESUtils.encrypt(email));
      params.add("name", AESUtils.encrypt(name));
      params.add("type", type);
      params.add("validatecode", MD5Utils.encrypt(new SimpleDateFormat("yyyyMMdd").format(new Date())));

      ApiManager.post(context, Constants.URL_MEMBER_UPDATE, params, new TextHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

          if (responseString == null) {

            callback.onResult(false, "");
          } else {

            callback.onResult(false, responseString);
          }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {

          try {

            JsonElement jsonElement = new JsonParser().parse(responseString);
            MemberResponseModel memberResponseModel = new Gson().fromJson(jsonElement.getAsJsonObject().toString(), MemberResponseModel.class);
            memberResponseModel.setResponseType(MemberResponseModel.ResponseType.UpdateMemberInfo);
            if (memberResponseModel.getErrorCode().equals("00")) {

              callback.onResult(true, null);
            } else {

              callback.onResult(false, memberResponseModel.getErrorMessage());
            }
          } catch (Exception e) {

            callback.onResult(false, e.getMessage());
          }
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
      Timber.e(e);
    }
  }

    /**
     * Method for Post get user_uuid api
     */
    public interface PostGetUserUUIDCallback {

        /**
         * On success the string is the user's UUID. On an HTTP failure it is the raw response
         * body, which can be null.
         */
        void onResult(boolean isSuccess, String User_UUID);
    }

    /**
     * Asks the server for the user UUID tied to the access token and user key stored in Singleton.
     */
    static void postGetUserUUID(Context context, final PostGetUserUUIDCallback callback) {

      try {

        String access_token = Singleton.getInstance(context).getAccessToken();
        String userKey = Singleton.getInstance(context).getUserKey();
        // If either credential is empty, no request is sent and the callback is never called.
        if (access_token.equals("") || userKey.equals("")) {

          return;
        }

        // Unlike the other calls, the credentials also travel as form fields, in addition to the
        // signed headers added by post.
        RequestParams params = new RequestParams();
        params.add("AccessToken", access_token);
        params.add("UserKey", userKey);

        ApiManager.post(context, Constants.URL_GET_USER_UUID, params, new TextHttpResponseHandler() {

          @Override
          public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

              // Unlike the other handlers, this one passes the response body through as it is,
              // without mapping null to an empty string.
              callback.onResult(false, responseString);
          }

          @Override
          public void onSuccess(int statusCode, Header[] headers, String responseString) {

            try {

              JsonElement jsonElement = new JsonParser().parse(responseString);

              JsonObject bodyJSONObject = jsonElement
                      .getAsJsonObject()
                      .getAsJsonObject("Body");

              // The callback fires only when Body is present; a reply without Body produces no
              // result at all.
              if (bodyJSONObject != null) {

                // getAsString returns the value without JSON quotes, so no stripping is needed
                // here, unlike in postUserAuthorization.
                callback.onResult(true, bodyJSONObject.get("User_UUID").getAsString());
              }
            } catch (Exception e) {
              // A parse error is only logged, and the callback is not called.
              e.printStackTrace();
              Timber.e(e);
            }
          }
        });
      } catch (Exception e) {
        e.printStackTrace();
        Timber.e(e);
      }
    }

  /**
   * Callback for get Banner api
   */
  public interface GetBannerCallback {

    /**
     * Success carries a null message and the list; failure carries a null list.
     */
    void onResult(boolean isSuccess, String message, List<BannerModel> bannerModelList);
  }

  /**
   * Loads the banner list from Body, which must be a JSON array.
   */
  static void getBanner(Context context, final GetBannerCallback callback) {

    try {

      ApiManager.get(context, Constants.URL_GET_BANNER, null, new TextHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

          // Only this failure path allows a null callback, and it always reports an empty message
          // whatever the response body was.
          if (callback != null) {

            callback.onResult(false, "", null);
          }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {

          try {

            JsonElement jsonElement = new JsonParser().parse(responseString);

            HeaderModel headerModel = gson.fromJson(jsonElement
                    .getAsJsonObject()
                    .getAsJsonObject("Header")
                    .toString(), HeaderModel.class);

            if (headerModel.getMessage().equals("Permissions Denied")) {

              callback.onResult(false, headerModel.getMessage(), null);
              return;
            }

            // A Body that is an object instead of an array makes getAsJsonArray throw a
            // ClassCastException, which is caught below.
            JsonArray bannerJSONArray = jsonElement
                    .getAsJsonObject()
                    .getAsJsonArray("Body");

            List<BannerModel> bannerModelList = new ArrayList<>();
            for (int i = 0; i < bannerJSONArray.size(); ++i) {

              BannerModel bannerModel = gson.fromJson(bannerJSONArray.get(i).getAsJsonObject(), BannerModel.class);

              bannerModelList.add(bannerModel);
            }

            // The list keeps the order of the server's array, and it is empty when Body is an
            // empty array.
            callback.onResult(true, null, bannerModelList);
          } catch (Exception e) {

            Singleton.Logcat.e("Get Banner Error: " + e.getMessage());

            callback.onResult(false, e.getMessage(), null);
          }
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
      Timber.e(e);
    }
  }

  /**
   * Method for Post banner clicked api
   */
  static void postBannerClicked(Context context, String bannerUUID) {

    // Reports a banner click as fire-and-forget. No callback is taken, so the outcome is only
    // logged.
    try {

      RequestParams params = new RequestParams();
      // The banner's UUID is sent under the Marquee_UUID key.
      params.add("Marquee_UUID", bannerUUID);

      ApiManager.post(context, Constants.URL_POST_BANNER_CLICK, params, new TextHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

          // The failure is logged from the throwable only; the response body is not read.
          Timber.e(throwable);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {

          // The reply body is ignored; reaching this point only means the server answered with a
          // success status.
          Timber.d("postBannerClicked.onSuccess");
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
      Timber.e(e);
    }
  }

    /**
     * Method for delete book callback
     *
     */
    public interface OnDeleteBookCallback {

        void onResult(boolean isSuccess, String message);
    }

    /**
     * Method for logout callback
     *
     */
    public interface OnLogoutCallback {

        void onResult(boolean isSuccess, String message);
    }

    /**
     * Method for edit text on back pressed callback
     *
     */
    public interface OnEditTextBackPressedListener {

        /**
         * Receives the key code together with the KeyEvent it came from.
         */
        void onBackPressed(int keyCode, KeyEvent event);
    }

    /**
     * Method for item click listener
     *
     */
    public interface OnItemClickListener {

        /**
         * Both methods receive the same three values: the view that was touched, its ViewHolder
         * and an int position.
         */
        void onItemClick(View itemView, RecyclerView.ViewHolder holder, int position);

        void onItemLongClick(View itemView, RecyclerView.ViewHolder holder, int position);
    }

    /**
     * Method for vocab item click listener
     *
     */
    public interface OnVocabItemClickListener {

        /**
         * Splits the item's touches into three handlers that share the same argument list: the
         * whole item, its speech control and its favorite control.
         */
        void onItemClick(View itemView, RecyclerView.ViewHolder holder, int position);

        void onSpeechItemClick(View itemView, RecyclerView.ViewHolder holder, int position);

        void onFavoriteItemClick(View itemView, RecyclerView.ViewHolder holder, int position);
    }
}
