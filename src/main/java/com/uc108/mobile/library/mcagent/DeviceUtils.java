/*
 * Exposes Android device services to a native game layer through static methods, and sends
 * asynchronous results back through native callbacks. init reads the current activity from
 * MCAgent, builds the Identification object behind the identifier and metadata getters, creates
 * the battery and wifi holders and registers one broadcast receiver; onDestroy and onPause undo
 * parts of this. Contacts, phone-number and location requests store a callback id in a static
 * field, check the permission on the UI thread, and then either do the work at once or ask for the
 * permission and resume from onRequestPermissionsResult. Each native callback here is invoked from
 * a Runnable posted through MCAgent.runOnGLThread. Many methods use MCAgent.activity directly and
 * rely on it having been set.
 */
package com.uc108.mobile.library.mcagent;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.dallalia.sdk.DallaliaSDKManager;
import com.dallalia.sdk.plugin.PluginProtocol;
import com.dallalia.sdk.utils.HardwareUtil;
import com.dallalia.sdk.utils.SharedPreferencesHelper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.uc108.mobile.library.mcagent.struct.GameBatteryInfo;
import com.uc108.mobile.library.mcagent.struct.GameWifiInfo;
import com.uc108.mobile.mdevicebase.Identification;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static and so shared by every caller in the process. Each request kind keeps a
 * single pending callback id, so overlapping requests of the same kind report to the most recent
 * id.
 */
public class DeviceUtils {

    protected static String TAG = "DeviceUtils";

    /**
     * Built by init and cleared by onDestroy. While it is null, the getters below return fixed
     * fallbacks ("", false or a fixed entry name) instead of calling into it. This also covers the
     * case where its constructor threw during init.
     */
    private static Identification s_Identification;

    /**
     * Request codes routed by onRequestPermissionsResult. Together with PERMISSION_RECORD_AUDIO
     * (1) and PERMISSION_GET_LOCATION (2) further down, they form the set 0 to 4 and must stay
     * distinct, or a grant would start the wrong follow-up.
     */
    private static final int PERMISSION_EXTERNAL_STORAGE = 0;
    private static final int PERMISSION_READ_CONTACTS = 3;
    private static final int PERMISSION_READ_PHONE_STATE = 4;

    private static final int ACTIVITY_REQUESTCODE_INSTALLAPP = 996;

    /**
     * Without an activity nothing is set up, so s_Identification and the battery and wifi holders
     * stay as they were.
     */
    public static void init() {
        final Activity activity = MCAgent.activity;
        if (activity == null)
            return;
        try {
            // The flag is true only when the active plugin's user type equals that one constant
            // and the configurator does not enable mobile login; Identification receives it in its
            // constructor.
            boolean bFacebookLogin =
                    ((DallaliaSDKManager.getInstance().getPlugin().getUserType() == PluginProtocol.USERTYPE_FACEBOOK)
                            && (!DallaliaSDKManager.getInstance().getConfigurator().getUseMobileLogin()));

            s_Identification = new Identification(activity, bFacebookLogin);
        } catch (Exception ex) {
            // A failure here is only printed. Setup continues, so the info holders and the
            // receiver still come up even though s_Identification stays unset.
            ex.printStackTrace();
        }

        // The holders must exist before onResume registers the receiver. onReceive writes into
        // them directly, and the sticky battery broadcast can arrive as soon as registration
        // happens.
        s_GameBatteryInfo = new GameBatteryInfo();
        s_GameWifiInfo = new GameWifiInfo();

        // Registration is guarded by isRegistered, so calling init again after onResume does not
        // register the receiver twice.
        onResume(activity);

        // Clears a busy flag that an earlier ping could have left set, which would otherwise make
        // ping(String,int) refuse every new request.
        isOnPing = false;
    }

    /**
     * Drops the shared objects so the getters return their fallbacks, and resets the ping busy
     * flag. Receiver registration is handled only by onResume and onPause.
     */
    public static void onDestroy() {
        s_Identification = null;
        s_GameBatteryInfo = null;
        s_GameWifiInfo = null;

        isOnPing = false;
    }

    public static Identification getIdentification() {
        return s_Identification;
    }

