/*
 * Robolectric tests that run the game scripts' account jobs through the AppProtocol singleton
 * against GameServer and FacebookStandIn. The jobs covered are silent, guest, mobile and Facebook
 * login, registration, logout, switch and exit, binding, profile edits and Facebook friends.
 * ShadowListenerWrapper records each result in CALLBACKS. await takes out the next result with a
 * given code, puts its message in lastMessage and returns its extra data as JSON. Dialog flows are
 * driven by typing into and clicking views of the latest ShadowDialog. The Facebook screen is
 * built from the intent the plugin started, and its result is fed back to the game activity.
 * freshDevice wipes the saved user record so that each test starts on a device with nothing
 * stored.
 */
package com.dallalia.sdk.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallalia.mobile.runtime.AloneActivity;
import com.dallalia.sdk.DallaliaSDKManager;
import com.dallalia.sdk.JniHelper;
import com.dallalia.sdk.R;
import com.dallalia.sdk.plugin.AppProtocol.LOGINTYPE;
import com.dallalia.sdk.profile.ProfileManager;
import com.dallalia.sdk.utils.DallaliaUserUtils;
import com.dallalia.standin.GameServer;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookStandIn;
import com.uc108.mobile.library.mcagent.GameStart;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The game scripts' account jobs, driven through AppProtocol against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AccountJobsTest.ShadowListenerWrapper.class})
public class AccountJobsTest {
    // The game id passed to every login; handOver sends the same id as the string 1001.
    private static final int GAME = 1001;
    // The full international form. The dialogs are typed only the national digits, while the
    // server's captcha and SMS codes are looked up by this full form.
    private static final String MOBILE = "+919876543210";
    // A plain list, so every access, here and in freshDevice and await, synchronizes on the list
    // itself, since SDK threads add while the test thread reads and removes.
    private static final List<Object[]> CALLBACKS = new ArrayList<>();

    /** The game scripts: every result the SDK hands them. */
    @Implements(DallaliaListenerWrapper.class)
    public static class ShadowListenerWrapper {
        @Implementation
        public static void nativeOnCallback(int code, String message, String extraData) {
            synchronized (CALLBACKS) {
                CALLBACKS.add(new Object[]{code, message, extraData});
            }
        }
    }

    // A singleton whose state lives across tests, which is why freshDevice clears the saved user
    // data and reinitializes ProfileManager.
    private final AppProtocol protocol = AppProtocol.getInstance();
    private GameServer server;
    private AloneActivity activity;
    private String lastMessage;

    @Before
    public void freshDevice() throws Exception {
        server = GameServer.start();
        // Tests look up users, tokens and codes on this server by id or mobile, so earlier state
        // must be gone.
        server.reset();
        FacebookStandIn.reset();
        synchronized (CALLBACKS) {
            CALLBACKS.clear();
        }
        // Without this, silentLogin would find a record saved by an earlier test and skip the
        // no-record path.
        DallaliaSDKManager.getInstance().getApplicationContext().getSharedPreferences("DallaliaUser", Context.MODE_PRIVATE).edit().clear().commit();
        DallaliaUserUtils.freshUserInfo();
        ProfileManager.getInstance().initializeManager(DallaliaSDKManager.getInstance().getApplicationContext());
        // A new game activity for each test. finishFacebookScreen reads started activities from
        // it, and the mobile test replaces it after finishing it.
        activity = new GameStart().activity;
    }

