/*
 * Runs the server-side account and payment flows that every channel plugin shares, on top of the
 * identity and payment hooks a subclass supplies. Each flow builds a JSON body from app, device,
 * channel and attribution data, posts it through RequestHelper, and its listener turns the reply's
 * StatusCode into a numeric callback on DallaliaListenerWrapper. A successful login fills the
 * ProfileManager singletons first, then stores cookies, pushes the device token and starts the
 * nickname and bound-account checks. Channel SDK results come in through onChannelLogined,
 * onChannelBinded, onChannelLogouted and onChannelPayed. Many identity reads go through
 * DallaliaSDKManager's active plugin rather than this instance. Several paths re-enter the same
 * method to retry, either with a code from VerifyCodeDialog or with a fresh login.
 */
package com.dallalia.sdk.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dallalia.sdk.DallaliaSDKManager;
import com.dallalia.sdk.JniHelper;
import com.dallalia.sdk.core.ClientlogReporter;
import com.dallalia.sdk.core.GlobalDataCenter;
import com.dallalia.sdk.core.RequestGlobalData;
import com.dallalia.sdk.core.RequestHelper;
import com.dallalia.sdk.payment.PayInfo;
import com.dallalia.sdk.payment.PayJsonResponse;
import com.dallalia.sdk.payment.PaymentManager;
import com.dallalia.sdk.plugin.callback.DallaliaSDKListener;
import com.dallalia.sdk.plugin.callback.LogoutCallback;
import com.dallalia.sdk.plugin.callback.MCallBack;
import com.dallalia.sdk.plugin.callback.OrderCreateCallback;
import com.dallalia.sdk.profile.ProfileManager;
import com.dallalia.sdk.ui.MobileLoginDialog;
import com.dallalia.sdk.ui.VerifyCodeDialog;
import com.dallalia.sdk.utils.ChannelConfigHelper;
import com.dallalia.sdk.utils.CollectionUtils;
import com.dallalia.sdk.utils.DallaliaUserUtils;
import com.dallalia.sdk.utils.HardwareUtil;
import com.dallalia.sdk.utils.JsonUtil;
import com.dallalia.sdk.utils.PayUtility;
import com.dallalia.sdk.utils.SharedPreferencesHelper;
import com.dallalia.sdk.utils.StringUtils;
import com.cymevo.m.cthttp.listener.BaseListener;
import com.cymevo.m.cthttp.response.BaseResponse;
import com.uc108.mobile.tcy.userlibrary.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for channel plugins. Subclasses supply the third-party identity (user id, access
 * token, user type) and the payment entry point. The shared login, bind, register, profile and
 * payment-report flows here are built on those values. Results go to DallaliaListenerWrapper as
 * numeric codes, such as 1/2 for login success/failure and 56/57 for bind success/failure.
 */
public abstract class PluginProtocol {
    /**
     * Pay-provider values passed to startPay and stored as the last pay target. PAY_NORMAL is also
     * the fallback that getLastPayFor returns when nothing was stored. These are non-final
     * statics, so changing one affects every plugin instance.
     */
    public static int PAY_NORMAL = 1;
    public static int PAY_BANK = 2;
    /**
     * isUseFacebookAccount compares the active plugin's getUserType() against this value. A match
     * switches the login body to the OAuthInfo key and turns on the extra account saves and the
     * friend and token syncs after login.
     */
    public static int USERTYPE_FACEBOOK = 50;

    private static String TAG = "PluginProtocol";
    /**
     * Order number of the last created order. setLastPayOrder also writes it to the PaymentInfo
     * preferences, so getLastPayOrderNo can recover it when this field is empty again after a
     * restart.
     */
    private String lastPayOrderNo = "";
    /**
     * Client id taken from the pay params in startPay, persisted the same way. onChannelPayed
     * sends it to the server with the payment result.
     */
    private String lastClientID = "";
    /**
     * A value of 0 means no provider was recorded in this process. getLastPayFor then reads the
     * stored value instead.
     */
    private int lastPayFor = 0;
    /**
     * -2 marks "not loaded yet". getLastThirdAccountType replaces it with the stored AccountConfig
     * value on first use.
     */
    private int lastThirdAccountType = -2;
    /**
     * Attribution values set by setRegisterData and sent unchanged in every login and register
     * body. Until that call they are 0 and empty strings.
     */
    private int mainGameId = 0;
    private String recommenderID = "";
    private String utmSource = "";

    public abstract void InitInActivity(final Context context, final ConfigInfo configInfo);

    public void InitInApplication(final Context context) {
    }

    public abstract void InitInStartActivity(final Activity activity, final ConfigInfo configInfo);

    public abstract void OnPayOrder(Hashtable<String, String> params);

    public abstract void destroy();

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public abstract boolean isLogined();

    public abstract void waitingForExit(final LogoutCallback logoutCallback);

    /**
     * Called on the active plugin when userLogin gets an invalid-user-token status for a
     * LOGINTYPE_FACEBOOK login. The base version does nothing.
     */
    public void thirdAccountLogin() {
    }

    /**
     * Called on the active plugin from ThirdAccountLogined and ThirdUserBinded when isNeedLogAgain
     * holds. The base version does nothing.
     */
    public void thirdAccountTryLogAgain() {
    }

    public abstract void accountSwitch();

    /**
     * Becomes OpenID in getOAuthInfo, onFacebookLogined and updateThirdUserInfo. All of these read
     * it from the active plugin.
     */
    public abstract String getThirdUserId();

    /**
     * Sent as AccessToken in the OAuth, bind, friend and third-user-info bodies, always read from
     * the active plugin.
     */
    public abstract String getThirdAccessToken();

    public String getThirdNickName() {
        return null;
    }

    /**
     * Sent as UserType. It also drives isUseFacebookAccount and, through that, which key
     * ThirdAccountLogined uses and which login type setLastThirdAccountType stores.
     */
    public abstract int getUserType();

    /**
     * Sent as RefreshToken by updateThirdUserInfo. The base value is an empty string.
     */
    public String getRefreshToken() {
        return "";
    }

    /**
     * Sent as TokenExpires by updateThirdUserInfo. The base value is 0.
     */
    public long getTokenExpires() {
        return 0L;
    }

    /**
     * Called on the active plugin when onFacebookLogined or updateThirdUserInfo gets a
     * third-token-invalid status.
     */
    public void expireToken() {
    }

    /**
     * Second half of isNeedLogAgain. With this base value of false, an invalid third token never
     * triggers thirdAccountTryLogAgain; it takes the ordinary non-zero failure branch instead.
     */
    public boolean isThirdTokenActive() {
        return false;
    }

    public boolean isAllowGuestAccount() {
        return true;
    }

    public HashMap<String, String> getPayExtraUrl() {
        return null;
    }

