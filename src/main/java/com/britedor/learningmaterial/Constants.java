/*
 * Constants shared across the app: preference keys, intent and broadcast names, request flags, API
 * endpoint URLs, request parameter names, and enums for book, vocabulary, exam, card and audio
 * modes. The base URLs are resolved once at class initialization through server(), and the
 * endpoint URLs are then built from them by string concatenation. MemberType's numeric indexes are
 * the same codes that BaseActivity.setUserType maps from.
 */
package com.britedor.learningmaterial;

public class Constants {

    public static final String SHARED_TAG = "PaPaGoShare";
    public static final String SHARED_USER_RAW_DATA = "UserRaw";
    public static final String SHARED_FAVORITE_ONLY = "FavoriteOnly";

    /**
     * Equals 1024 * 1024 * 1024.
     */
    public static final long FREE_SPACE_REQUIRE = 1073741824;

    /**
     * A Java octal literal, so its decimal value is 493, not 755.
     */
    public static final int DICTIONARY_FOLDER = 0755;

    public static final int DOWNLOAD_REQUEST_CODE = 100;

    public static final int BOOK_TYPE_ASSIST = 1;
    public static final int BOOK_TYPE_NORMAL = 2;
    public static final int BOOK_TYPE_TEMPLATE = 3;


    public static final String BROADCAST_PROGRESS = "PROGRESS";
    public static final String BROADCAST_DOWNLOAD_STATE = "DOWNLOAD_STATE";

    public static final String INTENT_FILTER_DOWNLOAD_DICTIONARY_FINISH = "BOOK_DOWNLOAD_DICTIONARY_FINISH";
    public static final String INTENT_FILTER_DOWNLOAD_DICTIONARY = "BOOK_DOWNLOAD_DICTIONARY";
    public static final String INTENT_FILTER_DOWNLOAD_COVER = "COVER_DOWNLOAD_FINISH";
    public static final String INTENT_FILTER_DOWNLOAD_BOOK = "BOOK_DOWNLOAD_FINISH";
    public static final String INTENT_FILTER_VOCAB_PLAY = "VOCAB_PLAY";
    public static final String INTENT_FILTER_READING_PLAY = "READING_PLAY";
    public static final String INTENT_DOWNLOAD_BOOK = "DOWNLOAD_BOOK";
    public static final String INTENT_DOWNLOAD_SERIAL_BOOK = "DOWNLOAD_SERIAL_BOOK";
    public static final String INTENT_DOWNLOAD_PROGRESS = "DOWNLOAD_PROGRESS";
    public static final String INTENT_BOOK_NAME = "BOOK_NAME";
    public static final String INTENT_BOOK_ID = "BOOK_ID";
    public static final String INTENT_SEARCH_VOCAB = "search_vocab";

    /**
     * Values repeat across flag groups (1, 2 and 3 each appear more than once), so a flag's
     * meaning depends on where it is used, not on its number alone.
     */
    public static final int FLAG_DICTIONARY_DOWNLOADING = 3;
    public static final int FLAG_DOWNLOAD_SERIAL_BOOK = 2;
    public static final int FLAG_DOWNLOAD_BOOK = 1;
    public static final int FLAG_GOOGLELOGIN = 3;
    public static final int FLAG_FBLOGIN = 2;
    public static final int FLAG_LOGIN = 1;
    public static final int FLAG_SIGNUP = 1;

    static final String BASE_URL_PRODUCTION = "https://api.example/";
    static final String BASE_URL_STAGING = "https://staging.example/app/";

    /**
     * Resolved at class load, so setting the server property after Constants is first used changes
     * nothing.
     */
    public static final String MEMBER_BASE_URL = server("https://member.example/");

    /**
     * SANDBOX_OPEN is a compile-time constant, so reading it here, above its declaration, still
     * sees true. With the property unset, this is always the production URL.
     */
    public static final String BASE_URL = server(Constants.SANDBOX_OPEN? BASE_URL_PRODUCTION : BASE_URL_PRODUCTION);

