package com.dallalia.mobile.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.chartboost.sdk.Chartboost;
import com.dallalia.sdk.utils.SharedPreferencesHelper;
import com.facebook.appevents.AppEventsLogger;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentStatus;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.StandInFullScreenAd;
import com.uc108.mobile.library.mcagent.GameStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ChannelAdSdkTest.ShadowChannelAdSdk.class})
public class ChannelAdSdkTest {
    // What the scripts received, as "what msg error"
    static final List<String> results = new CopyOnWriteArrayList<String>();

    @Implements(ChannelAdSdk.class)
    public static class ShadowChannelAdSdk {
        @Implementation
        protected static void nativeOnAdCallback(int what, String msg, int error) {
            results.add(what + " " + msg + " " + error);
        }
    }

    private Activity activity;

    @After
    public void resetStatics() {
        StandInFullScreenAd.dismissShowing();
        ConsentForm.setUserChoice(ConsentStatus.NON_PERSONALIZED, false);
        ReflectionHelpers.setStaticField(ChannelAdSdkPlugin.class, "s_Instance", null);
        ReflectionHelpers.setStaticField(ChannelAdSdkPlugin.class, "bInit", false);
        ReflectionHelpers.setStaticField(ChannelAdSdkPlugin.class, "isShowingOpenAd", false);
        ReflectionHelpers.setStaticField(ChannelAdSdk.class, "gameActivity", null);
        results.clear();
        AppEventsLogger.loggedEvents.clear();
    }

    // The game starts with its engine, then the scripts init the ads
    private void startGame() throws Exception {
        activity = new GameStart().activity;
        ChannelAdSdk.init();
        ShadowLooper.idleMainLooper();
    }

    // The results once the engine's GL thread has handed the expected number on
    private static List<String> results(int count) throws Exception {
        GameStart.waitFor(() -> results.size() >= count);
        return results;
    }

    private static Hashtable<String, String> extra(String key, String value) {
        Hashtable<String, String> extra = new Hashtable<String, String>();
        extra.put(key, value);
        return extra;
    }

    // Loads, shows and closes one full-screen ad
    private static void loadShowAndClose(int kind, Hashtable<String, String> extra) {
        ChannelAdSdk.loadAd(kind, extra);
        ShadowLooper.idleMainLooper();
        ChannelAdSdk.showAd(kind, extra);
        ShadowLooper.idleMainLooper();
        StandInFullScreenAd.dismissShowing();
        ShadowLooper.idleMainLooper();
    }

