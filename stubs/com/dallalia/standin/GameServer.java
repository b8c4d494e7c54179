// Stand-in for the game's own development servers (user, pay, message, friend, promotion, report and upload services; not reachable here): one HTTP server on 127.0.0.1:1505 that answers from its in-memory state.
package com.dallalia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The development host names (src/test/resources/hosts) all lead here, so requests are told apart
 * by path, and the path must belong to the host it was sent to. User-service answers have the form
 * {"StatusCode":0,"Message":"","Data":...}; the pay proxies answer {"data":{"result_code":...}}.
 * The logged-in user is known from the CF_AccessToken (or CF_Token) cookie that the client builds
 * from a login answer.
 */
public class GameServer {
    public static final int PORT = 1505;

    static final String USER_HOST = "usersdk.sdk-dev.example";
    static final String PAY_HOST = "payproxy.sdk-dev.example";
    static final String BANK_HOST = "bankpayproxy.sdk-dev.example";
    static final String MESSAGE_HOST = "messageapi.sdk-dev.example";
    static final String FRIEND_HOST = "friendapi.sdk-dev.example";
    static final String SYSPAY_HOST = "syspay.sdk-dev.example";
    static final String PROMOTION_HOST = "promotionapi.sdk-dev.example";
    static final String REPORT_HOST = "reportapi.example";
    static final String UPLOAD_HOST = "upload-dev.example";
    static final String UPLOAD_BASE = "http://" + UPLOAD_HOST + ":" + PORT;

    // Login and SMS requests use the 2012x captcha codes, registration the 2023x ones.
    static final int LOGIN_CAPTCHA = 20120;
    static final int REGISTER_CAPTCHA = 20234;
    static final int USER_TOKEN_INVALID = 20124;
    static final int THIRD_TOKEN_INVALID = 20126;
    static final long SMS_LIFETIME_MILLIS = 5 * 60 * 1000L;

    /**
     * The running HttpServer is also kept in the system properties, so that a copy of this class
     * loaded by another class loader (a second Robolectric sandbox) can stop it and take the port.
     */
    private static final String RUNNING_SERVER_KEY = "com.dallalia.standin.GameServer.running";
    private static final Pattern MOBILE = Pattern.compile("\\+?[0-9]{8,15}");
    private static GameServer instance;

    /** One account on the user server. Tests may read and change the fields. */
    public static class User {
        public final int id;
        /** The secret that Register/Register answered ("###" + password + "###"); null for accounts made by login. */
        public String password;
        public String nickName;
        public String headUrl = "";
        public int sex;
        public String mobile = "";
        /** The bound Facebook (third-party) OpenID, or null. */
        public String facebookId;
        public int thirdUserType;
        /** The last OAuthInfo sent to thirduser/update. */
        public JSONObject thirdInfo;
        public boolean guest;
        public String deviceId = "";
        public int nickNameChangesLeft = 1;
        public final Set<String> loginTokens = new HashSet<>();
        public final Set<String> accessTokens = new HashSet<>();

        User(int id, String nickName) {
            this.id = id;
            this.nickName = nickName;
        }

        /** The Password of a login: "###secret###" or the bare secret, where the secret is the password or a login token. */
        boolean accepts(String sent) {
            String secret = sent;
            if (sent.length() > 6 && sent.startsWith("###") && sent.endsWith("###")) {
                secret = sent.substring(3, sent.length() - 3);
            }
            return secret.equals(password) || loginTokens.contains(secret);
        }
    }

    private static class Reply {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        String cookie;

        static Reply json(JSONObject object) {
            Reply reply = new Reply();
            reply.body = object.toString().getBytes(StandardCharsets.UTF_8);
            return reply;
        }

        static Reply plain(int status, String text) {
            Reply reply = new Reply();
            reply.status = status;
            reply.contentType = "text/plain; charset=utf-8";
            reply.body = text.getBytes(StandardCharsets.UTF_8);
            return reply;
        }
    }

    private static class SentSms {
        final String code;
        final long sentAt;

        SentSms(String code, long sentAt) {
            this.code = code;
            this.sentAt = sentAt;
        }
    }