    /**
     * The system property learningmaterial.server (e.g. http://127.0.0.1:8765/) replaces both base
     * URLs with one server that answers the learning API and the member API (stubs/server). Unset,
     * the given URL stays.
     */
    static String server(String defaultUrl) {
        String server = System.getProperty("learningmaterial.server");
        // An empty property counts as unset.
        if (server == null || server.isEmpty())
            return defaultUrl;
        return server.endsWith("/") ? server : server + "/";
    }
    public static final String AUDIO_TYPE = "play_type";
    public static final String AUDIO_READING = "play_reading";
    public static final String AUDIO_VOCAB = "play_vocab";
    public static final String AUDIO_VOCAB_CARD = "play_vocab_card";
    public static final String AUDIO_CONVERSATION = "play_conversation";
    public static final String AUDIO_LAST_POSITION = "play_position";
    public static final String AUDIO_REPEAT = "play_repeat";
    public static final String AUDIO_REPEAT_TIMES = "play_repeat_times";
    public static final String AUDIO_PLAY_STATE = "play_state";
    public static final String AUDIO_PLAY_SPEED = "speed";
    public static final String MEDIA_ACTION_STATE = "media_action_state";
    public static final String CARD_SIDE_STATE = "card_side_state";


    public static final String USER_KEY = "UserKey";
    public static final String USER_UUID = "User_UUID";
    public static final String USER_ACCESS_TOKEN = "AccessToken";


    public static final String DFILTER = "lungtengpapago";

    public static final String HEADER_REQUEST_TIME = "X-Request-Time";
    public static final String HEADER_AUTH = "X-Authorization";
    public static final String HEADER_USER_AGENT = "X-User-Agent";

    public static final String API_PARAMS_APIID = "apiid";
    public static final String API_PARAMS_VALIDATE = "validatecode";
    public static final String API_PARAMS_ERRORCODE = "errorcode";
    public static final String API_HEADER = "Header";
    public static final String API_BODY = "Body";
    public static final String API_PARAMS_USER_ID = "User_ID";
    public static final String API_PARAMS_USER_UUID = "User_UUID";
    public static final String API_PARAMS_TOKEN = "token";
    public static final String API_PARAMS_BOOK_ID = "Book_ID";
    public static final String API_PARAMS_SERIAL_NUMBER = "Serial_Number";
    public static final String API_PARAMS_USER_TYPE = "User_Type";
    public static final String API_PARAMS_DIC_NEXT_START = "Next_Limit_Start";
    public static final String API_PARAMS_DIC_NEXT_END = "Next_Limit_End";
    public static final String API_BANNER_CLICKED = "Marquee_UUID";
    public static final String API_RESULT_DENY = "Permissions Denied";
    public static final String API_RESULT_SUCCESS = "Process Finished";
    public static final int RESULT_CODE_DENY = 501926613;

    /**
     * These are computed during static initialization from BASE_URL, which must stay declared
     * above them, because Java rejects an unqualified forward reference in a static initializer.
     */
    public static final String URL_USER_AUTH = BASE_URL + "api/auth/login";

    public static final String URL_GET_ALL_BOOK_TYPE = BASE_URL + "api/book/type_list";
    public static final String URL_SERIAL_VERIFY = BASE_URL + "api/book/verify";
    public static final String URL_BOOK_DOWNLOAD = BASE_URL + "api/book/download";
    public static final String URL_DICTIONARY_DOWNLOAD = BASE_URL + "api/dictionary/";
    public static final String URL_DICTIONARY_INFO = BASE_URL + "api/dictionary/info";
    public static final String URL_GET_USER_UUID = BASE_URL + "api/user/uuid";
    public static final String URL_BOOK_ALLOW_DOWNLOAD = BASE_URL + "api/book/download_list/";
    public static final String URL_GET_BANNER = BASE_URL + "api/marquee";
    public static final String URL_POST_BANNER_CLICK = BASE_URL + "api/marquee/url_clicks";
    public static final String URL_NEWS = BASE_URL + "api/news";

