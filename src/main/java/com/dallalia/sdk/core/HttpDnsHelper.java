/*
 * Keeps one process-wide host-to-IP table in a static JSONObject. The table is seeded with
 * built-in entries on the first getInstance call and then overlaid with a copy persisted in shared
 * preferences. Lookups return the stored address, and each hit also starts a background system DNS
 * resolution whose answer replaces the entry. Every change goes through setDnsInfo, which rewrites
 * the whole table back to preferences. An empty address removes a host, and a host mapped to
 * itself counts as having no override.
 */
package com.dallalia.sdk.core;

import android.util.Log;

import com.dallalia.sdk.utils.SharedPreferencesHelper;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class HttpDnsHelper {
    private static final String TAG = "HttpDnsHelper";

    /**
     * Filled by init under the class lock; after that it is changed only in setDnsInfo under the
     * instance lock.
     */
    private static JSONObject dnsInfo = new JSONObject();

    /**
     * Holder class: the single instance is created when Only is first touched, and getInstance
     * touches it only after init has run.
     */
    private static class Only{
        private Only(){}
        private final static HttpDnsHelper only = new HttpDnsHelper();
    }

    private HttpDnsHelper(){
    }

    /**
     * Guarded by the class lock of getInstance and never reset, so init runs at most once even if
     * it fails partway.
     */
    private static boolean bInited = false;
    public static synchronized HttpDnsHelper getInstance() {
        // The flag is set before init runs, and a second call made during init waits for it, so the
        // table is filled once and in full.
        if(!bInited){
            bInited = true;
            HttpDnsHelper.init();
        }
        return Only.only;
    }

    // Built-in host to IP table, overridden by any cached entries
    private static void init(){
        try {
            JSONObject info = dnsInfo;

            info.put("usersdk.vendor-a.example","203.0.113.1");
            info.put("r5001.vendor-a.example","203.0.113.2");
            info.put("r5002.vendor-a.example","203.0.113.3");
            info.put("r5008.vendor-a.example","203.0.113.4");
            info.put("r5009.vendor-a.example","203.0.113.5");
            info.put("r5010.vendor-a.example","203.0.113.6");
            info.put("r5011.vendor-a.example","203.0.113.7");
            info.put("r5012.vendor-a.example","203.0.113.8");
            info.put("r5013.vendor-a.example","203.0.113.9");
            info.put("r5014.vendor-a.example","203.0.113.10");
            info.put("r5017.vendor-a.example","203.0.113.11");
            info.put("r5018.vendor-a.example","203.0.113.12");
            info.put("r5019.vendor-a.example","203.0.113.13");
            info.put("r5020.vendor-a.example","203.0.113.14");
            info.put("r5022.vendor-b.example", "203.0.113.15");
            info.put("hall.vendor-c.example", "203.0.113.16");
            info.put("r5017.vendor-b.example", "203.0.113.11");

            info.put("payproxy.vendor-a.example", "203.0.113.17");
            info.put("syspay.vendor-a.example", "203.0.113.17");

            info.put("r5023.vendor-a.example","203.0.113.18");
            info.put("r5024.vendor-a.example","203.0.113.19");
            info.put("r5025.vendor-a.example","203.0.113.20");
            info.put("r5026.vendor-a.example","203.0.113.21");
            info.put("r5027.vendor-a.example","203.0.113.22");
            info.put("r5028.vendor-a.example","203.0.113.23");
            info.put("r7004.vendor-a.example","203.0.113.24");
            info.put("r7005.vendor-a.example","203.0.113.25");
            info.put("r7006.vendor-a.example","203.0.113.26");
            info.put("r7007.vendor-a.example","203.0.113.27");

            info.put("teensvr.vendor-a.example","203.0.113.28");
            info.put("rummsvr.vendor-a.example","203.0.113.29");
            info.put("lukdsvr.vendor-a.example","203.0.113.30");


            // If applicationContext is null or any put throws, the catch below skips the remaining
            // steps, including the cache merge.
            String packageName = GlobalDataCenter.applicationContext.getPackageName();
            if(packageName.contains("global")) {
                info.put("r5014.vendor-a.example", "203.0.113.31");
                info.put("hall.vendor-c.example", "203.0.113.32");
            }

            // Runs last so persisted entries replace built-in ones for the same host; for example,
            // a cached r5014 address wins over either value set above.
            getDnsInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void getDnsInfo(){
        try {
            // A missing key yields the "" default, so a first run keeps only the built-in table.
            String cache = SharedPreferencesHelper.getInstance().getSharedString("DnsInfo","InfoString", "");
            if(!cache.isEmpty()) {
                JSONObject cacheJson = new JSONObject(cache);
                Iterator<String> keys = cacheJson.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    // A parse error stops the merge here; entries already copied stay in the
                    // table.
                    String value = cacheJson.getString(key);
                    dnsInfo.put(key, value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null or empty ip deletes the host, and any other value is stored, including the host name
     * itself. Either way the whole table, built-ins included, is written to preferences, so the
     * next getDnsInfo restores every current entry.
     */
    private synchronized void setDnsInfo(String host, String ip){
        try {
            if(ip==null || ip.isEmpty()) {
                dnsInfo.remove(host);
                // "null" is used only in the log text.
                ip = "null";
            } else {
                dnsInfo.put(host, ip);
            }

            Log.i(TAG, String.format("setDnsInfo: host %s, ip %s", host, ip));

            String infoString = dnsInfo.toString();
            SharedPreferencesHelper.getInstance().setSharedString("DnsInfo", "InfoString", infoString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at most one address. An unknown host is first stored as mapping to itself, so the
     * next call finds it and starts a refresh. Once the system resolver answers, later calls get a
     * one-element list with the resolved address.
     */
    public List<String> getIpListByHost(String host) {
        try {
            String ip = getIpByHost(host);
            if (ip.isEmpty()) {
                addDnsCache(host, host);
            } else if(!ip.equals(host)){
                // Arrays.asList gives a fixed-size list, so callers cannot add to it.
                return Arrays.asList(ip);
            }

            return new ArrayList<>();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    public synchronized String getIpByHost(String host) {
        try {
            // optString returns "" for an absent key, which the branch below treats as a miss.
            String ip = dnsInfo.optString(host);
            if(!ip.isEmpty()) {
                // Each hit starts a new resolver thread, so later calls may see a fresher address;
                // a miss starts none.
                refreshDnsInfo(host);
                Log.i(TAG, String.format("getIpByHost: host %s, ip %s", host, ip));
                return ip;
            } else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Resolution failure is caught and leaves the entry untouched, and a null or empty answer is
     * ignored, so a refresh never removes a host.
     */
    public void refreshDnsInfo(final String host){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(50);
                    InetAddress address;
                    address = InetAddress.getByName(host);
                    String ip = address.getHostAddress();
                    if(ip!=null&&!ip.isEmpty()){
                        setDnsInfo(host, ip);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }}
        ).start();
    }

    /**
     * Mapping a host to itself makes getIpListByHost return an empty list for it, while
     * getIpByHost still returns the name and triggers refreshes.
     */
    public void resetDnsCache(String host){
        setDnsInfo(host, host);
    }

    public void addDnsCache(String host, String ip) {
        setDnsInfo(host, ip);
    }

    /**
     * The empty ip takes setDnsInfo's removal branch.
     */
    public void removeDnsCache(String host) {
        setDnsInfo(host, "");
    }
}
