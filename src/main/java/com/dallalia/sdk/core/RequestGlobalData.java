/*
 * Builds HTTP header maps from locale, package, device and network data, and builds cookie strings
 * from the current profile's access token, nickname and user id. setUserCookiesList is the one
 * place that rebuilds both cookie lists. Given null it empties them and expires the WebView
 * cookies for three fixed domains; otherwise it builds the profile cookie string and rewrites
 * those WebView cookies. The cookie getters are synchronized with it and return the lists as last
 * set.
 */
package com.dallalia.sdk.core;

import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.dallalia.sdk.DallaliaSDKManager;
import com.dallalia.sdk.profile.ProfileManager;
import com.dallalia.sdk.utils.HardwareUtil;
import com.dallalia.sdk.utils.PackageUtilsInCommon;
import com.dallalia.sdk.utils.StringUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 请求头相关信息
 *
 */
public class RequestGlobalData {
    /**
     * 单例
     */
    private static RequestGlobalData instance = new RequestGlobalData();

    /**
     * Both lists are null until setUserCookiesList first runs. Each call replaces them with new
     * lists instead of editing the old ones.
     */
    private List<String> commonCookiesList;
    private List<String> userCookiesList;

    private RequestGlobalData() {
    }

    /**
     * 返回单例实例
     *
     * @return 单例
     */
    public static RequestGlobalData getInstance() {
        return instance;
    }

    /**
     * Starts from a fresh copy of the common headers and adds fixed client fields plus the OS
     * release and encoded device model.
     */
    public Map<String, String> getUserHeadersMap(String url) {
        Map<String, String> commonHeadersMap = getCommonHeadersMap(url);

        Map<String, String> userHeadersMap = new HashMap<String, String>();
        userHeadersMap.putAll(commonHeadersMap);
        userHeadersMap.put("ServerVersion", "1.0.0");
        userHeadersMap.put("ClientCode", "comfunsdk");
        userHeadersMap.put("ClientVersion", "1.0.0");
        userHeadersMap.put("SystemVersion", Build.VERSION.RELEASE);
        userHeadersMap.put("DeviceModel", StringUtils.UrlEncode(Build.MODEL));
        return userHeadersMap;
    }

    /**
     * A null argument empties both lists and expires the WebView cookies. Otherwise both lists are
     * rebuilt from the current profile and the WebView cookies are rewritten.
     */
    public synchronized void setUserCookiesList(List<String> cookies) {
        if (null == cookies) {
            commonCookiesList = new ArrayList<>();
            userCookiesList = new ArrayList<>();

            clearWebviewCookies();
        } else {
            String cookieString = "CF_AccessToken=" + ProfileManager.getInstance().getUserIdentity().getAccessToken();
            try {
                // Token t, nickname "a b" and user id 7 give
                // "CF_AccessToken=t;CF_NickName=a+b;CF_UserID=7". If encoding throws, the
                // CF_NickName part is left out and the string goes on with CF_UserID.
                cookieString += ";CF_NickName=" + URLEncoder.encode(ProfileManager.getInstance().getUserProfile().getNickName(), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            cookieString += ";CF_UserID=" + ProfileManager.getInstance().getUserProfile().getUserId();

            commonCookiesList = new ArrayList<>();
            commonCookiesList.add(cookieString);

            userCookiesList = new ArrayList<>();
            // Only the first server cookie is used, and only if it is not empty. For
            // ["sid=1","x=2"] the user string ends with ";sid=1".
            if(cookies.size()>0 && !cookies.get(0).equals("")) {
                cookieString += ";" + cookies.get(0);
            }
            userCookiesList.add(cookieString);

            // The WebView gets only the three CF_ cookies, read again from the profile, not the
            // server cookie appended above.
            saveWebviewCookies();
        }
    }

    public void clearWebviewCookies() {
        String[] domainList = new String[]{".vendor-a.example", ".vendor-d.example", ".vendor-e.example"};
        for (String domain : domainList)
            clearWebviewCookie(domain);

        // Pre-Lollipop devices persist through CookieSyncManager, which must be created before
        // syncing; newer ones flush CookieManager directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(GlobalDataCenter.applicationContext).sync();
        } else {
            CookieManager.getInstance().flush();
        }
    }

    private void clearWebviewCookie(String domain) {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(domain);
        if (null == cookies)
            return;

        // getCookie returns text like "a=1; b=2". Splitting on ";" and then "=" yields each name,
        // and trim drops the space after each semicolon.
        String[] cookieArr = cookies.split(";");
        for (String cookie : cookieArr) {
            String[] temp = cookie.split("=");
            // String.split returns an empty array for a piece such as "=", so this check skips it.
            if (temp.length > 0) {
                // An empty value with an expiry date in the past marks the cookie expired, so
                // removeExpiredCookie can drop it.
                cookieManager.setCookie(domain, temp[0].trim() + "=;expires=Sat, 1 Jan 2000 00:00:01 UTC;");
            }
        }

        cookieManager.removeExpiredCookie();
    }

    public void saveWebviewCookies() {
        String[] domainList = new String[]{".vendor-a.example", ".vendor-d.example", ".vendor-e.example"};
        for (String domain : domainList)
            saveWebviewCookie(domain);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(GlobalDataCenter.applicationContext).sync();
        } else {
            CookieManager.getInstance().flush();
        }
    }

    private void saveWebviewCookie(String domain) {
        CookieManager cookieManager = CookieManager.getInstance();
        // Each cookie carries the Domain and Path attributes, so the subdomains share it
        String attributes = "; Domain=" + domain + "; Path=/";
        cookieManager.setCookie(domain, "CF_AccessToken=" + ProfileManager.getInstance().getUserIdentity().getAccessToken() + attributes);
        // An exception from this encoding is not caught here, unlike in setUserCookiesList, and
        // reaches the caller of saveWebviewCookies.
        cookieManager.setCookie(domain, "CF_NickName=" + URLEncoder.encode(ProfileManager.getInstance().getUserProfile().getNickName()) + attributes);
        cookieManager.setCookie(domain, "CF_UserID=" + ProfileManager.getInstance().getUserProfile().getUserId() + attributes);
    }

    /**
     * Returns the stored list itself, or null before the first setUserCookiesList call.
     */
    public synchronized List<String> getUserCookiesList() {
        return userCookiesList;
    }

    public Map<String, String> getCommonHeadersMap(String url) {
        Map<String, String> commonHeadersMap = new HashMap<String, String>();

        Locale locale = Locale.getDefault();
        // A default locale of en_US gives "en-us".
        commonHeadersMap.put("Language", (locale.getLanguage() + "-" + locale.getCountry()).toLowerCase());
        commonHeadersMap.put("PackageName", DallaliaSDKManager.getInstance().getApplicationContext().getPackageName());
        commonHeadersMap.put("Version", PackageUtilsInCommon.getGameVersionName());
        // Appending "" turns the system type value into its string form.
        commonHeadersMap.put("OS", DallaliaSDKManager.getInstance().getAppInfo().getSystemType() + "");
        commonHeadersMap.put("Network", HardwareUtil.getNetworkType(DallaliaSDKManager.getInstance().getContext()));
        commonHeadersMap.put("IMEI", HardwareUtil.getImei());

        return commonHeadersMap;
    }

    public synchronized List<String> getCommonCookiesList() {
        return commonCookiesList;
    }
}
