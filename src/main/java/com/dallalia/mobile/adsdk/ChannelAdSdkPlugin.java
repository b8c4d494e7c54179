/*
 * Connects a host app's generic ad calls to the Google Mobile Ads SDK, turning numeric ad kinds
 * and string attribute tables into banner, interstitial, rewarded, rewarded-interstitial, native
 * and app-open ads. One shared instance holds the current Activity, a consent flag, and maps keyed
 * by ad unit id that cache loaded ads and their views. loadChannelAd fills a cache and
 * showChannelAd later uses it. Outcomes are reported through channelAdResult as numeric codes (4
 * loaded, 1 shown or rewarded, 3 clicked, 5 closed, 2 failed, 6 native icon path) with a type
 * string and an error number. initWithCallback and the lifecycle hooks must run first, because
 * consent, SDK start-up and the Activity that hosts the views all come from them; app-open ads
 * also need onApplicationCreate and a stored preference flag.
 */
package com.dallalia.mobile.adsdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Privacy.model.GDPR;
import com.dallalia.mobile.statistic.DallaliaStatistic;
import com.dallalia.sdk.DallaliaSDKManager;
import com.dallalia.sdk.utils.SharedPreferencesHelper;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.ironsource.mediationsdk.IronSource;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * Implements the host's ad protocol for one ad network. Every per-unit map below is keyed by the
 * ad unit id string, so two calls with the same id share one cached ad, view or loader, and
 * different ids are kept apart.
 */
public class ChannelAdSdkPlugin implements ChannelAdProtocol {
    private static final String TAG = "ChannelAdSdkPlugin";
    private static final String BANNER = "banner";
    private static final String INTERSTITIAL = "interstitial";
    private static final String INTERSTITIAL_ONLY_PICTURE = "interstitialonlypicture";
    private static final String REWARDED = "rewarded";
    private static final String REWARDED_INTERSTITIAL = "rewardedinterstitial";
    private static final String NATIVE = "native";
    private static final String NATIVE_BANNER = "nativebanner";
    /**
     * Created lazily by getInstance and never replaced, so all callers share the maps and consent
     * state below.
     */
    private static ChannelAdSdkPlugin s_Instance;
    /**
     * Error value sent with results that have no SDK error code, including "nothing cached to
     * show" failures.
     */
    private static final int NO_ERROR = -1;
    /**
     * Error value sent when neither extraAttributes nor the string resource supplies an ad unit
     * id.
     */
    private static final int EMPTY_UNIT_ID = -2;
    /**
     * Static and shared by initOpenAds and initAdmob, so only the first of the two to run calls
     * MobileAds.initialize; the later one returns at once.
     */
    private static boolean bInit = false;
    /**
     * Replaced in initWithCallback and in onActivityStart; every load, show and view inflation
     * uses whichever Activity was stored last.
     */
    private Activity activity;
    private ChannelAdCallbackListener channelAdCallbackListener;
    private ConsentForm form;
    /**
     * Application context from onApplicationCreate; fetchOpenAd returns without loading while it
     * is still null.
     */
    private Context mContext;
    /**
     * Starts true, so requests stay personalized until setConsent runs; if the consent update
     * fails it is never changed.
     */
    private boolean userConsent = true;
    /**
     * Static guard that stops showOpenAdIfAvailable from starting a second app-open ad while one
     * is on screen; it is cleared only on dismissal.
     */
    private static boolean isShowingOpenAd = false;
    /**
     * Holds at most one preloaded app-open ad; it is set on load and set back to null when the ad
     * is dismissed.
     */
    private AppOpenAd appOpenAd = null;
    /**
     * Epoch milliseconds of the last app-open ad load; isAdAvailable compares it with the current
     * time to decide whether the cached ad is still usable.
     */
    private long loadTime = 0;
    /**
     * Banner containers and AdViews are cached per unit id so that repeated shows reuse one
     * container instead of stacking new views on the content layout.
     */
    private final HashMap<String, FrameLayout> bannerContainerMap = new HashMap<String, FrameLayout>();
    private final HashMap<String, AdView> adViewMap = new HashMap<String, AdView>();
    /**
     * Full-screen ads are held here between the loaded callback and the moment they are shown; the
     * show callbacks remove them, so each loaded ad is shown at most once.
     */
    private final HashMap<String, InterstitialAd> interstitialAdMap = new HashMap<String, InterstitialAd>();
    private final HashMap<String, InterstitialAd> interstitialAdOnlyPictureMap = new HashMap<String, InterstitialAd>();
    private final HashMap<String, RewardedAd> rewardedAdMap = new HashMap<String, RewardedAd>();
    private final HashMap<String, RewardedInterstitialAd> rewardedInterstitialAdMap = new HashMap<String, RewardedInterstitialAd>();
    /**
     * For native and native-banner ads, three maps work together: the loader is built once per
     * unit id, the TemplateView is inflated hidden at the same time, and the NativeAd is stored
     * only when a load succeeds.
     */
    private final HashMap<String, AdLoader> nativeAdLoaderMap = new HashMap<String, AdLoader>();
    private final HashMap<String, NativeAd> nativeAdMap = new HashMap<String, NativeAd>();
    private final HashMap<String, TemplateView> nativeViewsMap = new HashMap<String, TemplateView>();
    private final HashMap<String, AdLoader> nativeBannerLoaderMap = new HashMap<String, AdLoader>();
    private final HashMap<String, NativeAd> nativeBannerMap = new HashMap<String, NativeAd>();
    private final HashMap<String, TemplateView> nativeBannerViewsMap = new HashMap<String, TemplateView>();
    /**
     * Records whether each unit id came from extraAttributes (true) or from a string resource
     * (false); adResultMsg reads it to decide whether to append the id to the result message.
     */
    private final HashMap<String, Boolean> useCustomAdUnitId = new HashMap<String, Boolean>();

