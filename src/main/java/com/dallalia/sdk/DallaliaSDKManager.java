/*
 * Holds the process-wide singleton that starts the SDK. It loads the configuration, creates by
 * reflection the channel plugin named there, then sets up the user library, request helper and
 * profile manager, and finally starts boot-log reporting. Other code reads the plugin,
 * configurator and contexts through its getters; the plugin and configurator getters return null
 * until initializeSDK has run. A failure to load the configuration or to create the plugin ends
 * the process.
 */
package com.dallalia.sdk;

import android.content.Context;

import com.dallalia.sdk.core.AppInfo;
import com.dallalia.sdk.core.ClientlogReporter;
import com.dallalia.sdk.core.Configurator;
import com.dallalia.sdk.core.GlobalDataCenter;
import com.dallalia.sdk.core.RequestHelper;
import com.dallalia.sdk.plugin.PluginProtocol;
import com.dallalia.sdk.profile.ProfileManager;
import com.dallalia.sdk.utils.DallaliaUserUtils;
import com.uc108.mobile.tcy.userlibrary.UserApi;

import java.io.IOException;

import org.json.JSONException;

public class DallaliaSDKManager {
    private static DallaliaSDKManager instance = new DallaliaSDKManager();
    private Configurator configurator;

    private Context mContext;
    private Context topContext;
    private PluginProtocol plugin;
    private boolean isInitialized;

    private DallaliaSDKManager() {
    }

    public static DallaliaSDKManager getInstance() {
        return instance;
    }

    /**
     * Only the first call does the setup, because isInitialized is set before any other step and a
     * repeat call skips it. ClientlogReporter.onCreate still runs on every call, so each call
     * bumps the persisted start index.
     */
    public void initializeSDK(Context context) {
        if (!isInitialized) {
            isInitialized = true;
            this.mContext = context;
            // Stored before the configuration loads, since getApplicationContext reads this static
            // field.
            GlobalDataCenter.applicationContext = context.getApplicationContext();
            configurator = new Configurator();
            try {
                // loadConfiguration writes ids into the app info through getAppInfo, which reaches
                // ProfileManager before its initializeManager call further down.
                configurator.loadConfiguration(context);
            } catch (IOException | JSONException e) {
                System.exit(1);
            }
            try {
                // The class name is the package entry of the selected channel block in the
                // configuration. For newInstance to succeed it must implement PluginProtocol and
                // have an accessible no-argument constructor.
                Class<?> pluginClass = Class.forName(configurator.getPlugInClassName());
                if (PluginProtocol.class.isAssignableFrom(pluginClass)) {
                    plugin = (PluginProtocol) pluginClass.newInstance();
                } else {
                    System.exit(1);
                }
                plugin.InitInApplication(context);
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                System.exit(1);
            }

            // The flag passed is true only when the plugin reports the Facebook user type and the
            // MobileLogin manifest meta-data is false.
            UserApi.init(context, getInstance().getPlugin().getUserType() == PluginProtocol.USERTYPE_FACEBOOK && !getInstance().getConfigurator().getUseMobileLogin());
            DallaliaUserUtils.init();
            RequestHelper.getInstance().configure(configurator.getEnvironment());
            ProfileManager.getInstance().initializeManager(context);
        }
        ClientlogReporter.onCreate();
    }

    public PluginProtocol getPlugin() {
        return plugin;
    }

    public AppInfo getAppInfo() {
        return ProfileManager.getInstance().getAppInfo();
    }

    public Configurator getConfigurator() {
        return configurator;
    }

    public Context getContext() {
        return mContext;
    }

    public void setTopContext(Context context) {
        this.topContext = context;
    }

    public Context getTopContext() {
        return topContext;
    }

    public Context getApplicationContext() {
        return GlobalDataCenter.applicationContext;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            // Repeats the user library init with the same flag before forwarding the permission
            // result. Any exception is caught and printed, including one from a null plugin or
            // configurator before initializeSDK.
            UserApi.init(mContext, getInstance().getPlugin().getUserType() == PluginProtocol.USERTYPE_FACEBOOK && !getInstance().getConfigurator().getUseMobileLogin());
            UserApi.onRequestPermissionsResult(requestCode, permissions, grantResults);
            DallaliaUserUtils.freshUserInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public String getSDKVersion() {
        return "1.0.0.20.1";
    }

}
