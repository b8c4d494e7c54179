/*
 * Collects boot-log records as JSON, keeps unsent ones in the bootlog shared preferences, and
 * posts them to a host picked by the configured environment. onCreate must run first: it loads the
 * pending array and counts this start, and customBootlog then appends a record and sends the whole
 * pending list. While a request is out, the sent records sit in tempContents and new ones gather
 * in logContents. On success the sent records are dropped. On error they go back to the pending
 * list, and a failed first send triggers one retry ten minutes later. onDestroy cancels the timer
 * and saves what remains.
 */
package com.dallalia.sdk.core;

import android.util.Base64;
import android.util.Log;

import com.dallalia.sdk.DallaliaSDKManager;
import com.dallalia.sdk.utils.HardwareUtil;
import com.dallalia.sdk.utils.PackageUtilsInCommon;
import com.dallalia.sdk.utils.SharedPreferencesHelper;
import com.dallalia.sdk.utils.StringUtils;
import com.cymevo.m.cthttp.listener.BaseListener;
import com.cymevo.m.cthttp.response.BaseResponse;
import com.uc108.mobile.tcy.userlibrary.UserUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientlogReporter {

    private static final String TAG = "ClientlogReporter";

    /**
     * Captured once when the class loads. Both the expiry check in customBootlog and the new
     * expiry set on success are measured from this moment, not from the time of the call.
     */
    private static final long currentTime = System.currentTimeMillis();
    /**
     * customBootlog records nothing while this is later than currentTime; 0 means no interval has
     * been received.
     */
    private static long expireTime = 0L;
    /**
     * Pending records not yet in flight. This is null until onCreate parses the stored array;
     * before that, customBootlog fails inside its try.
     */
    private static JSONArray logContents;
    /**
     * Persisted count of onCreate calls, stamped into each record as StartIndex.
     */
    private static int startIndex;
    private static Timer timer;
    /**
     * Records of the request in flight, handed over from logContents by setTempContents.
     */
    private static JSONArray tempContents;


    /**
     * Loads the expiry and pending records from the bootlog preferences and increments the stored
     * start index, so the first start gets index 1. If the stored string does not parse,
     * logContents keeps its previous value.
     */
    public static void onCreate() {
        expireTime = SharedPreferencesHelper.getInstance().getSharedLong("bootlog", "expireTime", 0L);
        startIndex = SharedPreferencesHelper.getInstance().getSharedInt("bootlog", "startindex", 0);
        startIndex += 1;
        SharedPreferencesHelper.getInstance().setSharedInt("bootlog", "startindex", startIndex);
        String contentString = SharedPreferencesHelper.getInstance().getSharedString("bootlog", "contentString", "[]");
        try {
            JSONArray contentArray = new JSONArray(contentString);
            logContents = contentArray;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Cancelling the timer drops any scheduled retry. In-flight records from tempContents are then
     * appended to the pending ones and written back, so they are sent at a later start.
     */
    public static void onDestroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (logContents != null) {
            logContents = joinJSONArray(logContents, tempContents);
            if (logContents != null) {
                SharedPreferencesHelper.getInstance().setSharedString("bootlog", "contentString", logContents.toString());
            }
        }
    }


    /**
     * Builds one record. Channel must be a numeric string; otherwise the parse throws and, since
     * that is caught, every field after it is left out. StartDate and StartTime are local-time
     * digits read as ints, e.g. 14:05:09.123 gives 140509123.
     */
    private static JSONObject getNewBootlog(int status, int code, String msg) {
        JSONObject root = new JSONObject();
        try {
            root.put("LogTypeId", 10000018);
            root.put("Channel", Integer.parseInt(DallaliaSDKManager.getInstance().getConfigurator().getChannelID()));
            root.put("MainGameID", getMainGameID());
            root.put("HallVer", PackageUtilsInCommon.getGameVersionName());
            root.put("StartIndex", startIndex);
            root.put("DeviceId", UserUtils.getNewDeviceID());
            root.put("NetType", getNetType());
            root.put("Status", status);
            root.put("Code", code);
            root.put("Msg", msg);
            Date currentDate = new Date(System.currentTimeMillis());
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            root.put("StartDate", Integer.parseInt(dateFormat.format(currentDate)));
            SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmssSSS");
            root.put("StartTime", Integer.parseInt(timeFormat.format(currentDate)));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return root;
    }

    /**
     * Maps the helper's network code string in two steps: "1"→0→2, "2"→1→3, "4"→2→4 and "3"→3→128.
     * "5" becomes 4, which falls to the default 256, as does any unknown code.
     */
    private static int getNetType() {
        String netType = HardwareUtil.getNetworkType(DallaliaSDKManager.getInstance().getContext());
        int intType = -1;
        switch (netType) {
            case "1": {
                intType = 0;
                break;
            }
            case "2": {
                intType = 1;
                break;
            }
            case "3": {
                intType = 3;
                break;
            }
            case "4": {
                intType = 2;
                break;
            }
            case "5": {
                intType = 4;
                break;
            }
        }

        switch (intType) {
            case 0: {
                return 2;
            }
            case 1: {
                return 3;
            }
            case 2: {
                return 4;
            }
            case 3: {
                return 128;
            }
            default: {
                return 256;
            }
        }
    }

    /**
     * The first substring that matches, in the order listed, decides, so a name containing both
     * rumm and teen gives 1001. No match, or a failed package lookup, gives 1000.
     */
    private static int getMainGameID() {
        String packageName = "";
        try {
            packageName = DallaliaSDKManager.getInstance().getApplicationContext().getPackageName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (packageName.contains("rumm")) {
            return 1001;
        } else if (packageName.contains("teen")) {
            return 1002;
        } else if (packageName.contains("ludo") || packageName.contains("snake")) {
            return 1003;
        } else if (packageName.contains("slot")) {
            return 1004;
        } else if (packageName.contains("rmcb")) {
            return 1005;
        } else if (packageName.contains("poke")) {
            return 1006;
        } else if (packageName.contains("lukd")) {
            return 1007;
        }
        return 1000;
    }


    /**
     * Removes from tempContents each record whose StartDate and StartTime pair matches a record in
     * the array just sent, then persists logContents followed by what is left. Matching uses only
     * these two fields, so two records stamped in the same millisecond count as one.
     */
    private static synchronized void saveSuccessCache(JSONArray contentArray) {
        JSONArray array;

        try {
            array = new JSONArray("[]");
            for (int index = 0; index < tempContents.length(); index++) {
                boolean have = false;
                for (int i = 0; i < contentArray.length(); i++) {
                    if (contentArray.getJSONObject(i).getInt("StartDate") == tempContents.getJSONObject(index).getInt("StartDate") &&
                            contentArray.getJSONObject(i).getInt("StartTime") == tempContents.getJSONObject(index).getInt("StartTime")) {
                        have = true;
                        break;
                    }
                }
                if (!have) {
                    array.put(tempContents.getJSONObject(index));
                }
            }
            tempContents = array;
            array = joinJSONArray(logContents, tempContents);
            if (array == null) {
                array = new JSONArray("[]");
            }
            SharedPreferencesHelper.getInstance().setSharedString(
                    "bootlog", "contentString", array.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Filters tempContents the same way as saveSuccessCache, but appends the sent array back onto
     * logContents after any records that arrived meanwhile, so those records go out again.
     */
    private static synchronized void saveErrorCache(JSONArray contentArray) {
        JSONArray array;

        try {
            array = new JSONArray("[]");
            for (int index = 0; index < tempContents.length(); index++) {
                boolean have = false;
                for (int i = 0; i < contentArray.length(); i++) {
                    if (contentArray.getJSONObject(i).getInt("StartDate") == tempContents.getJSONObject(index).getInt("StartDate") &&
                            contentArray.getJSONObject(i).getInt("StartTime") == tempContents.getJSONObject(index).getInt("StartTime")) {
                        have = true;
                        break;
                    }
                }
                if (!have) {
                    array.put(tempContents.getJSONObject(index));
                }
            }
            tempContents = array;

            logContents = joinJSONArray(logContents, contentArray);
            array = joinJSONArray(logContents, tempContents);

            if (array == null) {
                array = new JSONArray("[]");
            }

            SharedPreferencesHelper.getInstance().setSharedString(
                    "bootlog", "contentString", array.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a fresh pending array so that records added while the request is out stay apart from
     * the batch being sent.
     */
    private static synchronized void setTempContents() {
        try {
            tempContents = logContents;
            logContents = new JSONArray("[]");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * isOrigin marks a first send; only a failed first send schedules a retry from the timer.
     */
    private static synchronized void bootlog(final JSONArray contentArray, final boolean isOrigin) {
        // An empty or null batch is neither sent nor moved to tempContents.
        if (contentArray == null || contentArray.length() == 0) {
            return;
        }
        String host = "http://203.0.113.10:10010/api/report/bootlog";
        // Environment 1 selects the second host; every other value keeps the first.
        if (DallaliaSDKManager.getInstance().getConfigurator().getEnvironment() == 1) {
            host = "http://reportapi.example:1505/api/report/bootlog";
        }
        JSONObject object = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            String signText = "";
            // Each record is Base64-encoded on its own, and Sign is the MD5 of the encodings
            // joined by "|", e.g. "A|B" for two records once the trailing bar is cut.
            // Base64.DEFAULT adds line breaks, and these are part of the signed text.
            for (int j = 0; j < contentArray.length(); j++) {
                String encoded = Base64.encodeToString(contentArray.getJSONObject(j).toString().getBytes(), Base64.DEFAULT);
                array.put(encoded);
                signText += encoded;
                signText += "|";
            }
            if (signText.length() >= 1) {
                signText = signText.substring(0, signText.length() - 1);
            }
            object.put("Content", array);
            object.put("Sign", StringUtils.MD5(signText));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The timer exists from the first send on, which is what lets reportAgain schedule a
        // retry.
        if (timer == null) {
            timer = new Timer();
        }
        // Done before the request so that the callbacks find the sent records in tempContents.
        setTempContents();
        RequestHelper.getInstance().sendPriorityPostJsonRequest(object, host, new BaseListener.Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject object, BaseResponse baseResponse) {
                saveSuccessCache(contentArray);
                Log.i(TAG, "bootlog Success");
                try {
                    int reportIntervalDays = object.getJSONObject("Data").getInt("ReportIntervalDays");
                    // The next report falls due ReportIntervalDays after the class loaded, e.g. 3
                    // days adds 259,200,000 ms. A missing field throws before this line and leaves
                    // the old expiry.
                    expireTime = currentTime + reportIntervalDays * 24L * 60 * 60 * 1000;
                    SharedPreferencesHelper.getInstance().setSharedLong("bootlog", "expireTime", expireTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int statusCode, Exception e, BaseResponse baseResponse) {
                Log.i(TAG, "bootlog" + " Error");
                Log.i(TAG, statusCode + "");
                saveErrorCache(contentArray);
                // Only a first attempt schedules a retry; the retry passes false, so retries never
                // chain.
                if (isOrigin) {
                    reportAgain();
                }
            }
        });
    }

    /**
     * Concatenates two arrays of objects by writing their JSON text between brackets and parsing
     * the result again, which gives a new array. If either side is null or empty, the other
     * argument itself is returned, possibly null. An element that is not a JSONObject throws, and
     * the empty array created first is returned.
     */
    private static JSONArray joinJSONArray(JSONArray contentArray, JSONArray array) {
        if (contentArray == null || contentArray.length() == 0) {
            return array;
        }
        if (array == null || array.length() == 0) {
            return contentArray;
        }
        StringBuffer sb = new StringBuffer();
        JSONArray ja = null;
        try {
            ja = new JSONArray("[]");
            JSONObject json;
            int size = contentArray.length();
            for (int i = 0; i < size; i++) {
                json = (JSONObject) contentArray.get(i);
                if (i == size - 1) {
                    sb.append(json.toString());
                } else {
                    sb.append(json.toString());
                    sb.append(",");
                }
            }
            size = array.length();
            if (size > 0) {
                sb.append(",");
            }
            for (int i = 0; i < size; i++) {
                json = (JSONObject) array.get(i);
                if (i == size - 1) {
                    sb.append(json.toString());
                } else {
                    sb.append(json.toString());
                    sb.append(",");
                }
            }
            sb.insert(0, "[").append("]");
            ja = new JSONArray(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ja;
    }

    /**
     * If onDestroy has cleared the timer, nothing is scheduled. Otherwise the task runs once after
     * 600,000 ms and sends whatever is pending at that moment, not only the batch that failed.
     */
    private static void reportAgain() {
        if (timer == null) {
            return;
        }
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (logContents != null) {
                    bootlog(logContents, false);
                }
            }
        };
        try {
            timer.schedule(task, 60 * 1000 * 10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Status 0 records nothing, and nothing is recorded until the stored expiry has passed.
     * Otherwise the new record joins the pending ones and the whole pending array is sent as a
     * first attempt.
     */
    public static void customBootlog(int status, int code, String msg) {
        if (status == 0) return;
        if (expireTime > currentTime) {
            return;
        }
        try {
            JSONObject object = getNewBootlog(status, code, msg);
            logContents.put(object);
            bootlog(logContents, true);
            Log.i(TAG, "customBootlog status: " + status + " code: " + code + " msg: " + msg);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
