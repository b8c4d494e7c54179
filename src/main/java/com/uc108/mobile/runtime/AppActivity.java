/*
 * Hosts the Cocos2d-x game runtime on Android. It applies a saved language to the base context and
 * shows a loading dialog with an optional branding video. It finds the native libraries either in
 * the APK or in a download folder, then starts the engine and forwards lifecycle, intent,
 * permission and activity-result events to PluginWrapper and MCAgent. Orientation and the 3D flag
 * come from native code, and the surface check rejects sizes whose shape disagrees with that
 * orientation. libReady stores a library path as an intent extra that onLoadNativeLibraries reads
 * later, and a shared plugin callback lets the agent close the loading dialogs and post work to
 * the GL or UI thread.
 */
package com.uc108.mobile.runtime;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.VideoView;

import com.dallalia.sdk.utils.SharedPreferencesHelper;
import com.uc108.mobile.libmcruntimebase.R;
import com.uc108.mobile.library.mcagent.BusinessUtils;
import com.uc108.mobile.library.mcagent.DeviceUtils;
import com.uc108.mobile.library.mcagent.IPluginCallback;
import com.uc108.mobile.library.mcagent.MCAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.plugin.InterfaceAnalytics;
import org.cocos2dx.plugin.PluginWrapper;
import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends Cocos2dxActivity {
    private static final String TAG = "AppActivity";
    public static final String DYNAMIC_LIBRARY_PATH_STRING = "DynamicLibraryPath";

    /**
     * Set by initCocosEngine only in debug builds, from the Wi-Fi address; until then
     * getLocalIpAddress returns this initial value.
     */
    static String hostIPAdress = "0.0.0.0";

    protected static native void nativeReleaseAppDelegate();

    protected static native void nativeRuntimeEnd();

    private native static boolean nativeIsDebug();

    private native static boolean nativeIsLandScape();

    private native static boolean nativeIs3DGame();

    /**
     * Receives the JSON launch string built in init, and is called there before super.init.
     */
    private native void initLaunchParams(String params);


    /**
     * 游戏是否是横屏游戏，每个游戏动态调用
     */
    public boolean isLandscape() {
        return nativeIsLandScape();
    }

    /**
     * 游戏是否是3D游戏
     */
    @Override
    public boolean is3DGame() {
        return nativeIs3DGame();
    }

    @Override
    public boolean initGLRender(int viewWidth, int viewHeight, Runnable initTask) {
        // MCAgent is told the native side is ready only when the base class reports the render
        // initialised; a false result skips that notice and is passed back unchanged.
        boolean result = super.initGLRender(viewWidth, viewHeight, initTask);
        if (result) {
            MCAgent.nativeReady();
        }
        return result;
    }

    @Override
    public boolean verifySurface(int w, int h) {
        // A zero dimension is never accepted, whatever the orientation.
        if (w == 0 || h == 0) {
            return false;
        }

        // surface 的宽高方向须与游戏的横竖屏一致
        boolean landscape = isLandscape();
        // Example: 1920x1080 in a landscape game gives true, and 1080x1920 in a portrait game
        // gives true; a square surface fails both tests and is rejected.
        if (landscape && w > h || w < h && !landscape) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both dialogs are created by showLoadingScene, then dismissed and cleared by
     * pluginCallback.onDestroyLoadingDialog.
     */
    private Dialog dialog;
    private BrandingDialog brandingDialog;

    private void showLoadingScene() {
        // The loading dialog is shown first. Its back handler swallows the key, so only the
        // script, through the plugin callback, can close it.
        dialog = new Dialog(this, R.style.LoadingScene) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
            }

            @Override
            public void onBackPressed() {
                Log.d(TAG, "wait for script to process dialog dismiss");
            }
        };

        dialog.show();

        // getVideoURI returns null when no branding video resource exists for the current
        // orientation; in that case the engine start is posted at once instead of after playback.
        if (BrandingDialog.getVideoURI(this)!= null) {
            brandingDialog = new BrandingDialog(this, new IBrandingShow() {
                @Override
                public void onMediaPrepared(VideoView videoview) {
                }

                @Override
                public void onBrandingCompletion(VideoView videoview) {
                    // The engine start depends on libReady returning true, and libReady also loads
                    // the common library as a side effect. Posting through a Handler defers
                    // initCocosEngine to a later main-loop message.
                    if (libReady()) {
                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                initCocosEngine();
                            }
                        });
                    }
                }

                @Override
                public void onBrandingError(VideoView videoview) {
                }
            });

            brandingDialog.show();
        } else {
            if (libReady()) {
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        initCocosEngine();
                    }
                });
            }
        }
    }

    /**
     * Records the device's own language before any override, under LocaleConfig/SystemLanguage, so
     * it stays readable even after a saved Language changes the context. On N and later, the first
     * locale of the list is used.
     */
    private void saveOriginalLanguage(Context newBase) {
        String originalLanguage;
        Configuration configuration = newBase.getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            originalLanguage = configuration.getLocales().get(0).getLanguage();
        } else {
            originalLanguage = configuration.locale.getLanguage();
        }
        SharedPreferencesHelper.getInstance().setSharedString("LocaleConfig", "SystemLanguage", originalLanguage);
    }

    /**
     * 根据保存的语言返回一个新的context，其国际化信息已经改变
     */
    private Context getNewContext(Context newBase) {
        // The system language is saved on every attach, before updateResources replaces the
        // configuration. Below API N the base context is returned untouched, so a saved language
        // has no effect there.
        saveOriginalLanguage(newBase);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return updateResources(newBase);
        }
        return newBase;
    }

    private Context updateResources(Context newBase) {
        // An empty or absent saved Language leaves the system locale in place. Example: a saved
        // value of "en" builds Locale("en") and a context whose resources resolve English strings.
        String language = SharedPreferencesHelper.getInstance().getSharedString("LocaleConfig", "Language", "");
        if (language.isEmpty()) {
            return newBase;
        }
        Resources resources = newBase.getResources();
        Locale locale = new Locale(language);
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = new LocaleList(locale);
            configuration.setLocales(localeList);
        }
        // The returned context, not newBase, carries the chosen locale into attachBaseContext.
        return newBase.createConfigurationContext(configuration);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(getNewContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "BuildConfig @3.3.20200717.0");

        super.onCreate(savedInstanceState);
        PluginWrapper.init(this);
        MCAgent.init(this);
        // The library check runs after the agent init, which gives the library folder its place.
        // initCocosEngine is only posted, so it runs after onCreate returns.
        showLoadingScene();

        //保持屏幕常亮
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    /**
     * Maps a short name to its shared-object file name; for example, "mc5" becomes "libmc5.so".
     */
    static String libFile(String lib) {
        return "lib" + lib + ".so";
    }

    static File libDir(Context cxt) {
        // The download folder for native libraries: a lib subfolder of the agent's old update
        // directory.
        return new File(BusinessUtils.getOldUpdateDirectory(), "lib");
    }

    /**
     * Each common library is loaded from the APK's native folder when it is present there,
     * otherwise from the download folder. System.loadLibrary needs only the short name, while
     * System.load needs the absolute path.
     */
    void libCommonLoad() {
        String nativePath = getApplicationInfo().nativeLibraryDir;
        String libs[] = {
                "mc5",
        };
        for (String lib : libs) {
            if (new File(nativePath, libFile(lib)).exists()) {
                System.loadLibrary(lib);
            } else {
                System.load(new File(libDir(this), libFile(lib)).getAbsolutePath());
            }
        }
    }

    /**
     * Returns true at once when cocos2dlua ships in the APK, after loading the common libraries.
     * Otherwise it requires both the mc5 file and the versioned cocos2dlua file in the download
     * folder, loads mc5 only when both exist, and returns whether they did.
     */
    boolean libReady() {
        String nativePath = getApplicationInfo().nativeLibraryDir;

        boolean inPack = new File(nativePath, libFile("cocos2dlua")).exists();
        if (inPack) {
            libCommonLoad();
            return true;
        }

        // check lib download path
        File oldUpdateDirectory = libDir(this);
        String[] libs = {
                libFile("mc5"),
                "libcocos2dlua.so.20190301.1"
        };

        boolean downloaded = true;
        for (String lib : libs) {
            if (!new File(oldUpdateDirectory, lib).exists()) {
                downloaded = false;
                break;
            }
        }
        if (downloaded) {
            libCommonLoad();
        }

        // The path extra is set whether or not the files were found. onLoadNativeLibraries reads
        // it later and uses it only when it resolves inside libDir; in the in-APK case this line
        // is never reached, so the base loader is used.
        getIntent().putExtra(DYNAMIC_LIBRARY_PATH_STRING, oldUpdateDirectory + "/libcocos2dlua.so.20190301.1");

        return downloaded;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Device utilities see the permission result before the base activity does.
        DeviceUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MCAgent.onNewIntent(intent);
        PluginWrapper.onNewIntent(intent);
    }

    @Override
    protected void initCocosEngine() {
        // The base engine start runs first. The agent is then handed the shared callback, through
        // which it later closes the loading dialogs.
        super.initCocosEngine();
        MCAgent.readyCocos(pluginCallback);
        // Landscape games follow the sensor between both landscape directions; portrait games are
        // locked to upright portrait.
        setRequestedOrientation(isLandscape() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //保持屏幕常亮
        if (nativeIsDebug()) {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (!isNetworkConnected()) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle("Warning");
                dialog.setMessage("Please open WIFI for debuging...");
                // Choosing OK opens Wi-Fi settings, then finishes this activity and ends the
                // process; Cancel just closes the alert and the game continues.
                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                        AppActivity.this.finish();
                        System.exit(0);
                    }
                });
                dialog.setNegativeButton("Cancel", null);
                dialog.setCancelable(true);
                dialog.show();
            }
            // Runs whether or not the alert was shown, because show does not block for the user's
            // choice.
            hostIPAdress = getHostIpAddress();
        }
    }

    @Override
    public void init() {
        // Example: with no LaunchPath extra, the native side gets
        // {"LaunchMode":1,"LaunchPath":""}. A JSONException skips initLaunchParams, but super.init
        // still runs.
        String launchParams = null;
        try {
            String launchPath = getIntent().getStringExtra("LaunchPath");
            if (launchPath == null) {
                launchPath = "";
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("LaunchMode", 1);
            jsonObject.put("LaunchPath", launchPath);
            launchParams = jsonObject.toString();
            Log.d(TAG, launchParams);
            initLaunchParams(launchParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.init();
    }

    private boolean isNetworkConnected() {
        ConnectivityManager conMann = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMann != null) {
            NetworkInfo networkInfo = conMann.getActiveNetworkInfo();

            ArrayList<Integer> types = new ArrayList<>();
            types.add(ConnectivityManager.TYPE_WIFI);
            try {
                // TYPE_ETHERNET is read by reflection. When the field does not exist, only Wi-Fi
                // counts; an access failure is rethrown unchecked.
                int TYPE_ETHERNET = ConnectivityManager.class.getDeclaredField("TYPE_ETHERNET").getInt(null);
                types.add(TYPE_ETHERNET);
            } catch (NoSuchFieldException e) {
                // 没有该字段时只判断 WIFI
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }

            // Connected means an active network whose type is in the list, so mobile data alone
            // gives false.
            if (networkInfo != null && types.contains(networkInfo.getType())) {
                return true;
            }
        }
        return false;
    }

    public String getHostIpAddress() {
        String ip;
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        ip = (ipAddress & 0xFF) + "." +
                ((ipAddress >>>= 8) & 0xFF) + "." +
                ((ipAddress >>>= 8) & 0xFF) + "." +
                ((ipAddress >>>= 8) & 0xFF);
        return ip;
    }

    public static String getLocalIpAddress() {
        return hostIPAdress;
    }

    @Override
    public void onResume() {
        // Lifecycle calls go to the base class first, then PluginWrapper, then MCAgent.
        super.onResume();
        PluginWrapper.onResume(this);
        MCAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        PluginWrapper.onPause(this);
        MCAgent.onPause(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PluginWrapper.onDestroy(this);
        MCAgent.onDestroy(this);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results reach the base activity first, then MCAgent, then PluginWrapper.
        MCAgent.onActivityResult(requestCode, resultCode, data);
        PluginWrapper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //使用GLSurfaceView.onKeyDown，让事件传递到lua脚本。
            //这里直接手工设置焦点并发送按键事件。
            mGLSurfaceView.requestFocus();
            // Returning true consumes the key, so the activity's default back handling never runs
            // and the Lua script decides what back does.
            mGLSurfaceView.onKeyDown(keyCode, event);

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = super.onCreateView();
        if (fixEGLConfigChooser()) {
            // Requests 5-6-5 colour bits, no alpha, a 16-bit depth buffer and an 8-bit stencil
            // buffer, only on devices chosen by fixEGLConfigChooser.
            glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        }
        // The plugin layer gets the same view that is returned to the base class.
        PluginWrapper.setGLSurfaceView(glSurfaceView);
        return glSurfaceView;
    }

    /**
     * Returns true for system versions below 14, or for a model named "Nexus 7" whose brand is
     * "google"; every other device keeps the default chooser.
     */
    boolean fixEGLConfigChooser() {
        boolean result = false;
        final int ANDROID_14 = 14;

        int systemVersion = DeviceUtils.getSystemVersion();
        String model = DeviceUtils.getPhoneModel();
        String brand = DeviceUtils.getPhoneBrand();
        Log.d(TAG, "fixEGLConfigChooser()#model=" + model + ", brand=" + brand);

        if (systemVersion < ANDROID_14) result = true;

        if (model.equals("Nexus 7") && brand.equals("google")) result = true;

        return result;
    }

    /**
     * Returns 0 after a successful System.load and 1 when an Exception is caught;
     * onLoadNativeLibraries passes that int on as its own result.
     */
    protected int onDynamicLoadNativeLibraries(String dynamicLibraryPath) {
        try {
            System.load(dynamicLibraryPath);
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
        return 0;
    }

    @Override
    protected int onLoadNativeLibraries() {
        String dynamicLibraryPath = this.getIntent().getStringExtra(DYNAMIC_LIBRARY_PATH_STRING);
        // Falls back to the base loader when there is no path extra, or when the path, after
        // canonical resolution, lies outside libDir.
        if (dynamicLibraryPath == null || !isInLibDir(dynamicLibraryPath)) {
            return super.onLoadNativeLibraries();
        } else {
            return onDynamicLoadNativeLibraries(dynamicLibraryPath);
        }
    }

    private boolean isInLibDir(String path) {
        try {
            // The appended separator stops a sibling folder such as lib2 from passing the prefix
            // test. Canonical paths also resolve ".." segments, so "/x/lib/../other/a.so" becomes
            // "/x/other/a.so" and fails. An IOException counts as outside.
            String base = libDir(this).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void destoryRuntime() {
        // Releases the native app delegate on the UI thread, whereas terminateRuntime ends the
        // runtime on the GL thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nativeReleaseAppDelegate();
            }
        });
    }

    /**
     * 终止Runtime
     */
    public void terminateRuntime() {
        Log.d(TAG, "terminateRuntime");
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeRuntimeEnd();
            }
        });
    }

    /**
     * cocos引擎结束
     */
    public void endCocos() {
        // Only logs; the plugin callback routes its endCocos here through the UI thread.
        Log.d(TAG, "endCocos");
    }

    @SuppressWarnings("unused")
    private ArrayList<HashMap<String, String>> mLogs = new ArrayList<HashMap<String, String>>();

    /**
     * Handed to MCAgent in initCocosEngine.
     */
    private IPluginCallback pluginCallback = new IPluginCallback() {

        @Override
        public void onDestroyLoadingDialog() {
            // Each dialog is dismissed and then cleared, so repeat calls do nothing;
            // BrandingDialog.dismiss also stops the video.
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            if (brandingDialog != null) {
                brandingDialog.dismiss();
                brandingDialog = null;
            }
        }

        @Override
        public void onPluginReady(InterfaceAnalytics analyticsObj) {
        }

        @Override
        public void runOnGLThread(Runnable r) {
            AppActivity.this.runOnGLThread(r);
        }

        @Override
        public void endCocos() {
            AppActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppActivity.this.endCocos();
                }
            });
        }
    };
}
