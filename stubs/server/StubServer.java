/*
 * StubServer: a small working replacement for the two HTTP services the app calls and that cannot be
 * reached here, the learning API (paths api/...) and the member API (paths Web/api/...).
 *
 *     java stubs/server/StubServer.java <port> stubs/server/data
 *
 * JDK only (com.sun.net.httpserver, javax.crypto, MessageDigest), one file, run by the JDK's
 * single-file launcher without a build step. It listens on 127.0.0.1 only. Its state (members, API
 * users and their tokens, who holds which serial, who owns which book, banner clicks) lives in memory
 * and starts fresh at each start. Every JSON reply is computed from the data folder and the request;
 * the data files describe their own columns in their first lines.
 *
 * The app reaches it through the system property learningmaterial.server (e.g.
 * http://127.0.0.1:8765/), read by the app's Constants.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each HTTP request is dispatched by its path prefix to one of three handlers: media files, the
 * member calls under Web/api, or the learning calls under api. Every reply is built as a
 * LinkedHashMap tree and written by Json, so keys keep their insertion order. The member and
 * learning handlers run inside synchronized(this), so the maps of members, users, sessions, serial
 * holders, owned books and click counts change under one lock. Data is read from the folder once
 * in the constructor and is only read after that. A learning sign-in creates a Session whose token
 * and user key let authorize check the HMAC on later calls. resolveBook binds a passing serial to
 * the requester that owner finds, and that requester then owns the serial's book.
 */
public class StubServer {