    public static final String URL_MEMBER_REGISTER = MEMBER_BASE_URL + "Web/api/register.aspx";
    public static final String URL_MEMBER_LOGIN = MEMBER_BASE_URL + "Web/api/login.aspx";
    public static final String URL_MEMBER_FBLOGIN = MEMBER_BASE_URL + "Web/api/loginFB.aspx";
    public static final String URL_MEMBER_INFO = MEMBER_BASE_URL + "Web/api/GetMember.aspx";
    public static final String URL_MEMBER_UPDATE = MEMBER_BASE_URL + "Web/api/ModifyMember.aspx";

    public static final String API_PARAMS_MEMBER_EMAIL = "email";
    public static final String API_PARAMS_MEMBER_PASSWORD = "pw";
    public static final String API_PARAMS_MEMBER_TYPE = "type";
    public static final String API_PARAMS_MEMBER_NAME = "name";

    public static final String API_PARAMS_NAME = "Name";
    public static final String API_PARAMS_EMAIL = "Email";
    public static final String API_PARAMS_BIRTHDAY = "Birthday";
    public static final String API_PARAMS_GENDER = "Gender";
    public static final String API_PARAMS_SCHOOL = "School";
    public static final String API_PARAMS_LOCATION = "Location";
    public static final String API_PARAMS_GRADE = "Grade";
    public static final String API_PARAMS_FB_ID = "FB_ID";
    public static final String API_PARAMS_GOOGLE_ID = "Google_ID";

    public static final String AES_KEY = "YOUR_AES_KEY";

    public static final String APIID = "YOUR_API_ID";
    public static final String IS_REGISTER_FINISH = "IsRegisterFinish";

    public static final boolean SANDBOX_OPEN = true;
    public static final String USER_MEMBER_TOKEN = "member_token";

    public static final String EXAM_UNIT = "exam_unit";
    public static final String EXAM_ONLY_FAVORITE = "exam_only_favorite";
    public static final String EXAM_ONLY_FAIL_VOCAB = "exam_only_fail_vocab";
    public static final String CONVERSATION_PREFIX = "[c]";
    /**
     * Which screen flow a book is opened in.
     */
    public static enum BOOK_MODE{
        NORMAL, DOWNLOAD, EXAM
    }

    public static enum MemberType {
        /**
         * Indexes run 1 to 5 in declaration order and must stay in step with setUserType's cases.
         */
        NORMAL(1), HST(2), VHST(3), HS(4), VHS(5);

        private int index;

        MemberType(int i) {
            index = i;
        }

        /**
         * Returns the index as text. For example, VHST gives "3", ready for use as a request
         * parameter.
         */
        public String getValue(){
            return String.valueOf(index);
        }
    }

    /**
     * Grade levels 0 to 3, with NONE as 0.
     */
    public static enum MEMBER_GRADE{
        NONE(0), FIRST(1), SECOND(2), THIRD(3);

        private int grade;

        MEMBER_GRADE(int i) {
            grade = i;
        }

        public int getValue(){
            return grade;
        }

        @Override
        public String toString(){
            // Only grades 1 to 3 have a label, so NONE falls to the default and toString returns
            // null.
            switch (grade) {
                case 1:
                    return "一年級";
                case 2:
                    return "二年級";
                case 3:
                    return "三年級";
                default:
                    return null;
            }
        }
    }


    /**
     * Whether vocabulary is being studied or tested.
     */
    public static enum VOCAB_MODE {
        NORMAL, EXAM
    }

    public static enum CARD_SIDE {
        FRONT, BACK
    }

    /**
     * Which kind of question an exam asks.
     */
    public static enum EXAM_TYPE {
        ENGLISH, CHINESE, SPELL
    }

    public static enum MEDIA_ACTION {
        PLAY, PAUSE, STOP, NEXT, PREVIOUS
    }

    /**
     * Playback state, with STOP as the first constant.
     */
    public static enum AUDIO_STATE {
        STOP, START, PAUSE
    }
}
