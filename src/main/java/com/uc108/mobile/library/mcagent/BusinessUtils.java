/*
 * Gathers the launch, deep-link and install-referrer data a game starts with and passes it to
 * native game code; it also resolves storage directories, signs share links and switches server
 * environments in debug builds. init runs once MCAgent.activity is set. It fills the shared
 * sBundle from the launch intent, loads channel ids from an asset, and for most package names asks
 * Firebase Dynamic Links and the Play Install Referrer service for a link. Links that are found
 * are written into sBundle by setMLinkLaunchParam and sent to native code on the GL thread through
 * nativeOnMLinkNotify; getLaunchParamInfo reads sBundle back. Referrer userdata waits in a static
 * field until notifyReferrerUserdata sees MCAgent.nativeInited, and onNewIntent retries that
 * delivery. Directory getters pass their paths through checkPath, which returns an empty string
 * when a folder cannot be made writable, so callers can fall back to another location.
 */
package com.uc108.mobile.library.mcagent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.dallalia.sdk.DallaliaSDKManager;
import com.dallalia.sdk.core.RequestHelper;
import com.dallalia.sdk.utils.DallaliaUserUtils;
import com.dallalia.sdk.utils.PackageUtilsInCommon;
import com.dallalia.sdk.utils.SharedPreferencesHelper;
import com.dallalia.sdk.utils.StreamUtil;
import com.dallalia.sdk.utils.StringUtils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.uc108.mobile.library.mcagent.struct.LaunchParamInfo;
import com.uc108.mobile.mdevicebase.Identification;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.cocos2dx.plugin.InterfaceAnalytics;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 业务工具,包含业务接入项、方法
 */
public class BusinessUtils {

    private static final String TAG = "BusinessUtils";

    //升级包下载目录
    private static final String UPDATE_DIR = "/Update/";
    /**
     * Subfolder of the private files directory that getCommonDirectory uses when external storage
     * gives no usable path.
     */
    private static final String DALLALIA_DIR = "/dallalia/";

    /**
     * Hidden folder, because of its leading dot, under the private files directory;
     * getCloakroomDirectory returns it.
     */
    private static final String CLOAKROOM_FOLDERNAME = "/.Cloakroom/";

    //MLink Notify Type
    private static final int MLINK_NOTIFICATION_SHARED = 1;

    /**
     * Launch parameters shared by init, setPushLaunchParam, setMLinkLaunchParam and
     * getLaunchParamInfo. Null means no launch data. onDestroy and cleanLaunchParam reset it to
     * null, so the next link starts from fresh defaults.
     */
    private static Bundle sBundle;

    /**
     * Both are filled by loadChannelConfig. They stay empty if neither config asset opens, and
     * optString also leaves them empty when a key is absent.
     */
    private static String pay_channel_id = "";
    private static String recommander_id = "";

    /**
     * Latched from DeviceUtils.gameDebugMode in init. While it is false, isGameDebugMode,
     * getEnvironment and setEnvironment ignore the stored DebugConfig override.
     */
    private static boolean originEnvironment = false;

    /**
     * 获取私有目录
     *
     * @return
     */
    private static String getWritablePath() {
        // Returns an empty string before MCAgent.activity is set, so callers that append a folder
        // name then get a path starting at the root, for example getOldUpdateDirectory gives
        // "/Update/".
        if (MCAgent.activity == null) {
            return "";
        }
        return MCAgent.activity.getFilesDir().getAbsolutePath();
    }

    /**
     * 检查目录路径
     *
     * @param txPath
     * @return
     */
    private static String checkPath(String txPath) {
        // Returns the same path when the directory exists and is writable or can be created;
        // otherwise it returns an empty string, which callers test with isEmpty to choose a
        // fallback.
        boolean bSuccess = true;
        File dir = new File(txPath);
        if (dir.exists()) {
            if (dir.canWrite()) {
                bSuccess = true;
            } else {
                bSuccess = false;
            }
        } else {
            // mkdir creates only the last path segment; mkdirs is tried next for the case where
            // parent folders are missing too.
            bSuccess = (dir.mkdir()) ? true : dir.mkdirs();
        }
        return (bSuccess) ? txPath : "";
    }