    // What arrived; tests read these.
    /** "METHOD host/path" of every request, in order. */
    public final List<String> requestLog = new CopyOnWriteArrayList<>();
    /** Each bootlog record, decoded from a correctly signed api/report/bootlog. */
    public final List<JSONObject> bootlogRecords = new CopyOnWriteArrayList<>();
    /** Each created order: the form fields plus order_no, host, store_product_id and its pay reports. */
    public final List<JSONObject> orders = new CopyOnWriteArrayList<>();
    /** Each api/order/notify form (plus host), whether or not its order was found. */
    public final List<JSONObject> payReports = new CopyOnWriteArrayList<>();
    /** {UserID, deviceToken} for each api/decive/token. */
    public final List<JSONObject> deviceTokens = new CopyOnWriteArrayList<>();
    /** The body of each accepted api/Friend/AddByFB. */
    public final List<JSONObject> friendAdds = new CopyOnWriteArrayList<>();
    /** The body of each correctly signed api/referrer/post. */
    public final List<JSONObject> referrerPosts = new CopyOnWriteArrayList<>();
    /** Uploaded bytes by their FileUrl. */
    public final Map<String, byte[]> uploadedFiles = new ConcurrentHashMap<>();

    // Steering the next answers.
    /** Data.ReportIntervalDays of a bootlog answer. */
    public volatile int reportIntervalDays = 0;

    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, User> usersByAccessToken = new HashMap<>();
    private final Map<String, String> facebookTokens = new HashMap<>();
    private final Map<String, SentSms> smsCodes = new HashMap<>();
    private final Map<String, String> lastSmsCodes = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final Set<String> captchaDemands = new HashSet<>();
    private final Map<String, int[]> failures = new HashMap<>();
    private final Map<String, String> pendingUploads = new HashMap<>();
    private JSONArray products;
    private String lastCaptchaCode;
    private String refuseNextOrderMessage;
    private int nextUserId;
    private int orderCount;
    private HttpServer httpServer;

    private GameServer() {
        reset();
    }

    /** Starts the server once per JVM (class loader) and returns it; later calls return the same one. */
    public static synchronized GameServer start() {
        if (instance == null) {
            instance = new GameServer();
        }
        // Listens again when a copy in another sandbox has taken the port since
        if (instance.httpServer == null || System.getProperties().get(RUNNING_SERVER_KEY) != instance.httpServer) {
            instance.listen();
        }
        return instance;
    }