    /**
     * The values come from the active plugin via DallaliaSDKManager, which may not be this instance.
     * A failed put still returns the fields filled so far.
     */
    protected JSONObject getOAuthInfo() {
        // Each field is read fresh on each call, so the result reflects the plugin's current token
        // at the moment a login or bind body is built.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("OpenID", DallaliaSDKManager.getInstance().getPlugin().getThirdUserId());
            jsonObject.put("AccessToken", DallaliaSDKManager.getInstance().getPlugin().getThirdAccessToken());
            jsonObject.put("PartnerAppID", ChannelConfigHelper.getInstance().getAppId());
            jsonObject.put("UserType", DallaliaSDKManager.getInstance().getPlugin().getUserType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Returns an empty string when the application context is not yet set or throws. That makes
     * isEnableMainGameAppLogin false.
     */
    private String getPackageName() {
        String packageName = "";
        try {
            packageName = GlobalDataCenter.applicationContext.getPackageName();
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            e.printStackTrace();
        }
        Log.d(TAG, "-----getPackageName:[" + packageName + "]-----");
        return packageName;
    }

    /**
     * Plain substring test on the package name. For example, a package "a.b.teenx" contains "teen"
     * and yields true. The result is sent as EnableMainGameAppLogin in the login and register
     * bodies.
     */
    private boolean isEnableMainGameAppLogin() {
        String packageName = getPackageName();
        return packageName.contains("teen") || packageName.contains("rumm");
    }

    /**
     * Exchanges the channel identity for an SDK session. It posts the active plugin's OAuth info
     * with device and attribution data to the OAuth host; on StatusCode 0 it stores the session
     * and reports LOGIN_SUCCESSED. status, msg and data are used only by the verification-code
     * retry, which goes back through onChannelLogined.
     */
    public void ThirdAccountLogined(final int status, final String msg, final Hashtable<String, String> data, JSONObject verifyCodeInfo) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject oauthInfo = DallaliaSDKManager.getInstance().getPlugin().getOAuthInfo();
            // User type 50 sends the OAuth data under OAuthInfo; every other user type sends it
            // under ThirdAuthInfo. The content is the same in both cases.
            if (isUseFacebookAccount()) {
                jsonObject.put("OAuthInfo", oauthInfo);
            } else {
                jsonObject.put("ThirdAuthInfo", oauthInfo);
            }
            jsonObject.put("AppID", DallaliaSDKManager.getInstance().getAppInfo().getGameAppID());
            jsonObject.put("MobileHardInfo", HardwareUtil.getMobileHardInfo());
            jsonObject.put("DeviceID", HardwareUtil.getNewDeviceID());
            jsonObject.put("ChannelID", DallaliaSDKManager.getInstance().getConfigurator().getChannelID());
            jsonObject.put("DownloadGroup", DallaliaSDKManager.getInstance().getAppInfo().getGroupId());
            // Present only when retrying after VerifyCodeDialog. A missing CodeID or VerifyCode
            // throws JSONException, which reports LOGIN_FAILED with "parameters error" and sends
            // no request.
            if (verifyCodeInfo != null) {
                jsonObject.put("CodeID", verifyCodeInfo.getString("CodeID"));
                jsonObject.put("VerifyCode", verifyCodeInfo.getString("VerifyCode"));
            }
            jsonObject.put("OSName", DallaliaSDKManager.getInstance().getAppInfo().getOsName());
            jsonObject.put("MainGameID", mainGameId);
            jsonObject.put("RecommenderID", recommenderID);
            jsonObject.put("Utm", utmSource);
            // The same UpdateFromGuest value is checked again on success. A value of 2 also resets
            // the saved guest record.
            jsonObject.put("UpdateFromGuest", AppProtocol.getInstance().getUpdateFromGuest());
            jsonObject.put("EnableMainGameAppLogin", isEnableMainGameAppLogin());
        } catch (JSONException e) {
            DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.LOGIN_FAILED, "parameters error", null);
            return;
        }
        String url = RequestHelper.getInstance().getOauthHostUrl();
        RequestHelper.getInstance().sendUserPostJsonRequest(jsonObject, url, new BaseListener.Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response, BaseResponse baseResponse) {
                try {
                    // The checks run in this order: verification code, then third-token re-login,
                    // then any other non-zero status. The first match wins, so a status that needs
                    // a verification code never reaches the re-login test.
                    if (RequestHelper.getInstance().isNeedVerifyCode(response.getInt("StatusCode"))) {
                        // The retry goes through onChannelLogined rather than straight here. The
                        // binding-mode check therefore runs again, and CHANNEL_LOGINED is reported
                        // a second time before the new request.
                        final VerifyCodeDialog dialog = new VerifyCodeDialog(DallaliaSDKManager.getInstance().getTopContext(), response.getInt("StatusCode"));
                        dialog.setCallback(new MCallBack() {
                            @Override
                            public void onCompleted(int code, String message, HashMap<String, Object> extras) {
                                onChannelLogined(status, msg, data, dialog.getVerifyCodeInfo());
                            }
                        });
                        dialog.show();
                    } else if (isNeedLogAgain(response.getInt("StatusCode"))) {
                        DallaliaSDKManager.getInstance().getPlugin().thirdAccountTryLogAgain();
                    } else if (response.getInt("StatusCode") != 0) {
                        DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.LOGIN_FAILED, response.getString("Message"), JsonUtil.converToHashTable(response));
                    } else {
                        // This local shadows the Hashtable parameter named data. From here on,
                        // data is the reply's Data object.
                        JSONObject data = JsonUtil.getObject(response, "Data");
                        // Always LOGINTYPE_FACEBOOK here. For plugins whose user type is not 50,
                        // setLastThirdAccountType inside onLogined stores it as
                        // LOGINTYPE_THIRDACCOUNT.
                        boolean gotUserInfo = onLogined(data, AppProtocol.LOGINTYPE.LOGINTYPE_FACEBOOK);
                        if (!gotUserInfo) {
                            DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.LOGIN_FAILED, "result json error", null);
                        } else {
                            // LoginToken must be present. If it is missing, getString throws into
                            // the catch below and LOGIN_FAILED is reported, even though onLogined
                            // has already filled the profile.
                            ProfileManager.getInstance().getUserIdentity().setSignInToken(data.getString("LoginToken"));
                            // Cookies are stored before updateDeviceToken and
                            // checkNickNameCanModify send their own requests.
                            RequestGlobalData.getInstance().setUserCookiesList(baseResponse.getCookiesList());
                            updateDeviceToken(ProfileManager.getInstance().getUserIdentity().getMessagerToken());
                            checkNickNameCanModify();
                            ProfileManager.getInstance().getThirdUserInfo().setHasBound(true);
                            if (isUseFacebookAccount()) {
                                // When UpdateFromGuest is 2, the last guest record is first
                                // reloaded and typed as LOGINTYPE_GUEST before the Facebook
                                // records are written.
                                if (AppProtocol.getInstance().getUpdateFromGuest() == 2) {
                                    saveUserInfo(0, "", AppProtocol.LOGINTYPE.LOGINTYPE_GUEST);
                                }
                                // Two saves in a row. userId 0 reloads the last guest record and
                                // types it FACEBOOK with autoLogin true. The real UserID and token
                                // are then written as a new record with autoLogin false, because
                                // FACEBOOK is neither GUEST nor MOBILE.
                                saveUserInfo(0, "", AppProtocol.LOGINTYPE.LOGINTYPE_FACEBOOK);
                                saveUserInfo(data.getInt("UserID"), data.getString("LoginToken"), AppProtocol.LOGINTYPE.LOGINTYPE_FACEBOOK);
                                // Both calls start their own requests and return at once.
                                // LOGIN_SUCCESSED below is sent without waiting for their replies.
                                DallaliaSDKManager.getInstance().getPlugin().onFacebookLogined();
                                DallaliaSDKManager.getInstance().getPlugin().updateThirdUserInfo();
                            }
                            Hashtable hashtable = JsonUtil.converToHashTable(data);
                            DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.LOGIN_SUCCESSED, "login success", hashtable);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.LOGIN_FAILED, "result json error", null);
                }
            }

            @Override
            public void onError(int statusCode, Exception exception, BaseResponse baseResponse) {
                Hashtable hashtable = new Hashtable();
                hashtable.put("StatusCode", statusCode);
                if (exception != null) {
                    hashtable.put("Message", exception.toString());
                }
                DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.LOGIN_TIMEOUT, "network error", hashtable);
            }
        });
    }

    /**
     * Links the channel identity to the SDK user who is signed in now. It posts the active
     * plugin's OAuth info, with AppProtocol's UserID added inside it, to the bind host. On
     * StatusCode 0 it updates the saved account records and reports BINDTHIRDUSER_SUCCEED.
     */
    public void ThirdUserBinded(final int status, final String msg, final Hashtable<String, String> data) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject oauthInfo = DallaliaSDKManager.getInstance().getPlugin().getOAuthInfo();
            // UserID goes inside OAuthInfo, not at the top level of the body.
            oauthInfo.put("UserID", AppProtocol.getInstance().getUserId());
            jsonObject.put("OAuthInfo", oauthInfo);
            jsonObject.put("DeviceID", HardwareUtil.getNewDeviceID());
            jsonObject.put("ChannelID", DallaliaSDKManager.getInstance().getConfigurator().getChannelID());
            jsonObject.put("AppID", DallaliaSDKManager.getInstance().getAppInfo().getGameAppID());
            jsonObject.put("OSName", DallaliaSDKManager.getInstance().getAppInfo().getOsName());
            jsonObject.put("MainGameID", mainGameId);
        } catch (Exception e) {
            DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.BINDTHIRDUSER_FAILED, "parameters error", null);
            return;
        }
        String url = RequestHelper.getInstance().getBindThirdUserHost();
        RequestHelper.getInstance().sendUserPostJsonRequest(jsonObject, url, new BaseListener.Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result, BaseResponse response) {
                try {
                    // Unlike login, there is no verification-code branch here. Apart from the
                    // re-login case, every non-zero status is a bind failure.
                    if (isNeedLogAgain(result.getInt("StatusCode"))) {
                        DallaliaSDKManager.getInstance().getPlugin().thirdAccountTryLogAgain();
                    } else if (result.getInt("StatusCode") != 0) {
                        DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.BINDTHIRDUSER_FAILED, result.getString("Message"), JsonUtil.converToHashTable(result));
                    } else {
                        // FACEBOOK is stored as LOGINTYPE_THIRDACCOUNT when the active user type
                        // is not 50, as setLastThirdAccountType decides.
                        setLastThirdAccountType(AppProtocol.LOGINTYPE.LOGINTYPE_FACEBOOK);
                        // Both calls pass userId 0. The FACEBOOK call reloads the last guest
                        // record and retypes it. The GUEST call takes the other branch and writes
                        // a new record with id 0, name "0", empty password and autoLogin true.
                        saveUserInfo(0, "", AppProtocol.LOGINTYPE.LOGINTYPE_FACEBOOK);
                        saveUserInfo(0, "", AppProtocol.LOGINTYPE.LOGINTYPE_GUEST);
                        DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.BINDTHIRDUSER_SUCCEED, "bind success", JsonUtil.converToHashTable(result));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.BINDTHIRDUSER_FAILED, "result json error", null);
                }
            }

            @Override
            public void onError(int statusCode, Exception exception, BaseResponse response) {
                Hashtable hashtable = new Hashtable();
                hashtable.put("StatusCode", statusCode);
                if (exception != null) {
                    hashtable.put("Message", exception.toString());
                }
                DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.BINDTHIRDUSER_FAILED, "network error", hashtable);
            }
        });
    }

    /**
     * Opens the shared MobileLoginDialog in login mode. When the dialog completes, mobileLogin
     * decides between login and registration. userLogin also calls this when a LOGINTYPE_MOBILE
     * token is rejected.
     */
    public void startMobileLogin() {
        Log.d(TAG, "onStart: MobileLoginDialog");
        final MobileLoginDialog dialog = MobileLoginDialog.getInstance();
        dialog.init(DallaliaSDKManager.getInstance().getTopContext(), true);
        // The dialog is a singleton, so this replaces any callback set by an earlier
        // startMobileLogin or startMobileBind.
        dialog.setCallback(new MCallBack() {
            @Override
            public void onCompleted(int code, String message, HashMap<String, Object> extras) {
                Log.d(TAG, "onCompleted: MobileLoginDialog");
                mobileLogin(dialog.getPhoneNum(), dialog.getSmsCode(), dialog.isMobileLogin());
            }
        });
        dialog.show();
    }

    /**
     * Same dialog in bind mode (false). Completing it posts the phone number and SMS code through
     * mobileBind instead of logging in.
     */
    void startMobileBind() {
        Log.d(TAG, "onStart: MobileLoginDialog");
        final MobileLoginDialog dialog = MobileLoginDialog.getInstance();
        dialog.init(DallaliaSDKManager.getInstance().getTopContext(), false);
        dialog.setCallback(new MCallBack() {
            @Override
            public void onCompleted(int code, String message, HashMap<String, Object> extras) {
                Log.d(TAG, "onCompleted: MobileLoginDialog");
                mobileBind(dialog.getPhoneNum(), dialog.getSmsCode());
            }
        });
        dialog.show();
    }

    /**
     * Registers a phone number for the current user with its SMS code. Only StatusCode 0 writes
     * the number into the profile and reports REGISTERMOBILE_SUCCEES. Unlike mobileBind, the
     * dialog is not consulted.
     */
    void mobileRegister(final String phoneNum, final String smsCode) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobile", phoneNum);
            jsonObject.put("SmsCode", smsCode);
            jsonObject.put("DeviceID", HardwareUtil.getNewDeviceID());
            jsonObject.put("ChannelID", DallaliaSDKManager.getInstance().getConfigurator().getChannelID());
        } catch (Exception e) {
            DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.REGISTERMOBILE_FAILED, "parameters error", null);
            return;
        }
        String url = RequestHelper.getInstance().getRegisterMobileHost();
        RequestHelper.getInstance().sendUserPostJsonRequest(jsonObject, url, new BaseListener.Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result, BaseResponse response) {
                try {
                    if (result.getInt("StatusCode") != 0) {
                        DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.REGISTERMOBILE_FAILED, result.getString("Message"), JsonUtil.converToHashTable(result));
                    } else {
                        ProfileManager.getInstance().getUserProfile().setMobile(phoneNum);
                        DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.REGISTERMOBILE_SUCCEES, "bind success", JsonUtil.converToHashTable(result));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.REGISTERMOBILE_FAILED, "result json error", null);
                }
            }

            @Override
            public void onError(int statusCode, Exception exception, BaseResponse response) {
                Hashtable hashtable = new Hashtable();
                hashtable.put("StatusCode", statusCode);
                if (exception != null) {
                    hashtable.put("Message", exception.toString());
                }
                DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.REGISTERMOBILE_FAILED, "network error", hashtable);
            }
        });
    }

    /**
     * Binds a phone number to the current user. The reply is first offered to MobileLoginDialog,
     * so a status the dialog can show keeps it open for another code.
     */
    void mobileBind(final String phoneNum, String smsCode) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobile", phoneNum);
            jsonObject.put("SmsCode", smsCode);
            jsonObject.put("DeviceID", HardwareUtil.getNewDeviceID());
            jsonObject.put("ChannelID", DallaliaSDKManager.getInstance().getConfigurator().getChannelID());
        } catch (Exception e) {
            DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.BINDMOBILE_FAILED, "parameters error", null);
            return;
        }
        String url = RequestHelper.getInstance().getBindMobileHost();
        RequestHelper.getInstance().sendUserPostJsonRequest(jsonObject, url, new BaseListener.Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result, BaseResponse response) {
                try {
                    int statusCode = result.getInt("StatusCode");
                    // A non-zero getWarningText means the dialog shows the warning and waits for a
                    // new SMS code. No callback fires, and the dialog stays open. Every other
                    // status closes the dialog first.
                    if (MobileLoginDialog.getInstance().getWarningText(statusCode) != 0) {
                        MobileLoginDialog.getInstance().reenterOTP(statusCode);
                    } else {
                        MobileLoginDialog.getInstance().close();
                        if (statusCode != 0) {
                            DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.BINDMOBILE_FAILED, result.getString("Message"), JsonUtil.converToHashTable(result));
                        } else {
                            ProfileManager.getInstance().getUserProfile().setMobile(phoneNum);
                            DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.BINDMOBILE_SUCCEES, "bind success", JsonUtil.converToHashTable(result));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.BINDMOBILE_FAILED, "result json error", null);
                }
            }

            @Override
            public void onError(int statusCode, Exception exception, BaseResponse response) {
                // When networkWarning() returns true, the dialog has handled the failure and
                // BINDMOBILE_FAILED is not reported.
                if (!MobileLoginDialog.getInstance().networkWarning()) {
                    Hashtable hashtable = new Hashtable();
                    hashtable.put("StatusCode", statusCode);
                    if (exception != null) {
                        hashtable.put("Message", exception.toString());
                    }
                    DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.BINDMOBILE_FAILED, "network error", hashtable);
                }
            }
        });
    }

    /**
     * Asks the server to send an SMS code to phoneNum. If a verification code is demanded first,
     * it shows VerifyCodeDialog and calls itself again with the same phone and type plus the
     * entered code.
     */
    void requestVerifyPhone(final String phoneNum, final int verifyCodeType, final JSONObject verifyCodeInfo) {
        String url = RequestHelper.getInstance().getSendBindSmsCodeHost();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobile", phoneNum);
            // regFrom must be numeric. A non-numeric game app id throws NumberFormatException, and
            // the catch reports VERIFYCODE_SEND_FAILED with "unknown error".
            jsonObject.put("regFrom", Integer.parseInt(DallaliaSDKManager.getInstance().getAppInfo().getGameAppID()));
            jsonObject.put("verifyCodeType", verifyCodeType);
            if (verifyCodeInfo != null) {
                jsonObject.put("CodeID", verifyCodeInfo.getString("CodeID"));
                jsonObject.put("VerifyCode", verifyCodeInfo.getString("VerifyCode"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.VERIFYCODE_SEND_FAILED, "unknown error", null);
            return;
        }
        RequestHelper.getInstance().sendUserPostJsonRequest(jsonObject, url, new BaseListener.Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response, BaseResponse baseResponse) {
                try {
                    int statusCode = response.getInt("StatusCode");
                    if (RequestHelper.getInstance().isNeedVerifyCode(statusCode)) {
                        final VerifyCodeDialog codeDialog = new VerifyCodeDialog(DallaliaSDKManager.getInstance().getTopContext(), statusCode);
                        codeDialog.setCallback(new MCallBack() {
                            @Override
                            public void onCompleted(int code, String message, HashMap<String, Object> extras) {
                                requestVerifyPhone(phoneNum, verifyCodeType, codeDialog.getVerifyCodeInfo());
                            }
                        });
                        codeDialog.show();
                    } else if (statusCode != 0) {
                        DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.VERIFYCODE_SEND_FAILED, response.getString("Message"), JsonUtil.converToHashTable(response));
                    } else {
                        DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.VERIFYCODE_SEND_SUCCEED, "verify code has send", null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.VERIFYCODE_SEND_FAILED, "result json error", null);
                }
            }

            @Override
            public void onError(int statusCode, Exception exception, BaseResponse response) {
                Log.d(TAG, "onError: requestVerifyPhone");
                Hashtable hashtable = new Hashtable();
                hashtable.put("StatusCode", statusCode);
                if (exception != null) {
                    hashtable.put("Message", exception.toString());
                }
                DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.VERIFYCODE_SEND_FAILED, "network error", hashtable);
            }
        });
    }

    /**
     * MOBILE_LOGINING is reported before either request starts. userRegister reads guestInfo only
     * when phoneNum is null, so the null here is not read on the mobile path.
     */
    private void mobileLogin(final String phoneNum, final String smsCode, boolean isMobileLogin) {
        DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.MOBILE_LOGINING, null, null);
        if (isMobileLogin) {
            userLogin(phoneNum, smsCode, 0, null, AppProtocol.LOGINTYPE.LOGINTYPE_MOBILE, null);
        } else {
            userRegister(phoneNum, smsCode, null, null);
        }
    }

    /**
     * Single entry point for password, stored-token and SMS logins, all posted to the OAuth host.
     * On StatusCode 0 it fills the profile and identity, stores cookies, saves account records for
     * user type 50 and guest logins, and reports LOGIN_SUCCESSED. Invalid-token statuses are sent
     * back to the matching login flow.
     */
    public void userLogin(final String phoneNum, final String smsCode, final int userId, String passWord, final AppProtocol.LOGINTYPE logintype, final JSONObject verifyCodeInfo) {
        JSONObject jsonObject = new JSONObject();
        String sentPassword = passWord;
        try {
            // A non-empty password is sent encoded and wrapped in ### markers
            if (passWord != null && !passWord.isEmpty()) {
                try {
                    sentPassword = JniHelper.d(passWord);
                    sentPassword = "###" + sentPassword + "###";
                } catch (Exception e) {
                    // If that call throws, the raw password is sent without the ### markers.
                    e.printStackTrace();
                    sentPassword = passWord;
                }
            }

            // UserID is sent only with a password. For example, the guest retry below passes 0 and
            // "", so that body carries no UserID or Password, only the mobile fields (if any) and
            // the device and app fields.
            if (sentPassword != null && !sentPassword.isEmpty()) {
                jsonObject.put("UserID", userId);
                jsonObject.put("Password", sentPassword);
            }

            // phoneNum decides whether the SMS fields are sent. A password and SMS fields can both
            // be present in one body.
            if (phoneNum != null) {
                jsonObject.put("mobile", phoneNum);
                jsonObject.put("SmsCode", smsCode);
            }

            jsonObject.put("AppId", DallaliaSDKManager.getInstance().getAppInfo().getGameAppID());
            jsonObject.put("MobileHardInfo", HardwareUtil.getMobileHardInfo());
            jsonObject.put("DeviceID", HardwareUtil.getNewDeviceID());
            jsonObject.put("ChannelID", DallaliaSDKManager.getInstance().getConfigurator().getChannelID());
            jsonObject.put("DownloadGroup", DallaliaSDKManager.getInstance().getAppInfo().getGroupId());
            if (verifyCodeInfo != null) {
                jsonObject.put("CodeID", verifyCodeInfo.getString("CodeID"));
                jsonObject.put("VerifyCode", verifyCodeInfo.getString("VerifyCode"));
            }
            jsonObject.put("OSName", DallaliaSDKManager.getInstance().getAppInfo().getOsName());
            jsonObject.put("MainGameID", mainGameId);
            jsonObject.put("RecommenderID", recommenderID);
            jsonObject.put("Utm", utmSource);
            jsonObject.put("EnableMainGameAppLogin", isEnableMainGameAppLogin());
        } catch (Exception e) {
            e.printStackTrace();
            DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.LOGIN_FAILED, "unknown error", null);
            return;
        }
        String url = RequestHelper.getInstance().getOauthHostUrl();
        RequestHelper.getInstance().sendUserPostJsonRequest(jsonObject, url, new BaseListener.Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response, BaseResponse baseResponse) {
                try {
                    int statusCode = response.getInt("StatusCode");
                    // The dialog check runs for every login type because MobileLoginDialog is a
                    // singleton. Every other outcome closes it before branching.
                    if (MobileLoginDialog.getInstance().getWarningText(statusCode) != 0) {
                        MobileLoginDialog.getInstance().reenterOTP(statusCode);
                    } else {
                        MobileLoginDialog.getInstance().close();
                        // The retry keeps the original password, user id and login type and adds
                        // only the new verification info.
                        if (RequestHelper.getInstance().isNeedVerifyCode(statusCode)) {
                            final VerifyCodeDialog codeDialog = new VerifyCodeDialog(DallaliaSDKManager.getInstance().getTopContext(), statusCode);
                            codeDialog.setCallback(new MCallBack() {
                                @Override
                                public void onCompleted(int code, String message, HashMap<String, Object> extras) {
                                    userLogin(phoneNum, smsCode, userId, passWord, logintype, codeDialog.getVerifyCodeInfo());
                                }
                            });
                            codeDialog.show();
                        } else if (PluginProtocol.this.isNeedThirdLogin(statusCode, logintype)) {
                            DallaliaSDKManager.getInstance().getPlugin().thirdAccountLogin();
                        } else if (PluginProtocol.this.isNeedGuestLogin(statusCode, logintype)) {
                            userLogin(phoneNum, smsCode, 0, "", logintype, null);
                        } else if (PluginProtocol.this.isNeedMobileLogin(statusCode, logintype)) {
                            startMobileLogin();
                        } else if (statusCode != 0) {
                            DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.LOGIN_FAILED, response.getString("Message"), JsonUtil.converToHashTable(response));
                        } else {
                            JSONObject jsonObject = JsonUtil.getObject(response, "Data");
                            boolean gotUserInfo = onLogined(jsonObject, logintype);
                            if (!gotUserInfo) {
                                DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.LOGIN_FAILED, "result json error", null);
                            } else {
                                // The sign-in token comes from the caller's password when one was
                                // given, before the encoding above. Otherwise it is the reply's
                                // LoginToken, or its Password when LoginToken is empty.
                                if (passWord == null || passWord.isEmpty()) {
                                    String token = jsonObject.optString("LoginToken");
                                    if (token == null || token.isEmpty()) {
                                        ProfileManager.getInstance().getUserIdentity().setSignInToken(jsonObject.getString("Password"));
                                    } else {
                                        ProfileManager.getInstance().getUserIdentity().setSignInToken(token);
                                    }
                                } else {
                                    ProfileManager.getInstance().getUserIdentity().setSignInToken(passWord);
                                }
                                RequestGlobalData.getInstance().setUserCookiesList(baseResponse.getCookiesList());
                                updateDeviceToken(ProfileManager.getInstance().getUserIdentity().getMessagerToken());
                                // Account records are written only for user type 50 or a guest
                                // login. For FACEBOOK, the real record is written first and the
                                // last guest record is retyped after it, the reverse of
                                // ThirdAccountLogined.
                                if (isUseFacebookAccount() || logintype == AppProtocol.LOGINTYPE.LOGINTYPE_GUEST) {
                                    if (passWord == null || passWord.isEmpty()) {
                                        String token = jsonObject.optString("LoginToken");
                                        if (token == null || token.isEmpty()) {
                                            saveUserInfo(jsonObject.getInt("UserID"), jsonObject.getString("Password"), logintype);
                                        } else {
                                            saveUserInfo(jsonObject.getInt("UserID"), token, logintype);
                                        }
                                    } else {
                                        saveUserInfo(userId, passWord, logintype);
                                    }
                                    if (logintype == AppProtocol.LOGINTYPE.LOGINTYPE_FACEBOOK) {
                                        saveUserInfo(0, "", AppProtocol.LOGINTYPE.LOGINTYPE_FACEBOOK);
                                    }
                                }
                                checkNickNameCanModify();
                                // FACEBOOK and THIRDACCOUNT logins are marked bound at once. Other
                                // types ask the server through getThirdBoundInfo, whose reply can
                                // arrive after LOGIN_SUCCESSED has been sent.
                                if (logintype == AppProtocol.LOGINTYPE.LOGINTYPE_FACEBOOK) {
                                    ProfileManager.getInstance().getThirdUserInfo().setHasBound(true);
                                } else if (logintype == AppProtocol.LOGINTYPE.LOGINTYPE_THIRDACCOUNT) {
                                    ProfileManager.getInstance().getThirdUserInfo().setHasBound(true);
                                } else {
                                    getThirdBoundInfo();
                                }
                                Hashtable<String, String> hashtable = JsonUtil.converToHashTable(jsonObject);
                                DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.LOGIN_SUCCESSED, "login success", hashtable);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.LOGIN_FAILED, "result json error", null);
                }
            }

            @Override
            public void onError(int statusCode, Exception exception, BaseResponse baseResponse) {
                // As in mobileBind, when the dialog shows the network warning it takes the place
                // of the LOGIN_TIMEOUT callback.
                if (!MobileLoginDialog.getInstance().networkWarning()) {
                    Hashtable hashtable = new Hashtable();
                    hashtable.put("StatusCode", statusCode);
                    if (exception != null) {
                        hashtable.put("Message", exception.toString());
                    }

                    DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.LOGIN_TIMEOUT, "network error", hashtable);
                }
            }
        });
    }

    /**
     * Creates an account and then logs straight into it. A non-null phoneNum registers a mobile
     * account as LOGINTYPE_MOBILE. A null phoneNum registers a guest from guestInfo's HeadUrl and
     * NickName, with UserType 256, Sex 0 and the device IP. Success saves the credentials and
     * calls userLogin with them.
     */
    public void userRegister(final String phoneNum, final String smsCode, final JSONObject guestInfo, final JSONObject verifyCodeInfo) {
        AppProtocol.LOGINTYPE logintype = AppProtocol.LOGINTYPE.LOGINTYPE_GUEST;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("RegFrom", DallaliaSDKManager.getInstance().getAppInfo().getGameAppID());
            if (phoneNum != null) {
                logintype = AppProtocol.LOGINTYPE.LOGINTYPE_MOBILE;
                jsonObject.put("mobile", phoneNum);
                jsonObject.put("SmsCode", smsCode);
            } else {
                jsonObject.put("RegIP", HardwareUtil.getIPAddress(DallaliaSDKManager.getInstance().getApplicationContext()));
                jsonObject.put("UserType", 256);
                jsonObject.put("Sex", 0);
                // In the guest path, guestInfo must be non-null and hold both keys. Otherwise the
                // catch reports LOGIN_FAILED with "unknown error" and sends no request.
                jsonObject.put("HeadUrl", guestInfo.getString("HeadUrl"));
                jsonObject.put("NickName", guestInfo.getString("NickName"));
            }

            jsonObject.put("MobileHardInfo", HardwareUtil.getMobileHardInfo());
            jsonObject.put("DeviceID", HardwareUtil.getNewDeviceID());
            jsonObject.put("ChannelID", DallaliaSDKManager.getInstance().getConfigurator().getChannelID());
            jsonObject.put("DownloadGroup", DallaliaSDKManager.getInstance().getAppInfo().getGroupId());
            if (verifyCodeInfo != null) {
                jsonObject.put("CodeID", verifyCodeInfo.getString("CodeID"));
                jsonObject.put("VerifyCode", verifyCodeInfo.getString("VerifyCode"));
            }
            jsonObject.put("OSName", DallaliaSDKManager.getInstance().getAppInfo().getOsName());
            jsonObject.put("MainGameID", mainGameId);
            jsonObject.put("RecommenderID", recommenderID);
            jsonObject.put("Utm", utmSource);
            jsonObject.put("EnableMainGameAppLogin", isEnableMainGameAppLogin());
        } catch (Exception e) {
            DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.LOGIN_FAILED, "unknown error", null);
            return;
        }
        // The login type is reassigned above, so this final copy is what the listener captures.
        final AppProtocol.LOGINTYPE loginType = logintype;
        String url = RequestHelper.getInstance().getRegisterHost();
        RequestHelper.getInstance().sendUserPostJsonRequest(jsonObject, url, new BaseListener.Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response, BaseResponse baseResponse) {
                try {
                    int statusCode = response.getInt("StatusCode");
                    if (MobileLoginDialog.getInstance().getWarningText(statusCode) != 0) {
                        MobileLoginDialog.getInstance().reenterOTP(statusCode);
                    } else {
                        MobileLoginDialog.getInstance().close();
                        if (RequestHelper.getInstance().isNeedVerifyCode(statusCode)) {
                            final VerifyCodeDialog codeDialog = new VerifyCodeDialog(DallaliaSDKManager.getInstance().getTopContext(), statusCode);
                            codeDialog.setCallback(new MCallBack() {
                                @Override
                                public void onCompleted(int code, String message, HashMap<String, Object> extras) {
                                    userRegister(phoneNum, smsCode, guestInfo, codeDialog.getVerifyCodeInfo());
                                }
                            });
                            codeDialog.show();
                        } else if (statusCode != 0) {
                            DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.LOGIN_FAILED, response.getString("Message"), JsonUtil.converToHashTable(response));
                        } else {
                            JSONObject jsonObject = JsonUtil.getObject(response, "Data");
                            int userId = jsonObject.getInt("UserID");
                            String token = jsonObject.optString("LoginToken");
                            String password;
                            // LoginToken is preferred. Password is read only when LoginToken is
                            // absent or empty.
                            if (token == null || token.isEmpty()) {
                                password = jsonObject.getString("Password");
                            } else {
                                password = token;
                            }
                            try {
                                // Strips the ### markers before the JniHelper call. "###abc###"
                                // (length 9) becomes substring(3, 6) = "abc". "######" becomes ""
                                // and stays empty. "###" gives substring(3, 0), which throws, so
                                // the value stays "###".
                                if (password.startsWith("###") && password.endsWith("###")) {
                                    password = password.substring(3, password.length() - 3);
                                    if (!password.isEmpty()) {
                                        password = JniHelper.e(password);
                                    }
                                }
                            } catch (Exception e) {
                            }

                            // With a non-zero id, a MOBILE or GUEST record is saved with autoLogin
                            // true.
                            saveUserInfo(userId, password, loginType);
                            // Setting the flag before logging in lets onLogined report this
                            // account as new and then clear the flag.
                            ProfileManager.getInstance().getUserIdentity().setGuestFirstLogin(true);
                            // phoneNum is null here, so the login sends only UserID and this
                            // password. userLogin encodes it again and wraps it in markers.
                            userLogin(null, null, userId, password, loginType, null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.LOGIN_FAILED, "result json error", null);
                }
            }

            @Override
            public void onError(int statusCode, Exception exception, BaseResponse baseResponse) {
                if (!MobileLoginDialog.getInstance().networkWarning()) {
                    Hashtable hashtable = new Hashtable();
                    hashtable.put("StatusCode", statusCode);
                    if (exception != null) {
                        hashtable.put("Message", exception.toString());
                    }

                    DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.LOGIN_TIMEOUT, "network error", hashtable);
                }
            }
        });
    }

    /**
     * Clears the access token, the stored cookies and the nickname flag. It reports nothing;
     * guestLogout adds the LOGOUT callback, and setLoginStatus calls this when restoring fails.
     */
    public void userLogout() {
        ProfileManager.getInstance().getUserIdentity().setAccessToken(null);
        RequestGlobalData.getInstance().setUserCookiesList(null);
        ProfileManager.getInstance().getUserIdentity().setNickNameCanModify(false);
    }

    /**
     * Clears only the access token. Cookies and the nickname flag stay as they are.
     */
    public void logout() {
        ProfileManager.getInstance().getUserIdentity().setAccessToken(null);
    }

    public void guestLogout() {
        userLogout();
        DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.LOGOUT, "logout success", null);
    }

    /**
     * Changes the avatar URL on the server. The profile's HeadUrl is updated only after StatusCode
     * 0, so a failed request leaves the old value in place.
     */
    public void updateHeadUrl(final String headUrl) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("HeadUrl", headUrl);
        } catch (Exception e) {
            DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.UPDATE_HEADURL_FAILED, "parameters error", null);
        }
        String url = RequestHelper.getInstance().getUpdateHeadHost();
        RequestHelper.getInstance().sendUserPostJsonRequest(jsonObject, url, new BaseListener.Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result, BaseResponse response) {
                try {
                    if (result.getInt("StatusCode") != 0) {
                        DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.UPDATE_HEADURL_FAILED, result.getString("Message"), JsonUtil.converToHashTable(result));
                    } else {
                        ProfileManager.getInstance().getUserProfile().setHeadUrl(headUrl);
                        DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.UPDATE_HEADURL_SUCCEED, "update headurl success", null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.UPDATE_HEADURL_FAILED, "result json error", null);
                }
            }

            @Override
            public void onError(int statusCode, Exception exception, BaseResponse response) {
                Hashtable hashtable = new Hashtable();
                hashtable.put("StatusCode", statusCode);
                if (exception != null) {
                    hashtable.put("Message", exception.toString());
                }
                DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.UPDATE_HEADURL_FAILED, "network error", hashtable);
            }
        });
    }

    /**
     * Turns a channel logout result into a callback. Status 1 is LOGOUT and 3 is ACCOUNT_SWITCH.
     * Any other status is ignored.
     */
    public void onChannelLogouted(final int status, final String msg, Hashtable<String, String> data) {
        if (status == 1) {
            DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.LOGOUT, msg, data);
        } else if (status == 3) {
            DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.ACCOUNT_SWITCH, msg, data);
        }
    }

    /**
     * Status 2 means the user cancelled, any other non-zero status is a failure, and 0 continues
     * to the server bind in ThirdUserBinded.
     */
    public void onChannelBinded(final int status, final String msg, Hashtable<String, String> data) {
        if (status == 2) {
            DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.BINDTHIRDUSER_CANCELLED, "login canceled", data);
        } else if (status != 0) {
            DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.BINDTHIRDUSER_FAILED, msg, data);
        } else {
            ThirdUserBinded(status, msg, data);
        }
    }

    /**
     * Binding mode in AppProtocol takes precedence over status and sends the result to
     * onChannelBinded, where verifyCodeInfo is not used. Otherwise 2 is a cancel, any other
     * non-zero status is a failure, and 0 reports CHANNEL_LOGINED before the server exchange.
     */
    public void onChannelLogined(final int status, final String msg, Hashtable<String, String> data, JSONObject verifyCodeInfo) {
        if (AppProtocol.getInstance().getIsBindingUser()) {
            onChannelBinded(status, msg, data);
        } else if (status == 2) {
            DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.LOGIN_CANCALED, "login canceled", data);
        } else if (status != 0) {
            DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.LOGIN_FAILED, msg, data);
        } else {
            DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.CHANNEL_LOGINED, null, null);
            ThirdAccountLogined(status, msg, data, verifyCodeInfo);
        }
    }

    /**
     * Both conditions must hold: the server flags the third token as invalid, and the active
     * plugin says its token is still active.
     */
    private boolean isNeedLogAgain(int statusCode) {
        return RequestHelper.getInstance().isThirdTokenInvalid(statusCode) && DallaliaSDKManager.getInstance().getPlugin().isThirdTokenActive();
    }

    /**
     * The three helpers share the invalid-user-token test and differ only in login type, so at
     * most one of them matches a given login.
     */
    private boolean isNeedThirdLogin(int statusCode, AppProtocol.LOGINTYPE logintype) {
        return RequestHelper.getInstance().isUserTokenInvalid(statusCode) && logintype == AppProtocol.LOGINTYPE.LOGINTYPE_FACEBOOK;
    }

    private boolean isNeedGuestLogin(int statusCode, AppProtocol.LOGINTYPE logintype) {
        return RequestHelper.getInstance().isUserTokenInvalid(statusCode) && logintype == AppProtocol.LOGINTYPE.LOGINTYPE_GUEST;
    }

    private boolean isNeedMobileLogin(int statusCode, AppProtocol.LOGINTYPE logintype) {
        return RequestHelper.getInstance().isUserTokenInvalid(statusCode) && logintype == AppProtocol.LOGINTYPE.LOGINTYPE_MOBILE;
    }

    /**
     * Builds the UserInfo record handed to DallaliaUserUtils. A non-zero id, or any GUEST call,
     * makes a fresh record named after the id, with autoLogin true only for GUEST or MOBILE. For
     * example, (123, "t", FACEBOOK) gives name "123" with autoLogin false. An id of 0 with any
     * other type reuses the last guest record with autoLogin true.
     */
    private void saveUserInfo(final int userId, final String password, final AppProtocol.LOGINTYPE logintype) {
        UserInfo userInfo;
        boolean autoLogin = true;
        if (userId != 0 || logintype == AppProtocol.LOGINTYPE.LOGINTYPE_GUEST) {
            userInfo = new UserInfo();
            userInfo.setName(userId + "");
            userInfo.setUserId(userId);
            userInfo.setPassword(password);
            userInfo.setRemember(true);
            autoLogin = logintype == AppProtocol.LOGINTYPE.LOGINTYPE_GUEST || logintype == AppProtocol.LOGINTYPE.LOGINTYPE_MOBILE;
        } else {
            userInfo = DallaliaUserUtils.getLastGuestInfo();
            // With no saved guest record (a fresh device), a new empty one takes the type
            if (userInfo == null) {
                userInfo = new UserInfo();
            }
        }

        // The enum ordinal is stored both in the profile and in the saved record, so the order of
        // LOGINTYPE constants is part of the saved data.
        int userType = logintype.ordinal();
        ProfileManager.getInstance().getUserProfile().setUserType(userType);
        userInfo.setType(userType);
        DallaliaUserUtils.setUserNameAndPassword(userInfo, autoLogin);
    }

    /**
     * Copies the reply's Data into the identity and profile and returns false on the first missing
     * or mistyped field. Setters that already ran stay applied; for example, AccessToken is set
     * even when UserInfo is missing.
     */
    private boolean onLogined(final JSONObject data, AppProtocol.LOGINTYPE logintype) {
        try {
            ProfileManager.getInstance().getUserIdentity().setAccessToken(data.getString("AccessToken"));
            if (logintype == AppProtocol.LOGINTYPE.LOGINTYPE_GUEST || logintype == AppProtocol.LOGINTYPE.LOGINTYPE_MOBILE) {
                // For guest and mobile logins, the new-user flag comes from the local flag set by
                // userRegister, which is cleared here. Other types need IsNewUser in the reply.
                boolean isNewGuest = ProfileManager.getInstance().getUserIdentity().isGuestFirstLogin();
                ProfileManager.getInstance().getUserIdentity().setNewUser(isNewGuest);
                ProfileManager.getInstance().getUserIdentity().setGuestFirstLogin(false);
            } else {
                boolean isNewUser = data.getBoolean("IsNewUser");
                ProfileManager.getInstance().getUserIdentity().setNewUser(isNewUser);
            }

            setLastThirdAccountType(logintype);
            JSONObject userInfo = data.getJSONObject("UserInfo");
            ProfileManager.getInstance().getUserProfile().setUserId(userInfo.getInt("ID"));
            ProfileManager.getInstance().getUserProfile().setNickName(userInfo.getString("NickName"));
            ProfileManager.getInstance().getUserProfile().setHeadUrl(userInfo.getString("HeadUrl"));
            ProfileManager.getInstance().getUserProfile().setSex(userInfo.getInt("Sex"));
            // HandPhone is optional. optString gives an empty string when it is absent.
            ProfileManager.getInstance().getUserProfile().setMobile(userInfo.optString("HandPhone"));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Passes only the message on. The status is dropped, and the one-argument version does nothing
     * unless a subclass overrides it.
     */
    public void onCreateTradeFailed(int status, String msg) {
        onCreateTradeFailed(msg);
    }

    public void onCreateTradeFailed(String msg) {
    }

    /**
     * Creates a server order for the given pay provider. On result_code 1 it merges the server's
     * ext_info with product and role fields from the current PayInfo and records the client id,
     * provider and order number for onChannelPayed. The callback gets 0 on success, -1 on a
     * network error, -2 when the server refuses and -3 on a parse error.
     */
    public void startPay(Hashtable<String, String> params, final OrderCreateCallback callback, int pay_provider) {
        PaymentManager.getInstance().createPluginOrder(CollectionUtils.hashTableToMap(params), pay_provider, new PayJsonResponse() {
            @Override
            public void onFailed(int statusCode, String responseString) {
                // The pre-order flag is cleared first on both outcomes, before anything in the
                // reply is read.
                PaymentManager.getInstance().setPreOrderUnFinish(false);
                Hashtable hashtable = new Hashtable();
                hashtable.put("StatusCode", statusCode);
                hashtable.put("Message", responseString);
                callback.OnCreateResult(-1, "network error", hashtable);
            }

            @Override
            public void onSucceed(JSONObject response, BaseResponse baseResponse) {
                PaymentManager.getInstance().setPreOrderUnFinish(false);
                try {
                    // A reply without "data" makes orderInfo null. The optInt call then throws
                    // NullPointerException, which the second catch reports as -3.
                    JSONObject orderInfo = response.optJSONObject("data");
                    // A missing result_code defaults to 0 and takes the -2 branch with result_msg
                    // or the default message.
                    int result_code = orderInfo.optInt("result_code", 0);
                    if (result_code == 1) {
                        HashMap extraData = (HashMap) JsonUtil.jsonObjectToMap(JsonUtil.optObject(orderInfo, "ext_info"));
                        if (extraData == null) {
                            extraData = new HashMap();
                        }
                        PayInfo payInfo = PaymentManager.getInstance().getPayInfo();
                        Map payParams = payInfo != null ? payInfo.getData() : null;
                        if (payParams != null) {
                            // The price is copied first so it can be looked up in the payment
                            // config. A non-empty product id from there replaces the caller's
                            // Product_Id.
                            extraData.put("Product_Price", getMapValue(payParams, "Product_Price"));
                            String productPrice = extraData.get("Product_Price").toString();
                            String productId = PaymentManager.getInstance().getPaymentConfig().findProductID(productPrice);
                            if (!productId.equals("")) {
                                extraData.put("Product_Id", productId);
                            } else {
                                extraData.put("Product_Id", getMapValue(payParams, "Product_Id"));
                            }
                            extraData.put("Product_Name", getMapValue(payParams, "Product_Name"));
                            extraData.put("Product_Count", getMapValue(payParams, "Product_Count"));
                            extraData.put("Role_Id", getMapValue(payParams, "Role_Id"));
                            extraData.put("Role_Name", getMapValue(payParams, "Role_Name"));
                            extraData.put("Role_Balance", getMapValue(payParams, "Role_Balance"));
                            extraData.put("App_name", getMapValue(payParams, "App_name"));
                            extraData.put("Client_Id", getMapValue(payParams, "Client_Id"));
                            // The client id and provider are recorded only when pay params exist.
                            // Otherwise the values from an earlier order stay.
                            setLastClientID(getMapValue(payParams, "Client_Id"));
                            setLastPayFor(pay_provider);
                        }

                        // The order number is always recorded, in memory and in preferences,
                        // before the success callback.
                        String orderNo = JsonUtil.getString(orderInfo, "order_no");
                        extraData.put("order_no", orderNo);
                        setLastPayOrder(orderNo);
                        callback.OnCreateResult(0, "", CollectionUtils.hashMapObjectToHashTableString(extraData));
                    } else {
                        String errorMsg = orderInfo.optString("result_msg", StringUtils.REQUEST_FAILED);
                        callback.OnCreateResult(-2, errorMsg, JsonUtil.converToHashTable(orderInfo));
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    callback.OnCreateResult(-3, "json error", null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    callback.OnCreateResult(-3, "json error", null);
                }
            }
        });
    }

    /**
     * Entry point for the channel's payment result. It clears the paying flag, stamps the last
     * order number into data (overwriting any order_no the channel set), resets the retry counter
     * and reports the result to the server.
     */
    public void onChannelPayed(final int result, final String msg, Hashtable<String, String> data) {
        PaymentManager.getInstance().isChannelPaying = false;
        if (data == null) {
            data = new Hashtable<String, String>();
        }
        String ClientID = getLastClientID();
        String orderNo = getLastPayOrderNo();
        data.put("order_no", getLastPayOrderNo());
        String proxyName = data.containsKey("proxyName") ? (String) data.get("proxyName") : "";
        // The counter is static and shared by all instances. Resetting it here gives each reported
        // payment its own set of attempts.
        payResultCount = 0;
        SendPayResultRecord(ClientID, orderNo, proxyName, result, msg, data);
    }

    /**
     * Maps the channel result to a listener code: 1 becomes 8, 4 becomes 12, and anything else
     * becomes 9. For example, a result of 2 reports 9.
     */
    private void payResultCallback(int result, String msg, final Hashtable<String, String> data) {
        int payCode;
        if (result == 1) {
            payCode = 8;
        } else if (result == 4) {
            payCode = 12;
        } else {
            payCode = 9;
        }
        DallaliaListenerWrapper.getInstance().onCallback(payCode, msg, data);
    }

    /**
     * Counts failed attempts for the payment currently being reported. onChannelPayed resets it to
     * 0.
     */
    private static int payResultCount = 0;

    /**
     * Posts the payment result to the server using the last pay provider. After the server accepts
     * it, the active plugin's consumePurchase runs first, then the result callback, and a
     * successful payment logs 200. The game hears the result only after that acceptance or after
     * the last failed attempt.
     */
    private void SendPayResultRecord(final String ClientID, final String orderNo, String orderPayProxyName, final int payStatus, final String msg, final Hashtable<String, String> data) {
        String proxyName = ChannelConfigHelper.getInstance().getPayProxyName();
        Map<String, Object> userParams = new HashMap<String, Object>();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("way_op", proxyName);
        params.put("input_charset", "UTF-8");
        params.put("app_client_id", ClientID);
        params.put("order_no", orderNo);
        params.put("client_pay_status", payStatus);
        params.put("call_back_data", msg);
        params.put("nonce_str", PayUtility.getNonceStr());
        for (Map.Entry<String, Object> entry : userParams.entrySet()) {
            params.put(entry.getKey(), entry.getValue());
        }
        int payFor = getLastPayFor();
        PaymentManager.getInstance().onChannelPayReturn(params, payFor, new BaseListener.Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result, BaseResponse response) {
                DallaliaSDKManager.getInstance().getPlugin().consumePurchase(msg);
                payResultCallback(payStatus, msg, data);
                if (payStatus == 1) {
                    ClientlogReporter.customBootlog(200, 0, orderNo);
                }
            }

            @Override
            public void onError(int statusCode, Exception exception, BaseResponse response) {
                // There are three attempts in total. The first and second errors raise the count
                // to 1 and 2 and retry. The third error reaches 3, which stops retrying, reports
                // the result anyway and, for status 1, logs 210 with the HTTP status.
                payResultCount++;
                if (payResultCount < 3) {
                    SendPayResultRecord(ClientID, orderNo, orderPayProxyName, payStatus, msg, data);
                } else {
                    payResultCallback(payStatus, msg, data);
                    if (payStatus == 1) {
                        ClientlogReporter.customBootlog(210, statusCode, orderNo);
                    }
                }
                Log.i(TAG, "onError: SendPayResultRecord");
            }
        });
    }

    /**
     * Returns "" for a null map or a missing key; any other value is converted with toString. A
     * key mapped to null throws NullPointerException, which startPay reports as -3.
     */
    private String getMapValue(Map<String, Object> params, String key) {
        if (params == null) {
            return "";
        }
        String value = "";
        if (params.containsKey(key)) {
            String temp = params.get(key).toString();
            value = temp != null ? temp : "";
        }
        return value;
    }

    /**
     * Updates memory and the PaymentInfo preferences together, so the value survives a restart.
     */
    public void setLastPayOrder(String order) {
        lastPayOrderNo = order;
        SharedPreferencesHelper.getInstance().setSharedString("PaymentInfo", "lastPayOrderNo", order);
    }

    private void setLastClientID(String ID) {
        lastClientID = ID;
        SharedPreferencesHelper.getInstance().setSharedString("PaymentInfo", "lastClientID", ID);
    }

    private void setLastPayFor(int payFor) {
        lastPayFor = payFor;
        SharedPreferencesHelper.getInstance().setSharedInt("PaymentInfo", "lastPayFor", payFor);
    }

    /**
     * Preferences are read only while the field is empty, that is, before anything was set in this
     * process.
     */
    private String getLastClientID() {
        if (lastClientID.isEmpty()) {
            return SharedPreferencesHelper.getInstance().getSharedString("PaymentInfo", "lastClientID", "");
        }
        return lastClientID;
    }

    /**
     * Falls back to the stored value, or to the literal default given here when nothing was ever
     * stored.
     */
    public String getLastPayOrderNo() {
        if (lastPayOrderNo.isEmpty()) {
            return SharedPreferencesHelper.getInstance().getSharedString("PaymentInfo", "lastPayOrderNo", "subtest");
        }
        return lastPayOrderNo;
    }

    /**
     * A field value of 0 means nothing was set in this process, so the stored value is used, or
     * PAY_NORMAL when there is none. For example, after a restart with 2 stored, this returns 2.
     */
    private int getLastPayFor() {
        int payFor = PAY_NORMAL;
        if (lastPayFor == 0) {
            payFor = SharedPreferencesHelper.getInstance().getSharedInt("PaymentInfo", "lastPayFor", PAY_NORMAL);
        } else {
            payFor = lastPayFor;
        }
        return payFor;
    }

    /**
     * Called on the active plugin with the channel message, only after the server has accepted the
     * payment record. The base version does nothing.
     */
    public void consumePurchase(String msg) {
    }

    /**
     * Sends the messaging token with the common request sender, not the user sender. A null token
     * sends nothing, and either outcome is only logged.
     */
    private void updateDeviceToken(String deviceToken) {
        if (null == deviceToken) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceToken", deviceToken);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = RequestHelper.getInstance().getUpdateDeviceTokenHost();
        RequestHelper.getInstance().sendCommonPostJsonRequest(jsonObject, url, new BaseListener.Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response, BaseResponse baseResponse) {
                Log.i(TAG, "updateDeviceToken Success");
            }

            @Override
            public void onError(int statusCode, Exception exception, BaseResponse baseResponse) {
                Log.i(TAG, "updateDeviceToken Error");
            }
        });
    }

    /**
     * Tokens that arrive before login are dropped here. The login flows later push the messager
     * token stored in the identity.
     */
    public void sendRegistrationToServer(String token) {
        if (!AppProtocol.getInstance().isLogined()) {
            return;
        }
        updateDeviceToken(token);
    }

    /**
     * Posts the third token, partner app id, OpenID and the SDK user id to the friend host. The
     * profile's user id must already be set, as onLogined does before this is called. StatusCode 0
     * reports success. A third-token-invalid status expires the token and asks for an SDK login.
     * Other statuses report failure.
     */
    public void onFacebookLogined() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("AccessToken", DallaliaSDKManager.getInstance().getPlugin().getThirdAccessToken());
            jsonObject.put("PartnerAppID", ChannelConfigHelper.getInstance().getAppId());
            jsonObject.put("OpenID", DallaliaSDKManager.getInstance().getPlugin().getThirdUserId());
            jsonObject.put("UserID", ProfileManager.getInstance().getUserProfile().getUserId());
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = RequestHelper.getInstance().getAddFacebookFriendHost();
        RequestHelper.getInstance().sendCommonPostJsonRequest(jsonObject, url, new BaseListener.Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response, BaseResponse baseResponse) {
                Log.i(TAG, "addFacebookFriend");
                try {
                    if (response.getInt("StatusCode") == 0) {
                        DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.UPDATE_FACEBOOKFRIEND_SUCCEED, "addFacebookFriend Success", null);
                    } else if (RequestHelper.getInstance().isThirdTokenInvalid(response.getInt("StatusCode"))) {
                        DallaliaSDKManager.getInstance().getPlugin().expireToken();
                        DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.UPDATE_FACEBOOKFRIEND_NEEDSDKLOGIN, "addFacebookFriend token invalid", null);
                    } else {
                        DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.UPDATE_FACEBOOKFRIEND_FAILED, response.getString("Message"), JsonUtil.converToHashTable(response));
                    }
                } catch (Exception e) {
                    // Parse errors here are only printed, and no callback fires.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int statusCode, Exception exception, BaseResponse baseResponse) {
                Log.i(TAG, "addFacebookFriend Error");
                DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.UPDATE_FACEBOOKFRIEND_FAILED, "addFacebookFriend Error", null);
            }
        });
    }

    /**
     * With this base version, getCurrencyPrice always returns an empty string.
     */
    public JSONObject getProductInfo(String pid) {
        return null;
    }

    public boolean isProductInfoAlready() {
        return true;
    }

    public void asyncProductInfo() {
    }

    /**
     * Maps sid to a product id through the payment config, then reads "price" from the active
     * plugin's product info. An empty id, missing info or missing price all give "".
     */
    public String getCurrencyPrice(String sid) {
        String pid = PaymentManager.getInstance().getPaymentConfig().findProductID(sid);
        String res = "";
        if (!pid.equals("")) {
            JSONObject info = DallaliaSDKManager.getInstance().getPlugin().getProductInfo(pid);
            if (info != null) {
                try {
                    res = info.getString("price");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    /**
     * Sends the active plugin's full token data to the server. The only reaction to the reply is
     * expiring the token when the server reports it as invalid.
     */
    public void updateThirdUserInfo() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("OSName", DallaliaSDKManager.getInstance().getAppInfo().getOsName());
            jsonObject.put("AppID", DallaliaSDKManager.getInstance().getAppInfo().getGameAppID());
            JSONObject oAuthInfoJsonObject = new JSONObject();
            oAuthInfoJsonObject.put("AccessToken", DallaliaSDKManager.getInstance().getPlugin().getThirdAccessToken());
            oAuthInfoJsonObject.put("TokenExpires", DallaliaSDKManager.getInstance().getPlugin().getTokenExpires());
            oAuthInfoJsonObject.put("RefreshToken", DallaliaSDKManager.getInstance().getPlugin().getRefreshToken());
            oAuthInfoJsonObject.put("PartnerAppID", ChannelConfigHelper.getInstance().getAppId());
            oAuthInfoJsonObject.put("UserType", DallaliaSDKManager.getInstance().getPlugin().getUserType());
            oAuthInfoJsonObject.put("OpenID", DallaliaSDKManager.getInstance().getPlugin().getThirdUserId());
            jsonObject.put("OAuthInfo", oAuthInfoJsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = RequestHelper.getInstance().getUpdateThirdUserInfoHost();
        RequestHelper.getInstance().sendUserPostJsonRequest(jsonObject, url, new BaseListener.Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result, BaseResponse response) {
                Log.i(TAG, "updateThirdUserInfo Success");
                try {
                    if (result.getInt("StatusCode") != 0 && RequestHelper.getInstance().isThirdTokenInvalid(result.getInt("StatusCode"))) {
                        DallaliaSDKManager.getInstance().getPlugin().expireToken();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int statusCode, Exception exception, BaseResponse response) {
                Log.i(TAG, "updateThirdUserInfo Error");
            }
        });
    }

    /**
     * Uses this instance's getUserType() rather than the active plugin's. On StatusCode 0, the
     * reply's Data is passed on as a string table.
     */
    public void getThirdUserInfo() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("PartnerAppID", ChannelConfigHelper.getInstance().getAppId());
            jsonObject.put("UserType", getUserType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = RequestHelper.getInstance().getGetThirdUserInfoHost();
        RequestHelper.getInstance().sendUserPostJsonRequest(jsonObject, url, new BaseListener.Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result, BaseResponse response) {
                Log.i(TAG, "getThirdUserInfo Success");
                try {
                    if (result.getInt("StatusCode") != 0) {
                        DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.THIRDUSERINFO_FAILED, result.getString("Message"), JsonUtil.converToHashTable(result));
                    } else {
                        JSONObject jsonObject = JsonUtil.getObject(result, "Data");
                        Hashtable hashtable = JsonUtil.converToHashTable(jsonObject);
                        DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.THIRDUSERINFO_SUCCEED, "getThirdUserInfo Success", hashtable);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.THIRDUSERINFO_FAILED, "getThirdUserInfo Error", null);
                }
            }

            @Override
            public void onError(int statusCode, Exception exception, BaseResponse response) {
                Log.i(TAG, "getThirdUserInfo Error");
                DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.THIRDUSERINFO_FAILED, "getThirdUserInfo Error", null);
            }
        });
    }

    /**
     * Restores a session from a login-info object with lowercase keys, without a network login,
     * then does the same bookkeeping as a successful userLogin. gameid, accesstoken, userid,
     * nickname, headurl and sex are required and parsed as numbers where needed. Any failure logs
     * out through userLogout, but steps already done, such as the game id, stay set.
     */
    public void setLoginStatus(JSONObject loginInfo) {
        try {
            DallaliaSDKManager.getInstance().getAppInfo().setGameId(Integer.parseInt(loginInfo.getString("gameid")));
            ProfileManager.getInstance().getUserIdentity().setAccessToken(loginInfo.getString("accesstoken"));

            // A missing logintype defaults to AppProtocol's last login type.
            int logintypeId = loginInfo.optInt("logintype", AppProtocol.getInstance().getLastUserLoginType());
            // An id outside the enum range throws ArrayIndexOutOfBoundsException, which lands in
            // the outer catch, and the half-set session is logged out there.
            AppProtocol.LOGINTYPE logintype = AppProtocol.LOGINTYPE.values()[logintypeId];
            if (logintype == AppProtocol.LOGINTYPE.LOGINTYPE_GUEST || logintype == AppProtocol.LOGINTYPE.LOGINTYPE_MOBILE) {
                // isnewuser is optional. Guest and mobile logins fall back to the local
                // first-login flag, and every other type falls back to false.
                boolean isNewGuest = loginInfo.optBoolean("isnewuser", ProfileManager.getInstance().getUserIdentity().isGuestFirstLogin());
                ProfileManager.getInstance().getUserIdentity().setNewUser(isNewGuest);
                ProfileManager.getInstance().getUserIdentity().setGuestFirstLogin(false);
            } else {
                boolean isNewUser = loginInfo.optBoolean("isnewuser", false);
                ProfileManager.getInstance().getUserIdentity().setNewUser(isNewUser);
            }

            setLastThirdAccountType(logintype);
            // The profile's user type here comes from AppProtocol, not from logintype.
            // saveUserInfo below can overwrite it with logintype's ordinal.
            ProfileManager.getInstance().getUserProfile().setUserType(AppProtocol.getInstance().getLastUserLoginType());
            int intUserId = Integer.parseInt(loginInfo.getString("userid"));
            ProfileManager.getInstance().getUserProfile().setUserId(intUserId);
            ProfileManager.getInstance().getUserProfile().setNickName(loginInfo.getString("nickname"));
            ProfileManager.getInstance().getUserProfile().setHeadUrl(loginInfo.getString("headurl"));
            ProfileManager.getInstance().getUserProfile().setSex(Integer.parseInt(loginInfo.getString("sex")));
            ProfileManager.getInstance().getUserProfile().setMobile(loginInfo.optString("HandPhone"));

            // password is optional. An empty string becomes the sign-in token and the saved
            // password when it is absent.
            String psw = loginInfo.optString("password");
            ProfileManager.getInstance().getUserIdentity().setSignInToken(psw);
            // Cookies are reset to an empty list, not null as in userLogout, because no HTTP reply
            // exists to take them from.
            RequestGlobalData.getInstance().setUserCookiesList(new ArrayList<>());
            updateDeviceToken(ProfileManager.getInstance().getUserIdentity().getMessagerToken());

            if (isUseFacebookAccount() || logintype == AppProtocol.LOGINTYPE.LOGINTYPE_GUEST) {
                saveUserInfo(intUserId, psw, logintype);
                if (logintype == AppProtocol.LOGINTYPE.LOGINTYPE_FACEBOOK) {
                    saveUserInfo(0, "", AppProtocol.LOGINTYPE.LOGINTYPE_FACEBOOK);
                }
            }

            checkNickNameCanModify();
            if (logintype == AppProtocol.LOGINTYPE.LOGINTYPE_FACEBOOK) {
                ProfileManager.getInstance().getThirdUserInfo().setHasBound(true);
            } else if (logintype == AppProtocol.LOGINTYPE.LOGINTYPE_THIRDACCOUNT) {
                ProfileManager.getInstance().getThirdUserInfo().setHasBound(true);
            } else {
                getThirdBoundInfo();
            }
        } catch (Exception e) {
            Log.i(TAG, "setLoginStatus Error");
            e.printStackTrace();
            userLogout();
        }
    }

    /**
     * Reads the active plugin's user type, so the answer can differ from this instance's own
     * getUserType().
     */
    public boolean isUseFacebookAccount() {
        int useAccount = DallaliaSDKManager.getInstance().getPlugin().getUserType();
        return PluginProtocol.USERTYPE_FACEBOOK == useAccount;
    }

    /**
     * Loads the stored type on first use, then adjusts it against AppProtocol's last user. With no
     * last user id, a stored GUEST becomes LOGINTYPE_NOACCOUNT. With a last user id, anything but
     * THIRDACCOUNT is replaced by the last login type. The adjusted value stays in the field, but
     * preferences are not rewritten.
     */
    public int getLastThirdAccountType() {
        if (lastThirdAccountType == -2) {
            lastThirdAccountType = SharedPreferencesHelper.getInstance().getSharedInt("AccountConfig", "LastThridAccountType", AppProtocol.LOGINTYPE_NOACCOUNT);
        }
        if (AppProtocol.getInstance().getLastUserId() == 0) {
            if (lastThirdAccountType == AppProtocol.LOGINTYPE.LOGINTYPE_GUEST.ordinal()) {
                lastThirdAccountType = AppProtocol.LOGINTYPE_NOACCOUNT;
            }
        } else {
            if (lastThirdAccountType != AppProtocol.LOGINTYPE.LOGINTYPE_THIRDACCOUNT.ordinal()) {
                lastThirdAccountType = AppProtocol.getInstance().getLastUserLoginType();
            }
        }
        return lastThirdAccountType;
    }

    /**
     * A FACEBOOK login under a user type other than 50 is stored as THIRDACCOUNT. Every other type
     * is stored as it is. The value goes to memory and to AccountConfig.
     */
    private void setLastThirdAccountType(AppProtocol.LOGINTYPE logintype) {
        AppProtocol.LOGINTYPE saveLogintype = logintype == AppProtocol.LOGINTYPE.LOGINTYPE_FACEBOOK && !isUseFacebookAccount() ? AppProtocol.LOGINTYPE.LOGINTYPE_THIRDACCOUNT : logintype;
        lastThirdAccountType = saveLogintype.ordinal();
        SharedPreferencesHelper.getInstance().setSharedInt("AccountConfig", "LastThridAccountType", lastThirdAccountType);
    }

    /**
     * Posts an empty body. StatusCode 0 sets the flag to true and reports NICKNAME_CANMODIFY. Any
     * other status sets it to false. A network error leaves the flag unchanged.
     */
    private void checkNickNameCanModify() {
        JSONObject jsonObject = new JSONObject();
        String url = RequestHelper.getInstance().getIsCanUpdateNickNameHost();
        RequestHelper.getInstance().sendUserPostJsonRequest(jsonObject, url, new BaseListener.Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result, BaseResponse response) {
                Log.i(TAG, "checkNickNameCanModify Success");
                try {
                    if (result.getInt("StatusCode") == 0) {
                        ProfileManager.getInstance().getUserIdentity().setNickNameCanModify(true);
                        DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.NICKNAME_CANMODIFY, null, null);
                    } else {
                        ProfileManager.getInstance().getUserIdentity().setNickNameCanModify(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int statusCode, Exception exception, BaseResponse response) {
                Log.i(TAG, "checkNickNameCanModify Error");
            }
        });
    }

    /**
     * On StatusCode 0, the boolean in Data replaces the can-modify flag, the profile nickname is
     * updated and the webview cookies are saved. A non-boolean Data throws into the catch and
     * reports MODIFY_NICKNAME_FAILED.
     */
    public void modifyNickName(final String newNickName) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("NickName", newNickName);
        } catch (Exception e) {
            DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.MODIFY_NICKNAME_FAILED, "parameters error", null);
        }

        String url = RequestHelper.getInstance().getUpdateNickNameHost();
        RequestHelper.getInstance().sendUserPostJsonRequest(jsonObject, url, new BaseListener.Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result, BaseResponse response) {
                try {
                    if (result.getInt("StatusCode") != 0) {
                        DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.MODIFY_NICKNAME_FAILED, result.getString("Message"), JsonUtil.converToHashTable(result));
                    } else {
                        ProfileManager.getInstance().getUserIdentity().setNickNameCanModify(result.getBoolean("Data"));
                        ProfileManager.getInstance().getUserProfile().setNickName(newNickName);
                        RequestGlobalData.getInstance().saveWebviewCookies();
                        DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.MODIFY_NICKNAME_SUCCEED, "modify nickname success", null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.MODIFY_NICKNAME_FAILED, "result json error", null);
                }
            }

            @Override
            public void onError(int statusCode, Exception exception, BaseResponse response) {
                Hashtable hashtable = new Hashtable();
                hashtable.put("StatusCode", statusCode);
                if (exception != null) {
                    hashtable.put("Message", exception.toString());
                }
                DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.MODIFY_NICKNAME_FAILED, "network error", hashtable);
            }
        });
    }

    /**
     * Sends a one-element array describing this plugin's partner app and user type, then reads
     * IsBindThirdAccount from the first element of the reply. A non-zero status, a network error
     * or a parse error all set bound to false, and so does a missing key.
     */
    public void getThirdBoundInfo() {
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("PartnerAppID", ChannelConfigHelper.getInstance().getAppId());
            jsonObject.put("UserType", getUserType());
            jsonArray.put(0, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = RequestHelper.getInstance().getGetThirdBoundInfoHost();
        RequestHelper.getInstance().sendUserPostJsonArrayRequest(jsonArray, url, new BaseListener.Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result, BaseResponse response) {
                Log.i(TAG, "getThirdBoundInfo Success");
                try {
                    if (result.getInt("StatusCode") != 0) {
                        ProfileManager.getInstance().getThirdUserInfo().setHasBound(false);
                    } else {
                        JSONArray array = result.getJSONArray("Data");
                        JSONObject object = array.getJSONObject(0);
                        boolean isBound = object.optBoolean("IsBindThirdAccount");
                        ProfileManager.getInstance().getThirdUserInfo().setHasBound(isBound);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ProfileManager.getInstance().getThirdUserInfo().setHasBound(false);
                }
            }

            @Override
            public void onError(int statusCode, Exception exception, BaseResponse response) {
                Log.i(TAG, "getThirdBoundInfo Error");
                ProfileManager.getInstance().getThirdUserInfo().setHasBound(false);
            }
        });
    }

    /**
     * The achievement and leaderboard hooks through showLeaderboard do nothing in this base class.
     */
    public void increaseAchievement(String uuid, int count) {
    }

    public void unlockAchievement(String uuid) {
    }

    public void revealAchievement(String uuid) {
    }

    public void setAchievementSteps(String uuid, int count) {
    }

    public void showAchievements() {
    }

    public void updateLeaderboard(String uuid, int count) {
    }

    public void showLeaderboard(String uuid) {
    }

    public void googleSignIn() {
    }

    /**
     * With this base version, callers see Google sign-in as unavailable.
     */
    public boolean hasGoogleSignIn() {
        return false;
    }

    /**
     * The opt calls put 0 or "" in place of any missing key, so each call replaces all three
     * attribution values.
     */
    public void setRegisterData(JSONObject jsonObject) {
        try {
            mainGameId = jsonObject.optInt("MainGameID");
            recommenderID = jsonObject.optString("RecommenderID");
            utmSource = jsonObject.optString("Utm");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a fixed ISO currency code unless a subclass overrides it.
     */
    public String getCurrency() {
        return "INR";
    }
}