    /**
     * Handles an intent delivered to a running activity. A plain data URI is forwarded to native
     * code at once, then the same intent is checked for a Firebase dynamic link, and finally any
     * referrer userdata still pending is flushed.
     */
    public static void onNewIntent(Intent intent) {
        final Uri data = intent.getData();
        if (data != null) {
            // Native callbacks run on the GL thread here; data is final so the runnable can
            // capture it.
            MCAgent.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeOnMLinkNotify(MLINK_NOTIFICATION_SHARED, "", data.toString());
                }
            });
        }

        getDynamicLink(intent);
        // Retries delivery of referrer userdata that arrived before native code was initialised.
        notifyReferrerUserdata();
    }

    /**
     * Requires MCAgent.activity to be set, since its intent and context are read directly with no
     * fallback.
     */
    public static void init() {
        Activity activity = MCAgent.activity;
        // Read once here; a later change in DeviceUtils is not seen until init runs again.
        originEnvironment = DeviceUtils.gameDebugMode();

        //获取扩展参数
        sBundle = activity.getIntent().getExtras();
        // A data URI takes priority and becomes the link launch content. Only when there is none
        // is a push message id in the extras treated as a push launch.
        Uri uri = activity.getIntent().getData();
        if ( uri!= null) {
            setMLinkLaunchParam(uri);
        } else if (sBundle != null && sBundle.containsKey("google.message_id")) {
            setPushLaunchParam();
        }
        // Logs after setMLinkLaunchParam or setPushLaunchParam may already have added or replaced
        // keys.
        logBundle(sBundle);

        //初始化推荐人，支付渠道
        loadChannelConfig(activity.getApplicationContext());

        //处理动态链接 和 Install Referrer
        if( !activity.getApplicationContext().getPackageName().contains(".aha") && !activity.getApplicationContext().getPackageName().contains(".palm") ) {
            // Skipped for package names containing either excluded segment, so those builds never
            // query Firebase or the referrer service.
            getDynamicLink(activity.getIntent());
            dealInstallReferrer();
        }

        //检查旧版本更新目录的文件
        checkOldUpdateDirectory();
    }

    /**
     * Prefers ApkConfig.json and falls back to ChannelConfig.json only when the first cannot be
     * opened. A file that opens but fails to parse does not trigger the fallback; the ids simply
     * stay as they were.
     */
    private static void loadChannelConfig(Context context) {
        InputStream ins = null;
        try {
            ins = context.getAssets().open("ApkConfig.json");
        } catch (Exception e) {
            try {
                ins = context.getAssets().open("ChannelConfig.json");
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        }
        try {
            // optString gives an empty string for a missing key, so one absent key does not block
            // reading the other.
            JSONObject jObj = new JSONObject(StreamUtil.inputStream2String(ins));
            recommander_id = jObj.optString("recommander_id");
            pay_channel_id = jObj.optString("pay_channel_id");
            ins.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * URL-decoded form of the last referrer, exposed by getReferrerAlldata; it is empty until
     * handleReferrerData runs.
     */
    private static String referrerAlldata = "";
    /**
     * Stores the decoded referrer, extracts its userdata parameter for native delivery, and
     * persists the raw string. dealInstallReferrer can then replay it on later launches without
     * contacting the referrer service.
     */
    static void handleReferrerData(String referrer){
        Log.d(TAG, "referrer:" + referrer);
        String alldata = referrer;
        try{
            // If decoding throws, alldata keeps the raw referrer unchanged.
            alldata = URLDecoder.decode(referrer, "utf-8");
        }catch (Exception e){
            e.printStackTrace();
        }
        setReferrerAlldata(alldata);

        // A Play referrer is a bare query string; its userdata is read before any decoding
        Uri uri = Uri.parse("?" + referrer);
        // getQueryParameter removes one layer of escaping; for example a referrer
        // "utm_source=ludoinvite&userdata=abc%3D1" yields userdata "abc=1".
        String userdata = uri.getQueryParameter("userdata");
        if (userdata != null && !userdata.isEmpty()){
            setReferrerUserdata(userdata);
        }

        // The file name "referrer" and key "data" match those dealInstallReferrer reads, so a
        // stored value short-circuits the service call on the next start.
        SharedPreferences preferences = DallaliaSDKManager.getInstance().getApplicationContext().getSharedPreferences("referrer", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("data", referrer);
        editor.apply();
    }

    /**
     * Created lazily and reused across calls, including the restart triggered by
     * onInstallReferrerServiceDisconnected.
     */
    private static InstallReferrerClient referrerClient = null;
    /**
     * A cached referrer is handled straight from preferences and the method returns.
     * postReferrerToServer is therefore only reached on the service path, when no referrer has
     * been stored yet.
     */
    private static void dealInstallReferrer(){
        //1、从本地存储中获取 referrer，如果有则直接处理
        String referrer = SharedPreferencesHelper.getInstance().getSharedString("referrer","data","");
        if (!referrer.isEmpty()){
            handleReferrerData(referrer);
            return;
        }

        //2、客户端获取referrer，处理并保存到本地
        if (referrerClient == null){
            // Built with the activity as context, so MCAgent.activity must already be set.
            referrerClient = InstallReferrerClient.newBuilder(MCAgent.activity).build();
        }
        // When the client is already connected nothing is started, which avoids a second
        // concurrent connection.
        if ( !referrerClient.isReady()){
            try{
				referrerClient.startConnection(new InstallReferrerStateListener() {
					@Override
					public void onInstallReferrerSetupFinished(int responseCode) {
						// Only an OK response reads the referrer; any other code falls through to
						// endConnection with nothing stored or sent.
						switch (responseCode) {
							case InstallReferrerClient.InstallReferrerResponse.OK:
								try {
									ReferrerDetails response = referrerClient.getInstallReferrer();
									String referrer = response.getInstallReferrer();
									// Handled before the upload, so userdata reaches native code
									// and the cache even if building or sending the request fails.
									handleReferrerData(referrer);
									//上传referrer到我们的服务器
									long clickTimestamp = response.getReferrerClickTimestampSeconds();
									long installBeginTimestamp = response.getInstallBeginTimestampSeconds();
									// Both timestamps come from the referrer API in seconds,
									// unlike the millisecond TimeStamp added in
									// postReferrerToServer.
									postReferrerToServer(referrer,installBeginTimestamp,clickTimestamp);
								}catch (Exception e){
									e.printStackTrace();
								}
								break;
						}
						// Ends the connection for every response code once the callback is done
						// with it.
						referrerClient.endConnection();
					}
					
					// On disconnect the whole flow restarts; the cache check runs first, so a
					// referrer already stored is handled from preferences instead of reconnecting.
					@Override
					public void onInstallReferrerServiceDisconnected() {
						// Start over and reconnect
						dealInstallReferrer();
					}
				});
			}catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a JSON body with client info, the raw referrer, the current time and both referrer
     * timestamps, adds an MD5 signature, and posts it to the referrer host supplied by
     * RequestHelper.
     */
    static void postReferrerToServer(String referrer, long installBeginTimestamp, long referrerClickTimestamp){
        JSONObject object = new JSONObject();
        try {
            JSONObject client = new JSONObject();
            client.put("UserId", 0);
            client.put("DeviceId", DeviceUtils.getNewDeviceID());
            client.put("PackageName", getPackageName());
            client.put("Version", PackageUtilsInCommon.getGameVersionName());
            // The game code derived from the package name selects MainGameId; for example package
            // "a.b.ludo.c" gives code "ludo" and id 1003.
            String gameCode = getGameCodeFromPackageName(client.getString("PackageName"));
            client.put("MainGameId", getMainGameId(gameCode));
            client.put("GameCode", gameCode);
            object.put("ClientInfo", client);
            object.put("Referrer", referrer);
            long time = System.currentTimeMillis();
            // Millisecond time; its string form read back from the object is the last part of the
            // signature input.
            object.put("TimeStamp", time);
            object.put("InstallBeginTimestamp", installBeginTimestamp);
            object.put("ReferrerClickTimestamp", referrerClickTimestamp);

            //签名：client对象的json与各字段拼接后的md5值
            String clientJson = "{\"UserId\":0"+
                    ",\"DeviceId\":\""+client.getString("DeviceId")+"\""+
                    ",\"PackageName\":\""+client.getString("PackageName")+"\""+
                    ",\"Version\":\""+client.getString("Version")+"\""+
                    ",\"MainGameId\":"+client.getInt("MainGameId")+
                    ",\"GameCode\":\""+client.getString("GameCode")+"\"}";

            // The signature input uses hand-built JSON text of the client object instead of
            // client.toString(), whose key order is unspecified, so field order and spacing stay
            // fixed. It is joined by "|" with install time, raw referrer, click time and request
            // time. Changing any field or its format changes Sign.
            String keyStr = clientJson+"|"+installBeginTimestamp+"|"+referrer+"|"+referrerClickTimestamp+"|"+object.getString("TimeStamp");

            object.put("Sign", StringUtils.MD5(keyStr));
        }catch (Exception e){
            e.printStackTrace();
        }

        String mURL = RequestHelper.getInstance().getPostReferrerHost();
        RequestHelper.getInstance().sendThirdPostJsonRequest(object,mURL);
    }

    /**
     * Maps a four-letter game code to a numeric id: 1001 to 1007 for the listed codes and 1000 for
     * any other code; for example "slot" gives 1004 and "abcd" gives 1000.
     */
    static int getMainGameId(String name){
        int mainId = 1000;
        switch (name){
            case "rumm":
                mainId = 1001;
                break;
            case "teen":
                mainId = 1002;
                break;
            case "ludo":
                mainId = 1003;
                break;
            case "slot":
                mainId = 1004;
                break;
            case "rmcb":
                mainId = 1005;
                break;
            case "poke":
                mainId = 1006;
                break;
            case "lukd":
                mainId = 1007;
                break;
        }
        return mainId;
    }

    /**
     * Asks Firebase Dynamic Links to resolve any dynamic link carried by the intent. On success
     * the deep link is recorded as launch content and forwarded to native code on the GL thread;
     * failures are only logged.
     */
    private static void getDynamicLink(Intent intent) {
        if (MCAgent.activity == null) {
            return;
        }
        Log.d(TAG, "getDynamicLink start");
        try {
            FirebaseAnalytics.getInstance(MCAgent.activity.getApplicationContext());
            FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
                .addOnSuccessListener(MCAgent.activity, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData data) {
                        Uri deepLink = null;
                        // data is null when the intent carries no dynamic link, and then nothing
                        // is forwarded.
                        if (data != null) {
                            deepLink = data.getLink();
                        }
                        if (deepLink != null) {
                            String link = "";
                            try{
                                link = deepLink.toString();
                            }catch (Exception e){
                                return;
                            }

                            Log.d(TAG, "getDynamicLink success. data: " + link);
                            // Becomes launch content only if sBundle has none yet; see
                            // setMLinkLaunchParam.
                            setMLinkLaunchParam(Uri.parse(link));
                            final String md = link;
                            MCAgent.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    nativeOnMLinkNotify(MLINK_NOTIFICATION_SHARED, "", md);
                                }
                            });
                        }
                    }
                })
                .addOnFailureListener(MCAgent.activity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w(TAG, "getDynamicLink:onFailure", e);
                    }
                });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Called only from init when the extras hold a push message id. Every extra is copied into
     * JSON before the new keys are written, so extra holds the original push payload without
     * source, content or the new extra.
     */
    private static void setPushLaunchParam() {
        try {
            JSONObject jsonObject = new JSONObject();
            for (String key : sBundle.keySet()) {
                jsonObject.put(key, sBundle.get(key));
            }
            // source is 3 on this path and 2 on the link path, letting readers of
            // getLaunchParamInfo tell the two apart.
            sBundle.putInt("source", 3);
            sBundle.putString("content", "google.message");
            sBundle.putString("extra", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Default link fields are created only when no bundle exists; a bundle taken from launch
     * extras keeps its own type and source. content is written only if absent, so the first link
     * seen stays until cleanLaunchParam or onDestroy clears sBundle.
     */
    private static void setMLinkLaunchParam(Uri uri) {
        //uri scheme
        try {
            if (sBundle == null) {
                sBundle = new Bundle();
                sBundle.putInt("type", 1);
                sBundle.putInt("subtype", 3);
                sBundle.putInt("source", 2);
                sBundle.putInt("destination", 2);
                sBundle.putString("extra", "");
            }
            if (sBundle.getString("content") == null) {
                sBundle.putString("content", uri.toString());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Checks only fields declared directly on the given class, not inherited ones, which is why
     * destroyLoadingDialog walks the superclasses itself.
     */
    private static boolean hasDeclaredField(Class<?> type, String name) {
        for (Field field : type.getDeclaredFields()) {
            if (field.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses MCAgent.appProtocol when it is set; otherwise reads a pluginCallback field from the
     * activity by reflection. The callback's onDestroyLoadingDialog then runs on the UI thread.
     */
    public static void destroyLoadingDialog() {
        if(MCAgent.activity == null){
            return;
        }

        Activity activity = MCAgent.activity;
        IPluginCallback callback = MCAgent.appProtocol;

        if (callback == null) {
            try {
                // The field is declared by the game activity's base class, not by the running subclass
                Class<?> type = activity.getClass();
                // Stops at the first class that declares the field, or at the top of the
                // hierarchy; if no class declares it, getDeclaredField throws and the method logs
                // and returns.
                while (type.getSuperclass() != null && !hasDeclaredField(type, "pluginCallback")) {
                    type = type.getSuperclass();
                }
                Field field = type.getDeclaredField("pluginCallback");
                field.setAccessible(true);
                callback = (IPluginCallback)field.get(activity);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "destroyLoadingDialog()#appProtocol==null");
                return;
            }
        }

        // Copied into a final local so the runnable can capture whichever callback was found.
        final IPluginCallback appProtocol = callback;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                appProtocol.onDestroyLoadingDialog();
            }
        });
    }

    /**
     * 获取 packagename
     *
     * @return
     */
    private static String getPackageName() {
        // Returns an empty string when the SDK context lookup throws.
        String packageName = "";
        try {
            // 获取android 包名
            packageName = DallaliaSDKManager.getInstance().getApplicationContext().getPackageName();
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            e.printStackTrace();
        }
        Log.d(TAG, "-----getPackageName:[" + packageName + "]-----");
        return packageName;
    }

    /**
     * Hashes ANDROID_ID, or the literal "NULL" when it is missing or the lookup throws. Whenever
     * MD5 is available the result is 32 uppercase hex characters, 16 digest bytes times two.
     */
    private static String getUUID(){
        String uid = "NULL";
        try {
            String androidId = Settings.Secure.getString(DallaliaSDKManager.getInstance().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            uid = (androidId != null) ? androidId : "NULL";
        }catch (Exception e){
            e.printStackTrace();
        }
        return md5(uid);
    }

    /**
     * Returns the input unchanged if an MD5 digest cannot be created.
     */
    private static String md5(String str) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        if (md != null) {
            md.update(str.getBytes(), 0, str.length());
            byte[] m = md.digest();// 加密
            return bytesToHex(m);
        } else {
            return str;
        }
    }

    /**
     * Builds uppercase hex two characters per byte; for example bytes {0x0A, 0xFF} give "0AFF".
     */
    private static String bytesToHex(byte[] bytes) {
        String result = new String();
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns a signed byte into 0 to 255, so byte -1 becomes 255 rather than a
            // negative number.
            int value = bytes[i] & 0xFF;
            // Values 0 to 15 get a leading zero because toHexString would otherwise give one
            // digit, for example 0x0A would be "a" instead of "0a".
            if (value <= 0xF) {
                result += "0";
            }
            result += Integer.toHexString(value);
        }
        return result.toUpperCase(Locale.getDefault());
    }

    /**
     * Stores userdata and tries delivery at once; if native code is not ready it stays pending for
     * a later notifyReferrerUserdata call from onNewIntent.
     */
    static void setReferrerUserdata(String userdata) {
        referrerUserdata = userdata;
        notifyReferrerUserdata();
    }

    static void setReferrerAlldata(String alldata) {
        referrerAlldata = alldata;
    }

    public static String getReferrerAlldata() {
        return referrerAlldata;
    }

    /**
     * Pending userdata, emptied after delivery and by onDestroy.
     */
    static private String referrerUserdata = "";
    /**
     * synchronized so the check, send and clear happen as one step when callers race. Delivery
     * needs MCAgent.nativeInited and a non-empty value, and clearing afterwards makes each
     * userdata go out once.
     */
    static synchronized void notifyReferrerUserdata() {
        if (MCAgent.nativeInited && !referrerUserdata.equals("")) {
            final String userdata = referrerUserdata;
            // Also recorded as launch content, but only if sBundle has no content yet.
            setMLinkLaunchParam(Uri.parse(userdata));
            MCAgent.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeOnMLinkNotify(MLINK_NOTIFICATION_SHARED, "", userdata);
                }
            });

            referrerUserdata = "";
        }
    }

    /**
     * Drops launch parameters and undelivered userdata; referrerAlldata and the channel ids are
     * kept.
     */
    public static void onDestroy() {
        sBundle = null;
        referrerUserdata = "";
    }

    public static String getEngineVersion() {
        return DeviceUtils.getMetaDataValue("engineVersion", "3.4.20201215");
    }

    /**
     * Prefers a subfolder of the app's external files directory when DeviceUtils reports SD card
     * support. If that is unsupported, unavailable or not writable, it falls back to the folder
     * under private files. The result ends with "/" or is empty.
     */
    public static String getCommonDirectory() {
        if (MCAgent.activity == null) {
            return "";
        }

        String path = "";
        File fileDir = MCAgent.activity.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not mounted, so the null test
        // guards the fallback.
        if (DeviceUtils.isSdCardSupported() && fileDir != null) {
            File fileUpdate = new File(fileDir, "dallalia");
            path = checkPath(fileUpdate.getAbsolutePath() + "/");
        }
        return path.isEmpty() ? checkPath(getWritablePath() + DALLALIA_DIR) : path;
    }

    public static String getTempDirectory() {
        // Appends "temp/" directly, relying on the trailing slash from getCommonDirectory.
        return checkPath(getCommonDirectory()+"temp/");
    }

    /**
     * Uses shared external storage only when an SD card is both supported and allowed. The final
     * path goes through checkPath, so it is empty if the chosen folder cannot be made writable.
     */
    public static String getUpdateDirectory() {
        String upDir = "";
        if (DeviceUtils.isSdCardSupported() && DeviceUtils.isSdCardAllowed()) {
            upDir = getNewUpdateDirectory();
        } else {
            upDir = getOldUpdateDirectory();
        }

        // Covers the external branch returning empty when neither external location was usable.
        if(upDir.isEmpty()) {
            upDir = getOldUpdateDirectory();
        }

        return checkPath(upDir);
    }

    /**
     * Tries a hidden folder named after the package at the external storage root, such as
     * "<sd>/.<package>/Update/". If that cannot be made writable, it switches to Update under the
     * app's external files directory.
     */
    private static String getNewUpdateDirectory() {
        String upDir = "";
        File sdCard = Environment.getExternalStorageDirectory();
        if (sdCard != null) {
            String sdPathName = sdCard.getAbsolutePath();
            upDir = sdPathName + "/." + DeviceUtils.getPackageName() + UPDATE_DIR;
        }
        // checkPath here also creates the folder as a side effect when it succeeds.
        if( upDir.isEmpty() || checkPath(upDir).isEmpty() ) {
            File fileDir = MCAgent.activity.getExternalFilesDir(null);
            if (fileDir != null) {
                upDir = fileDir.getAbsolutePath() +UPDATE_DIR;
            }
        }
        return upDir;
    }

    /**
     * The private Update folder; it is both the fallback location and the source that
     * checkOldUpdateDirectory migrates from.
     */
    public static String getOldUpdateDirectory(){
        return getWritablePath() + UPDATE_DIR;
    }

    /**
     * Moves entries left in the private Update folder into the current update directory when the
     * two differ. Each entry except lib that is not already at the destination is copied, and the
     * source is deleted only after its copy succeeds.
     */
    private static void checkOldUpdateDirectory(){

        String curUpdateDir = getUpdateDirectory();
        String oldUpdateDirectory = getOldUpdateDirectory();

        // Equal paths mean the private folder is still the active one, so nothing moves.
        if( !curUpdateDir.equals(oldUpdateDirectory) ) {
            boolean result = true;
            File oldDir = new File(oldUpdateDirectory);
            if( !oldDir.exists() ){
                return;
            }

            File[] children = new File(oldUpdateDirectory).listFiles();
            if(children==null){
                return;
            }

            for (int i = 0; i < children.length; i++) {

                // lib is never moved and stays in the private folder.
                if(children[i].getName().equals("lib")){
                    continue;
                }

                // Entries that already exist at the destination are not overwritten, and their old
                // copies are left in place.
                if( new File(curUpdateDir+children[i].getName()).exists() ){
                    continue;
                }

                if( children[i].isDirectory() ){
                    // Both paths end with "/" because copyFolder appends child names to newPath
                    // directly.
                    result = copyFolder(oldUpdateDirectory+children[i].getName()+"/", curUpdateDir+children[i].getName()+"/");
                    if( result ){
                        deleteFolder(new File(oldUpdateDirectory+children[i].getName()+"/"));
                    }
                }else{
                    if (copyFile(oldUpdateDirectory+children[i].getName(), curUpdateDir+children[i].getName())) {
                        children[i].delete();
                    }
                }
            }
        }
    }

    /**
     * Hidden folder under private files, or an empty string if it cannot be created.
     */
    public static String getCloakroomDirectory(){
        return checkPath(getWritablePath()+CLOAKROOM_FOLDERNAME);
    }

    /**
     * The context argument is unused; the result is the same as getUpdateDirectory().
     */
    public static String getUpdateDirectory(Context context) {
        return getUpdateDirectory();
    }

    public static String getRecommendInfoPath() {
        // Folder named by the native app code under private files; it calls native code, so the
        // native library must already be loaded.
        return checkPath(getWritablePath() + "/" + nativeGetAppCode() + "/");
    }

    public static boolean isGameDebugMode() {
        // True only when init saw debug mode and the stored EnvironmentType is 1, with 1 also used
        // when nothing is stored.
        return originEnvironment() && SharedPreferencesHelper.getInstance().getSharedInt("DebugConfig", "EnvironmentType", 1) == 1;
    }

    private static boolean originEnvironment() {
        return originEnvironment;
    }

    public static String getGameEntry() {
        return DeviceUtils.getGameEntry();
    }

    /**
     * Returns a default LaunchParamInfo when sBundle is null; otherwise one built from its six
     * keys, with 0 for missing ints and null for missing strings.
     */
    public static Object getLaunchParamInfo() {
        if (sBundle == null) {
            return new LaunchParamInfo();
        } else {
            return new LaunchParamInfo(sBundle.getInt("type", 0), sBundle.getInt("subtype", 0), sBundle.getInt("source", 0),
                    sBundle.getInt("destination", 0), sBundle.getString("content"), sBundle.getString("extra"));
        }
    }

    public static void cleanLaunchParam() {
        // With sBundle cleared, the next link gets fresh defaults and content in
        // setMLinkLaunchParam.
        sBundle = null;
    }

    /**
     * Nested hash: MD5 of the fixed key followed by the MD5 of value plus key. encodeShareUrl and
     * decodeShareUrl must hash the same string for signatures to match.
     */
    static String getSignKey(String value ){
        String key = "123456";
        return com.dallalia.sdk.utils.MD5.md5( key+com.dallalia.sdk.utils.MD5.md5( value+key ) );
    }

    /**
     * Encodes data as Base64 without line breaks, URL-encodes that text, signs the encoded form,
     * and appends data and signkey as query parameters to domain.
     */
    public static String encodeShareUrl(String data, String domain) {
        try{
            String data_enc = Base64.encodeToString(data.getBytes(), Base64.NO_WRAP);
            // This turns "+", "/" and "=" into percent escapes; appendQueryParameter then escapes
            // the "%" again, so "=" travels as "%253D".
            data_enc = URLEncoder.encode(data_enc,"utf-8");

            // The signature covers the once-encoded text, which is exactly what getQueryParameter
            // returns when decodeShareUrl reads the link.
            String signkey = getSignKey(data_enc);

            Uri.Builder builder = Uri.parse(domain).buildUpon();
            builder.appendQueryParameter("data", data_enc);
            builder.appendQueryParameter("signkey", signkey);

            return builder.build().toString();
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Accepts two signing forms: the current one, where the signature covers the query value as
     * read, and an older one, where it covers that value URL-encoded once more. Returns the
     * decoded text, or an empty string when data is missing, neither signature matches, or parsing
     * fails.
     */
    public static String decodeShareUrl(String url) {
        try{
            Uri request = Uri.parse(url);
            if (request != null){
                //do share url
                String data_enc = request.getQueryParameter("data");
                if (data_enc==null) return "";

                String signkey = request.getQueryParameter("signkey");

                String new_signkey = getSignKey(data_enc);
                // Current form: the value is still URL-encoded Base64, so it is URL-decoded before
                // Base64 decoding.
                if (new_signkey.equals(signkey)){
                    String str_dec = URLDecoder.decode(data_enc,"utf-8");
                    byte[] bytes_dec = Base64.decode(str_dec, Base64.NO_WRAP);
                    return new String(bytes_dec);
                }else{
                    //old share url
                    new_signkey = URLEncoder.encode(data_enc,"utf-8");
                    new_signkey = getSignKey(new_signkey);
                    if (new_signkey.equals(signkey)){
                        // Decoded without URL decoding, since the value here is already plain
                        // Base64.
                        byte[] bytes_dec = Base64.decode(data_enc, Base64.NO_WRAP);
                        return new String(bytes_dec);
                    }
                }
            }
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }

        return "";
    }

    /**
     * getTcyChannel and getTcyPromoter both return recommander_id.
     */
    public static String getTcyChannel() {
        return recommander_id;
    }

    public static String getTcyPromoter() {
        return recommander_id;
    }

    public static String getTcyPayChannel() {
        return pay_channel_id;
    }

    /**
     * Returns an empty string for every call.
     */
    public static String getTcyUmengChannel(){
        return "";
    }

    public static void onPluginReady(InterfaceAnalytics interfaceAnalytics) {
        // MCAgent.appProtocol must be set before the plugin reports ready.
        MCAgent.appProtocol.onPluginReady(interfaceAnalytics);
    }

    /**
     * Writes every key and value of the bundle on one log line; a null bundle logs a marker
     * instead.
     */
    public static void logBundle(Bundle bundle) {
        if (bundle == null ){
            Log.d(TAG, "Bundle(null)");
        }else{
            String logs = "Bundle{";
            for (String key : bundle.keySet()) {
                logs += " " + key + " => " + bundle.get(key) + ";";
            }
            logs += " }Bundle";
            Log.i(TAG, logs);
        }
    }

    /**
     * These native getters are guarded by MCAgent.appProtocol; while it is null a fixed
     * placeholder is returned and native code is not called.
     */
    public static String getAppCode() {
        if( MCAgent.appProtocol == null) {
            return "";
        }
        return nativeGetAppCode();
    }

    public static String getAppID() {
        if( MCAgent.appProtocol == null) {
            return "1880000";
        }
        // The app id is the base 1880000 plus the native game id; for example game id 25 gives
        // "1880025".
        int appId = 1880000 + BusinessUtils.nativeGetGameID();
        return String.valueOf(appId);
    }

    public static String getGameID() {
        if( MCAgent.appProtocol == null) {
            return "0";
        }
        return String.valueOf(BusinessUtils.nativeGetGameID());
    }

    public static String getAppVersion() {
        if(MCAgent.appProtocol == null) {
            return "";
        }
        return nativeGetAppVersion();
    }

    public static String getChannelID() {
        if( MCAgent.appProtocol == null) {
            return "";
        }
        return nativeGetRecommenderId();
    }

    /**
     * Implemented in the native game library and usable only after it loads; every
     * nativeOnMLinkNotify call in this class is posted to the GL thread.
     */
    private native static void nativeOnMLinkNotify(int type, String callback, String content);
    private native static String nativeGetAppCode();
    private native static String nativeGetAppVersion();
    private native static int nativeGetGameID();
    private native static String nativeGetRecommenderId();

    public static boolean isModeAlone(){
        return MCAgent.getLaunchMode() == MCAgent.LAUNCH_MODE_ALONE;
    }

    /**
     * Builds a Play Store details link whose referrer holds utm_source and a userdata value
     * carrying the signed share URL. userdata is URL-encoded, then the whole referrer is encoded
     * again, so one layer remains inside for handleReferrerData to remove with getQueryParameter.
     */
    public static String buildReferrerLink(String packageName, String customLink){
        try{
            String baseUrl = "https://play.google.com/store/apps/details?id="
                                +getLinkPackageName(packageName)+"&referrer=";
            // For package "com.x.ludo.y" utm_source becomes "ludoinvite".
            String referrer = "utm_source="+getUtmSource(packageName)+"&userdata="+URLEncoder.encode(getCustomLink(customLink,packageName),"utf-8");
            return baseUrl + URLEncoder.encode(referrer,"utf-8");
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Builds a long Firebase dynamic link locally for the signed share URL, with Android and iOS
     * package names derived from packageName and a utm source; it returns an empty string on any
     * failure.
     */
    public static String buildDynamicLink(String packageName,String customLink){
        try{
            // 如果有FireBase动态链接重定向 需要在这里指定domain
            DynamicLink.Builder builder = FirebaseDynamicLinks.getInstance().createDynamicLink()
                    .setLink(Uri.parse( getCustomLink(customLink,packageName) ))
                    .setDomainUriPrefix(getLinkDomain(packageName))
                    .setAndroidParameters(
                            new DynamicLink.AndroidParameters.Builder(getLinkPackageName(packageName))
                                    .build())
                    .setIosParameters(
                            new DynamicLink.IosParameters.Builder(getIosPackageName(packageName))
                                    .build())
                    .setGoogleAnalyticsParameters(
                            new DynamicLink.GoogleAnalyticsParameters.Builder()
                                    .setSource(getUtmSource(packageName))
                                    .build());

            DynamicLink mDynamicLink =  builder.buildDynamicLink();
            return mDynamicLink.getUri().toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Any name containing "snake" maps to "ludo". A dotted name yields its second-to-last segment,
     * for example "a.b.rumm.c" gives "rumm". A bare name is returned as it is.
     */
    private static String getGameCodeFromPackageName(String packageName){
        if (packageName.contains("snake")) return "ludo";
        String code = packageName;
        try {
            if (packageName.contains(".")){
                String[] parts = packageName.split("\\.");
                code = parts[parts.length-2];
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return code;
    }

    /**
     * The game code with "invite" appended, for example "ruminvite" is not produced; "rumm" gives
     * "rumminvite".
     */
    private static String getUtmSource(String packageName){
        String gamecode = getGameCodeFromPackageName(packageName);
        return gamecode+"invite";
    }

    /**
     * Signs customLink as a share URL on one of two deep-link domains: one for code "rmcb", the
     * other for every other code. A failure gives an empty string.
     */
    private static String getCustomLink(String customLink,String packageName){
        try{
            String gamecode = getGameCodeFromPackageName(packageName);
            if (gamecode.equals("rmcb")){
                return encodeShareUrl(customLink,"https://deeplink.studio-two.example");
            }
            return encodeShareUrl(customLink,"https://deeplink.studio-one.example");
        }catch (Exception e){
            return "";
        }
    }

    /**
     * Dynamic-link prefix built from the game code, with a separate host pattern for "rmcb".
     */
    private static String getLinkDomain(String packageName){
        String gamecode = getGameCodeFromPackageName(packageName);
        if (gamecode.equals("rmcb")){
            return "https://studiotwo"+gamecode+".links.example";
        }
        return "https://studioone"+gamecode+".links.example";
    }

    /**
     * A dotted name passes through as an iOS bundle id; a bare game code is wrapped into a fixed
     * bundle id pattern.
     */
    private static String getIosPackageName(String packageName){
        if (packageName.contains(".")) return packageName;
        return "com.tianqinfun."+packageName+".ios";
    }

    /**
     * A dotted name passes through. Bare codes map to a Play package id: "ludo" and "lukd" get one
     * suffix, "rmcb" a fixed id, and any other code the default suffix.
     */
    private static String getLinkPackageName(String packageName){
        if (packageName.contains(".")) return packageName;
        if ( packageName.equals("ludo") || packageName.equals("lukd") ){
            return "com.dallalia.mobile."+packageName+".gpas";
        }
        if ( packageName.equals("rmcb") ){
            return "com.tirchn.mobile.rmcb.asgp";
        }
        return "com.dallalia.mobile."+packageName+".asgp";
    }

    /**
     * Deletes the external cache directory recursively, the folder itself included. Any exception,
     * including one from an unset activity, is caught and logged.
     */
    public static void cleanCacheFiles(){
        try{
            File cacheDir = MCAgent.activity.getExternalCacheDir();
            if (cacheDir != null){
                deleteFolder(cacheDir);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Depth-first: children are removed before their parent because File.delete fails on a
     * non-empty directory. The results of delete are ignored.
     */
    private static void deleteFolder(File folderPath) {
        if (!folderPath.exists())
        {
            return;
        }
        if (folderPath.isDirectory()){
            File[] children = folderPath.listFiles();
            for (int i=0;i<children.length;i++)
            {
                deleteFolder(children[i]);
            }
        }
        folderPath.delete();
        return;
    }

    /**
     * Copies recursively. It returns false when the source is missing, equals the destination or
     * the destination cannot be created. Otherwise it returns the AND of every child copy, so one
     * failed file makes the result false while the others are still copied.
     */
    private static boolean copyFolder(String oldPath, String newPath) {
        boolean result = true;
        if( !(new File(oldPath).exists()) ){
            return false;
        }
        // Compares strings only, so two spellings of the same folder are not caught here.
        if(oldPath.equals(newPath)){
            return false;
        }
        File newFile = new File(newPath);
        if( !newFile.exists()){
            if( !newFile.mkdirs() ){
                return false;
            }
        }
        try {
            File[] children = new File(oldPath).listFiles();
            for (int i=0;i<children.length;i++)
            {
                if( children[i].isDirectory() ){
                    // Both paths get a trailing slash so child names can be appended at the next
                    // level.
                    result &= copyFolder(children[i].getPath()+"/", newPath+children[i].getName()+"/");
                }else{
                    result &= copyFile(children[i].getPath(), newPath+children[i].getName());
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Streams in 1 KB chunks and overwrites any existing destination. It returns false when the
     * source is missing or any open, read or write throws.
     */
    private static boolean copyFile(String oldPath, String newPath) {
        boolean result = false;
        try {
            int byteRead = 0;
            File oldFile = new File(oldPath);
            if(oldFile.exists()){//文件存在时
                // try-with-resources closes both streams even when a read or write throws.
                try (InputStream inputStream = new FileInputStream(oldPath);//读入原文件
                     FileOutputStream fs = new FileOutputStream(newPath)) {
                    byte[] buffer = new byte[1024];
                    while( (byteRead = inputStream.read(buffer)) != -1){
                        fs.write(buffer, 0, byteRead);
                    }
                    fs.flush();
                }
                result = true;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Starts from the configurator's environment; in debug mode a stored EnvironmentType overrides
     * it, with the configured value as the default when nothing is stored.
     */
    public static int getEnvironment() {
        int env = DallaliaSDKManager.getInstance().getConfigurator().getEnvironment();
        if(originEnvironment()) {
            return SharedPreferencesHelper.getInstance().getSharedInt("DebugConfig", "EnvironmentType", env);
        }else{
            return env;
        }
    }

    /**
     * Acts only in debug mode: it stores the choice, reconfigures RequestHelper, deletes the
     * account key file and refreshes user info. Outside debug mode the call does nothing.
     */
    public static void setEnvironment(int env) {
        if(originEnvironment()) {
            SharedPreferencesHelper.getInstance().setSharedInt("DebugConfig", "EnvironmentType", env);
            RequestHelper.getInstance().configure(env);

            Identification identification = DeviceUtils.getIdentification();
            File accountFile = new File(identification.getAccountKeyFilePathInside());
            if (accountFile.exists()){
                // deleteFolder also removes a plain file, since it skips the directory branch and
                // deletes the path itself.
                deleteFolder(accountFile);
            }
            DallaliaUserUtils.freshUserInfo();
        }
    }
}
