/*
 * Reads the SDK settings from JSON asset files and manifest meta-data and exposes them through
 * getters. loadConfiguration must run before the getters return anything but defaults. It sets the
 * environment, the debug and mobile-login flags, and the selected channel block with its plugin
 * class and pay settings, and it writes game and group ids into the shared app info. The channel
 * id comes from a second asset, ApkConfig.json, or ChannelConfig.json when that cannot be opened.
 */
package com.dallalia.sdk.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;

import com.dallalia.sdk.DallaliaSDKManager;
import com.dallalia.sdk.utils.JsonUtil;
import com.dallalia.sdk.utils.SharedPreferencesHelper;
import com.dallalia.sdk.utils.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Configurator {
    /**
     * Defaults to 1. The config file's debug value replaces it, and when GameDebugMode is set in
     * the manifest, the stored DebugConfig value overrides that.
     */
    private int environmentType = 1;
    private Map<String, Object> payParams;
    private String payProxy;
    private String plugInClassName;
    private JSONObject channel;
    private String sdkUsing;
    private boolean isDev;
    private boolean isUseMobileLogin;
    private String channelID;

    public void loadConfiguration(Context context) throws IOException, JSONException {
        AssetManager assetManager = context.getAssets();
        InputStream inputStream = assetManager.open("comfunsdkconfig.json");
        String result = StreamUtil.inputStream2String(inputStream);
        inputStream.close();

        JSONObject jsonObject = new JSONObject(result);
        // A missing debug key throws JSONException here, which initializeSDK treats as fatal.
        isDev = extractBooleanValueForDebug(jsonObject, "debug");
        if (jsonObject.has("debug")) {
            // getInt needs a number or numeric string here, so a boolean debug value throws even
            // though isDev accepted it.
            environmentType = jsonObject.getInt("debug");
        }
        if (applicationMetaData(context).getBoolean("GameDebugMode", false)) {
            environmentType = SharedPreferencesHelper.getInstance().getSharedInt("DebugConfig", "EnvironmentType", environmentType);
        }

        isUseMobileLogin = applicationMetaData(context).getBoolean("MobileLogin", false);

        JSONObject channelObject = JsonUtil.getObject(jsonObject, "channels");
        sdkUsing = JsonUtil.getString(channelObject, "using");
        // The using entry names which channel object to read, and that object's package entry
        // becomes the plugin class.
        channel = channelObject.getJSONObject(sdkUsing);
        plugInClassName = JsonUtil.getString(channel, "package");
        DallaliaSDKManager.getInstance().getAppInfo().setAppGameId(JsonUtil.getInt(channelObject, "gameid"));
        DallaliaSDKManager.getInstance().getAppInfo().setGroupId(JsonUtil.getInt(jsonObject, "groupid"));
        DallaliaSDKManager.getInstance().getAppInfo().setGameActivity(JsonUtil.getString(jsonObject, "gameactivity"));
        if (JsonUtil.reallyHas(jsonObject, "osnames")) {
            DallaliaSDKManager.getInstance().getAppInfo().setOsName(JsonUtil.getInt(jsonObject, "osnames"));
        }

        payProxy = JsonUtil.optString(channel, "payproxyname");
        JSONObject payParams = JsonUtil.optObject(channel, "payparams");

        // payParams stays null when the channel has no payparams object.
        if (payParams != null) {
            this.payParams = JsonUtil.jsonObjectToMap(payParams);
        }


        // If ApkConfig.json cannot be opened, ChannelConfig.json is tried; if that also fails, the
        // IOException reaches the caller.
        try {
            inputStream = assetManager.open("ApkConfig.json");
        } catch (Exception e) {
            inputStream = assetManager.open("ChannelConfig.json");
        }

        String channelConfigString = StreamUtil.inputStream2String(inputStream);
        inputStream.close();
        JSONObject channelConfig = new JSONObject(channelConfigString);
        channelID = channelConfig.optString("recommander_id");
    }


    /**
     * Returns an empty bundle if the package lookup fails or the manifest declares no meta-data.
     */
    private Bundle applicationMetaData(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            ApplicationInfo info = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData != null ? info.metaData : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return new Bundle();
        }
    }

    public int getEnvironment() {
        return environmentType;
    }

    public String getSdkUsing() {
        return sdkUsing;
    }

    public String getPayProxy() {
        return payProxy;
    }

    public String getPlugInClassName() {
        return plugInClassName;
    }

    public Map<String, Object> getPayParams() {
        return payParams;
    }


    public boolean isDev() {
        return isDev;
    }

    public String getChannelID() {
        return channelID;
    }

    public void setChannelID(String channelID) {
        this.channelID = channelID;
    }

    public JSONObject getChannelInfo() {
        return channel;
    }

    public boolean getUseMobileLogin() {
        return isUseMobileLogin;
    }

    /**
     * Unlike the other flags, this key is required. The strings "true" or "1" in any case, the
     * integer 1, or boolean true give true; any other value or type, such as 1.0, gives false.
     */
    private boolean extractBooleanValueForDebug(JSONObject jsonObject, String key) throws JSONException {
        boolean result = false;
        if (jsonObject == null || !jsonObject.has(key)) {
            throw new JSONException("missing " + key);
        }
        Object object = jsonObject.get(key);
        if (object instanceof String) {
            String value = jsonObject.optString(key, "false");
            if (value.toLowerCase().compareTo("true") == 0)
                result = true;
            else if (value.toLowerCase().compareTo("1") == 0)
                result = true;
        } else if (object instanceof Integer) {
            Integer value = jsonObject.optInt(key, 0);
            if (value == 1)
                result = true;
        } else if (object instanceof Boolean) {
            result = jsonObject.optBoolean(key, false);
        }
        return result;
    }
}