    static final String DONE = "Process Finished";
    static final String DENIED = "Permissions Denied";
    /** The exact text the app's download screen waits for before it asks for a serial. */
    static final String SERIAL_REQUIRED = "該教材需要序號，序號不可空白";
    static final String NO_BOOK = "查無此教材";
    static final String BAD_SERIAL = "序號錯誤，請重新輸入";
    static final String SERIAL_USED = "此序號已被使用";
    static final String SERIAL_OTHER_BOOK = "此序號不適用於此教材";
    static final String NOT_OWNED = "您尚未擁有此教材";
    static final String NO_USER = "請先登入";
    static final String BAD_PARAMS = "參數錯誤";

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path dataDir = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
        StubServer server = new StubServer(dataDir);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("StubServer: http://127.0.0.1:" + port + "/ (data " + dataDir + ", "
                + server.data.books.size() + " books, " + server.data.dictionary.size() + " dictionary words)");
    }

    final Data data;

    // ---- state, guarded by this ----
    final Map<String, Member> members = new HashMap<>();          // lower-case email -> member
    final Map<String, Member> memberTokens = new HashMap<>();
    final List<User> users = new ArrayList<>();
    final Map<String, Session> sessions = new HashMap<>();        // access token -> session
    final Map<String, String> serialHolders = new HashMap<>();    // serial -> owner
    final Map<String, Set<Integer>> owned = new HashMap<>();      // owner -> book ids
    final Map<String, Integer> clicks = new HashMap<>();          // Marquee_UUID -> clicks
    final SecureRandom random = new SecureRandom();

    StubServer(Path dataDir) throws IOException {
        data = new Data(dataDir);
    }

    // ================================================================== HTTP

    void handle(HttpExchange ex) {
        try {
            Request r = new Request(ex);
            String p = r.path;
            if (p.regionMatches(true, 0, "Web/api/", 0, 8)) {
                member(r, p.substring(8).toLowerCase(Locale.ROOT));
            } else if (p.startsWith("media/")) {
                media(r, p.substring(6));
            } else if (p.startsWith("api/")) {
                learning(r, p.substring(4));
            } else {
                r.send(404, "text/plain; charset=utf-8", "not found: /" + p);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                byte[] b = ("error: " + e).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(500, b.length);
                ex.getResponseBody().write(b);
            } catch (IOException ignored) {
                // the headers were already sent
            }
        } finally {
            ex.close();
        }
    }

    static final class Request {
        final HttpExchange ex;
        final String method;
        final String path;
        final Map<String, String> params = new HashMap<>();
        final long start = System.nanoTime();
        /** The server as the client reached it; the URLs in the replies are built on it. */
        final String base;

        Request(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            String p = ex.getRequestURI().getRawPath();
            path = URLDecoder.decode(p.startsWith("/") ? p.substring(1) : p, "UTF-8");
            parseForm(ex.getRequestURI().getRawQuery());
            if (method.equals("POST")) {
                try (InputStream in = ex.getRequestBody()) {
                    parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort()) + "/";
        }

        private void parseForm(String form) throws IOException {
            if (form == null || form.isEmpty()) return;
            for (String pair : form.split("&")) {
                int i = pair.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
                String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8");
                params.put(k, v);
            }
        }

        String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v.trim();
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        void send(int status, String type, byte[] body) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }

        void send(int status, String type, String body) throws IOException {
            send(status, type, body.getBytes(StandardCharsets.UTF_8));
        }

        void json(Object value) throws IOException {
            send(200, "application/json; charset=utf-8", Json.write(value));
        }

        /** A learning API reply: {"Header":{"Executed_Time","Doc"},"Body":...}; no Body key when body is null. */
        void reply(String doc, Object body) throws IOException {
            Map<String, Object> header = Json.obj(
                    "Executed_Time", String.format(Locale.ROOT, "%.4f", (System.nanoTime() - start) / 1e9),
                    "Doc", doc);
            json(body == null ? Json.obj("Header", header) : Json.obj("Header", header, "Body", body));
        }

        /** This method, and the path (after api/) is route. */
        boolean is(String method, String path, String route) {
            return this.method.equals(method) && path.equals(route);
        }
    }

    // ================================================================== learning API

    static final class Denied extends Exception {
    }

    void learning(Request r, String p) throws IOException {
        String[] seg = p.split("/");
        if (p.equals("news")) {
            r.send(200, "text/html; charset=utf-8", data.news);
            return;
        }
        synchronized (this) {
            if (r.is("POST", p, "auth/login")) {
                // Signing in needs no signature: a token left over from an earlier run must not lock
                // the user out.
                login(r);
                return;
            }
            User user;
            try {
                user = authorize(r);
            } catch (Denied d) {
                r.reply(DENIED, null);
                return;
            }
            if (r.is("POST", p, "user/uuid")) {
                Session s = sessions.get(r.param("AccessToken"));
                if (s == null || !s.userKey.equals(r.param("UserKey"))) {
                    r.reply(DENIED, null);
                } else {
                    r.reply(DONE, Json.obj("User_UUID", s.user.uuid));
                }
            } else if (r.method.equals("GET") && seg.length == 3 && p.startsWith("book/download_list/")) {
                downloadList(r, seg[2]);
            } else if (r.is("POST", p, "book/verify")) {
                Object found = resolveBook(r, user);
                if (found instanceof String) {
                    r.reply((String) found, null);
                } else {
                    r.reply(DONE, Json.obj("Book_ID", ((Book) found).id));
                }
            } else if (r.is("POST", p, "book/download")) {
                Object found = resolveBook(r, user);
                if (found instanceof String) {
                    r.reply((String) found, null);
                } else {
                    r.reply(DONE, bookJson((Book) found, r.base, true));
                }
            } else if (r.is("GET", p, "dictionary/info")) {
                int total = data.dictionary.size();
                r.reply(DONE, Json.obj("Version", data.config.getProperty("dictionary_version", "1"),
                        "Total", String.valueOf(total),
                        "Next_Limit_Start", total == 0 ? "" : "0",
                        "Next_Limit_End", total == 0 ? "" : String.valueOf(Math.min(data.pageSize, total))));
            } else if (r.method.equals("GET") && seg.length == 3 && seg[0].equals("dictionary")) {
                dictionaryPage(r, seg[1], seg[2]);
            } else if (r.is("GET", p, "marquee")) {
                List<Object> list = new ArrayList<>();
                for (String[] b : data.banners) {
                    list.add(Json.obj("Marquee_UUID", b[0],
                            "Image_URL", r.base + "media/" + b[1],
                            "Click_URL", b[2].isEmpty() ? "" : r.base + b[2],
                            "Click_Count", clicks.getOrDefault(b[0], 0)));
                }
                r.reply(DONE, list);
            } else if (r.is("POST", p, "marquee/url_clicks")) {
                String id = r.param("Marquee_UUID");
                if (data.banners.stream().noneMatch(b -> b[0].equals(id))) {
                    r.reply("查無此廣告", null);
                } else {
                    clicks.merge(id, 1, Integer::sum);
                    r.reply(DONE, Json.obj("Marquee_UUID", id, "Click_Count", clicks.get(id)));
                }
            } else if (r.method.equals("GET") && seg.length == 3 && p.startsWith("book/quizlet_url/")) {
                Book book = data.book(seg[2]);
                if (book == null) {
                    r.reply(NO_BOOK, null);
                    return;
                }
                List<String> quizlets = new ArrayList<>();
                List<String> videos = new ArrayList<>();
                for (Unit u : book.units) {
                    quizlets.add(u.quizlet.isEmpty() ? "" : r.base + "media/" + u.quizlet);
                    videos.add(u.video.isEmpty() ? "" : r.base + "media/" + u.video);
                }
                r.reply(DONE, Json.obj("Book_ID", String.valueOf(book.id),
                        "Quizlet_URL", String.join(",", quizlets), "Video_URL", String.join(",", videos)));
            } else {
                r.send(404, "text/plain; charset=utf-8", "no such call: " + r.method + " /api/" + p);
            }
        }
    }

    /**
     * X-Authorization is "accessToken:hex(HMAC-SHA256(key = userKey, accessToken + X-Request-Time))".
     * Empty or absent: not signed in (null). Anything else that does not check out is denied.
     */
    User authorize(Request r) throws Denied {
        String auth = r.header("X-Authorization");
        if (auth == null || auth.trim().isEmpty()) return null;
        int colon = auth.lastIndexOf(':');
        String time = r.header("X-Request-Time");
        Session s = colon > 0 ? sessions.get(auth.substring(0, colon)) : null;
        if (s == null || time == null) throw new Denied();
        byte[] expected = Crypto.hmacHex(s.userKey, s.token + time).getBytes(StandardCharsets.UTF_8);
        if (!MessageDigest.isEqual(expected, auth.substring(colon + 1).getBytes(StandardCharsets.UTF_8))) {
            throw new Denied();
        }
        return s.user;
    }

    void login(Request r) throws IOException {
        String google = r.param("Google_ID"), fb = r.param("FB_ID"), email = r.param("Email");
        if (google.isEmpty() && fb.isEmpty() && email.isEmpty()) {
            r.reply(BAD_PARAMS, null);
            return;
        }
        User user = null;
        for (User u : users) {
            if (!google.isEmpty() && google.equals(u.googleId)) user = u;
        }
        for (User u : users) {
            if (user == null && !fb.isEmpty() && fb.equals(u.fbId)) user = u;
        }
        for (User u : users) {
            if (user == null && !email.isEmpty() && email.equalsIgnoreCase(u.email)) user = u;
        }
        if (user == null) {
            user = new User();
            users.add(user);
        }
        if (!google.isEmpty()) user.googleId = google;
        if (!fb.isEmpty()) user.fbId = fb;
        for (String field : new String[]{"Email", "Name", "User_Type", "Gender", "School", "Grade", "Location", "Birthday"}) {
            if (r.params.containsKey(field)) user.profile.put(field, r.param(field));
        }
        if (!email.isEmpty()) user.email = email;
        Session s = new Session(user, randomHex(16), randomHex(16));
        sessions.put(s.token, s);
        r.reply(DONE, Json.obj("AccessToken", s.token, "UserKey", s.userKey, "User_UUID", user.uuid));
    }

    void downloadList(Request r, String memberType) throws IOException {
        if (!memberType.matches("[1-5]")) {
            r.reply(BAD_PARAMS, null);
            return;
        }
        List<Object> list = new ArrayList<>();
        for (Book b : data.books) list.add(bookJson(b, r.base, false));
        r.reply(DONE, list);
    }

    /**
     * Who the request speaks for: the signed-in user, else the user or member named by User_ID (the
     * app sends the e-mail), else the user whose User_UUID it sends. Null when nobody.
     */
    String owner(Request r, User signedIn) {
        if (signedIn != null) return signedIn.uuid;
        String id = r.param("User_ID"), uuid = r.param("User_UUID");
        for (User u : users) {
            if (!id.isEmpty() && id.equalsIgnoreCase(u.email)) return u.uuid;
        }
        if (!id.isEmpty()) return "member:" + id.toLowerCase(Locale.ROOT);
        for (User u : users) {
            if (u.uuid.equals(uuid)) return u.uuid;
        }
        return null;
    }

    /**
     * The book that Book_ID and Serial_Number give to this requester, or the reason why not. A free
     * book needs no serial; a serial book needs a serial of that book that nobody else holds, or
     * "book@<id>" / no serial once the requester owns it. A serial alone (no Book_ID) gives its book.
     * A serial that passes is bound to the requester, who then owns its book.
     */
    Object resolveBook(Request r, User signedIn) {
        String owner = owner(r, signedIn);
        String bookId = r.param("Book_ID"), serial = r.param("Serial_Number");
        Book book = null;
        if (!bookId.isEmpty()) {
            book = data.book(bookId);
            if (book == null) return NO_BOOK;
        }
        if (serial.isEmpty()) {
            if (book == null) return BAD_PARAMS;
            return !book.serial || owns(owner, book) ? book : SERIAL_REQUIRED;
        }
        if (serial.toLowerCase(Locale.ROOT).startsWith("book@")) {
            Book named = data.book(serial.substring(5));
            if (named == null || (book != null && named != book)) return BAD_SERIAL;
            return !named.serial || owns(owner, named) ? named : NOT_OWNED;
        }
        String key = serial.toUpperCase(Locale.ROOT);
        Book serialBook = data.book(data.serials.get(key));
        if (serialBook == null) return BAD_SERIAL;
        if (book != null && serialBook != book) return SERIAL_OTHER_BOOK;
        String holder = serialHolders.get(key);
        if (holder != null && !holder.equals(owner)) return SERIAL_USED;
        if (owner == null) return NO_USER;
        serialHolders.put(key, owner);
        owned.computeIfAbsent(owner, k -> new HashSet<>()).add(serialBook.id);
        return serialBook;
    }

    boolean owns(String owner, Book book) {
        return owner != null && owned.getOrDefault(owner, Set.of()).contains(book.id);
    }

    void dictionaryPage(Request r, String from, String to) throws IOException {
        int start, end, total = data.dictionary.size();
        try {
            start = Integer.parseInt(from);
            end = Integer.parseInt(to);
        } catch (NumberFormatException e) {
            r.reply(BAD_PARAMS, null);
            return;
        }
        if (start < 0 || end < start) {
            r.reply(BAD_PARAMS, null);
            return;
        }
        List<Object> rows = new ArrayList<>();
        for (int i = start; i < Math.min(end, total); i++) {
            rows.add(vocabJson(data.dictionary.get(i), r.base));
        }
        boolean last = end >= total;
        r.reply(DONE, Json.obj(
                "Info", Json.obj("Limit_Start", String.valueOf(start), "Limit_End", String.valueOf(end),
                        "Total", String.valueOf(total),
                        "Next_Limit_Start", last ? "" : String.valueOf(end),
                        "Next_Limit_End", last ? "" : String.valueOf(Math.min(end + data.pageSize, total))),
                "Data", rows));
    }

    // ---- JSON of the data, in the names the app's models read ----

    static Map<String, Object> bookJson(Book b, String base, boolean withUnits) {
        Map<String, Object> m = Json.obj("Book_ID", b.id, "Book_Name", b.name, "Book_Type_ID", b.typeId,
                "Book_Type_Name", b.typeName, "Book_Version", b.version, "User_Type", b.userType,
                "Book_Cover_Image_Name", b.cover, "Book_Cover_Image_URL", base + "media/" + b.cover,
                "Serial_Status", b.serial ? "Y" : "N", "Font_Name", b.font, "Content_Version", b.contentVersion);
        if (withUnits) {
            List<Object> units = new ArrayList<>();
            for (Unit u : b.units) {
                List<Object> vocabs = new ArrayList<>(), readings = new ArrayList<>();
                for (Vocab v : u.vocabs) vocabs.add(vocabJson(v, base));
                for (Reading rd : u.readings) {
                    readings.add(Json.obj("Reading_EN", rd.en, "Reading_TW", rd.tw,
                            "Voice_Reading_MP3", voices(base, rd.audio),
                            "Voice_Reading_MP3_slow", voices(base, rd.slowAudio)));
                }
                units.add(Json.obj("Unit_Index", u.index, "Unit_Name", u.name,
                        "Unit_Cover_Image_Name", u.cover, "Unit_Cover_Image_URL", media(base, u.cover),
                        "Unit_Vocab", vocabs, "Unit_Reading", readings));
            }
            m.put("Book_Unit", units);
        }
        return m;
    }

    static Map<String, Object> vocabJson(Vocab v, String base) {
        Map<String, Object> m = Json.obj("Vocab_Index", v.index, "Vocab_EN", v.en, "Vocab_KK", v.kk,
                "Vocab_TW", v.tw, "Vocab_Type", v.pos, "Level", v.level,
                "Voice_Vocab_EN_MP3", voices(base, v.audioEn),
                "Sentence_EN", v.sentenceEn, "Sentence_TW", v.sentenceTw);
        if (v.audioTw != null) {   // book words; dictionary words have neither
            m.put("Voice_Vocab_TW_MP3", voices(base, v.audioTw));
            m.put("Sentence_EN_MP3", voices(base, v.sentenceAudio));
            m.put("Sentence_Image_Name", v.picture);
            m.put("Sentence_Image_URL", media(base, v.picture));
        }
        return m;
    }

    /** [{"MP3_Name","MP3_URL"}] for each comma-separated file name. */
    static List<Object> voices(String base, String names) {
        List<Object> list = new ArrayList<>();
        for (String n : names.split(",")) {
            if (!n.trim().isEmpty()) list.add(Json.obj("MP3_Name", n.trim(), "MP3_URL", base + "media/" + n.trim()));
        }
        return list;
    }

    static String media(String base, String name) {
        return name.isEmpty() ? "" : base + "media/" + name;
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Crypto.hex(b);
    }

    // ================================================================== media

    /**
     * GET media/<name>: the file of that name in data/media, or, for a name the data uses without
     * shipping it, the placeholder of its kind (placeholder.wav, placeholder.png).
     */
    void media(Request r, String name) throws IOException {
        if (!name.matches("[A-Za-z0-9._-]+") || !r.method.equals("GET")) {
            r.send(404, "text/plain", "not found");
            return;
        }
        Path file = data.dir.resolve("media").resolve(name);
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (!Files.isRegularFile(file) && data.mediaNames.contains(name)) {
            file = data.dir.resolve("media").resolve("placeholder." + ext);
        }
        if (!Files.isRegularFile(file)) {
            r.send(404, "text/plain", "not found: " + name);
            return;
        }
        String type = ext.equals("png") ? "image/png" : ext.equals("wav") ? "audio/wav"
                : ext.equals("mp3") ? "audio/mpeg" : ext.equals("html") ? "text/html; charset=utf-8"
                : "application/octet-stream";
        r.send(200, type, Files.readAllBytes(file));
    }

    // ================================================================== member API

    /**
     * register / login / loginFB / GetMember / ModifyMember .aspx. Every reply is
     * {errorcode, token, email, name, type}; "00" is success, the other codes are those the app's
     * MemberResponseModel reads for that call. apiid and validatecode (MD5 of yyyyMMdd, today give or
     * take a day) are checked first; email, pw and name come AES-encrypted as the app's AESUtils does.
     */
    void member(Request r, String call) throws IOException {
        synchronized (this) {
            boolean apiOk = data.config.getProperty("apiid", "").equals(r.param("apiid"));
            boolean codeOk = Crypto.validateCodes().contains(r.param("validatecode").toLowerCase(Locale.ROOT));
            String email = Crypto.decrypt(data.aesKey, r.param("email"));
            String name = Crypto.decrypt(data.aesKey, r.param("name"));
            Member m;
            switch (call) {
                case "register.aspx":
                    String pw = Crypto.decrypt(data.aesKey, r.param("pw"));
                    String type = r.param("type");
                    if (!apiOk) r.json(memberReply("06", null));
                    else if (!codeOk) r.json(memberReply("04", null));
                    else if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || name == null
                            || name.trim().isEmpty() || pw == null || !type.matches("[1-5]")) {
                        r.json(memberReply("01", null));
                    } else if (!pw.matches("[A-Za-z0-9]{4,12}")) r.json(memberReply("05", null));
                    else if (members.containsKey(email.toLowerCase(Locale.ROOT))) r.json(memberReply("02", null));
                    else {
                        m = new Member(email, pw, name.trim(), type);
                        members.put(email.toLowerCase(Locale.ROOT), m);
                        r.json(memberReply("00", signIn(m)));
                    }
                    break;
                case "login.aspx":
                    pw = Crypto.decrypt(data.aesKey, r.param("pw"));
                    m = email == null ? null : members.get(email.toLowerCase(Locale.ROOT));
                    if (!apiOk) r.json(memberReply("03", null));
                    else if (!codeOk) r.json(memberReply("01", null));
                    else if (m == null || m.password == null || !m.password.equals(pw)) r.json(memberReply("02", null));
                    else r.json(memberReply("00", signIn(m)));
                    break;
                case "loginfb.aspx":
                    if (!apiOk) r.json(memberReply("03", null));
                    else if (!codeOk) r.json(memberReply("01", null));
                    else if (r.param("email").isEmpty() || (email != null && email.trim().isEmpty())) {
                        r.json(memberReply("02", null));
                    } else if (email == null || name == null) r.json(memberReply("04", null));
                    else {
                        m = members.get(email.toLowerCase(Locale.ROOT));
                        if (m == null) {
                            // first Facebook sign-in: the member is made without a password
                            m = new Member(email.trim(), null, name.trim(), "1");
                            members.put(email.trim().toLowerCase(Locale.ROOT), m);
                        }
                        r.json(memberReply("00", signIn(m)));
                    }
                    break;
                case "getmember.aspx":
                    m = memberTokens.get(r.param("token"));
                    if (!apiOk) r.json(memberReply("03", null));
                    else if (!codeOk) r.json(memberReply("01", null));
                    else if (m == null) r.json(memberReply("02", null));
                    else r.json(memberReply("00", r.param("token"), m));
                    break;
                case "modifymember.aspx":
                    m = memberTokens.get(r.param("token"));
                    String newType = r.param("type");
                    Member other = email == null ? null : members.get(email.toLowerCase(Locale.ROOT));
                    if (!apiOk) r.json(memberReply("03", null));
                    else if (!codeOk) r.json(memberReply("01", null));
                    else if (m == null || email == null || !email.contains("@") || name == null
                            || name.trim().isEmpty() || !newType.matches("[1-5]") || (other != null && other != m)) {
                        r.json(memberReply("02", null));
                    } else {
                        members.remove(m.email.toLowerCase(Locale.ROOT));
                        m.email = email.trim();
                        m.name = name.trim();
                        m.type = newType;
                        members.put(m.email.toLowerCase(Locale.ROOT), m);
                        r.json(memberReply("00", r.param("token"), m));
                    }
                    break;
                default:
                    r.send(404, "text/plain; charset=utf-8", "no such call: /Web/api/" + call);
            }
        }
    }

    String signIn(Member m) {
        String token = randomHex(16);
        memberTokens.put(token, m);
        return token;
    }

    Map<String, Object> memberReply(String code, String token) {
        return memberReply(code, token, token == null ? null : memberTokens.get(token));
    }

    static Map<String, Object> memberReply(String code, String token, Member m) {
        return Json.obj("errorcode", code, "token", token == null ? "" : token,
                "email", m == null ? "" : m.email, "name", m == null ? "" : m.name, "type", m == null ? "" : m.type);
    }

    // ================================================================== state and data types

    static final class Member {
        String email, password, name, type;

        Member(String email, String password, String name, String type) {
            this.email = email;
            this.password = password;
            this.name = name;
            this.type = type;
        }
    }

    static final class User {
        final String uuid = UUID.randomUUID().toString();
        String googleId = "", fbId = "", email = "";
        final Map<String, String> profile = new LinkedHashMap<>();
    }

    static final class Session {
        final User user;
        final String token, userKey;

        Session(User user, String token, String userKey) {
            this.user = user;
            this.token = token;
            this.userKey = userKey;
        }
    }

    static final class Book {
        int id, typeId, userType;
        boolean serial;
        String name, typeName, version, contentVersion, font, cover;
        final List<Unit> units = new ArrayList<>();
    }

    static final class Unit {
        int index;
        String name, cover, quizlet, video;
        final List<Vocab> vocabs = new ArrayList<>();
        final List<Reading> readings = new ArrayList<>();
    }

    static final class Vocab {
        int index;
        String en, kk, tw, pos, level, audioEn, audioTw, sentenceEn, sentenceTw, sentenceAudio, picture;
    }

    static final class Reading {
        String en, tw, audio, slowAudio;
    }

    /** The data folder: service.properties, books.txt, book-<id>.txt, serials.txt, dictionary.txt, banners.txt, news.html, media/. */
    static final class Data {
        final Path dir;
        final Properties config = new Properties();
        final String aesKey;
        final int pageSize;
        final List<Book> books = new ArrayList<>();
        final Map<String, String> serials = new HashMap<>();      // upper-case serial -> book id
        final List<Vocab> dictionary = new ArrayList<>();
        final List<String[]> banners = new ArrayList<>();
        final Set<String> mediaNames = new HashSet<>();
        final String news;

        Data(Path dir) throws IOException {
            this.dir = dir;
            try (Reader in = Files.newBufferedReader(dir.resolve("service.properties"), StandardCharsets.UTF_8)) {
                config.load(in);
            }
            aesKey = config.getProperty("aes_key", "");
            pageSize = Integer.parseInt(config.getProperty("dictionary_page_size", "20"));
            for (String[] f : rows("books.txt", 10)) {
                Book b = new Book();
                b.id = Integer.parseInt(f[0]);
                b.name = f[1];
                b.typeId = Integer.parseInt(f[2]);
                b.typeName = f[3];
                b.userType = Integer.parseInt(f[4]);
                b.serial = f[5].equals("Y");
                b.version = f[6];
                b.contentVersion = f[7];
                b.font = f[8];
                b.cover = named(f[9]);
                readBook(b);
                books.add(b);
            }
            for (String[] f : rows("serials.txt", 2)) serials.put(f[0].toUpperCase(Locale.ROOT), f[1]);
            int index = 0;
            for (String[] f : rows("dictionary.txt", 8)) {
                Vocab v = new Vocab();
                v.index = ++index;
                v.en = f[0];
                v.kk = f[1];
                v.tw = f[2];
                v.pos = f[3];
                v.level = f[4];
                v.audioEn = named(f[5]);
                v.sentenceEn = f[6];
                v.sentenceTw = f[7];
                dictionary.add(v);
            }
            for (String[] f : rows("banners.txt", 3)) {
                named(f[1]);
                banners.add(f);
            }
            news = new String(Files.readAllBytes(dir.resolve("news.html")), StandardCharsets.UTF_8);
        }

        private void readBook(Book b) throws IOException {
            Unit unit = null;
            for (String[] f : rows("book-" + b.id + ".txt", 2)) {
                switch (f[0]) {
                    case "unit":
                        unit = new Unit();
                        unit.index = Integer.parseInt(f[1]);
                        unit.name = f[2];
                        unit.cover = named(f[3]);
                        unit.quizlet = named(f[4]);
                        unit.video = named(f[5]);
                        b.units.add(unit);
                        break;
                    case "vocab":
                        Vocab v = new Vocab();
                        v.index = Integer.parseInt(f[1]);
                        v.en = f[2];
                        v.kk = f[3];
                        v.tw = f[4];
                        v.pos = f[5];
                        v.level = f[6];
                        v.audioEn = named(f[7]);
                        v.audioTw = named(f[8]);
                        v.sentenceEn = f[9];
                        v.sentenceTw = f[10];
                        v.sentenceAudio = named(f[11]);
                        v.picture = named(f[12]);
                        unit.vocabs.add(v);
                        break;
                    case "reading":
                        Reading rd = new Reading();
                        rd.en = f[1];
                        rd.tw = f[2];
                        rd.audio = named(f[3]);
                        rd.slowAudio = named(f.length > 4 ? f[4] : "");
                        unit.readings.add(rd);
                        break;
                    default:
                        throw new IOException("book-" + b.id + ".txt: unknown line kind " + f[0]);
                }
            }
        }

        /** Notes the media file names (comma-separated) that replies will carry, so media() serves them. */
        private String named(String names) {
            for (String n : names.split(",")) {
                if (!n.trim().isEmpty()) mediaNames.add(n.trim());
            }
            return names;
        }

        /** The '|'-separated rows of a data file, without blank and '#' lines; "\n" in a field is a line break. */
        private List<String[]> rows(String file, int minFields) throws IOException {
            List<String[]> rows = new ArrayList<>();
            for (String line : Files.readAllLines(dir.resolve(file), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\\|", -1);
                if (f.length < minFields) throw new IOException(file + ": too few fields: " + line);
                for (int i = 0; i < f.length; i++) f[i] = f[i].trim().replace("\\n", "\n");
                rows.add(f);
            }
            return rows;
        }

        Book book(String id) {
            for (Book b : books) {
                if (String.valueOf(b.id).equals(id)) return b;
            }
            return null;
        }
    }

    // ================================================================== crypto and JSON

    static final class Crypto {
        /** The app's AESUtils backwards: AES/CBC/PKCS5Padding, key = SHA-256(secret)[0..16), IV = MD5(secret), Base64. Null when it does not decrypt. */
        static String decrypt(String secret, String base64) {
            if (base64 == null || base64.isEmpty()) return null;
            try {
                byte[] s = secret.getBytes(StandardCharsets.UTF_8);
                Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                c.init(Cipher.DECRYPT_MODE,
                        new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(s), 16), "AES"),
                        new IvParameterSpec(MessageDigest.getInstance("MD5").digest(s)));
                return new String(c.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
            } catch (Exception e) {
                return null;
            }
        }

        static String hmacHex(String key, String message) {
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
                return hex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        static String md5Hex(String text) {
            try {
                return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** MD5 of yesterday's, today's and tomorrow's yyyyMMdd: the app formats the date in its own time zone. */
        static Set<String> validateCodes() {
            Set<String> codes = new HashSet<>();
            LocalDate today = LocalDate.now();
            for (int d = -1; d <= 1; d++) {
                codes.add(md5Hex(today.plusDays(d).format(DateTimeFormatter.BASIC_ISO_DATE)));
            }
            return codes;
        }

        static String hex(byte[] bytes) {
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) sb.append(String.format("%02x", b));
            return sb.toString();
        }
    }

    static final class Json {
        static Map<String, Object> obj(Object... keysAndValues) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
            return m;
        }

        static String write(Object value) {
            StringBuilder sb = new StringBuilder();
            write(sb, value);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object v) {
            if (v == null) {
                sb.append("null");
            } else if (v instanceof Number || v instanceof Boolean) {
                sb.append(v);
            } else if (v instanceof Map) {
                sb.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    sb.append(sep);
                    write(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                    sep = ",";
                }
                sb.append('}');
            } else if (v instanceof Collection) {
                sb.append('[');
                String sep = "";
                for (Object o : (Collection<?>) v) {
                    sb.append(sep);
                    write(sb, o);
                    sep = ",";
                }
                sb.append(']');
            } else {
                String s = v.toString();
                sb.append('"');
                for (int i = 0; i < s.length(); i++) {
                    char c = s.charAt(i);
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c == '\n') sb.append("\\n");
                    else if (c == '\r') sb.append("\\r");
                    else if (c == '\t') sb.append("\\t");
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            }
        }
    }
}