    private void listen() {
        Object other = System.getProperties().get(RUNNING_SERVER_KEY);
        if (other != null) {
            // The JDK's HttpServer class is the same in every sandbox
            ((HttpServer) other).stop(0);
        }
        // The loopback address that the hosts file gives the development hosts
        try {
            httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(USER_HOST), PORT), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on the development hosts' address, port " + PORT, e);
        }
        httpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        httpServer.start();
        System.getProperties().put(RUNNING_SERVER_KEY, httpServer);
    }

    public synchronized void stop() {
        if (httpServer != null) {
            httpServer.stop(0);
            System.getProperties().remove(RUNNING_SERVER_KEY, httpServer);
            httpServer = null;
        }
    }

    /** Forgets all users, codes, records and steering; the default product list comes back. */
    public synchronized void reset() {
        requestLog.clear();
        bootlogRecords.clear();
        orders.clear();
        payReports.clear();
        deviceTokens.clear();
        friendAdds.clear();
        referrerPosts.clear();
        uploadedFiles.clear();
        reportIntervalDays = 0;
        users.clear();
        usersByAccessToken.clear();
        facebookTokens.clear();
        smsCodes.clear();
        lastSmsCodes.clear();
        captchas.clear();
        captchaDemands.clear();
        failures.clear();
        pendingUploads.clear();
        lastCaptchaCode = null;
        refuseNextOrderMessage = null;
        nextUserId = 100001;
        orderCount = 0;
        products = new JSONArray();
        products.put(json("Price", "0.99", "Sid", "1", "ProductId", "com.dallalia.coins.tier1"));
        products.put(json("Price", "4.99", "Sid", "2", "ProductId", "com.dallalia.coins.tier5"));
        products.put(json("Price", "9.99", "Sid", "3", "ProductId", "com.dallalia.coins.tier10"));
    }

    // ---- Public steering and reading ----

    /** The next request on path (e.g. "api/order/notify") gets this HTTP status and no JSON. */
    public void failNext(String path, int httpStatus) {
        failNext(path, httpStatus, 1);
    }

    /** The next times requests on path get this HTTP status. */
    public synchronized void failNext(String path, int httpStatus, int times) {
        failures.put(pathKey(path), new int[]{httpStatus, times});
    }

    /**
     * The next login, register or SMS request for this mobile, user id, Facebook OpenID or device
     * id ("*" for any) is answered once with the captcha-needed status (20120, or 20234 for
     * Register/Register). A request that carries CodeID/VerifyCode always has them checked.
     */
    public synchronized void requireCaptcha(String mobileOrUserId) {
        captchaDemands.add(mobileOrUserId);
    }

    /** The digits of the last picture captcha handed out by User/VaildCode, or null. */
    public synchronized String lastCaptchaCode() {
        return lastCaptchaCode;
    }

    /** The last SMS code "sent" to this mobile (as the client sends it, e.g. "+919876543210"), or null. */
    public synchronized String smsCode(String mobile) {
        return lastSmsCodes.get(mobile);
    }

    /** Makes Facebook confirm this OpenID with this access token; unknown pairs get 20126. */
    public synchronized void acceptFacebookToken(String openId, String accessToken) {
        facebookTokens.put(openId, accessToken);
    }

    public synchronized User user(int id) {
        return users.get(id);
    }

    public synchronized User userByMobile(String mobile) {
        for (User user : users.values()) {
            if (!mobile.isEmpty() && mobile.equals(user.mobile)) {
                return user;
            }
        }
        return null;
    }

    public synchronized User userByFacebookId(String openId) {
        for (User user : users.values()) {
            if (openId.equals(user.facebookId)) {
                return user;
            }
        }
        return null;
    }

    public synchronized JSONObject order(String orderNo) {
        for (JSONObject order : orders) {
            if (order.optString("order_no").equals(orderNo)) {
                return order;
            }
        }
        return null;
    }

    /** The next api/order/create answers result_code 0 with this result_msg. */
    public synchronized void refuseNextOrder(String message) {
        refuseNextOrderMessage = message;
    }

    /** The store product list of api/googleid/getlist: objects with Price, Sid and ProductId. */
    public synchronized void setProducts(JSONArray productList) {
        products = productList;
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.toLowerCase(Locale.ROOT);
            if (host.indexOf(':') >= 0) {
                host = host.substring(0, host.indexOf(':'));
            }
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            requestLog.add(method + " " + host + path);
            byte[] body = readAll(exchange.getRequestBody());
            Reply reply;
            synchronized (this) {
                Integer failure = takeFailure(pathKey(path));
                if (failure != null) {
                    reply = Reply.plain(failure, "failure asked for by the test");
                } else {
                    reply = route(host, path, method, body, cookiesOf(exchange), exchange.getRequestURI().getRawQuery());
                }
            }
            send(exchange, reply);
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, Reply.plain(500, String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private void send(HttpExchange exchange, Reply reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        if (reply.cookie != null) {
            exchange.getResponseHeaders().add("Set-Cookie", reply.cookie);
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(reply.body);
            out.close();
        }
    }

    private Integer takeFailure(String key) {
        int[] failure = failures.get(key);
        if (failure == null) {
            return null;
        }
        if (--failure[1] <= 0) {
            failures.remove(key);
        }
        return failure[0];
    }

    private Reply route(String host, String path, String method, byte[] body, Map<String, String> cookies, String query) throws Exception {
        String key = pathKey(path);
        User user = userOf(cookies);
        if (key.startsWith("put/") || key.startsWith("files/")) {
            if (!host.equals(UPLOAD_HOST)) {
                return Reply.plain(404, "no such path on " + host);
            }
            if (key.startsWith("put/") && method.equals("PUT")) {
                return storeUpload(key.substring(4), body);
            }
            if (key.startsWith("files/") && method.equals("GET")) {
                return serveFile(path);
            }
            return Reply.plain(405, "method not allowed");
        }
        String expectedHost = hostOf(key);
        if (expectedHost == null || !(host.equals(expectedHost)
                || (expectedHost.equals(PAY_HOST) && host.equals(BANK_HOST)))) {
            return Reply.plain(404, "no such path on " + host);
        }
        boolean get = key.equals("user/vaildcode") || key.equals("api/googleid/getlist")
                || key.equals("api/cloudfds/generateuploadinfo");
        if (!method.equals(get ? "GET" : "POST")) {
            return Reply.plain(405, "method not allowed");
        }
        String text = new String(body, StandardCharsets.UTF_8);
        switch (key) {
            case "login/authorize":
                return login(new JSONObject(text), user);
            case "register/register":
                return Reply.json(register(new JSONObject(text)));
            case "user/vaildcode":
                return Reply.json(newCaptcha());
            case "user/sendloginorregistersmscode":
            case "user/sendsmscode":
                return Reply.json(sendSms(new JSONObject(text), key.equals("user/sendsmscode")));
            case "user/bindmobile":
            case "user/registermobile":
                return Reply.json(bindMobile(new JSONObject(text), user));
            case "user/updateheadurl":
                return Reply.json(updateHeadUrl(new JSONObject(text), user));
            case "user/iscanupdatenickname":
                return Reply.json(user == null ? notLoggedIn() : user.nickNameChangesLeft > 0 ? ok(true)
                        : failure(20301, "The nickname can not be changed any more"));
            case "user/updatenickname":
                return Reply.json(updateNickName(new JSONObject(text), user));
            case "thirduser/get":
                return Reply.json(thirdUserGet(new JSONObject(text), user));
            case "thirduser/update":
                return Reply.json(thirdUserUpdate(new JSONObject(text), user));
            case "thirduser/bind":
                return Reply.json(thirdUserBind(new JSONObject(text), user));
            case "thirduser/boundinfo":
                return Reply.json(boundInfo(new JSONArray(text), user));
            case "api/decive/token":
                return Reply.json(deviceToken(new JSONObject(text), user));
            case "api/friend/addbyfb":
                return Reply.json(addFacebookFriend(new JSONObject(text)));
            case "api/googleid/getlist":
                return Reply.json(query(query).optString("AppID").isEmpty() ? failure(1, "AppID is missing") : ok(products));
            case "api/referrer/post":
                return Reply.json(referrer(new JSONObject(text)));
            case "api/report/bootlog":
                return Reply.json(bootlog(new JSONObject(text)));
            case "api/order/create":
                return Reply.json(createOrder(form(text), host));
            case "api/order/notify":
                return Reply.json(payReport(form(text), host));
            case "api/cloudfds/generateuploadinfo":
                return Reply.json(uploadInfo(query(query), user));
            default:
                return Reply.plain(404, "no such path");
        }
    }

    private static String hostOf(String key) {
        switch (key) {
            case "login/authorize":
            case "register/register":
            case "user/vaildcode":
            case "user/sendloginorregistersmscode":
            case "user/sendsmscode":
            case "user/bindmobile":
            case "user/registermobile":
            case "user/updateheadurl":
            case "user/iscanupdatenickname":
            case "user/updatenickname":
            case "thirduser/get":
            case "thirduser/update":
            case "thirduser/bind":
            case "thirduser/boundinfo":
                return USER_HOST;
            case "api/decive/token":
                return MESSAGE_HOST;
            case "api/friend/addbyfb":
                return FRIEND_HOST;
            case "api/googleid/getlist":
                return SYSPAY_HOST;
            case "api/referrer/post":
                return PROMOTION_HOST;
            case "api/report/bootlog":
                return REPORT_HOST;
            case "api/order/create":
            case "api/order/notify":
                return PAY_HOST;
            case "api/cloudfds/generateuploadinfo":
                return UPLOAD_HOST;
            default:
                return null;
        }
    }

    // ---- User service ----

    private Reply login(JSONObject request, User cookieUser) {
        JSONObject third = object(request, "OAuthInfo");
        if (third == null) {
            third = object(request, "ThirdAuthInfo");
        }
        String mobile = text(request, "mobile");
        JSONObject refused = checkCaptcha(request, LOGIN_CAPTCHA, text(request, "UserID"), mobile,
                third == null ? "" : text(third, "OpenID"));
        if (refused != null) {
            return Reply.json(refused);
        }
        if (third != null) {
            String openId = text(third, "OpenID");
            if (!facebookConfirms(openId, text(third, "AccessToken"))) {
                return Reply.json(failure(THIRD_TOKEN_INVALID, "The third-party token is not valid"));
            }
            User user = userByFacebookId(openId);
            boolean isNew = false;
            if (user == null) {
                if (number(request, "UpdateFromGuest") != 0 && cookieUser != null && cookieUser.guest && cookieUser.facebookId == null) {
                    user = cookieUser;
                } else {
                    user = newUser("");
                    user.nickName = "Player" + user.id;
                    isNew = true;
                }
                user.guest = false;
                user.facebookId = openId;
                user.thirdUserType = (int) number(third, "UserType");
            }
            return loggedIn(user, isNew);
        }
        if (!mobile.isEmpty()) {
            JSONObject wrongCode = checkSms(mobile, text(request, "SmsCode"), 20123, 20117);
            if (wrongCode != null) {
                return Reply.json(wrongCode);
            }
            User user = userByMobile(mobile);
            if (user == null) {
                return Reply.json(failure(30109, "This mobile number is not registered"));
            }
            return loggedIn(user, false);
        }
        String password = text(request, "Password");
        if (!password.isEmpty()) {
            User user = users.get((int) number(request, "UserID"));
            if (user == null) {
                return Reply.json(failure(USER_TOKEN_INVALID, "The user is unknown or the login token has expired"));
            }
            if (!user.accepts(password)) {
                return Reply.json(failure(20102, "Wrong user id or password"));
            }
            return loggedIn(user, false);
        }
        // No credentials at all: the guest account of this device, made on its first login.
        String deviceId = text(request, "DeviceID");
        if (deviceId.isEmpty()) {
            return Reply.json(failure(20101, "No user id, password, mobile or device id"));
        }
        for (User user : users.values()) {
            if (user.guest && deviceId.equals(user.deviceId)) {
                return loggedIn(user, false);
            }
        }
        User guest = newUser("");
        guest.nickName = "Guest" + guest.id;
        guest.guest = true;
        guest.deviceId = deviceId;
        return loggedIn(guest, true);
    }

    private Reply loggedIn(User user, boolean isNew) {
        String accessToken = token();
        String loginToken = token();
        user.accessTokens.add(accessToken);
        user.loginTokens.add(loginToken);
        usersByAccessToken.put(accessToken, user);
        JSONObject userInfo = json("ID", user.id, "NickName", user.nickName, "HeadUrl", user.headUrl,
                "Sex", user.sex, "HandPhone", user.mobile);
        Reply reply = Reply.json(ok(json("UserID", user.id, "AccessToken", accessToken, "LoginToken", loginToken,
                "IsNewUser", isNew, "UserInfo", userInfo)));
        reply.cookie = "CF_Token=" + accessToken + "; Path=/; HttpOnly";
        return reply;
    }

    private JSONObject register(JSONObject request) {
        String mobile = text(request, "mobile");
        JSONObject refused = checkCaptcha(request, REGISTER_CAPTCHA, mobile, text(request, "DeviceID"));
        if (refused != null) {
            return refused;
        }
        User user;
        if (!mobile.isEmpty()) {
            JSONObject wrongCode = checkSms(mobile, text(request, "SmsCode"), 20226, 20213);
            if (wrongCode != null) {
                return wrongCode;
            }
            if (userByMobile(mobile) != null) {
                return failure(30108, "This mobile number is already bound");
            }
            user = newUser("");
            user.nickName = "User" + user.id;
            user.mobile = mobile;
        } else {
            if (number(request, "UserType") != 256) {
                return failure(20201, "Unknown user type");
            }
            if (text(request, "NickName").isEmpty()) {
                return failure(20202, "A nickname is needed");
            }
            user = newUser(text(request, "NickName"));
            user.headUrl = text(request, "HeadUrl");
            user.sex = (int) number(request, "Sex");
            user.guest = true;
        }
        user.deviceId = text(request, "DeviceID");
        user.password = token().substring(0, 16);
        return ok(json("UserID", user.id, "LoginToken", "###" + user.password + "###"));
    }

    private JSONObject newCaptcha() {
        String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        String codeId = UUID.randomUUID().toString();
        captchas.put(codeId, code);
        lastCaptchaCode = code;
        return ok(json("CodeID", codeId, "VerifyCodeImage", CaptchaPicture.pngBase64(code, random)));
    }

    private JSONObject checkCaptcha(JSONObject request, int neededCode, String... keys) {
        String codeId = text(request, "CodeID");
        if (!codeId.isEmpty()) {
            String code = captchas.remove(codeId);
            if (code == null) {
                return failure(neededCode + 1, "The picture code has expired");
            }
            if (!code.equals(text(request, "VerifyCode"))) {
                return failure(neededCode + 2, "The picture code is wrong");
            }
            return null;
        }
        for (String key : keys) {
            if (!key.isEmpty() && captchaDemands.remove(key)) {
                return failure(neededCode, "Please enter the picture code");
            }
        }
        if (captchaDemands.remove("*")) {
            return failure(neededCode, "Please enter the picture code");
        }
        return null;
    }

    private JSONObject sendSms(JSONObject request, boolean forBinding) {
        String mobile = text(request, "mobile");
        if (!MOBILE.matcher(mobile).matches()) {
            return failure(30101, "This mobile number is not valid");
        }
        JSONObject refused = checkCaptcha(request, LOGIN_CAPTCHA, mobile);
        if (refused != null) {
            return refused;
        }
        boolean registered = userByMobile(mobile) != null;
        if (forBinding && number(request, "verifyCodeType") == 16 && registered) {
            return failure(30108, "This mobile number is already bound");
        }
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        smsCodes.put(mobile, new SentSms(code, System.currentTimeMillis()));
        lastSmsCodes.put(mobile, code);
        return ok(json("IsOpenMobileLogin", registered));
    }

    private JSONObject checkSms(String mobile, String code, int wrongCode, int expiredCode) {
        SentSms sent = smsCodes.get(mobile);
        if (sent == null || System.currentTimeMillis() - sent.sentAt > SMS_LIFETIME_MILLIS) {
            return failure(expiredCode, "The code has expired, please request a new one");
        }
        if (!sent.code.equals(code)) {
            return failure(wrongCode, "Wrong code");
        }
        smsCodes.remove(mobile);
        return null;
    }

    private JSONObject bindMobile(JSONObject request, User user) {
        if (user == null) {
            return notLoggedIn();
        }
        String mobile = text(request, "mobile");
        JSONObject wrongCode = checkSms(mobile, text(request, "SmsCode"), 31413, 20118);
        if (wrongCode != null) {
            return wrongCode;
        }
        if (!user.mobile.isEmpty()) {
            return failure(31901, "This account already has a mobile number");
        }
        if (userByMobile(mobile) != null) {
            return failure(31902, "This mobile number belongs to another account");
        }
        user.mobile = mobile;
        return ok(json("HandPhone", mobile));
    }

    private JSONObject updateHeadUrl(JSONObject request, User user) {
        if (user == null) {
            return notLoggedIn();
        }
        String headUrl = text(request, "HeadUrl");
        if (headUrl.isEmpty()) {
            return failure(20303, "The head url is empty");
        }
        user.headUrl = headUrl;
        return ok(headUrl);
    }

    private JSONObject updateNickName(JSONObject request, User user) {
        if (user == null) {
            return notLoggedIn();
        }
        String nickName = text(request, "NickName").trim();
        if (nickName.isEmpty()) {
            return failure(20302, "The nickname is empty");
        }
        if (user.nickNameChangesLeft <= 0) {
            return failure(20301, "The nickname can not be changed any more");
        }
        user.nickName = nickName;
        user.nickNameChangesLeft--;
        return ok(user.nickNameChangesLeft > 0);
    }

    private JSONObject thirdUserGet(JSONObject request, User user) {
        if (user == null) {
            return notLoggedIn();
        }
        if (user.facebookId == null) {
            return failure(20401, "No third-party account is bound");
        }
        return ok(json("UserID", user.id, "OpenID", user.facebookId, "UserType", user.thirdUserType,
                "PartnerAppID", text(request, "PartnerAppID"), "NickName", user.nickName, "HeadUrl", user.headUrl));
    }

    private JSONObject thirdUserUpdate(JSONObject request, User user) {
        if (user == null) {
            return notLoggedIn();
        }
        JSONObject oauth = object(request, "OAuthInfo");
        if (oauth == null || !facebookConfirms(text(oauth, "OpenID"), text(oauth, "AccessToken"))) {
            return failure(THIRD_TOKEN_INVALID, "The third-party token is not valid");
        }
        if (!text(oauth, "OpenID").equals(user.facebookId)) {
            return failure(20402, "This third-party account is not bound to the user");
        }
        user.thirdInfo = oauth;
        return ok(null);
    }

    private JSONObject thirdUserBind(JSONObject request, User user) {
        JSONObject oauth = object(request, "OAuthInfo");
        if (user == null || oauth == null || number(oauth, "UserID") != user.id) {
            return notLoggedIn();
        }
        String openId = text(oauth, "OpenID");
        if (!facebookConfirms(openId, text(oauth, "AccessToken"))) {
            return failure(THIRD_TOKEN_INVALID, "The third-party token is not valid");
        }
        User owner = userByFacebookId(openId);
        if (owner != null && owner != user) {
            return failure(20403, "This third-party account is bound to another user");
        }
        if (user.facebookId != null && !user.facebookId.equals(openId)) {
            return failure(20404, "This user is bound to another third-party account");
        }
        user.facebookId = openId;
        user.thirdUserType = (int) number(oauth, "UserType");
        user.guest = false;
        return ok(json("UserID", user.id));
    }

    private JSONObject boundInfo(JSONArray request, User user) throws JSONException {
        if (user == null) {
            return notLoggedIn();
        }
        JSONArray answer = new JSONArray();
        for (int i = 0; i < request.length(); i++) {
            JSONObject asked = request.getJSONObject(i);
            int userType = (int) number(asked, "UserType");
            answer.put(json("PartnerAppID", text(asked, "PartnerAppID"), "UserType", userType,
                    "IsBindThirdAccount", user.facebookId != null && user.thirdUserType == userType));
        }
        return ok(answer);
    }

    private JSONObject deviceToken(JSONObject request, User user) {
        if (user == null) {
            return notLoggedIn();
        }
        String deviceToken = text(request, "deviceToken");
        if (deviceToken.isEmpty()) {
            return failure(1, "deviceToken is empty");
        }
        deviceTokens.add(json("UserID", user.id, "deviceToken", deviceToken));
        return ok(null);
    }

    private JSONObject addFacebookFriend(JSONObject request) {
        String openId = text(request, "OpenID");
        if (!facebookConfirms(openId, text(request, "AccessToken"))) {
            return failure(THIRD_TOKEN_INVALID, "The third-party token is not valid");
        }
        User user = users.get((int) number(request, "UserID"));
        if (user == null || !openId.equals(user.facebookId)) {
            return failure(20402, "This third-party account is not bound to the user");
        }
        friendAdds.add(request);
        return ok(null);
    }

    private boolean facebookConfirms(String openId, String accessToken) {
        // A token is confirmed only when it is non-empty and equals the one stored for this OpenID
        // by acceptFacebookToken, so an empty OpenID or token always fails. No request goes to
        // Facebook, unlike a real check, where Facebook's servers decide whether an access token
        // is valid for the user.
        return !openId.isEmpty() && !accessToken.isEmpty() && accessToken.equals(facebookTokens.get(openId));
    }

    // ---- Promotion and report services ----

    private JSONObject referrer(JSONObject request) {
        JSONObject client = object(request, "ClientInfo");
        if (client == null) {
            return failure(1, "ClientInfo is missing");
        }
        String clientJson = "{\"UserId\":" + number(client, "UserId")
                + ",\"DeviceId\":\"" + text(client, "DeviceId") + "\""
                + ",\"PackageName\":\"" + text(client, "PackageName") + "\""
                + ",\"Version\":\"" + text(client, "Version") + "\""
                + ",\"MainGameId\":" + number(client, "MainGameId")
                + ",\"GameCode\":\"" + text(client, "GameCode") + "\"}";
        String signed = clientJson + "|" + text(request, "InstallBeginTimestamp") + "|" + text(request, "Referrer")
                + "|" + text(request, "ReferrerClickTimestamp") + "|" + text(request, "TimeStamp");
        if (!md5(signed).equals(text(request, "Sign"))) {
            return failure(2, "Sign error");
        }
        referrerPosts.add(request);
        return ok(null);
    }

    private JSONObject bootlog(JSONObject request) throws JSONException {
        JSONArray content = request.optJSONArray("Content");
        if (content == null || content.length() == 0) {
            return failure(1, "Content is empty");
        }
        StringBuilder signed = new StringBuilder();
        List<JSONObject> records = new ArrayList<>();
        for (int i = 0; i < content.length(); i++) {
            String encoded = content.getString(i);
            if (i > 0) {
                signed.append('|');
            }
            signed.append(encoded);
            records.add(new JSONObject(new String(Base64.getMimeDecoder().decode(encoded), StandardCharsets.UTF_8)));
        }
        if (!md5(signed.toString()).equals(request.optString("Sign"))) {
            return failure(2, "Sign error");
        }
        bootlogRecords.addAll(records);
        return ok(json("ReportIntervalDays", reportIntervalDays));
    }

    // ---- Pay proxies and pay config ----

    private JSONObject createOrder(JSONObject form, String host) throws JSONException {
        if (refuseNextOrderMessage != null) {
            String message = refuseNextOrderMessage;
            refuseNextOrderMessage = null;
            return json("data", json("result_code", 0, "result_msg", message));
        }
        if (users.get((int) number(form, "user_id")) == null) {
            return json("data", json("result_code", 0, "result_msg", "Unknown user"));
        }
        if (text(form, "Product_Price").isEmpty()) {
            return json("data", json("result_code", 0, "result_msg", "Product_Price is missing"));
        }
        orderCount++;
        String orderNo = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date())
                + String.format(Locale.ROOT, "%06d", orderCount);
        String storeProductId = storeProductId(text(form, "Product_Price"));
        JSONObject order = new JSONObject(form.toString());
        order.put("order_no", orderNo);
        order.put("host", host);
        order.put("store_product_id", storeProductId);
        order.put("reports", new JSONArray());
        orders.add(order);
        return json("data", json("result_code", 1, "order_no", orderNo,
                "ext_info", json("res_client_store_product_id", storeProductId), "result_msg", "ok"));
    }

    private String storeProductId(String price) {
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            if (product != null && price.equals(product.optString("Price"))) {
                return product.optString("ProductId");
            }
        }
        return "";
    }

    private JSONObject payReport(JSONObject form, String host) throws JSONException {
        form.put("host", host);
        payReports.add(form);
        JSONObject order = order(text(form, "order_no"));
        if (order == null) {
            return json("data", json("result_code", 0, "result_msg", "Unknown order"));
        }
        if (!text(form, "app_client_id").equals(order.optString("Client_Id"))) {
            return json("data", json("result_code", 0, "result_msg", "The client id does not match the order"));
        }
        order.getJSONArray("reports").put(form);
        order.put("client_pay_status", text(form, "client_pay_status"));
        return json("data", json("result_code", 1));
    }

    // ---- Upload service ----

    private JSONObject uploadInfo(JSONObject query, User user) {
        if (user == null) {
            return json("StateCode", USER_TOKEN_INVALID, "Message", "Not logged in");
        }
        String bucket = query.optString("BucketName");
        String path = query.optString("Path");
        String suffix = query.optString("Suffix");
        if (bucket.isEmpty() || path.isEmpty() || suffix.isEmpty()) {
            return json("StateCode", 1, "Message", "BucketName, Path and Suffix are needed");
        }
        String key = token();
        String fileUrl = UPLOAD_BASE + "/files/" + path + token() + "." + suffix;
        pendingUploads.put(key, fileUrl);
        return json("StateCode", 0, "Data", json("PreSignedUrl", UPLOAD_BASE + "/put/" + key, "FileUrl", fileUrl));
    }

    private Reply storeUpload(String key, byte[] body) {
        String fileUrl = pendingUploads.remove(key);
        if (fileUrl == null) {
            return Reply.plain(403, "Unknown or used upload key");
        }
        uploadedFiles.put(fileUrl, body);
        return Reply.plain(200, "");
    }

    private Reply serveFile(String path) {
        byte[] bytes = uploadedFiles.get(UPLOAD_BASE + path);
        if (bytes == null) {
            return Reply.plain(404, "No such file");
        }
        Reply reply = new Reply();
        String type = URLConnection.guessContentTypeFromName(path);
        reply.contentType = type == null ? "application/octet-stream" : type;
        reply.body = bytes;
        return reply;
    }

    // ---- Helpers ----

    private User newUser(String nickName) {
        User user = new User(nextUserId++, nickName);
        users.put(user.id, user);
        return user;
    }

    private User userOf(Map<String, String> cookies) {
        User user = usersByAccessToken.get(cookies.get("CF_AccessToken"));
        if (user == null) {
            user = usersByAccessToken.get(cookies.get("CF_Token"));
        }
        String userId = cookies.get("CF_UserID");
        if (user != null && userId != null && !userId.equals(String.valueOf(user.id))) {
            return null;
        }
        return user;
    }

    private static Map<String, String> cookiesOf(HttpExchange exchange) {
        Map<String, String> cookies = new HashMap<>();
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers == null) {
            return cookies;
        }
        for (String header : headers) {
            for (String pair : header.split(";")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    cookies.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
                }
            }
        }
        return cookies;
    }

    private static String pathKey(String path) {
        String key = path.startsWith("/") ? path.substring(1) : path;
        return key.toLowerCase(Locale.ROOT);
    }

    private static JSONObject notLoggedIn() {
        return failure(USER_TOKEN_INVALID, "Not logged in, or the access token has expired");
    }

    private static JSONObject ok(Object data) {
        return json("StatusCode", 0, "Message", "", "Data", data == null ? JSONObject.NULL : data);
    }

    private static JSONObject failure(int statusCode, String message) {
        return json("StatusCode", statusCode, "Message", message, "Data", JSONObject.NULL);
    }

    static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    /** The value under name, matching the key without regard to case (the client mixes AppId and AppID). */
    private static Object field(JSONObject object, String name) {
        if (object == null) {
            return null;
        }
        if (object.has(name)) {
            return object.opt(name);
        }
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equalsIgnoreCase(name)) {
                return object.opt(key);
            }
        }
        return null;
    }

    private static String text(JSONObject object, String name) {
        Object value = field(object, name);
        return value == null || value == JSONObject.NULL ? "" : value.toString();
    }

    private static long number(JSONObject object, String name) {
        try {
            return Long.parseLong(text(object, name).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JSONObject object(JSONObject object, String name) {
        Object value = field(object, name);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    private static JSONObject form(String body) throws Exception {
        JSONObject object = new JSONObject();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                object.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return object;
    }

    private static JSONObject query(String rawQuery) throws Exception {
        return form(rawQuery == null ? "" : rawQuery);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Lower-case hex MD5 of the UTF-8 text, as the client signs. */
    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