    /**
     * The same list is passed to the consent library in dev builds and to MobileAds through the
     * request configuration.
     */
    private final List<String> testDeviceIds = Arrays.asList(
            "56766E7DBC16C4134DD6125217537EB3",
            "0683C63324D61B6050A5B32CE4F1F408",
            "618A3C4460C7BAD6101362E2B9D5232F",
            "303B642DE01A5D1EA9A6218578CE108A",
            "3644E60651EEAE23B79BFFFCB3C4D95A",
            "66BDEA8830F498F046799549CEC9A569",
            "A51C41A8E9CBCC22325E15EB6C6CBAD8",
            "74FD2D79428CE33EC703E2450AC515C6",
            "965C41CBC90814410F46849E109149F2",
            "11456673FB077463789EC2783520A903",
            "11F915C09AA36DBE76BE622238AD8B7C",
            "EF1F7A83C859364C886A7D1187F5FF72",
            "740F5C63A38621BB8DC394D50919796C",
            "7B06104096398A4838C25B1777C68414",
            "236DCB768BBAD22A2F2583E219A8F59D",
            "FD94FD9FFAC8856105904B67AFDEFDAA",
            "0E0C5424BBE4D9B75CBD44D1D5361A84",
            "0B716F8C9A0C88B5FED88E683532AC34",
            "C05E0BE256C1E51D1EC5C7B39EAA8956",
            "E67967FAA751B1BC26A2DCD4DC4D78B0",
            "369DBBAD71466912539B3B3A2D589754",
            "0D05EB034ADE48091A989FC97B6DA8A9",
            "F6341A782D88EF0A0530DDCC529B9AE7",
            "734F77AFC8746A3035B1FEAE7A2267D5",
            "7E75D71336C062CBB0E6DD7D9C6473F6",
            "CEEA0EEB92AFE2D3E3CD861443897995",
            "616ADC3C448EB449954EFD9C968D88D1",
            "AC3C63E382E81FD595FF77E9B7C28D81",
            "B63AA7871F347B4BEBB2301ED73F6E5D",
            "4A24C76E3407C59B716D46E005DB5B02",
            "1A24A0046B02EE28566C675B34809CF5",
            "34BDB3804BB3FF4DE962551F80D0CC26",
            "349023DB375C8078B8B11E57DA679D37",
            "50FAC170A7FE0239F9EECAB328527585",
            "CE579DE46EB8FD9389D9D9D6343A382F",
            "D21E6C33985A47D174D615031CE69EC8",
            "2D7BE9BE9DC303022E76ED63EC5AA073",
            "9E745D2681A6CA2E2FD26D210284652F",
            "4F0B32146F05FEEDA3FD0359A4C2FDFC",
            "51CD7FC768D980258D0FE83E64674F3B",
            "99FF890DB53282C41FDED143D5D477C4",
            "C18800D949B8F636DC864BF63740EA33",
            "8BE4FC851AAE451FD3BD752D36EE599B",
            "0AACBA8DBA044DA4510BFAA155AD0C65",
            "B53F0D2E8F2EB90C06E6436A20B9C2ED",
            "2426B5274299934F910DB6BC52C83189",
            "41C9CE5A0E00A8AB84BA25CA081353BE",
            "3778B73C9573BA08A5CDE4F8A8C155AC",
            "81DCDB21380E9DECD6CA1791F5D3E5B9",
            "CB4746A947B4D6E87B35F5FB55648F81",
            "E5716237B3E57F149E55A99223791003",
            "77D96CE8173BB517962EACB37C2B922E",
            "FA51DD83DA19BE7E04D666C6C08F4274",
            "8AB271439F7C58F4BFDA29726AE18E17",
            "79D3C4A56A55308ADDE1CEA050D075B9",
            "366822647800EE57F3286DB2A7165A5A",
            "D0AD89332B24069CF398079A4FB9F014",
            "0AEBAC17A700FFE1FF16553F7FDBA121",
            "1D2043F9F5E221D0A4DD4BD9B0CFB435",
            "C0E082DF2EC0C87209BEE64B9FEC80C8",
            "6F7752F5EB9E1E6E1F1FFD41772D2735",
            "839422F8539B7347AAD0B398FAF4537C",
            "79120734161FF197D64019A6E72C405B",
            "5E93AB01DDB3A35C8C39568780D965BF",
            "CA111CFDF1AC0F515C2E5FDBD0FD801B",
            "C37DFC48B13378FC3AFF6B9B3B74DF9D",
            "2D61C77AED954582AE55497C7B41CD5C",
            "8563067410CE27A90A96ACBC48C1B67B",
            "CD453DB43D7EE35887D5A1B6E99BA32C",
            "6C5794984D19475AF41CDFAF0D30755B",
            "28543ADAB55F75BE7BB40966AFFA75BE",
            "722852756DF699657821F01331328265",
            "69E6CCABED0FAF5E7475722F8A00F853",
            "F81A2BC2638187ECFB200EBD17EA8FC7",
            "62260E5D481CFBB88A098371CA08EB22",
            "74158A47D4DD9C9C14F1547CE15FA13A",
            "A5D63029396BEED4A6E6AF6061EDA5C9",
            "C67C5AC40BEAF170A53D739EC50EA721",
            "387BA3AEA6FDFD851F6631E4C6CDD940",
            "5FB294DD0539972C01F434B795695A3E",
            "C58CF39104C9999CBCC6F6FEE9B8060B",
            "34349AC184F6020520495E38F42A7108",
            "8369D772BE5988077FA507B972888D45",
            "21BB13F4F84C29EFE51FB1C28C6B5EDE",
            "F4BBDD390C45127DCBD8010AA3D7CF2C",
            "C89CCFAA9162D60C25FECAF6C4E098DF",
            "06B7409B379748B9189798C502F7F86E",
            "D12BDCDB745643A68CBF7E5E04390E03",
            "6424FDAF974DEB45B1C303FCA36C4260",
            "ABD6C1A8250BC316EC4E25B2841EBA1D",
            "60819E288F177BB8061EA03749276476",
            "E48B71BAD517365CA51AF1935166E747",
            "762772E1147999340C0EA24311189F1F",
            "7C007C37797887FF54276A1F5A2945D0",
            "562B62F4D2A0D48F30629DAF8ADE5FFB");

    /**
     * Lazily creates the shared instance on first call; later calls return that same object.
     */
    static ChannelAdSdkPlugin getInstance() {
        if (s_Instance == null) {
            s_Instance = new ChannelAdSdkPlugin();
        }
        return s_Instance;
    }