    private static void setOpenAdAvailable(boolean available) throws InterruptedException {
        ChannelAdSdk.setOpenAdAvailable(available);
        for (int i = 0; i < 500 && SharedPreferencesHelper.getInstance().getSharedBoolean("AdConfig", "openAdAvailable", !available) != available; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void bannerShowsAtTopAndBottomReportsItsClickAndCloses() throws Exception {
        startGame();
        ChannelAdSdk.loadAd(1, null);
        ChannelAdSdk.showAd(1, null);
        ShadowLooper.idleMainLooper();
        ViewGroup content = activity.findViewById(android.R.id.content);
        FrameLayout container = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity);
        ChannelAdSdk.showAd(1, extra("adType", "bottombanner"));
        ShadowLooper.idleMainLooper();
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity);
        container.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("AdClick", AppEventsLogger.loggedEvents.get(AppEventsLogger.loggedEvents.size() - 1).name);
        ChannelAdSdk.closeBannerAd();
        ChannelAdSdk.loadAd(1, extra("adUnitId", ""));
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, container.getVisibility());
        assertEquals(Arrays.asList("4 banner -1", "1 banner -1", "1 banner -1", "3 banner -1", "5 banner -1",
                "5 banner -1", "2 banner -2"), results(7));
    }

    @Test
    public void interstitialsShowUntilDismissedAndFailWithNothingLoaded() throws Exception {
        startGame();
        ChannelAdSdk.showAd(2, null);
        ShadowLooper.idleMainLooper();
        loadShowAndClose(2, null);
        loadShowAndClose(2, extra("adType", "onlypicture"));
        assertEquals(Arrays.asList("2 interstitial -1", "4 interstitial -1", "1 interstitial -1", "5 interstitial -1",
                "4 interstitialonlypicture -1", "1 interstitialonlypicture -1", "5 interstitialonlypicture -1"), results(7));
    }

    @Test
    public void rewardedKindsReportTheRewardAndTheDismiss() throws Exception {
        startGame();
        loadShowAndClose(3, null);
        loadShowAndClose(5, extra("adUnitId", "unit-7"));
        assertEquals(Arrays.asList("4 rewarded -1", "1 rewarded -1", "5 rewarded -1",
                "4 rewardedinterstitial|unit-7 -1", "1 rewardedinterstitial|unit-7 -1", "5 rewardedinterstitial|unit-7 -1"), results(6));
    }

    @Test
    public void nativeAndNativeBannerShowTheAdAndClose() throws Exception {
        startGame();
        ChannelAdSdk.loadAd(4, null);
        ChannelAdSdk.loadAd(4, extra("adType", "nativebanner"));
        ShadowLooper.idleMainLooper();
        ChannelAdSdk.showAd(4, null);
        ChannelAdSdk.showAd(4, extra("adType", "nativebanner"));
        ShadowLooper.idleMainLooper();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Added over the game's views, before the native banner
        TemplateView nativeView = (TemplateView) content.getChildAt(content.getChildCount() - 2);
        assertEquals(View.VISIBLE, nativeView.getVisibility());
        assertEquals("Ad", ((TextView) ((ViewGroup) nativeView.getChildAt(0)).getChildAt(0)).getText().toString());
        // A click goes to the ad; the code reports clicks for banners only
        ChannelAdSdk.clickNativeAd();
        ChannelAdSdk.closeNativeAd();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, nativeView.getVisibility());
        String icon = new File(activity.getCacheDir(), "native_ad_icon.png").getPath();
        assertEquals(Arrays.asList("6 " + icon + " -1", "4 native -1", "4 nativebanner -1", "1 native -1", "1 nativebanner -1",
                "5 native -1", "5 nativebanner -1"), results(7));
    }

    @Test
    public void bannerAndNativeShowAgainOnTheGameActivityAfterADestroyedOne() throws Exception {
        GameStart destroyed = new GameStart();
        activity = destroyed.activity;
        for (int round = 0; round < 2; round++) {
            ChannelAdSdk.init();
            ChannelAdSdk.loadAd(1, null);
            ChannelAdSdk.loadAd(4, null);
            ShadowLooper.idleMainLooper();
            ChannelAdSdk.showAd(1, null);
            ChannelAdSdk.showAd(4, null);
            ShadowLooper.idleMainLooper();
            if (round == 0) {
                destroyed.close();
                activity = new GameStart().activity;
            }
        }
        // The loaded native ad and the banner's container come last, in the new activity
        ViewGroup content = activity.findViewById(android.R.id.content);
        TemplateView nativeView = (TemplateView) content.getChildAt(content.getChildCount() - 2);
        assertEquals(View.VISIBLE, nativeView.getVisibility());
        FrameLayout container = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertTrue(container.getChildAt(0) instanceof AdView);
    }

    @Test
    public void appOpenAdFetchedAtApplicationStartShowsWhenTheGameActivityStarts() throws Exception {
        setOpenAdAvailable(true);
        ShadowLooper.idleMainLooper();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChannelAdSdk.onActivityStart(activity);
        ShadowLooper.idleMainLooper();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        StandInFullScreenAd.dismissShowing();
        ShadowLooper.idleMainLooper();
        // With the switch off, the ad fetched after the dismiss is not shown
        setOpenAdAvailable(false);
        ChannelAdSdk.onActivityStart(activity);
        ShadowLooper.idleMainLooper();
        assertSame(ad, ShadowDialog.getLatestDialog());
    }

    @Test
    public void consentFormInTheEeaSetsPersonalisedOrNot() throws Exception {
        startGame();
        assertTrue(ChannelAdSdk.isLocationInEea());
        assertEquals("0", Chartboost.getDataUseConsent(activity, "gdpr").getConsent());
        ConsentForm.setUserChoice(ConsentStatus.PERSONALIZED, false);
        ChannelAdSdk.showConsentForm();
        ShadowLooper.idleMainLooper();
        assertEquals("1", Chartboost.getDataUseConsent(activity, "gdpr").getConsent());
    }
}