    private static native void nativeOnRequestExternalStoragePermission();
    /**
     * Returns the current grant state right away. When the permission is missing, it only notifies
     * native code through the GL-thread post and never asks for the permission itself; any request
     * is left to whatever that native callback does.
     */
    public static boolean accessExternalStorage() {
        boolean bAllowed = Identification.checkSelfPermission(MCAgent.activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!bAllowed)
            MCAgent.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeOnRequestExternalStoragePermission();
                }
            });
        return bAllowed;
    }

    /**
     * Yields true only on API 23 or later, while the permission is still not granted and the
     * activity reports that a rationale should be shown. With no activity it yields false.
     */
    public static boolean shouldShowRequestPermissionRationale(String permission) {
        final Activity activity = MCAgent.activity;
        if (activity == null)
            return false;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Identification.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
                && activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * @function neccesary callback for android 6.0
     */
    public static void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each branch resumes the request that asked for the permission, reusing the callback id
        // stored by the matching getter, so the result goes to the latest caller of that kind. A
        // denial reports the -1 code. The storage result is forwarded to Identification only when
        // it exists, and any other code, including the audio request's 1, is ignored.
        if (requestCode == PERMISSION_GET_LOCATION) {
            if (Identification.checkPermissionResult(Manifest.permission.ACCESS_FINE_LOCATION, permissions, grantResults)) {
                beginLocation(MCAgent.activity);
            } else {
                onLocationResult(locationCallback, RET_LOCATION_NOPERMISSION, 0, 0);
            }
        } else if (requestCode == PERMISSION_READ_CONTACTS) {
            if (Identification.checkPermissionResult(Manifest.permission.READ_CONTACTS, permissions, grantResults)) {
                readContacts(MCAgent.activity);
            } else {
                onContactsResult(contactsCallback, RET_CONTACTS_NOPERMISSION, null);
            }
        } else if (requestCode == PERMISSION_READ_PHONE_STATE) {
            if (Identification.checkPermissionResult(Manifest.permission.READ_PHONE_STATE, permissions, grantResults)) {
                readPhoneNum(MCAgent.activity);
            } else {
                onPhoneNumResult(phoneNumCallback, RET_PHONE_NUM_NOPERMISSION, "");
            }
        } else if (requestCode == PERMISSION_EXTERNAL_STORAGE && s_Identification != null) {
            s_Identification.onRequestPermissionExternalStorage(Identification.checkPermissionResult(Manifest.permission.READ_EXTERNAL_STORAGE, permissions, grantResults), false);
        }
    }

    /////////////////
    // read contact

    private static final int RET_CONTACTS_NOPERMISSION = -1;
    /**
     * Result codes for nativeOnContactsResult: 0 here for a completed read, -1 when the permission
     * was refused.
     */
    private static final int RET_CONTACTS_SUCCESS = 0;
    /**
     * Holds the id from the latest getContacts call. -1 means none, and onContactsResult drops
     * results while it is -1.
     */
    private static int contactsCallback = -1;
    /**
     * Reads every phone-number row through the contacts provider and reports them as a
     * number-to-name map. It is reached either directly from getContacts or from
     * onRequestPermissionsResult after a grant. An exception during the query or the loop is
     * printed, and then no result is sent at all.
     */
    private static void readContacts(Activity activity) {
        Cursor cursor = null;
        try { // 查询联系人数据
            // Only the two columns read in the loop are requested.
            String[] RAW_PROJECTION = {
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
            };
            cursor = activity.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, RAW_PROJECTION, null, null, null);

            Hashtable<String, String> contacts = new Hashtable<String, String>();

            // 循环遍历
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    //得到手机号码
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    // Keyed by number, so a number that appears twice keeps the name from the
                    // later row, and a person with three numbers yields three entries.
                    contacts.put(number, name);
                }
            }

            // A null cursor still reports success, with an empty map.
            onContactsResult(contactsCallback, RET_CONTACTS_SUCCESS, contacts);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                // Closed in finally so the cursor is released on the exception path as well.
                cursor.close();
            }
        }
    }
    /**
     * Stores the callback before switching threads, so that both readContacts and the permission
     * branch find it; the permission check and request run on the UI thread. With no activity it
     * returns without storing anything or reporting.
     */
    public static void getContacts(int contactsCallback) {
        final Activity activity = MCAgent.activity;
        if (activity == null)
            return;
        DeviceUtils.contactsCallback = contactsCallback;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                boolean granted = Identification.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
                if (!granted) {
                    Identification.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, PERMISSION_READ_CONTACTS);
                } else {
                    readContacts(activity);
                }
            }
        });
    }
    private static native void nativeOnContactsResult(int contactsCallback, int ret, Object contacts);
    /**
     * Posts to the GL thread and drops the result when native code is not initialized or the id is
     * -1. The map reaches native code as a plain Object.
     */
    private static void onContactsResult(final int contactsCallback, final int ret, final Hashtable<String, String> contacts) {
        MCAgent.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (MCAgent.nativeInited && contactsCallback != -1)
                    nativeOnContactsResult(contactsCallback, ret, contacts);
            }
        });
    }

    /////////////////
    // read phone num

    private static final int RET_PHONE_NUM_NOPERMISSION = -1;
    /**
     * Result codes for nativeOnPhoneNumResult: 0 here, -1 when the phone-state permission was
     * refused.
     */
    private static final int RET_PHONE_NUM_SUCCESS = 0;
    private static int phoneNumCallback = -1;
    /**
     * Success is reported even when the lookup threw, carrying the empty-string default.
     * getLine1Number can also return null or an empty value when the number is not stored on the
     * SIM, and that passes through unchanged.
     */
    private static void readPhoneNum(Activity activity) {
        String phoneNum = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) activity
                    .getSystemService(Context.TELEPHONY_SERVICE);
            phoneNum = telephonyManager.getLine1Number();
        } catch (Exception e) {
            e.printStackTrace();
        }
        onPhoneNumResult(phoneNumCallback, RET_PHONE_NUM_SUCCESS, phoneNum);
    }
    /**
     * Same flow as getContacts, with READ_PHONE_STATE and request code 4. A grant that arrives
     * later calls readPhoneNum through onRequestPermissionsResult.
     */
    public static void getPhoneNum(int phoneNumCallback) {
        final Activity activity = MCAgent.activity;
        if (activity == null)
            return;
        DeviceUtils.phoneNumCallback = phoneNumCallback;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                boolean granted = Identification.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
                if (!granted) {
                    Identification.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSION_READ_PHONE_STATE);
                } else {
                    readPhoneNum(activity);
                }
            }
        });
    }
    private static native void nativeOnPhoneNumResult(int callback, int ret, String info);
    /**
     * Dropped unless native code is initialized and a callback id has been set.
     */
    private static void onPhoneNumResult(final int callback, final int ret, final String info) {
        MCAgent.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (MCAgent.nativeInited && callback != -1)
                    nativeOnPhoneNumResult(callback, ret, info);
            }
        });
    }

    /////////////////

    private static final int RET_LOCATION_NOPERMISSION = -1;
    /**
     * -2 covers every case where the permission is held but no coordinates come back: no last
     * location, a failed task, or an exception while starting it.
     */
    private static final int RET_LOCATION_NOPROVIDER = -2;
    private static final int RET_LOCATION_SUCCESS = 0;
    /**
     * Request code for the location permission, handled in onRequestPermissionsResult.
     */
    private static final int PERMISSION_GET_LOCATION = 2;
    /**
     * Id from the latest getLocation call. -1 means there is no caller, and results are dropped.
     */
    private static int locationCallback = -1;
    private static native void nativeOnLocationResult(int callback, int ret, float lon, float lat);
    /**
     * Coordinates travel as floats in degrees, longitude first.
     */
    private static void onLocationResult(final int callback, final int ret, final float lon, final float lat) {
        MCAgent.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (MCAgent.nativeInited && callback != -1)
                    nativeOnLocationResult(callback, ret, lon, lat);
            }
        });
    }
    /**
     * Asks the fused location provider for its last known location only, without requesting a
     * fresh fix, so a device with no cached position reports -2. The listeners are scoped to the
     * activity, and the provider removes activity-scoped listeners when the activity stops, so a
     * result arriving after that is not reported.
     */
    private static void beginLocation(final Activity activity) {
        try {
            FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
            fusedLocationClient.getLastLocation().addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // The last known location may be null.
                    if (location != null) {
                        // The cast to float loses precision. Near 120 degrees a float step is
                        // 2^-17, about 7.6e-6 degrees, so finer digits of the position are rounded
                        // away.
                        onLocationResult(locationCallback, RET_LOCATION_SUCCESS, (float)location.getLongitude(), (float)location.getLatitude());
                    } else {
                        onLocationResult(locationCallback, RET_LOCATION_NOPROVIDER, 0, 0);
                    }
                }
            }).addOnFailureListener(activity, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    e.printStackTrace();
                    onLocationResult(locationCallback, RET_LOCATION_NOPROVIDER, 0, 0);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            // Covers a synchronous throw while creating the client or the task, for example a
            // security exception, so the caller still gets an answer.
            onLocationResult(locationCallback, RET_LOCATION_NOPROVIDER, 0, 0);
        }
    }
    /**
     * Same flow as getContacts, with ACCESS_FINE_LOCATION and request code 2.
     */
    public static void getLocation(int locationCallback) {
        final Activity activity = MCAgent.activity;
        if (activity == null)
            return;
        DeviceUtils.locationCallback = locationCallback;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                boolean granted = Identification.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                if (!granted) {
                    Identification.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_GET_LOCATION);
                } else {
                    beginLocation(activity);
                }
            }
        });
    }

    /**
     * Request code for the microphone permission. onRequestPermissionsResult has no branch for it,
     * so nothing starts after the user grants it, and the caller has to call startVoiceRecording
     * again.
     */
    private static final int PERMISSION_RECORD_AUDIO = 1;

    /**
     * Returns VoiceHelper's answer when the permission is held; otherwise it asks for the
     * permission and returns false at once.
     */
    public static boolean startVoiceRecording() {
        final Activity activity = MCAgent.activity;
        boolean granted = Identification.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            return VoiceHelper.startVoiceRecording();
        } else {
            Identification.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_RECORD_AUDIO);
        }
        return false;
    }
    public static Object finishVoiceRecording() {
        return VoiceHelper.finishVoiceRecording();
    }
    /**
     * The handler id is used here only to be passed back, together with the file path VoiceHelper
     * reports, once playback finishes. Playback is started on the UI thread.
     */
    public static void playVoice(final String amr, final int handler) {
        final Activity activity = MCAgent.activity;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                VoiceHelper.playVoice(amr, new VoiceHelper.OnVoicePlay() {
                    @Override
                    public void onFinish(String file) {
                        onFinishVoicePlaying(handler, file);
                    }
                });
            }
        });
    }
    private static native void nativeOnFinishVoicePlaying(int handler, String path);
    /**
     * Sends the handler and file path to native code from the GL-thread post.
     */
    private static void onFinishVoicePlaying(final int handler, final String path) {
        MCAgent.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnFinishVoicePlaying(handler, path);
            }
        });
    }

    /**
     * Volume and stop calls are forwarded on the UI thread, the same thread that playVoice starts
     * playback on.
     */
    public static void setPlayerVolume(final float volume) {
        final Activity activity = MCAgent.activity;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                VoiceHelper.setPlayerVolume(volume);
            }
        });
    }
    public static void stopVoicePlaying() {
        final Activity activity = MCAgent.activity;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                VoiceHelper.stopVoicePlaying();
            }
        });
    }

    ///////////////////////////

    public static String getMacAddress() {
        // Empty string until init has created s_Identification. The identifier getters down to
        // getNewDeviceID use the same fallback.
        if (s_Identification == null)
            return "";
        return s_Identification.getMacAddress();
    }

    public static String getIMEI() {
        if (s_Identification == null)
            return "";
        return s_Identification.getDeviceId();
    }

    public static String getIMSI() {
        if (s_Identification == null)
            return "";
        return s_Identification.getImsi();
    }

    /**
     * Declared as Object, so native callers receive either the identification's value or, before
     * init, an empty String.
     */
    public static Object getSPN() {
        if (s_Identification == null)
            return "";
        return s_Identification.getSPN();
    }

    public static String getSimSerialNumber() {
        if (s_Identification == null)
            return "";
        return s_Identification.getSimSerialNumber();
    }

    public static String getSystemId() {
        if (s_Identification == null)
            return "";
        return s_Identification.getAndroidId();
    }

    public static String getHallUniqueID() {
        if (s_Identification == null)
            return "";
        return s_Identification.getHallUniqueID();
    }

    public static String getNewDeviceID() {
        if (s_Identification == null)
            return "";
        return s_Identification.getNewDeviceID();
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    public static String getPhoneBrand() {
        return Build.BRAND;
    }

    /**
     * The API level as an integer, for example 29 on Android 10.
     */
    public static int getSystemVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Delegates to Identification's static check with the activity; false when there is none.
     */
    public static boolean isSdCardSupported() {
        if (MCAgent.activity == null)
            return false;
        return Identification.checkExternalStorage(MCAgent.activity);
    }

    /**
     * Reports only the read-storage grant, not whether storage is present; isSdCardSupported
     * answers that.
     */
    public static boolean isSdCardAllowed() {
        if (MCAgent.activity == null)
            return false;
        return Identification.checkSelfPermission(MCAgent.activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Uses isAvailable, which says whether a connection is possible, whereas getNetWorkType uses
     * isConnected. The two methods can therefore disagree while a network is coming up.
     */
    public static boolean isNetworkConnected() {
        if (MCAgent.activity == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) MCAgent.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
            return false;

        NetworkInfo networkinfo = manager.getActiveNetworkInfo();
        if (networkinfo != null)
            return networkinfo.isAvailable();

        return false;
    }

    /**
     * Codes: 0 no connected network, 1 2G, 2 3G, 3 Wi-Fi, 4 LTE-class, 5 unknown, which also
     * covers a missing activity or service. For example, a connected HSPA network gives 2, while a
     * mobile subtype that is not listed, such as 5G NR, keeps 5.
     */
    public static int getNetWorkType() {
        if (null == MCAgent.activity)
            return 5;

        // Stays 5 for subtypes that the switch does not list.
        int netType = 5;

        ConnectivityManager connectivityManager = (ConnectivityManager) MCAgent.activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return 5;

        NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();
        if (networkinfo != null && networkinfo.isConnected()) {
            // The type name decides Wi-Fi. Any other connected type falls to the subtype switch,
            // where an unlisted subtype keeps 5.
            if (networkinfo.getTypeName().equalsIgnoreCase("WIFI")) {
                //WIFI
                netType = 3;
            } else {
                // The mobile subtype needs no phone-state permission, unlike TelephonyManager's
                int nSubType = networkinfo.getSubtype();

                switch (nSubType) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GSM:
                        netType = 1;    //2G
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        netType = 2;    //3G
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                    case 19:                                             // LTE_CA
                        netType = 4;    //4G
                        break;
                    // Unknown
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    default:
                        break;
                }
            }
        } else {
            // Separates "no connection" (0) from "connected but unclassified" (5).
            netType = 0;
        }
        return netType;
    }

    /**
     * Returns null when StatFs rejects the path, for example the empty string
     * getExternalMemoryPath returns when no external files directory exists. calculateSizeInMB
     * turns that null into 0.
     */
    private static StatFs getStatFs(String path) {
        StatFs statFs = null;
        try {
            statFs = new StatFs(path);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return statFs;
    }

    /**
     * Free space in MiB: available blocks times block size over 1,048,576. Dividing the block size
     * by a float first makes the product a float, so a large block count cannot overflow int. For
     * example, 1,000,000 blocks of 4096 bytes give 1,000,000 × 0.00390625 = 3906.25.
     */
    private static float calculateSizeInMB(StatFs statFs) {
        if (statFs != null) {
            return (statFs.getAvailableBlocks() * (statFs.getBlockSize()/(1024 * 1024f)));
        }
        return 0;
    }

    /**
     * From Android 10 on it measures the app's own external files directory rather than the shared
     * storage root.
     */
    private static String getExternalMemoryPath() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File file = MCAgent.activity.getExternalFilesDir(null);
            if (file != null)
                return file.getPath();
            return "";
        }
        else
            return Environment.getExternalStorageDirectory().getPath();
    }

    public static float getAvailableExternalMemorySize(){
        return calculateSizeInMB(getStatFs(getExternalMemoryPath()));
    }

    /**
     * The anonymous object's fields can only be read by name through reflection or JNI, so their
     * names and types are the contract with the caller. If no ActivityManager is available, they
     * keep the MemoryInfo defaults.
     */
    public static Object getRuntimeMemoryInfo() {
        ActivityManager am = (ActivityManager) MCAgent.activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        if(am != null)
            am.getMemoryInfo(mi);
        return new Object() {
            long availbytes = mi.availMem;
            long totalbytes = mi.totalMem;
            long threshold = mi.threshold;
            boolean lowMemory = mi.lowMemory;
        };
    }

    /**
     * Before init it returns an empty string rather than defaultValue. Non-string meta-data values
     * are converted with toString, so an integer entry 3 comes back as "3"; a missing key gives
     * defaultValue.
     */
    public static String getMetaDataValue(String key, String defaultValue) {
        if (s_Identification == null)
            return "";

        Bundle metaData = s_Identification.applicationMetaData();
        Object value = metaData.get(key);
        if (value != null)
            return value.toString();
        return defaultValue;
    }

    public static boolean gameDebugMode() {
        if (s_Identification == null)
            return false;
        return s_Identification.gameDebugMode();
    }

    public static String getGameEntry() {
        if (s_Identification == null)
            return "dallalia";
        return s_Identification.gameEntry();
    }

    /**
     * An empty path gives false without touching the file system. A null path throws inside the
     * try and also gives false.
     */
    public static boolean existsFile(String filePathName) {
        try {
            // test for file
            if (filePathName.isEmpty())
                return false;

            File file = new File(filePathName);
            return file.exists();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Does nothing when the file is missing. On API 24 and later the file is shared through
     * FileProvider under the authority packageName + ".fileProvider", with read permission granted
     * to the installer; that authority has to match the provider declared for this app. Older
     * releases pass a plain file URI.
     */
    public static void startApkInstaller(final String apkPath) {
        boolean result = DeviceUtils.existsFile(apkPath);
        if (!result) {
            return;
        }

        final Activity activity = MCAgent.activity;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri contentUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", new File(apkPath));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                    }else {
                        intent.setDataAndType(Uri.fromFile(new File(apkPath)),
                                "application/vnd.android.package-archive");
                    }
                    activity.startActivity(intent);

                    // kill the own process one second after the installer has been started
                    KillHandler timer = new KillHandler();
                    // The handler is created inside the UI-thread runnable, so it is bound to the
                    // main looper. One second after the installer activity starts, the process
                    // kills itself whether or not the installation goes ahead. A failed
                    // startActivity skips this step, because it jumps to the catch.
                    timer.sendEmptyMessageDelayed(0, 1000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Any message it receives kills the current process; the message content is ignored.
     */
    static class KillHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * A URL that no installed app can handle makes startActivity throw. The exception is only
     * printed, and the caller gets no signal.
     */
    public static void openBrowser(final String url) {
        final Activity activity = MCAgent.activity;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * An empty pkg lets the system pick any matching app. A non-empty pkg restricts the intent to
     * that package, and if that package is absent the resulting exception is only printed. A null
     * pkg throws on isEmpty and is caught the same way.
     */
    public static void openURL(final String url, final String pkg) {
        final Activity activity = MCAgent.activity;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                    if (!pkg.isEmpty())
                        intent.setPackage(pkg);

                    activity.startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * SENDTO with a mailto: URI limits the chooser to email apps. Only the case where no such app
     * exists is reported to native code through the handler. Other exceptions are just printed,
     * and a successful launch reports nothing.
     */
    public static void openEmail(final String email, final String title, final String text, final int handler) {
        final Activity activity = MCAgent.activity;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:"));
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                    intent.putExtra(Intent.EXTRA_SUBJECT, title);
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    activity.startActivity(intent);
                }  catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                    onOpenEmailError(handler);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
    private static native void nativeOnOpenEmailError(int handler);
    private static void onOpenEmailError(final int handler) {
        MCAgent.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnOpenEmailError(handler);
            }
        });
    }

    /**
     * Returns false when the package manager throws NameNotFoundException for the name; the
     * exception is printed as well.
     */
    public static boolean isAppInstalled(String packageName) {
        PackageInfo packageInfo = null;

        try {
            packageInfo = MCAgent.activity.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

        if (packageInfo == null)
            return false;
        return true;
    }

    /**
     * Empty string for a package that is not found. versionName itself may be null for a package
     * that declares none.
     */
    public static String getAppVersion(String packageName) {
        PackageInfo packageInfo = null;

        try {
            packageInfo = MCAgent.activity.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

        String result = (packageInfo == null) ? "" : packageInfo.versionName;
        Log.d(TAG, "-----getAppVersion:[" + result + "]-----");
        return result;
    }

    /**
     * Empty string when reading the name throws, for example when no activity is set.
     */
    public static String getPackageName() {
        String result = "";
        try {
            result = MCAgent.activity.getPackageName();
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            e.printStackTrace();
        }
        Log.d(TAG, "-----getPackageName:[" + result + "]-----");
        return result;
    }

    public static void copyToClipboard(final String txt)
    {
    }

    public static String getClipboardContent()
    {
        return "";
    }

    public static void vibrate()
    {
        // One fixed 600 ms vibration; nothing happens when the service is unavailable.
        Vibrator vibrator = (Vibrator) MCAgent.activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null)
            vibrator.vibrate(600);
    }

    public static void setDNSHook(String dnsInfo)
    {
    }

    public static String getDNSIp(String domain)
    {
        return "";
    }

    public static int getDNSTime(String domain)
    {
        return -1;
    }

    public static void stopDNSHook()
    {
    }

    /**
     * Acts only while the current configuration is landscape. With the sensor it allows both
     * landscape directions. Without it, it locks to the side the display is on now: rotation 90
     * locks landscape, 270 locks reverse landscape, and 0 or 180 leave the request unchanged. In
     * portrait nothing changes.
     */
    public static void autoRotate(boolean useSensor) {
        final Activity activity = MCAgent.activity;
        Configuration mConfiguration = activity.getResources().getConfiguration();
        if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (useSensor) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                int rotation = activity.getWindowManager().getDefaultDisplay().getRotation(); //获取方向
                switch (rotation) {
                    case Surface.ROTATION_90:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    case Surface.ROTATION_270:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        break;
                }
            }
        }
    }

    /**
     * 1 locks portrait; 2 allows sensor-driven landscape in either direction. Other values are
     * only logged.
     */
    public static void switchOrientation(int dir) {
        Activity activity = MCAgent.activity;
        if (activity == null)
            return;
        switch (dir) {
            case 1: // ROTATION_0:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 2: // ROTATION_90:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            default:
                Log.w(TAG, "switchOrientation(" + dir + ") not support!");
                break;
        }
    }

    //////////////////////
    // ping

    // 使用Executors线程池管理类创建一个线程池
    private static ExecutorService executorService = Executors.newFixedThreadPool(3);
    /**
     * The three-thread pool above runs ping workers, but this flag lets only one ping through
     * ping(String,int) at a time. It is set once a process has started, and cleared by the worker,
     * init and onDestroy.
     */
    private static boolean isOnPing = false;
    private static int pingCount = 0;

    /**
     * Turns a request into a JSON object with "host", "count" and, when a host is known, a
     * "cmdline" string. Text starting with '{' and ending with '}' is parsed as JSON with optional
     * count, timeout and packetsize; anything else is a bare host. Example: "h" gives
     * {"host":"h","count":4,"cmdline":"/system/bin/ping -c 4 h"}. JSON without "host" gives no
     * cmdline, and malformed JSON or an empty host gives null.
     */
    private static JSONObject ping(String host) {
        if (host.isEmpty())
            return null;
        try {
            JSONObject checkhost = null;
            String cmdline = null;
            if (host.startsWith("{") && host.endsWith("}")) {
                checkhost = new JSONObject(host);
                if (checkhost.has("host")) {
                    // Each optional key adds its flag only when present, and count defaults to 4.
                    // For {"host":"h","timeout":"2"} the line is "/system/bin/ping -c 4 -W 2 h".
                    cmdline = "/system/bin/ping" + (checkhost.has("count") ? (" -c " + checkhost.getString("count")) : " -c 4")
                            + (checkhost.has("timeout") ? (" -W " + checkhost.getString("timeout")) : "")
                            + (checkhost.has("packetsize") ? (" -s " + checkhost.getString("packetsize")) : "")
                            + " " + checkhost.getString("host");
                }
            } else {
                checkhost = new JSONObject();
                checkhost.put("host", host);
                cmdline = "/system/bin/ping" + " -c 4" + " " + host;
            }
            // Storing the default lets pingCommand and getInt("count") read a count on every path.
            if (!checkhost.has("count"))
                checkhost.put("count", 4);
            if (null != cmdline) {
                checkhost.put("cmdline", cmdline);
            }
            return checkhost;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Builds the same command as an argument array, one element per flag and value, so exec starts
     * ping directly without splitting a string. {"host":"h","count":4,"timeout":"2"} gives ping,
     * -c, 4, -W, 2, h; the integer count is read back as "4" by getString.
     */
    private static String[] pingCommand(JSONObject checkhost) throws JSONException {
        List<String> args = new ArrayList<String>();
        args.add("/system/bin/ping");
        args.add("-c");
        args.add(checkhost.getString("count"));
        if (checkhost.has("timeout")) {
            args.add("-W");
            args.add(checkhost.getString("timeout"));
        }
        if (checkhost.has("packetsize")) {
            args.add("-s");
            args.add(checkhost.getString("packetsize"));
        }
        args.add(checkhost.getString("host"));
        return args.toArray(new String[0]);
    }
    private static native void nativeOnPingResult(int handler, String IP, float delay, float packetloss, String msg);
    /**
     * Dropped unless native code is initialized; the handler is passed through whatever its value.
     */
    private static void onPingResult(final int handler, final String IP, final float delay, final float packetloss, final String msg) {
        MCAgent.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (MCAgent.nativeInited)
                    nativeOnPingResult(handler, IP, delay, packetloss, msg);
            }
        });
    }
    /**
     * Returns true only when a ping process started and a worker was queued. It returns false when
     * a ping is already running, the request has no host, parsing failed, or exec threw. After
     * true, the result arrives later through onPingResult, once per call, unless the worker finds
     * native code uninitialized.
     */
    public static boolean ping(String host, final int handler) {
        if (isOnPing) {
            return false;
        }
        // A null result makes the next line throw, and the catch below turns that into false.
        JSONObject checkhost = ping(host);
        try {
            // cmdline only signals that a host was found. The process is started from
            // pingCommand's array, not from this string.
            String cmdline = (String)checkhost.opt("cmdline");
            if (null == cmdline)
                return false;
            final Process process = Runtime.getRuntime().exec(pingCommand(checkhost));
            final InputStream pingError = process.getErrorStream();
            final InputStream pingOutput = process.getInputStream();
            final String host_name = checkhost.getString("host");
            pingCount = checkhost.getInt("count");
            // Busy from here, so a second call fails until this ping has reported
            isOnPing = true;
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    BufferedReader bufferReader = null;
                    BufferedReader errorReader = null;
                    String result = "", IP = "";
                    // These defaults are reported as they are when parsing fails or output ends
                    // early: no delay (-1) and 100% loss (1.0).
                    float delay = -1.0f, packetloss = 1.0f;
                    // A native side not ready makes this task close the streams and report
                    // nothing; the callback is then never called for this handler.
                    if (!MCAgent.nativeInited) {
                        // drop this ping without reporting a result
                        try {
                            pingOutput.close();
                            pingError.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        isOnPing = false;
                        return;
                    }
                    try {
                        isOnPing = true;
                        bufferReader = new BufferedReader(new InputStreamReader(pingOutput));
                        errorReader = new BufferedReader(new InputStreamReader(pingError));
                        result = bufferReader.readLine();
                        // Empty standard output means ping failed before printing its header. The
                        // first error line, or a generated message, becomes the result text and is
                        // still reported, with IP empty and the default figures.
                        if (null == result) {
                            result = errorReader.readLine();
                            if (null == result)
                                result = "PING " + host_name + ": something error";
                            throw new Exception(result);
                        }
                        // A first line that does not start with "PING " is handled the same way,
                        // and its text is sent as the message.
                        if (!result.startsWith("PING ")) {
                            throw new Exception(result);
                        }
                        // The resolved address is the text between the first '(' and the first ')'
                        // of the header line.
                        IP = result.substring(result.indexOf("(") + 1, result.indexOf(")"));
                        // Reads standard output to its end, then error output, and appends every
                        // line to the message sent to native code.
                        for (String line = bufferReader.readLine();; line = bufferReader.readLine()) {
                            if (null == line)
                                line = errorReader.readLine();
                            if (null == line)
                                break;
                            result += "\n" + line;
                            if (line.contains("packet loss")) {
                                int last = line.indexOf("received") + "received".length();
                                // For "4 packets transmitted, 3 received, 25% packet loss", the
                                // text after "received" and its ", " up to '%' is "25", giving
                                // 0.25.
                                packetloss = Float.valueOf(line.substring(last + 2, line.indexOf('%'))) / 100f;
                            } else if(line.contains("rtt")) {
                                int i = line.indexOf('=');
                                String s = line.substring(i + 2, line.indexOf("ms"));
                                String[] set = s.split("/");
                                // For "rtt min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms", the part
                                // between "= " and "ms" is split on '/', and the second value, the
                                // average 12.3, becomes the delay.
                                delay = Float.valueOf(set[1]);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        try {
                            // The flag is cleared before the result is posted, so a new ping may
                            // start while this one's result is still queued for the GL thread.
                            isOnPing = false;
                            if (null != bufferReader)
                                bufferReader.close();
                            if (null != errorReader)
                                errorReader.close();
                            pingOutput.close();
                            pingError.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Placed after the finally block, so each worker that passed the
                    // initialization check reports exactly once, whether parsing succeeded or
                    // threw.
                    onPingResult(handler, IP, delay, packetloss, result);

                    pingCount--;
                }
            });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the stored "SystemLanguage" value from the "LocaleConfig" preferences, or "en" when
     * none is stored.
     */
    public static String getSystemLanguage() {
        return SharedPreferencesHelper.getInstance().getSharedString("LocaleConfig", "SystemLanguage", "en");
    }

    /**
     * Compares only the language part, so setLocale("en", "GB") while the current language is "en"
     * changes nothing. Otherwise it sets the JVM default locale, writes the locale into the
     * resources configuration and stores the language under "Language".
     */
    public static void setLocale(String lang, String country) {

        Resources resources = MCAgent.activity.getResources();
        // 获取设置对象
        Configuration configuration = resources.getConfiguration();

        String language = "";
        // Before API 24 the configuration has a single locale field; from 24 on, the first entry
        // of the locale list is the primary language.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            language = configuration.locale.getLanguage();
        }else {
            language = configuration.getLocales().get(0).getLanguage();
        }
        if (!language.equals(lang)) {
            Log.d(TAG, "set language = " + lang);
            Locale locale = new Locale(lang, country);

            Locale.setDefault(locale);
            // 语言
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                configuration.locale = locale;
            }else {
                configuration.setLocale(locale);
            }

            // 应用修改
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());

            // 设置新的语言
            SharedPreferencesHelper.getInstance().setSharedString("LocaleConfig", "Language", lang);

        }
        // Logs the language found before any change, not the new one.
        Log.d(TAG, "current language = " + language);

    }

    /**
     * Does nothing when the package has no launcher activity; a failed start is only printed.
     */
    public static void openApp(final String packageName) {
        final Activity activity = MCAgent.activity;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    Intent launchIntent = MCAgent.activity.getPackageManager().getLaunchIntentForPackage(packageName);
                    if (null != launchIntent)
                        MCAgent.activity.startActivity(launchIntent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    public static void scanFileAsync(String filepath) {
        try {
            MCAgent.activity.sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"
                    + filepath)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * From API 28 on it relies on the window insets of the decor view. If the view is not attached
     * yet, those insets are null, the call throws, and the result is false. Older releases use a
     * per-manufacturer check chosen by Build.MANUFACTURER, ignoring case; any other maker gives
     * false.
     */
    public static boolean isDisplayCutout() {
        try {
            boolean result = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                DisplayCutout cutout = MCAgent.activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                if (cutout != null) {
                    //如果不为空，都说明有刘海屏
                    result = true;
                }
                return result;
            }
            // 5种厂商的方式
            String manufacturer = Build.MANUFACTURER;
            if (manufacturer == null || manufacturer.isEmpty()) {
                return false;
            }
            if (manufacturer.equalsIgnoreCase("HUAWEI")) {
                return hasNotchHw(MCAgent.activity);
            }

            if (manufacturer.equalsIgnoreCase("xiaomi")) {
                return hasNotchXiaoMi(MCAgent.activity);
            }

            if (manufacturer.equalsIgnoreCase("oppo")) {
                return hasNotchOPPO(MCAgent.activity);
            }

            if (manufacturer.equalsIgnoreCase("vivo")) {
                return hasNotchVIVO(MCAgent.activity);
            }

            if (manufacturer.equalsIgnoreCase("samsung")) {
                return hasNotchSamsung(MCAgent.activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // 三星
    private static boolean hasNotchSamsung(Activity activity) {
        // True when the framework string resource config_mainBuiltInDisplayCutout exists and is
        // non-empty. A missing resource gives id 0 and false.
        try {
            String res = null;
            Resources resources = activity.getResources();
            int json_resource_id =
                    resources.getIdentifier("config_mainBuiltInDisplayCutout", "string", "android");

            if (json_resource_id > 0) {
                res = resources.getString(json_resource_id);
            }
            if (res != null && !res.isEmpty()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // vivo
    private static boolean hasNotchVIVO(Activity activity) {
        // Calls a hidden static method through reflection. Where the class or method is absent,
        // the exception is printed and the result is false.
        try {
            Class FtFeature = Class.forName("android.util.FtFeature");
            Method method = FtFeature.getMethod("isFeatureSupport", int.class);
            return (boolean)method.invoke(FtFeature, 0x20); // 是否有凹槽 0x20
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // OPPO
    private static boolean hasNotchOPPO(Activity activity) {
        // A plain system feature query; no reflection is needed and nothing is caught.
        return activity.getPackageManager().
                hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    // 获取小米刘海屏参数
    private static boolean hasNotchXiaoMi(Activity activity) {
        // Reads a system property through the hidden SystemProperties class with a default of 0;
        // only the value 1 counts as a notch.
        try {
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            Method method = SystemProperties.getMethod("getInt", String.class, int.class);
            return (int) method.invoke(SystemProperties, "ro.miui.notch", 0) == 1; // 该标识是0,代表不是刘海
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // 华为
    private static boolean hasNotchHw(Activity activity) {
        // Loads the class through the activity's class loader; failures are swallowed without
        // logging.
        try {
            ClassLoader cl = activity.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            return (boolean) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
        }
        return false; // 默认非刘海屏
    }

    public static boolean isRoot(){
        boolean root = false;
        // True when either of the two su paths exists and ls reports it as executable for its
        // owner. The /system/bin path is checked first.
        if ((!new File("/system/bin/su").exists()) || (!isCanExecute("/system/bin/su")) ) {
            if ((!new File("/system/xbin/su").exists()) || (!isCanExecute("/system/xbin/su"))) {
                root = false;
            }else {
                root = true;
            }
        }else {
            root = true;
        }
        return root;
    }

    /**
     * Reads only the first line of "ls -l" and looks at the fourth character, the owner's execute
     * slot. "-rwsr-xr-x" has 's' and "-rwxr-xr-x" has 'x', so both give true, while "-rw-r--r--"
     * gives false. Missing output or an I/O error gives false.
     */
    private static boolean isCanExecute(String filePath){
        boolean can = false;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("ls -l " + filePath);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            if (line != null && line.length() >= 4) {
                char flag = line.charAt(3);
                if (flag == 's' || flag == 'x') {
                    can = true;
                }else {
                    can = false;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (null != process) {
                // The process is destroyed in finally so a hanging ls does not outlive the check.
                process.destroy();
            }
        }
        return can;
    }

    /**
     * Delegates entirely to HardwareUtil.AES; no key, mode or encoding is chosen here.
     */
    public static String Encrypt(String _src) {

        return HardwareUtil.AES(_src);
    }

    /**
     * Takes the first /proc/cpuinfo line that contains "hardware" in any case, keeps the text
     * after its colon, trims it and removes commas and square brackets, so "Hardware : ABC [X1],
     * rev2" gives "ABC X1 rev2". If that yields nothing, it asks getprop ro.hardware, and finally
     * falls back to "instead: " plus the model name.
     */
    public static String getCpuInfo() {
        String value = "";
        FileReader fr = null;
        BufferedReader localBufferedReader = null;
        String result = "";
        try {
            fr = new FileReader("/proc/cpuinfo");
            localBufferedReader = new BufferedReader(fr, 8192);
            while ((result = localBufferedReader.readLine()) != null) {
                if (result.toLowerCase().contains("hardware")) {
                    // Only the text between the first colon and a second colon, if there is one,
                    // is kept.
                    result = result.split(":")[1];
                    result = result.trim();
                    localBufferedReader.close();
                    value = result.replace(",", "").replace("[", "").replace("]", "");
                    break;
                }
            }
            localBufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (value == null || value.isEmpty()) {
            Process pro = null;
            BufferedReader in = null;
            try {
                pro = Runtime.getRuntime().exec("getprop ro.hardware");
                in = new BufferedReader(new InputStreamReader(pro.getInputStream()));
                // readLine returns null when getprop prints nothing, which sends the code to the
                // model-name fallback below.
                value = in.readLine();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != pro) {
                    pro.destroy();
                }
            }
        }
        if (value == null || value.isEmpty()) {
            // The prefix lets readers of the value tell a model name from a real hardware string.
            value = "instead: " + Build.MODEL;
        }
        return value;
    }

    //我们自己的电池电量信息结构
    private static GameBatteryInfo s_GameBatteryInfo;
    /**
     * Returns the shared holder itself, which the broadcast receiver keeps updating; it is null
     * before init and after onDestroy.
     */
    public static Object getGameBatteryInfo() {
        return s_GameBatteryInfo;
    }

    //我们自己的wifi信息结构
    private static GameWifiInfo s_GameWifiInfo;
    /**
     * Like the battery holder, this is the live object, null before init and after onDestroy.
     */
    public static Object getGameWifiInfo() {
        return s_GameWifiInfo;
    }

    private static native void nativeOnGameBatteryInfoChanged(GameBatteryInfo info);
    /**
     * Called from the GL-thread runnables posted by the receiver; silently dropped while native
     * code is not initialized.
     */
    private static void onGameBatteryInfoChanged(GameBatteryInfo info) {
        if (MCAgent.nativeInited)
            nativeOnGameBatteryInfoChanged(info);
    }
    private static native void nativeOnGameWifiInfoChanged(GameWifiInfo info);
    private static void onGameWifiInfoChanged(GameWifiInfo info) {
        if (MCAgent.nativeInited)
            nativeOnGameWifiInfoChanged(info);
    }
    private static native void nativeOnGameNetworkInfoChanged();
    /**
     * Carries no data, only the fact that connectivity changed; getNetWorkType and
     * isNetworkConnected can read the new state.
     */
    private static void onGameNetworkInfoChanged() {
        if (MCAgent.nativeInited)
            nativeOnGameNetworkInfoChanged();
    }

    //广播到这里了
    private static BroadcastReceiver mPhoneInfoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the three actions registered in onResume. Each branch updates the shared
            // holder on the main thread, then posts the same object to the GL thread, so native
            // code sees the latest values even if several broadcasts arrive before the post runs.
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                s_GameBatteryInfo.batteryState = intent.getIntExtra("status",0);
                // The raw level extra is stored as given and the scale extra is not read, so the
                // value is a percentage only on devices whose scale is 100.
                s_GameBatteryInfo.batteryLevel = intent.getIntExtra("level", 0);
                MCAgent.runOnGLThread(new Runnable() {
                    public void run() {
                        onGameBatteryInfoChanged(s_GameBatteryInfo);
                    }
                });
            }
            else if(action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // Stores the wifi state extra, or 0 if it is missing.
                s_GameWifiInfo.wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,0);
                WifiInfo wifiInfo = null;
                WifiManager wifiManager = (WifiManager) MCAgent.activity.getApplicationContext().
                        getSystemService(Context.WIFI_SERVICE);
                try {
                    if (wifiManager != null) {
                        wifiInfo = wifiManager.getConnectionInfo();
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The signal level is refreshed only while connected to an access point with a
                // BSSID; otherwise the previous level is kept. calculateSignalLevel with 5 levels
                // gives a value from 0 to 4.
                if(wifiInfo!=null && wifiInfo.getBSSID()!=null) {
                    s_GameWifiInfo.wifiLevel = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
                }
                MCAgent.runOnGLThread(new Runnable() {
                    public void run() {
                        onGameWifiInfoChanged(s_GameWifiInfo);
                    }
                });
            }
            else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                MCAgent.runOnGLThread(new Runnable() {
                    public void run() {
                        onGameNetworkInfoChanged();
                    }
                });
            }
        }
    };

    /**
     * Guards against registering twice and against unregistering a receiver that is not
     * registered.
     */
    private static boolean isRegistered = false;
    public static void onResume(Activity activity) {
        try {
            if(isRegistered)
                return;
            isRegistered = true;
            // The battery change is a sticky broadcast, so registering delivers the current
            // battery state at once. The three filters are registered separately, and the single
            // unregisterReceiver in onPause removes all of them.
            activity.getApplicationContext().registerReceiver(mPhoneInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            activity.getApplicationContext().registerReceiver(mPhoneInfoReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
            activity.getApplicationContext().registerReceiver(mPhoneInfoReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Leaves the holders in place, so the getters keep returning the last values seen.
     */
    public static void onPause(Activity activity) {
        try {
            if(!isRegistered)
                return;
            isRegistered = false;

            activity.getApplicationContext().unregisterReceiver(mPhoneInfoReceiver);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True when the app's own package name contains either substring; an empty name from
     * getPackageName gives false.
     */
    public static boolean isEnableMainGameAppLogin() {
        String packageName = getPackageName();
        return packageName.contains("teen") || packageName.contains("rumm");
    }

    public static boolean isSimulator() {
        return false;
    }
}