    @Override
    public void initWithCallback(Context context, ChannelAdCallbackListener listener) {
        // The order matters: the listener and Activity are stored first, because the SDK start-up
        // and the consent request that follow both use the stored Activity. A context that is not
        // an Activity throws ClassCastException, which is printed and stops the remaining steps.
        try {
            channelAdCallbackListener = listener;
            activity = (Activity) context;
            onActivityCreate(activity);
            getConsentInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the consent library for this user's status and routes the answer to either the consent
     * form or setConsent; until the answer arrives, userConsent keeps its default of true.
     */
    private void getConsentInfo() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        // In dev configuration the test devices are registered and the location is forced to the
        // EEA, so the consent path can be exercised from anywhere.
        if (DallaliaSDKManager.getInstance().getConfigurator().isDev()) {
            for (String testDeviceId : testDeviceIds) {
                consentInformation.addTestDevice(testDeviceId);
            }
            consentInformation.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        }
        // The publisher id is the part of the admob_app_id resource before the first tilde; for
        // example "abc~def" yields "abc", and a value with no tilde is used whole.
        String[] publisherIds = {activity.getResources().getString(R.string.admob_app_id).split("~")[0]};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // EEA-or-unknown users with UNKNOWN status get the form; EEA users with a stored
                // answer get personalized ads only when that answer is PERSONALIZED; everyone else
                // is treated as consenting.
                boolean inEea = ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown();
                if (inEea) {
                    if (consentStatus == ConsentStatus.UNKNOWN) {
                        showConsentForm();
                    } else {
                        setConsent(consentStatus == ConsentStatus.PERSONALIZED);
                    }
                } else {
                    setConsent(true);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
            }
        });
    }

    /**
     * Reads the location result from the consent library's last update; it is only meaningful
     * after getConsentInfo has completed a request.
     */
    boolean isLocationInEea() {
        return ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown();
    }

    /**
     * Builds the consent form with personalized, non-personalized and ad-free choices and shows it
     * as soon as it has loaded. If the policy URL cannot be parsed, the form is not built and
     * consent stays as it is.
     */
    void showConsentForm() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("http://static.studio-policy.example/policy/index.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        }
        form = new ConsentForm.Builder(activity, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // form is a field rather than a local so that this listener can reach the
                        // built form once loading finishes.
                        form.show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // The ad-free preference is ignored; any status other than PERSONALIZED,
                        // including an ad-free choice, turns off personalization.
                        setConsent(consentStatus == ConsentStatus.PERSONALIZED);
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();
        form.load();
    }

    /**
     * Consent is applied in three places: the userConsent flag that madeAdRequest reads for later
     * AdMob requests, the Chartboost GDPR setting (behavioral or non-behavioral), and IronSource's
     * consent flag. Requests already in flight are not changed.
     */
    private void setConsent(boolean personalizable) {
        userConsent = personalizable;

        if (userConsent) {
            Chartboost.addDataUseConsent(activity, new GDPR(GDPR.GDPR_CONSENT.BEHAVIORAL));
        } else {
            Chartboost.addDataUseConsent(activity, new GDPR(GDPR.GDPR_CONSENT.NON_BEHAVIORAL));
        }

        IronSource.setConsent(userConsent);
    }

    /**
     * Turns a native ad icon URI into a string path. Any URI whose text begins with "http", https
     * included, is returned unchanged; otherwise the media store DATA column is queried. If the
     * query returns no cursor, the URI's path part is used.
     */
    private String getRealPathFromURI(Uri contentUri) {
        if (contentUri.toString().startsWith("http"))
            return contentUri.toString();

        String result = "";
        Cursor cursor = activity.getContentResolver().query(contentUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            result = contentUri.getPath();
        } else {
            // Only the first row is read; the result of moveToFirst is not checked, so the column
            // value is taken from whichever row the cursor is on.
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            result = cursor.getString(idx);
            cursor.close();
        }
        return result;
    }

    /**
     * Meant to be called with the application context, which is kept for loading app-open ads
     * independently of any Activity.
     */
    @Override
    public void onApplicationCreate(Context context) {
        mContext = context;
        initOpenAds(mContext);
    }

    @Override
    public void onActivityCreate(Context context) {
        showDebugLog("invoke onActivity");
        initAdmob(context);
    }

    /**
     * Starts the SDK and, once initialization completes, preloads the first app-open ad.
     * fetchOpenAd is called from this completion listener and from later show and dismiss paths.
     */
    private void initOpenAds(Context context) {
        if (bInit) {
            return;
        }
        bInit = true;
        try {
            MobileAds.initialize(context, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    fetchOpenAd();
                }
            });
            // Request configuration is set right after initialize returns, not inside the
            // completion callback, so it is already in place before the first ad request made
            // here.
            MobileAds.setRequestConfiguration(
                    new RequestConfiguration.Builder()
                            .setTestDeviceIds(testDeviceIds)
                            .build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Preloads one app-open ad into appOpenAd. It does nothing when there is no application
     * context, the resource id is empty, the stored "openAdAvailable" flag is false, or a fresh ad
     * is already cached.
     */
    private void fetchOpenAd() {
        if (mContext == null)
            return;
        String adUnitId = mContext.getResources().getString(R.string.admob_appopen_id);
        if (adUnitId.isEmpty())
            return;

        boolean openAdAvailable = SharedPreferencesHelper.getInstance().getSharedBoolean("AdConfig", "openAdAvailable", false);
        if (!openAdAvailable)
            return;

        if (isAdAvailable())
            return;

        // The ad's orientation is fixed when it is requested; an ad loaded in portrait is still a
        // portrait ad if it is shown after rotation.
        int orientation = mContext.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE ? AppOpenAd.APP_OPEN_AD_ORIENTATION_LANDSCAPE : AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT;
        AppOpenAd.AppOpenAdLoadCallback loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        appOpenAd = ad;
                        // The load time starts the four-hour freshness window that isAdAvailable
                        // checks.
                        loadTime = (new Date()).getTime();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.d(TAG, "onAppOpenAdFailedToLoad: " + loadAdError.getMessage());
                    }
                };
        AppOpenAd.load(
                mContext, adUnitId, madeAdRequest(),
                orientation, loadCallback);
    }

    /**
     * An app-open ad counts as usable only if one is cached and it was loaded less than four hours
     * ago; an older cached ad is reported as unavailable, and fetchOpenAd then replaces it.
     */
    private boolean isAdAvailable() {
        boolean dateDifference = (wasLoadTimeLessThanNHoursAgo(4));
        return appOpenAd != null && dateDifference;
    }

    /**
     * Compares elapsed milliseconds with numHours hours; for 4 that is 4 * 3,600,000 = 14,400,000
     * ms, so an ad loaded 14,399,999 ms ago still passes and one loaded 14,400,000 ms ago does
     * not.
     */
    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        long dateDifference = (new Date()).getTime() - loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    /**
     * Called on every Activity start. It shows the cached app-open ad when the preference flag
     * allows it and no app-open ad is already on screen; if no fresh ad is cached, it starts a
     * fetch for the next start instead.
     */
    private void showOpenAdIfAvailable() {
        boolean openAdAvailable = SharedPreferencesHelper.getInstance().getSharedBoolean("AdConfig", "openAdAvailable", false);
        if (!openAdAvailable)
            return;

        if (isShowingOpenAd) {
            return;
        }

        if (!isAdAvailable()) {
            Log.d(TAG, "Can not show ad.");
            fetchOpenAd();
            return;
        }
        Log.d(TAG, "Will show ad.");
        FullScreenContentCallback fullScreenContentCallback =
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Dropping the shown ad and fetching again means the next Activity start
                        // can show a new ad.
                        appOpenAd = null;
                        isShowingOpenAd = false;
                        fetchOpenAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Set when the ad actually appears rather than when show is called, so the
                        // guard only covers the time the ad is on screen.
                        isShowingOpenAd = true;
                    }
                };
        try {
            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            appOpenAd.show(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain SDK start-up with no app-open preload; it shares bInit with initOpenAds, so whichever
     * of the two runs first does the initialization.
     */
    private void initAdmob(Context context) {
        if (bInit) {
            return;
        }
        bInit = true;
        try {
            MobileAds.initialize(context);
            MobileAds.setRequestConfiguration(
                    new RequestConfiguration.Builder()
                            .setTestDeviceIds(testDeviceIds)
                            .build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityStart(Context context) {
        showDebugLog("invoke onActivityStart");
        // The Activity passed here replaces the stored one before the app-open ad is shown, so the
        // ad attaches to the Activity that is starting.
        activity = (Activity) context;
        showOpenAdIfAvailable();
    }

    @Override
    public void onActivityResume(Context context) {
        showDebugLog("invoke onActivityResume");
        // IronSource receives the stored Activity, not the context passed to this method.
        IronSource.onResume(activity);
    }

    @Override
    public void onActivityPause(Context context) {
        showDebugLog("invoke onActivityPause");
        IronSource.onPause(activity);
    }

    @Override
    public void onActivityStop(Context context) {
        showDebugLog("invoke onActivityStop");
    }

    @Override
    public void onActivityDestory(Context context) {
        showDebugLog("invoke onActivityDestory");
        try {
            for (String adUnitId : nativeViewsMap.keySet()) {
                TemplateView nativeView = nativeViewsMap.get(adUnitId);
                if (null != nativeView) {
                    nativeView.destroyNativeAd();
                }
            }

            for (String adUnitId : nativeBannerViewsMap.keySet()) {
                TemplateView nativeBannerView = nativeBannerViewsMap.get(adUnitId);
                if (null != nativeBannerView) {
                    nativeBannerView.destroyNativeAd();
                }
            }
            // The containers, views and loaders belong to this Activity; the next one makes its own
            bannerContainerMap.clear();
            adViewMap.clear();
            nativeAdLoaderMap.clear();
            nativeAdMap.clear();
            nativeViewsMap.clear();
            nativeBannerLoaderMap.clear();
            nativeBannerMap.clear();
            nativeBannerViewsMap.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onExit() {

    }

    /**
     * Builds every AdMob request made here. Without consent it adds the "npa" extra for the AdMob
     * adapter; with consent it sends a plain request.
     */
    private AdRequest madeAdRequest() {
        AdRequest adRequest;
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        if (userConsent) {
            adRequest = adRequestBuilder.build();
        } else {
            // Ask AdMob for non-personalized ads
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = adRequestBuilder
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }
        return adRequest;
    }

    /**
     * Computes the adaptive banner width as the screen width in dp, truncated to an integer; for
     * example 1080 px at density 2.75 gives 392.7 dp, so the ad size is requested for width 392.
     */
    private AdSize getAdSize() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        float widthDp = outMetrics.widthPixels / density;
        int adWidth = (int) widthDp;
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    @Override
    public void loadChannelAd(int adKind, Hashtable<String, String> extraAttributes) {
        showDebugLog("invoke loadChannelAd " + adKind);
        try {
            if (adKind == 1) {
                loadBannerAd(extraAttributes);
            } else if (adKind == 2) {
                loadInterstitialAd(extraAttributes);
            } else if (adKind == 3) {
                loadRewardedAd(extraAttributes);
            } else if (adKind == 4) {
                loadNativeAd(extraAttributes);
            } else if (adKind == 5) {
                loadRewardedInterstitialAd(extraAttributes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showChannelAd(int adKind, Hashtable<String, String> extraAttributes) {
        showDebugLog("invoke showChannelAd " + adKind);
        try {
            if (adKind == 1) {
                showBannerAd(extraAttributes);
            } else if (adKind == 2) {
                showInterstitialAd(extraAttributes);
            } else if (adKind == 3) {
                showRewardedAd(extraAttributes);
            } else if (adKind == 4) {
                showNativeAd(extraAttributes);
            } else if (adKind == 5) {
                showRewardedInterstitialAd(extraAttributes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void destoryChannelAd(int adKind, Hashtable<String, String> extraAttributes) {

    }

    /**
     * No banner request is made here; the AdView only requests an ad in showBannerAd. This method
     * just records whether the id is custom and reports code 4 at once, or code 2 when the id is
     * empty.
     */
    private void loadBannerAd(Hashtable<String, String> extraAttributes) {
        String adUnitId;
        if (extraAttributes != null && extraAttributes.containsKey("adUnitId")) {
            adUnitId = extraAttributes.get("adUnitId");
            useCustomAdUnitId.put(adUnitId, true);
        } else {
            adUnitId = activity.getResources().getString(R.string.admob_banner_id);
            useCustomAdUnitId.put(adUnitId, false);
        }
        if (adUnitId.isEmpty()) {
            channelAdResult(2, adResultMsg(BANNER, adUnitId), EMPTY_UNIT_ID);
            return;
        }
        channelAdResult(4, adResultMsg(BANNER, adUnitId), NO_ERROR);
    }

    /**
     * The unit id is chosen the same way as in loadBannerAd and its custom flag is written again,
     * so banners report correctly even if they were never loaded first. Each call requests a fresh
     * ad into the cached AdView and makes the container visible.
     */
    private void showBannerAd(Hashtable<String, String> extraAttributes) {
        String adUnitId;
        if (extraAttributes != null && extraAttributes.containsKey("adUnitId")) {
            adUnitId = extraAttributes.get("adUnitId");
            useCustomAdUnitId.put(adUnitId, true);
        } else {
            adUnitId = activity.getResources().getString(R.string.admob_banner_id);
            useCustomAdUnitId.put(adUnitId, false);
        }
        if (adUnitId.isEmpty()) {
            channelAdResult(2, adResultMsg(BANNER, adUnitId), EMPTY_UNIT_ID);
            return;
        }
        // The container is fetched before the AdView, so initBannerAdView finds it already cached
        // and puts the AdView inside that same container.
        FrameLayout bannerAdContainer = getBannerAdContainer(adUnitId);
        AdView adView = getBannerAdView(adUnitId);
        // "bottombanner" pins the container to the bottom centre; any other adType, or none, pins
        // it to the top centre. Changing gravity moves the existing container, so one unit id can
        // switch position between shows.
        if (extraAttributes != null && extraAttributes.containsKey("adType") && extraAttributes.get("adType").equals("bottombanner")) {
            FrameLayout.LayoutParams bannerContainerLayoutParams = (FrameLayout.LayoutParams)
                    bannerAdContainer.getLayoutParams();
            bannerContainerLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            bannerAdContainer.setLayoutParams(bannerContainerLayoutParams);
            showDebugLog("bottombanner");
        } else {
            FrameLayout.LayoutParams bannerContainerLayoutParams = (FrameLayout.LayoutParams)
                    bannerAdContainer.getLayoutParams();
            bannerContainerLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            bannerAdContainer.setLayoutParams(bannerContainerLayoutParams);
            showDebugLog("topbanner");
        }
        adView.loadAd(madeAdRequest());
        bannerAdContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the cached container for this unit id, inflating and attaching a new one on first
     * use.
     */
    private FrameLayout getBannerAdContainer(String adUnitId) {
        FrameLayout bannerAdContainer;
        bannerAdContainer = bannerContainerMap.get(adUnitId);
        if (bannerAdContainer == null) {
            bannerAdContainer = initBannerAdContainer();
            bannerContainerMap.put(adUnitId, bannerAdContainer);
        }
        return bannerAdContainer;
    }

    private FrameLayout initBannerAdContainer() {
        FrameLayout frameLayout = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        // Inflating with the content layout as parent, but without attaching, gives the view
        // FrameLayout layout params, which showBannerAd casts and changes before the view is added
        // by hand on the next line.
        FrameLayout bannerAdContainer = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.ad_banner_container, frameLayout, false);
        frameLayout.addView(bannerAdContainer);
        // From Android P on, a display cutout pushes the container down by the cutout's top safe
        // inset, so a top banner is not hidden under the notch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout displayCutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if (displayCutout != null) {
                FrameLayout.LayoutParams bannerAdContainerLayoutParams = (FrameLayout.LayoutParams) bannerAdContainer.getLayoutParams();
                bannerAdContainerLayoutParams.setMargins(0, displayCutout.getSafeInsetTop(), 0, 0);
                bannerAdContainer.setLayoutParams(bannerAdContainerLayoutParams);
            }
        }
        return bannerAdContainer;
    }

    /**
     * Returns the cached AdView for this unit id, creating it on first use so the listener and ad
     * size are set only once per id.
     */
    private AdView getBannerAdView(String adUnitId) {
        AdView adView;
        adView = adViewMap.get(adUnitId);
        if (adView == null) {
            adView = initBannerAdView(adUnitId);
            adViewMap.put(adUnitId, adView);
        }
        return adView;
    }

    /**
     * Creates the AdView inside this unit's container and sets its size from the current screen
     * width. The listener translates SDK events into result codes: loaded 1, failed 2 with the SDK
     * code, clicked 3, closed 5.
     */
    private AdView initBannerAdView(final String adUnitId) {
        FrameLayout bannerAdContainer = getBannerAdContainer(adUnitId);
        AdView adView = new AdView(activity);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(getAdSize());
        bannerAdContainer.addView(adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // A banner load is reported as code 1, the code that also logs an impression, not
                // as code 4.
                channelAdResult(1, adResultMsg(BANNER, adUnitId), NO_ERROR);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                channelAdResult(2, adResultMsg(BANNER, adUnitId), loadAdError.getCode());
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClicked() {
                channelAdResult(3, adResultMsg(BANNER, adUnitId), NO_ERROR);
            }

            @Override
            public void onAdClosed() {
                channelAdResult(5, adResultMsg(BANNER, adUnitId), NO_ERROR);
            }
        });
        return adView;
    }

    /**
     * adType "onlypicture" sends the request to a separate resource id and a separate cache, so
     * the two interstitial variants never overwrite each other's ads even for the same unit id. A
     * null extraAttributes falls through to the plain interstitial branch.
     */
    private void loadInterstitialAd(Hashtable<String, String> extraAttributes) {
        if (extraAttributes != null && extraAttributes.containsKey("adType") && extraAttributes.get("adType").equals("onlypicture")) {
            String adUnitId;
            if (extraAttributes.containsKey("adUnitId")) {
                adUnitId = extraAttributes.get("adUnitId");
                useCustomAdUnitId.put(adUnitId, true);
            } else {
                adUnitId = activity.getResources().getString(R.string.admob_interstitial_id_onlypicture);
                useCustomAdUnitId.put(adUnitId, false);
            }
            if (adUnitId.isEmpty()) {
                channelAdResult(2, adResultMsg(INTERSTITIAL_ONLY_PICTURE, adUnitId), EMPTY_UNIT_ID);
                return;
            }
            loadInterstitialAdOnlyPicture(adUnitId);
        } else {
            String adUnitId;
            if (extraAttributes != null && extraAttributes.containsKey("adUnitId")) {
                adUnitId = extraAttributes.get("adUnitId");
                useCustomAdUnitId.put(adUnitId, true);
            } else {
                adUnitId = activity.getResources().getString(R.string.admob_interstitial_id);
                useCustomAdUnitId.put(adUnitId, false);
            }
            if (adUnitId.isEmpty()) {
                channelAdResult(2, adResultMsg(INTERSTITIAL, adUnitId), EMPTY_UNIT_ID);
                return;
            }
            loadInterstitialAd(adUnitId);
        }
    }

    /**
     * Loads one interstitial and caches it under its unit id. The full-screen callbacks are
     * attached at load time, so they report on whichever later show uses this ad: shown 1, show
     * failed 2, dismissed 5.
     */
    private void loadInterstitialAd(final String adUnitId) {
        InterstitialAd.load(activity, adUnitId, madeAdRequest(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(final InterstitialAd interstitialAd) {
                interstitialAdMap.put(adUnitId, interstitialAd);
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Removing the ad as soon as it appears means another show request for
                        // this id fails with code 2 until a new load completes.
                        interstitialAdMap.remove(adUnitId);
                        channelAdResult(1, adResultMsg(INTERSTITIAL, adUnitId), NO_ERROR);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        interstitialAdMap.remove(adUnitId);
                        channelAdResult(2, adResultMsg(INTERSTITIAL, adUnitId), adError.getCode());
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        channelAdResult(5, adResultMsg(INTERSTITIAL, adUnitId), NO_ERROR);
                    }
                });
                channelAdResult(4, adResultMsg(INTERSTITIAL, adUnitId), NO_ERROR);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                interstitialAdMap.remove(adUnitId);
                channelAdResult(2, adResultMsg(INTERSTITIAL, adUnitId), loadAdError.getCode());
            }
        });
    }

    /**
     * Picks the unit id the same way as loadInterstitialAd but does not touch useCustomAdUnitId,
     * so the message format follows whatever the load path recorded for that id.
     */
    private void showInterstitialAd(Hashtable<String, String> extraAttributes) {
        if (extraAttributes != null && extraAttributes.containsKey("adType") && extraAttributes.get("adType").equals("onlypicture")) {
            String adUnitId;
            if (extraAttributes.containsKey("adUnitId")) {
                adUnitId = extraAttributes.get("adUnitId");
            } else {
                adUnitId = activity.getResources().getString(R.string.admob_interstitial_id_onlypicture);
            }
            if (adUnitId.isEmpty()) {
                channelAdResult(2, adResultMsg(INTERSTITIAL_ONLY_PICTURE, adUnitId), EMPTY_UNIT_ID);
                return;
            }
            showInterstitialAdOnlyPicture(adUnitId);
        } else {
            String adUnitId;
            if (extraAttributes != null && extraAttributes.containsKey("adUnitId")) {
                adUnitId = extraAttributes.get("adUnitId");
            } else {
                adUnitId = activity.getResources().getString(R.string.admob_interstitial_id);
            }
            if (adUnitId.isEmpty()) {
                channelAdResult(2, adResultMsg(INTERSTITIAL, adUnitId), EMPTY_UNIT_ID);
                return;
            }
            showInterstitialAd(adUnitId);
        }
    }

    /**
     * Shows the cached ad on the stored Activity; with nothing cached it reports code 2 with
     * NO_ERROR rather than an SDK error code.
     */
    private void showInterstitialAd(String adUnitId) {
        InterstitialAd interstitialAd = interstitialAdMap.get(adUnitId);
        if (interstitialAd != null) {
            interstitialAd.show(activity);
        } else {
            channelAdResult(2, adResultMsg(INTERSTITIAL, adUnitId), NO_ERROR);
        }
    }

    /**
     * Same flow as loadInterstitialAd, but it uses the picture-only cache and reports under the
     * interstitialonlypicture type.
     */
    private void loadInterstitialAdOnlyPicture(final String adUnitId) {
        InterstitialAd.load(activity, adUnitId, madeAdRequest(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(final InterstitialAd interstitialAd) {
                interstitialAdOnlyPictureMap.put(adUnitId, interstitialAd);
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        interstitialAdOnlyPictureMap.remove(adUnitId);
                        channelAdResult(1, adResultMsg(INTERSTITIAL_ONLY_PICTURE, adUnitId), NO_ERROR);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        interstitialAdOnlyPictureMap.remove(adUnitId);
                        channelAdResult(2, adResultMsg(INTERSTITIAL_ONLY_PICTURE, adUnitId), adError.getCode());
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        channelAdResult(5, adResultMsg(INTERSTITIAL_ONLY_PICTURE, adUnitId), NO_ERROR);
                    }
                });
                channelAdResult(4, adResultMsg(INTERSTITIAL_ONLY_PICTURE, adUnitId), NO_ERROR);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                interstitialAdOnlyPictureMap.remove(adUnitId);
                channelAdResult(2, adResultMsg(INTERSTITIAL_ONLY_PICTURE, adUnitId), loadAdError.getCode());
            }
        });
    }

    /**
     * Reads only the picture-only cache, so an ad loaded through the plain interstitial path is
     * not found here.
     */
    private void showInterstitialAdOnlyPicture(String adUnitId) {
        InterstitialAd interstitialAd = interstitialAdOnlyPictureMap.get(adUnitId);
        if (interstitialAd != null) {
            interstitialAd.show(activity);
        } else {
            channelAdResult(2, adResultMsg(INTERSTITIAL_ONLY_PICTURE, adUnitId), NO_ERROR);
        }
    }

    /**
     * Picks the rewarded unit id from extraAttributes or the resource, records whether it is
     * custom, and starts the load unless the id is empty.
     */
    private void loadRewardedAd(Hashtable<String, String> extraAttributes) {
        String adUnitId;
        if (extraAttributes != null && extraAttributes.containsKey("adUnitId")) {
            adUnitId = extraAttributes.get("adUnitId");
            useCustomAdUnitId.put(adUnitId, true);
        } else {
            adUnitId = activity.getResources().getString(R.string.admob_rewarded_video_id);
            useCustomAdUnitId.put(adUnitId, false);
        }
        if (adUnitId.isEmpty()) {
            channelAdResult(2, adResultMsg(REWARDED, adUnitId), EMPTY_UNIT_ID);
            return;
        }
        loadRewardedAd(adUnitId);
    }

    /**
     * Caches one rewarded ad per unit id. Unlike interstitials, appearing on screen sends no
     * result; code 1 comes only from the reward listener in showRewardedAd.
     */
    private void loadRewardedAd(final String adUnitId) {
        RewardedAd.load(activity, adUnitId, madeAdRequest(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(final RewardedAd rewardedAd) {
                rewardedAdMap.put(adUnitId, rewardedAd);
                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        // The ad is removed from the cache the moment it appears, so a second show
                        // request before a new load reports code 2.
                        rewardedAdMap.remove(adUnitId);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        rewardedAdMap.remove(adUnitId);
                        channelAdResult(2, adResultMsg(REWARDED, adUnitId), adError.getCode());
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        channelAdResult(5, adResultMsg(REWARDED, adUnitId), NO_ERROR);
                    }
                });
                channelAdResult(4, adResultMsg(REWARDED, adUnitId), NO_ERROR);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                rewardedAdMap.remove(adUnitId);
                channelAdResult(2, adResultMsg(REWARDED, adUnitId), loadAdError.getCode());
            }
        });
    }

    /**
     * Chooses the unit id without recording the custom flag, so the message format comes from the
     * earlier load.
     */
    private void showRewardedAd(Hashtable<String, String> extraAttributes) {
        String adUnitId;
        if (extraAttributes != null && extraAttributes.containsKey("adUnitId")) {
            adUnitId = extraAttributes.get("adUnitId");
        } else {
            adUnitId = activity.getResources().getString(R.string.admob_rewarded_video_id);
        }
        if (adUnitId.isEmpty()) {
            channelAdResult(2, adResultMsg(REWARDED, adUnitId), EMPTY_UNIT_ID);
            return;
        }
        showRewardedAd(adUnitId);
    }

    /**
     * Code 1 is sent only when the user earns the reward, so a rewarded ad closed early yields
     * just code 5 from the dismiss callback.
     */
    private void showRewardedAd(final String adUnitId) {
        RewardedAd rewardedAd = rewardedAdMap.get(adUnitId);
        if (rewardedAd != null) {
            rewardedAd.show(activity, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    channelAdResult(1, adResultMsg(REWARDED, adUnitId), NO_ERROR);
                }
            });
        } else {
            channelAdResult(2, adResultMsg(REWARDED, adUnitId), NO_ERROR);
        }
    }

    /**
     * Chooses and records the rewarded-interstitial unit id the same way as the rewarded path,
     * then loads unless the id is empty.
     */
    private void loadRewardedInterstitialAd(Hashtable<String, String> extraAttributes) {
        String adUnitId;
        if (extraAttributes != null && extraAttributes.containsKey("adUnitId")) {
            adUnitId = extraAttributes.get("adUnitId");
            useCustomAdUnitId.put(adUnitId, true);
        } else {
            adUnitId = activity.getResources().getString(R.string.admob_rewardedinterstitial_id);
            useCustomAdUnitId.put(adUnitId, false);
        }
        if (adUnitId.isEmpty()) {
            channelAdResult(2, adResultMsg(REWARDED_INTERSTITIAL, adUnitId), EMPTY_UNIT_ID);
            return;
        }
        loadRewardedInterstitialAd(adUnitId);
    }

    /**
     * Mirrors loadRewardedAd: the ad is cached on load with code 4, removed when shown, and only a
     * show failure or dismissal produces a further result here.
     */
    private void loadRewardedInterstitialAd(final String adUnitId) {
        RewardedInterstitialAd.load(activity, adUnitId, madeAdRequest(), new RewardedInterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(final RewardedInterstitialAd rewardedInterstitialAd) {
                rewardedInterstitialAdMap.put(adUnitId, rewardedInterstitialAd);
                rewardedInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        rewardedInterstitialAdMap.remove(adUnitId);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        rewardedInterstitialAdMap.remove(adUnitId);
                        channelAdResult(2, adResultMsg(REWARDED_INTERSTITIAL, adUnitId), adError.getCode());
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        channelAdResult(5, adResultMsg(REWARDED_INTERSTITIAL, adUnitId), NO_ERROR);
                    }
                });
                channelAdResult(4, adResultMsg(REWARDED_INTERSTITIAL, adUnitId), NO_ERROR);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                rewardedInterstitialAdMap.remove(adUnitId);
                channelAdResult(2, adResultMsg(REWARDED_INTERSTITIAL, adUnitId), loadAdError.getCode());
            }
        });
    }

    /**
     * Reads the id without recording its custom flag, like the other show entry points.
     */
    private void showRewardedInterstitialAd(Hashtable<String, String> extraAttributes) {
        String adUnitId;
        if (extraAttributes != null && extraAttributes.containsKey("adUnitId")) {
            adUnitId = extraAttributes.get("adUnitId");
        } else {
            adUnitId = activity.getResources().getString(R.string.admob_rewardedinterstitial_id);
        }
        if (adUnitId.isEmpty()) {
            channelAdResult(2, adResultMsg(REWARDED_INTERSTITIAL, adUnitId), EMPTY_UNIT_ID);
            return;
        }
        showRewardedInterstitialAd(adUnitId);
    }

    /**
     * As with rewarded ads, code 1 means the reward was earned, not that the ad appeared.
     */
    private void showRewardedInterstitialAd(final String adUnitId) {
        RewardedInterstitialAd rewardedInterstitialAd = rewardedInterstitialAdMap.get(adUnitId);
        if (rewardedInterstitialAd != null) {
            rewardedInterstitialAd.show(activity, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    channelAdResult(1, adResultMsg(REWARDED_INTERSTITIAL, adUnitId), NO_ERROR);
                }
            });
        } else {
            channelAdResult(2, adResultMsg(REWARDED_INTERSTITIAL, adUnitId), NO_ERROR);
        }
    }

    /**
     * adType "nativebanner" uses the native-banner resource id, loader and hidden template view;
     * anything else uses the native id. The loader for a unit id is built once and then asked for
     * a new ad on every call.
     */
    private void loadNativeAd(Hashtable<String, String> extraAttributes) {
        if (extraAttributes != null && extraAttributes.containsKey("adType") && extraAttributes.get("adType").equals("nativebanner")) {
            String adUnitId;
            if (extraAttributes.containsKey("adUnitId")) {
                adUnitId = extraAttributes.get("adUnitId");
                useCustomAdUnitId.put(adUnitId, true);
            } else {
                adUnitId = activity.getResources().getString(R.string.admob_native_banner_id);
                useCustomAdUnitId.put(adUnitId, false);
            }
            if (adUnitId.isEmpty()) {
                channelAdResult(2, adResultMsg(NATIVE_BANNER, adUnitId), EMPTY_UNIT_ID);
                return;
            }
            AdLoader adLoader = getNativeBanner(adUnitId);
            adLoader.loadAd(madeAdRequest());
        } else {
            String adUnitId;
            if (extraAttributes != null && extraAttributes.containsKey("adUnitId")) {
                adUnitId = extraAttributes.get("adUnitId");
                useCustomAdUnitId.put(adUnitId, true);
            } else {
                adUnitId = activity.getResources().getString(R.string.admob_native_video_id);
                useCustomAdUnitId.put(adUnitId, false);
            }
            if (adUnitId.isEmpty()) {
                channelAdResult(2, adResultMsg(NATIVE, adUnitId), EMPTY_UNIT_ID);
                return;
            }
            AdLoader adLoader = getNativeAd(adUnitId);
            adLoader.loadAd(madeAdRequest());
        }
    }

    /**
     * Returns the cached loader or builds one; building also inflates the hidden TemplateView for
     * this id.
     */
    private AdLoader getNativeAd(String adUnitId) {
        AdLoader adLoader;
        adLoader = nativeAdLoaderMap.get(adUnitId);
        if (adLoader == null) {
            adLoader = initNativeAd(adUnitId);
            nativeAdLoaderMap.put(adUnitId, adLoader);
        }
        return adLoader;
    }

    /**
     * The loader's success callback reports the icon's path as code 6 (the message's type part is
     * the path), then stores the ad and reports code 4. A missing icon or URI skips code 6, and an
     * exception while reading the icon path is printed without blocking the store and code 4.
     */
    private AdLoader initNativeAd(final String adUnitId) {
        AdLoader adLoader = new AdLoader.Builder(activity, adUnitId).forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {
                if (nativeAd.getIcon() != null) {
                    try {
                        if (nativeAd.getIcon().getUri() != null) {
                            String imagePath = getRealPathFromURI(nativeAd.getIcon().getUri());
                            channelAdResult(6, adResultMsg(imagePath, adUnitId), NO_ERROR);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                nativeAdMap.put(adUnitId, nativeAd);
                channelAdResult(4, adResultMsg(NATIVE, adUnitId), NO_ERROR);
            }
        }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                nativeAdMap.remove(adUnitId);
                channelAdResult(2, adResultMsg(NATIVE, adUnitId), loadAdError.getCode());
            }
        }).withNativeAdOptions(new NativeAdOptions.Builder().build()).build();
        // The template view is created when the loader is built, before any ad arrives, so
        // showNativeAd can find a view as soon as an ad is cached.
        inflateNativeAd(adUnitId);
        return adLoader;
    }

    /**
     * Adds a hidden, centred native template on top of the Activity's content. Its width is half
     * the screen in landscape and 85% in portrait, and its height is the width divided by 1.2. For
     * a portrait 1080 x 2000 screen: width 918, height 765, left margin 81 and top margin 617.
     */
    private void inflateNativeAd(String adUnitId) {
        FrameLayout frameLayout = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        TemplateView nativeView = (TemplateView) LayoutInflater.from(activity).inflate(R.layout.view_ad_native, frameLayout, false);
        ViewGroup.MarginLayoutParams nativeViewMarginLayoutParams = (ViewGroup.MarginLayoutParams) nativeView.getLayoutParams();
        Display display = activity.getWindowManager().getDefaultDisplay();
        Configuration configuration = activity.getResources().getConfiguration();
        Point size = new Point();
        display.getSize(size);
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            nativeViewMarginLayoutParams.width = (int) (size.x * 0.5D);
        } else {
            nativeViewMarginLayoutParams.width = (int) (size.x * 0.85D);
        }
        nativeViewMarginLayoutParams.height = (int) (nativeViewMarginLayoutParams.width / 1.2D);
        nativeViewMarginLayoutParams.leftMargin = (size.x - nativeViewMarginLayoutParams.width) / 2;
        nativeViewMarginLayoutParams.topMargin = (size.y - nativeViewMarginLayoutParams.height) / 2;
        nativeView.setLayoutParams(nativeViewMarginLayoutParams);
        frameLayout.addView(nativeView);
        // The view starts hidden and only becomes visible in showNativeAd, after an ad has been
        // bound.
        nativeView.setVisibility(View.GONE);
        NativeTemplateStyle styles = new
                NativeTemplateStyle.Builder().build();
        nativeView.setStyles(styles);
        nativeViewsMap.put(adUnitId, nativeView);
    }

    /**
     * Returns the cached native-banner loader or builds one, which also inflates the hidden banner
     * template for this id.
     */
    private AdLoader getNativeBanner(String adUnitId) {
        AdLoader adLoader;
        adLoader = nativeBannerLoaderMap.get(adUnitId);
        if (adLoader == null) {
            adLoader = initNativeBanner(adUnitId);
            nativeBannerLoaderMap.put(adUnitId, adLoader);
        }
        return adLoader;
    }

    /**
     * Unlike the native path, a loaded native-banner ad sends no icon result; it is only cached
     * and reported with code 4.
     */
    private AdLoader initNativeBanner(final String adUnitId) {
        AdLoader adLoader = new AdLoader.Builder(activity, adUnitId).forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {
                nativeBannerMap.put(adUnitId, nativeAd);
                channelAdResult(4, adResultMsg(NATIVE_BANNER, adUnitId), NO_ERROR);
            }
        }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                nativeBannerMap.remove(adUnitId);
                channelAdResult(2, adResultMsg(NATIVE_BANNER, adUnitId), loadAdError.getCode());
            }
        }).withNativeAdOptions(new NativeAdOptions.Builder().build()).build();
        inflateNativeBanner(adUnitId);
        return adLoader;
    }

    /**
     * The banner template keeps the size and position from its layout resource; unlike
     * inflateNativeAd, no size is computed here. It is attached hidden.
     */
    private void inflateNativeBanner(String adUnitId) {
        FrameLayout frameLayout = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        TemplateView nativeBannerView = (TemplateView) LayoutInflater.from(activity).inflate(R.layout.view_ad_native_banner, frameLayout, false);
        frameLayout.addView(nativeBannerView);
        nativeBannerView.setVisibility(View.GONE);
        NativeTemplateStyle styles = new
                NativeTemplateStyle.Builder().build();
        nativeBannerView.setStyles(styles);
        nativeBannerViewsMap.put(adUnitId, nativeBannerView);
    }

    /**
     * Reads the unit id the same way as loadNativeAd, without recording the custom flag, and shows
     * either the native banner or the native template.
     */
    private void showNativeAd(Hashtable<String, String> extraAttributes) {
        if (extraAttributes != null && extraAttributes.containsKey("adType") && extraAttributes.get("adType").equals("nativebanner")) {
            String adUnitId;
            if (extraAttributes.containsKey("adUnitId")) {
                adUnitId = extraAttributes.get("adUnitId");
            } else {
                adUnitId = activity.getResources().getString(R.string.admob_native_banner_id);
            }
            if (adUnitId.isEmpty()) {
                channelAdResult(2, adResultMsg(NATIVE_BANNER, adUnitId), EMPTY_UNIT_ID);
                return;
            }
            showNativeBanner(adUnitId);
        } else {
            String adUnitId;
            if (extraAttributes != null && extraAttributes.containsKey("adUnitId")) {
                adUnitId = extraAttributes.get("adUnitId");
            } else {
                adUnitId = activity.getResources().getString(R.string.admob_native_video_id);
            }
            if (adUnitId.isEmpty()) {
                channelAdResult(2, adResultMsg(NATIVE, adUnitId), EMPTY_UNIT_ID);
                return;
            }
            showNativeAd(adUnitId);
        }
    }

    /**
     * Showing needs both the template view and a loaded ad for this id. With both, the ad is
     * bound, the view becomes visible and code 1 is sent; otherwise code 2 is sent with NO_ERROR.
     * The cached ad is not removed, so it can be shown again.
     */
    private void showNativeAd(String adUnitId) {
        TemplateView nativeView = nativeViewsMap.get(adUnitId);
        NativeAd nativeAd = nativeAdMap.get(adUnitId);
        if (nativeView != null && nativeAd != null) {
            nativeView.setNativeAd(nativeAd);
            nativeView.setVisibility(View.VISIBLE);
            channelAdResult(1, adResultMsg(NATIVE, adUnitId), NO_ERROR);
        } else {
            channelAdResult(2, adResultMsg(NATIVE, adUnitId), NO_ERROR);
        }
    }

    /**
     * Same rule as showNativeAd, using the native-banner caches.
     */
    private void showNativeBanner(String adUnitId) {
        TemplateView nativeBannerView = nativeBannerViewsMap.get(adUnitId);
        NativeAd nativeAd = nativeBannerMap.get(adUnitId);
        if (nativeBannerView != null && nativeAd != null) {
            nativeBannerView.setNativeAd(nativeAd);
            nativeBannerView.setVisibility(View.VISIBLE);
            channelAdResult(1, adResultMsg(NATIVE_BANNER, adUnitId), NO_ERROR);
        } else {
            channelAdResult(2, adResultMsg(NATIVE_BANNER, adUnitId), NO_ERROR);
        }
    }

    /**
     * Passes a click to each visible native template; native-banner views are not included.
     */
    void clickNativeAd() {
        for (String adUnitId : nativeViewsMap.keySet()) {
            TemplateView nativeView = nativeViewsMap.get(adUnitId);
            if (nativeView != null && nativeView.getVisibility() == View.VISIBLE) {
                nativeView.clickNativeAd();
            }
        }
    }

    /**
     * Hides every visible native and native-banner view and sends code 5 once for each view that
     * was visible; hidden views send nothing. The loaded ads stay cached.
     */
    void closeNativeAd() {
        for (String adUnitId : nativeViewsMap.keySet()) {
            TemplateView nativeView = nativeViewsMap.get(adUnitId);
            if (nativeView != null && nativeView.getVisibility() == View.VISIBLE) {
                nativeView.setVisibility(View.GONE);
                channelAdResult(5, adResultMsg(NATIVE, adUnitId), NO_ERROR);
            }
        }

        for (String adUnitId : nativeBannerViewsMap.keySet()) {
            TemplateView nativeBannerView = nativeBannerViewsMap.get(adUnitId);
            if (nativeBannerView != null && nativeBannerView.getVisibility() == View.VISIBLE) {
                nativeBannerView.setVisibility(View.GONE);
                channelAdResult(5, adResultMsg(NATIVE_BANNER, adUnitId), NO_ERROR);
            }
        }
    }

    /**
     * Hides each visible banner container and sends code 5 for it. INVISIBLE keeps the container's
     * space in the layout, and the next showBannerAd makes it visible again.
     */
    void closeBannerAd() {
        for (String adUnitId : bannerContainerMap.keySet()) {
            FrameLayout bannerAdContainer = bannerContainerMap.get(adUnitId);
            if (bannerAdContainer != null && bannerAdContainer.getVisibility() == View.VISIBLE) {
                bannerAdContainer.setVisibility(View.INVISIBLE);
                channelAdResult(5, adResultMsg(BANNER, adUnitId), NO_ERROR);
            }
        }
    }

    private String adResultMsg(String adType, String adUnitId) {
        // A custom id is appended after a pipe so listeners can tell ad units apart. For example,
        // ("rewarded", "abc") gives "rewarded|abc" when "abc" was passed in extraAttributes, and
        // plain "rewarded" when the resource id was used. The custom flag is read from
        // useCustomAdUnitId, which only the load paths (and both banner paths) write; an id
        // never loaded counts as not custom.
        if (!adUnitId.isEmpty() && Boolean.TRUE.equals(useCustomAdUnitId.get(adUnitId))) {
            adType = adType + "|" + adUnitId;
        }
        return adType;
    }

    /**
     * The code 1 and 3 events are also logged to the statistics class as impressions and clicks
     * before the listener is told. A missing listener silences the callback, and any exception is
     * printed so ad callbacks do not crash the host.
     */
    private void channelAdResult(int what, String msg, int error) {
        try {
            if (what == 3) {
                DallaliaStatistic.getInstance().logAdClickEvent(msg);
            } else if (what == 1) {
                DallaliaStatistic.getInstance().logAdImpressionEvent(msg);
            }
            if (channelAdCallbackListener != null) {
                channelAdCallbackListener.onAdCallBack(what, msg, error);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the flag that fetchOpenAd and showOpenAdIfAvailable check on each call. Setting it
     * does not start a load; the next fetch happens through showOpenAdIfAvailable on the next
     * Activity start, or after an app-open ad is dismissed.
     */
    void setOpenAdAvailable(boolean openAdAvailable) {
        SharedPreferencesHelper.getInstance().setSharedBoolean("AdConfig", "openAdAvailable", openAdAvailable);
    }

    private void showDebugLog(String log) {
        Log.i(TAG, log);
    }
}