    /** The extra data of the next callback with this code (its message in lastMessage). */
    private JSONObject await(int code) throws Exception {
        // The same poll as elsewhere: up to 500 rounds of 10 ms, idling the main looper first.
        // Null or empty extra data becomes {}, so callers can always call getInt or getString on
        // the result. Because the search is by code, the order in which different codes arrived is
        // not checked.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            synchronized (CALLBACKS) {
                for (Object[] callback : CALLBACKS) {
                    if ((Integer) callback[0] == code) {
                        CALLBACKS.remove(callback);
                        lastMessage = (String) callback[1];
                        String extra = (String) callback[2];
                        return new JSONObject(extra == null || extra.isEmpty() ? "{}" : extra);
                    }
                }
            }
            Thread.sleep(10);
        }
        fail("no callback " + code);
        // fail throws, so this return is never reached and only satisfies the compiler.
        return null;
    }

    /** Lets answers already on their way reach the main thread. */
    private static void settle() throws InterruptedException {
        // Waits a fixed 30 rounds of about 10 ms with no condition, for steps where there is
        // nothing to poll for.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    /** The picture-code dialog on screen once its picture has arrived. */
    private Dialog pictureCodeDialog() throws Exception {
        // The dialog counts only once it is showing and its image view holds a drawable, which
        // lets the tests read server.lastCaptchaCode() after the picture has arrived. Up to about
        // 5 s.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ImageView image = dialog == null ? null : dialog.findViewById(R.id.acquire_verifycode_image);
            if (image != null && dialog.isShowing() && image.getDrawable() != null) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no picture code dialog");
    }

    /** The SMS dialog once a code other than the previous one has been sent to the mobile. */
    private Dialog smsDialog(String mobile, String previousCode) throws Exception {
        // Waits until the server's code for the number differs from previousCode; with null it
        // waits for any code at all. settle then lets the dialog that follows the send come up.
        // The latest dialog is returned without further checks.
        for (int i = 0; i < 500 && Objects.equals(previousCode, server.smsCode(mobile)); i++) {
            Thread.sleep(10);
        }
        settle();
        return ShadowDialog.getLatestDialog();
    }

    /** The Facebook screen that the plugin started ends as FacebookStandIn says; its result comes back to the game activity. */
    private void finishFacebookScreen() {
        // Takes the plugin's started intent off the activity, so a later call sees the next start
        // or null.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookStandIn.LOGIN_REQUEST_CODE, started.requestCode);
        // What the built screen returns depends on FacebookStandIn.nextOutcome.
        Activity screen = Robolectric.buildActivity(FacebookActivity.class, started.intent).setup().get();
        // Holding the server until the new token is declared, as Facebook would know it
        synchronized (server) {
            // Feeding the result to the game activity runs the SDK's Facebook login callback.
            shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            AccessToken token = AccessToken.getCurrentAccessToken();
            // There is no current token when the screen produced none, and then nothing is
            // declared to the server.
            if (token != null) {
                server.acceptFacebookToken(token.getUserId(), token.getToken());
            }
        }
    }

    /** A login made elsewhere, handed to the SDK as the scripts do (setLoginStatus). */
    private void handOver(String accessToken, int userId, LOGINTYPE type, String password) throws Exception {
        // With org.json a null password removes the key, so a handover without a password leaves
        // no password field at all. logintype is sent as the enum ordinal.
        protocol.setLoginStatus(new JSONObject().put("gameid", "1001").put("accesstoken", accessToken).put("userid", "" + userId)
                .put("nickname", "Neo").put("headurl", "h").put("sex", "1").put("password", password).put("logintype", type.ordinal()));
    }

    @Test
    public void silentLoginWithAndWithoutASavedRecord() throws Exception {
        // No record: the guest path with no credentials, which the server answers with the device's guest
        protocol.silentLogin(GAME);
        // With no saved record the guest login still succeeds, and the SDK keeps the user id and a
        // password it can log in with again.
        int guestId = await(1).getInt("UserID");
        assertEquals(guestId, protocol.getLastGuestId());
        assertTrue(server.user(guestId).loginTokens.contains(protocol.getLastGuestPassword()));

        protocol.silentLogin(GAME);
        assertEquals(guestId, await(1).getInt("UserID"));
        // After the server forgets the kept token, the third silent login fails with code 2.
        server.user(guestId).loginTokens.clear();
        protocol.silentLogin(GAME);
        await(2);

        // A mobile session handed over without its password leaves nothing to log in with
        handOver("t", guestId, LOGINTYPE.LOGINTYPE_MOBILE, null);
        protocol.silentLogin(GAME);
        await(45);
    }

    @Test
    public void guestLoginRegistrationAndSavedPassword() throws Exception {
        protocol.login(GAME, LOGINTYPE.LOGINTYPE_GUEST, null);
        // A guest login with no kept record creates a guest user on the server.
        assertTrue(server.user(await(1).getInt("UserID")).guest);
        // The web views get the session as cookies for the whole domain
        String cookies = CookieManager.getInstance().getCookie(".vendor-a.example");
        assertTrue(cookies, cookies.contains("CF_AccessToken=" + protocol.getAccessToken()));
        assertFalse(cookies, cookies.contains("Domain="));

        // Registration turns the logged-in guest into a named account and reports it with code 1
        // again.
        DallaliaPluginWrapper.getPlugin().userRegister(null, null, new JSONObject().put("HeadUrl", "").put("NickName", "Ann"), null);
        GameServer.User ann = server.user(await(1).getInt("UserID"));
        assertEquals("Ann", protocol.getNickName());
        assertTrue(protocol.isNewUser());
        // Kept through JniHelper; the login sends it back as "###password###", which the server checks
        assertEquals(ann.password, JniHelper.d(protocol.getLastGuestPassword()));
        // The kept password logs in the same registered account again.
        protocol.login(GAME, LOGINTYPE.LOGINTYPE_GUEST, null);
        assertEquals(ann.id, await(1).getInt("UserID"));

        // Once the server wants a picture code for this account, the guest login goes through the
        // picture-code dialog before code 1.
        server.requireCaptcha(String.valueOf(ann.id));
        protocol.login(GAME, LOGINTYPE.LOGINTYPE_GUEST, null);
        Dialog captcha = pictureCodeDialog();
        type(captcha, R.id.verifycode_editText, server.lastCaptchaCode());
        click(captcha, R.id.verifycode_continue);
        assertEquals(ann.id, await(1).getInt("UserID"));

        // An HTTP 500 on authorize ends in code 53 with StatusCode -1002.
        server.failNext("login/authorize", 500);
        protocol.login(GAME, LOGINTYPE.LOGINTYPE_GUEST, null);
        assertEquals(-1002, await(53).getInt("StatusCode"));
        // With the server stopped, the same login ends in code 53 with StatusCode -1003.
        server.stop();
        try {
            protocol.login(GAME, LOGINTYPE.LOGINTYPE_GUEST, null);
            assertEquals(-1003, await(53).getInt("StatusCode"));
        } finally {
            // Restarted in finally so that the next test's setup finds a running server.
            GameServer.start();
        }
    }

    @Test
    public void mobileLoginDialog() throws Exception {
        protocol.login(GAME, LOGINTYPE.LOGINTYPE_MOBILE, null);
        Dialog phone = ShadowDialog.getLatestDialog();
        // Five digits are refused on the client: no new dialog takes its place.
        type(phone, R.id.phonenum_editText, "98765");
        click(phone, R.id.phonenum_continue);
        assertSame(phone, ShadowDialog.getLatestDialog());
        type(phone, R.id.phonenum_editText, "9876543210");
        // Set before the valid number is sent, so sending it leads to the picture code.
        server.requireCaptcha(MOBILE);
        click(phone, R.id.phonenum_continue);

        // The server wants the picture code: a wrong one is refused, the right one sends the SMS
        Dialog captcha = pictureCodeDialog();
        // The right code plus one, kept to four digits, so it always differs: 0042 becomes 0043
        // and 9999 becomes 0000.
        type(captcha, R.id.verifycode_editText, String.format("%04d", (Integer.parseInt(server.lastCaptchaCode()) + 1) % 10000));
        click(captcha, R.id.verifycode_continue);
        Dialog again = pictureCodeDialog();
        // The new picture dialog carries the title for a wrong code.
        assertEquals(activity.getString(R.string.dallalia_verify_title_3),
                ((TextView) again.findViewById(R.id.verifycode_title)).getText().toString());
        type(again, R.id.verifycode_editText, server.lastCaptchaCode());
        click(again, R.id.verifycode_continue);
        Dialog sms = smsDialog(MOBILE, null);
        type(sms, R.id.verifyphone_editText, "123");
        // A wrong SMS code leaves the login button enabled for another try.
        click(sms, R.id.verifyphone_login);
        assertTrue(sms.findViewById(R.id.verifyphone_login).isEnabled());
        type(sms, R.id.verifyphone_editText, server.smsCode(MOBILE));
        click(sms, R.id.verifyphone_login);
        await(63);
        // Unknown number: registered, then logged in with the kept password
        int userId = await(1).getInt("UserID");
        assertEquals(MOBILE, server.user(userId).mobile);
        assertFalse(sms.isShowing());

        // Kept so that smsDialog waits for the second code rather than taking the first.
        String firstCode = server.smsCode(MOBILE);
        protocol.login(GAME, LOGINTYPE.LOGINTYPE_MOBILE, null);
        phone = ShadowDialog.getLatestDialog();
        type(phone, R.id.phonenum_editText, "9876543210");
        click(phone, R.id.phonenum_continue);
        sms = smsDialog(MOBILE, firstCode);
        type(sms, R.id.verifyphone_editText, server.smsCode(MOBILE));
        click(sms, R.id.verifyphone_login);
        assertEquals(userId, await(1).getInt("UserID"));
        assertEquals(MOBILE, protocol.getMobilePhone());

        // Closed while its game activity finishes: the next game activity gets a dialog of its own
        protocol.login(GAME, LOGINTYPE.LOGINTYPE_MOBILE, null);
        phone = ShadowDialog.getLatestDialog();
        // Finishing the activity first means the dialog is closed after its activity has gone; the
        // close still answers code 3.
        activity.finish();
        click(phone, R.id.phonenum_close);
        await(3);
        activity = new GameStart().activity;
        protocol.login(GAME, LOGINTYPE.LOGINTYPE_MOBILE, null);
        Dialog fresh = ShadowDialog.getLatestDialog();
        // The new activity's login builds its own dialog rather than reusing the one from the
        // finished activity.
        assertNotSame(phone, fresh);
        assertNotNull(fresh.findViewById(R.id.phonenum_close));
        click(fresh, R.id.phonenum_close);
        await(3);
    }

    @Test
    public void facebookLoginOnADeviceWithNoGuestRecord() throws Exception {
        assertNull(protocol.getThirdAccessToken());
        // A cancelled Facebook screen ends the login with code 3.
        FacebookStandIn.nextOutcome = FacebookStandIn.Outcome.CANCEL;
        protocol.login(GAME, LOGINTYPE.LOGINTYPE_FACEBOOK, null);
        finishFacebookScreen();
        await(3);

        // This attempt succeeds: code 51 comes first, then code 1 with the user that the server
        // links to the Facebook id.
        protocol.login(GAME, LOGINTYPE.LOGINTYPE_FACEBOOK, null);
        finishFacebookScreen();
        await(51);
        int userId = await(1).getInt("UserID");
        String openId = AccessToken.getCurrentAccessToken().getUserId();
        assertEquals(userId, server.userByFacebookId(openId).id);
        assertEquals(LOGINTYPE.LOGINTYPE_FACEBOOK.ordinal(), protocol.getLastUserLoginType());
        assertEquals(userId, protocol.getLastUserId());
        assertEquals(AccessToken.getCurrentAccessToken().getToken(), protocol.getThirdAccessToken());
        assertTrue(protocol.hasBoundThirdAccount());
        // The third-party info is answered with code 54 and carries the Facebook user id as
        // OpenID.
        protocol.getThirdUserInfo();
        assertEquals(openId, await(54).getString("OpenID"));

        // The next start logs in with the saved record and the live token, with no Facebook screen
        protocol.silentLogin(GAME);
        assertEquals(userId, await(1).getInt("UserID"));
        // null means no Facebook screen was started for this login.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void logoutSwitchAndExit() throws Exception {
        // Logging out with no one logged in answers code 2, not 4.
        protocol.logout();
        await(2);
        protocol.login(GAME, LOGINTYPE.LOGINTYPE_GUEST, null);
        int guestId = await(1).getInt("UserID");
        // A switch answers code 52 and leaves no one logged in.
        protocol.accountSwitch(GAME);
        await(52);
        assertFalse(protocol.isLogined());
        protocol.login(GAME, LOGINTYPE.LOGINTYPE_GUEST, null);
        await(1);
        protocol.logout();
        await(4);
        assertFalse(protocol.isLogined());
        // This channel's config asks for no exit prompt
        protocol.exit();
        // Exit answers code 7 directly.
        await(7);

        // A Facebook session: the channel config lets its plugin switch and log out
        handOver("t", guestId, LOGINTYPE.LOGINTYPE_FACEBOOK, "p");
        // Each handover sets a Facebook session again because the switch before it ended the
        // previous one.
        protocol.accountSwitch(GAME);
        await(52);
        handOver("t", guestId, LOGINTYPE.LOGINTYPE_FACEBOOK, "p");
        protocol.logout();
        await(4);
        assertFalse(protocol.isLogined());
    }

    @Test
    public void guestBindsFacebook() throws Exception {
        protocol.login(GAME, LOGINTYPE.LOGINTYPE_GUEST, null);
        int guestId = await(1).getInt("UserID");
        // Three binds in a row: cancel answers 58, error 57, and the default outcome 56 with the
        // Facebook id stored on the guest.
        FacebookStandIn.nextOutcome = FacebookStandIn.Outcome.CANCEL;
        protocol.bindUser("");
        finishFacebookScreen();
        await(58);
        FacebookStandIn.nextOutcome = FacebookStandIn.Outcome.ERROR;
        protocol.bindUser("");
        finishFacebookScreen();
        await(57);
        protocol.bindUser("");
        finishFacebookScreen();
        await(56);
        assertEquals(AccessToken.getCurrentAccessToken().getUserId(), server.user(guestId).facebookId);
    }

    @Test
    public void mobileBindRegisterAndVerifyPhone() throws Exception {
        // Binding a mobile before any login answers code 28.
        protocol.mobileBind(MOBILE, "123456");
        await(28);
        protocol.login(GAME, LOGINTYPE.LOGINTYPE_GUEST, null);
        await(1);
        // Before the number belongs to the account this answers 67; after registering it answers
        // 68.
        protocol.requestVerifyPhone(MOBILE, 16);
        await(67);
        // A wrong SMS code answers 70 and the right one 69, which sets the account's mobile.
        protocol.mobileRegister(MOBILE, "000000");
        await(70);
        protocol.mobileRegister(MOBILE, server.smsCode(MOBILE));
        await(69);
        assertEquals(MOBILE, protocol.getMobilePhone());
        protocol.requestVerifyPhone(MOBILE, 16);
        await(68);

        // Another account binds a number through the SDK's dialog
        String other = "+919876500000";
        // Registers a second account so that the number bound through the dialog goes to a
        // different user.
        DallaliaPluginWrapper.getPlugin().userRegister(null, null, new JSONObject().put("HeadUrl", "").put("NickName", "Bob"), null);
        int bobId = await(1).getInt("UserID");
        protocol.bindMobile();
        Dialog phone = ShadowDialog.getLatestDialog();
        type(phone, R.id.phonenum_editText, "9876500000");
        click(phone, R.id.phonenum_continue);
        Dialog sms = smsDialog(other, null);
        type(sms, R.id.verifyphone_editText, server.smsCode(other));
        click(sms, R.id.verifyphone_login);
        await(27);
        assertEquals(other, server.user(bobId).mobile);
        assertEquals(other, protocol.getMobilePhone());
    }

    @Test
    public void profileNicknameHeadAndHandOver() throws Exception {
        // Set before the login. That login is followed by code 64 as well as code 1.
        protocol.setRegisterData(new JSONObject().put("MainGameID", 1003).put("RecommenderID", "r7").put("Utm", "mail"));
        protocol.login(GAME, LOGINTYPE.LOGINTYPE_GUEST, null);
        GameServer.User user = server.user(await(1).getInt("UserID"));
        await(64);
        assertEquals(user.id, protocol.getUserId());
        assertEquals(user.nickName, protocol.getNickName());
        // Only the first change succeeds here: 46, then 47 for the second.
        assertTrue(protocol.canModifyNickName());
        protocol.modifyNickName("Neo");
        await(46);
        assertEquals("Neo", protocol.getNickName());
        assertEquals("Neo", user.nickName);
        // The server allowed one change only
        protocol.modifyNickName("Trin");
        await(47);
        // An empty head url answers 49 and a real one 48, which updates both the SDK and the
        // server user.
        protocol.updateHeadUrl("");
        await(49);
        protocol.updateHeadUrl("http://heads.example/1.png");
        await(48);
        assertEquals("http://heads.example/1.png", protocol.getHeadUrl());
        assertEquals("http://heads.example/1.png", user.headUrl);
        protocol.getThirdUserInfo();
        // Code 55 answers a guest with no third account.
        await(55);
        assertFalse(protocol.hasBoundThirdAccount());

        // A login made elsewhere, handed over: the profile and the session come from it
        String accessToken = protocol.getAccessToken();
        protocol.logout();
        await(4);
        handOver(accessToken, user.id, LOGINTYPE.LOGINTYPE_GUEST, "p");
        assertTrue(protocol.isLogined());
        // The handed-over sex string 1 is read back as the int 1.
        assertEquals(1, protocol.getUserSex());
        assertEquals("p", protocol.getPassword());
        // The handed-over token is enough for a profile change to reach the same server user.
        protocol.updateHeadUrl("http://heads.example/2.png");
        await(48);
        assertEquals("http://heads.example/2.png", user.headUrl);
    }

    @Test
    public void facebookFriendsAndAppRequests() throws Exception {
        // Before any Facebook login this answers code 61.
        protocol.updateFacebookFriend();
        await(61);
        // A request waiting for this app's id; the login below reports it with code 50 and deletes
        // it.
        FacebookStandIn.addAppRequest("5001", activity.getString(R.string.facebook_app_id), "111", "222", "join me", "table=7");
        protocol.login(GAME, LOGINTYPE.LOGINTYPE_FACEBOOK, null);
        finishFacebookScreen();
        await(1);
        // After the login: the friends are added and the waiting request is reported once, then deleted
        await(59);
        JSONObject request = await(50);
        assertEquals("111", request.getString("fromid"));
        assertEquals("table=7", request.getString("data"));
        assertTrue(FacebookStandIn.appRequestIds().isEmpty());

        // A plain success answers 59 and an HTTP 500 answers 60. A token the server no longer
        // accepts answers 62 and leaves the current token inactive.
        protocol.updateFacebookFriend();
        await(59);
        server.failNext("api/Friend/AddByFB", 500);
        protocol.updateFacebookFriend();
        await(60);
        server.acceptFacebookToken(AccessToken.getCurrentAccessToken().getUserId(), "revoked");
        protocol.updateFacebookFriend();
        await(62);
        assertFalse(AccessToken.isCurrentAccessTokenActive());
    }
}
