/*
 * Builds and dispatches the SDK's HTTP requests and holds the endpoint addresses they are sent to.
 * A caller takes the shared instance from getInstance, calls configure with one of the three
 * environment selectors to fill the endpoint fields, reads an endpoint through a getter, and
 * passes it with a JSON body or a parameter map to a send method. Each send method wraps the
 * caller's listener in a JsonListener, sets the HTTP method, priority and timeout, usually adds
 * headers and cookies from RequestGlobalData, and hands the request to RequestManager for
 * asynchronous delivery. Status-code helpers let callers sort server errors into verification-code
 * or token cases.
 */
package com.dallalia.sdk.core;

import android.util.Log;

import com.dallalia.sdk.utils.UrlEncodingRequest;
import com.cymevo.m.cthttp.RequestManager;
import com.cymevo.m.cthttp.listener.BaseListener;
import com.cymevo.m.cthttp.listener.JsonListener;
import com.cymevo.m.cthttp.request.JsonArrayRequest;
import com.cymevo.m.cthttp.request.JsonRequest;
import com.cymevo.m.cthttp.response.BaseResponse;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * There is one instance, so the endpoint fields are shared by every caller of getInstance, and a
 * later configure call changes what every later getter returns.
 */
public class RequestHelper {
    /**
     * These are the selectors configure accepts; any other value matches none of its three
     * branches.
     */
    public static final int DEBUG_URL = 1;
    public static final int ADVANCE_URL = 2;
    public static final int REALASE_URL = 0;
    /**
     * Per-service, per-environment base addresses: configure appends a path to the user, message,
     * friend, pay and promotion bases, but stores the payment and bank bases unchanged.
     */
    private final String USERSDK_URL_DEV = "http://usersdk.sdk-dev.example:1505/";
    private final String USERSDK_URL_ADVANCE = "http://usersdk.sdk-prod.example:2505/";
    private final String USERSDK_URL_PROD = "https://usersdk.sdk-prod.example/";

    private final String PAYMENT_BASE_URL_DEV = "http://payproxy.sdk-dev.example:1505/";
    private final String PAYMENT_BASE_URL_ADVANCE = "http://payproxy.sdk-prod.example/";
    private final String PAYMENT_BASE_URL_PROD = "https://payproxy.sdk-prod.example/";

    private final String PAYBANK_BASE_URL_DEV = "http://bankpayproxy.sdk-dev.example:1505/";
    private final String PAYBANK_BASE_URL_ADVANCE = "https://bankpayproxy.sdk-prod.example/";
    private final String PAYBANK_BASE_URL_PROD = "https://bankpayproxy.sdk-prod.example/";

    private final String MESSAGEAPI_URL_DEV = "http://messageapi.sdk-dev.example:1505/";
    private final String MESSAGEAPI_URL_ADVANCE = "https://messageapi.sdk-prod.example/";
    private final String MESSAGEAPI_URL_PROD = "https://messageapi.sdk-prod.example/";

    private final String FRIENDAPI_URL_DEV = "http://friendapi.sdk-dev.example:1505/";
    private final String FRIENDAPI_URL_ADVANCE = "https://friendapi.sdk-prod.example/";
    private final String FRIENDAPI_URL_PROD = "https://friendapi.sdk-prod.example/";

    private final String PAYAPI_URL_DEV = "http://syspay.sdk-dev.example:1505/";
    private final String PAYAPI_URL_ADVANCE = "https://syspay.sdk-prod.example/";
    private final String PAYAPI_URL_PROD = "https://syspay.sdk-prod.example/";

    private final String PROMOAPI_URL_DEV = "http://promotionapi.sdk-dev.example:1505/";
    private final String PROMOAPI_URL_ADVANCE = "https://promotionapi.sdk-prod.example/";
    private final String PROMOAPI_URL_PROD = "https://promotionapi.sdk-prod.example/";


    /**
     * Full endpoint addresses written only by configure; each stays null until configure runs with
     * a recognised selector, so every getter returns null before that.
     */
    private String paymentBaseUrl;
    private String payBankBaseUrl;
    private String oauthHost;
    private String registerHost;
    private String updateHeadHost;
    private String getThirdUserInfoHost;
    private String updateThirdUserInfoHost;
    private String updateDeviceTokenHost;
    private String addFacebookFriendHost;
    private String getVerifyCodeHost;
    private String getPayConfigHost;
    private String updateNickNameHost;
    private String IsCanUpdateNickNameHost;
    private String bindThirdUserHost;
    private String sendLoginSmsCodeHost;
    private String sendBindSmsCodeHost;
    private String bindMobileHost;
    private String registerMobileHost;
    private String postReferrerHost;

    private String getThirdBoundInfoHost;



    // 需要输入验证码
    public final static int LOGIN_NEED_VERIFYCODE = 20120;
    // 验证码过期
    public final static int LOGIN_VERIFYCODE_EXPIRED = 20121;
    // 验证码不正确
    public final static int LOGIN_VERIFYCODE_ERROR = 20122;
    // 注册时需要输入验证码
    public final static int REGISTER_NEED_VERIFYCODE = 20234;
    // 注册时验证码过期
    public final static int REGISTER_VERIFYCODE_EXPIRED = 20235;
    // 注册时验证码不正确
    public final static int REGISTER_VERIFYCODE_ERROR = 20236;
    // token 失效
    public final static int USER_TOKEN_INVALID = 20124;
    // 第三方token 失效
    public final static int THIRD_TOKEN_INVALID = 20126;

    private static final String TAG = "RequestHelper";
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static RequestHelper only;

    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private RequestHelper() {

    }

    /**
     * The first call creates the instance and later calls return that same object, which keeps
     * configured endpoints visible to every caller.
     */
    public static RequestHelper getInstance(){
        if(only == null) {
            only = new RequestHelper();
        }

        return only;
    }

    /**
     * Uses three independent if blocks, and each assigns all twenty endpoint fields from one
     * environment's bases; an unrecognised id leaves every field as it was, and a second call
     * overwrites them all. For example, configure(DEBUG_URL) sets oauthHost to the development
     * user base followed by "login/authorize".
     */
    public void configure(int configId) {
        if (configId == DEBUG_URL) {
            paymentBaseUrl = PAYMENT_BASE_URL_DEV;
            payBankBaseUrl = PAYBANK_BASE_URL_DEV;
            oauthHost = USERSDK_URL_DEV + "login/authorize";
            registerHost = USERSDK_URL_DEV + "Register/Register";
            updateHeadHost = USERSDK_URL_DEV + "User/UpdateHeadUrl";
            getThirdUserInfoHost = USERSDK_URL_DEV + "thirduser/get";
            updateThirdUserInfoHost = USERSDK_URL_DEV + "thirduser/update";
            // The device-token and friend endpoints are built from the message and friend bases,
            // not from the user base used by most of the other lines.
            updateDeviceTokenHost = MESSAGEAPI_URL_DEV + "api/decive/token";
            addFacebookFriendHost = FRIENDAPI_URL_DEV + "api/Friend/AddByFB";
            getVerifyCodeHost = USERSDK_URL_DEV + "User/VaildCode";
            getPayConfigHost = PAYAPI_URL_DEV+"api/googleid/getlist";
            updateNickNameHost = USERSDK_URL_DEV + "User/UpdateNickName";
            IsCanUpdateNickNameHost = USERSDK_URL_DEV + "User/IsCanUpdateNickName";
            bindThirdUserHost = USERSDK_URL_DEV + "thirduser/bind";
            sendLoginSmsCodeHost = USERSDK_URL_DEV + "User/SendLoginOrRegisterSmsCode";
            sendBindSmsCodeHost = USERSDK_URL_DEV + "User/SendSmsCode";
            bindMobileHost = USERSDK_URL_DEV + "User/BindMobile";
            registerMobileHost = USERSDK_URL_DEV + "User/RegisterMobile";
            getThirdBoundInfoHost = USERSDK_URL_DEV + "ThirdUser/BoundInfo";
            postReferrerHost = PROMOAPI_URL_DEV+"api/referrer/post";
        }

        // Same twenty assignments as the debug branch, taken from the production bases.
        if (configId == REALASE_URL) {
            paymentBaseUrl = PAYMENT_BASE_URL_PROD;
            payBankBaseUrl = PAYBANK_BASE_URL_PROD;
            oauthHost = USERSDK_URL_PROD + "login/authorize";
            registerHost = USERSDK_URL_PROD + "Register/Register";
            updateHeadHost = USERSDK_URL_PROD + "User/UpdateHeadUrl";
            getThirdUserInfoHost = USERSDK_URL_PROD + "thirduser/get";
            updateThirdUserInfoHost = USERSDK_URL_PROD + "thirduser/update";
            updateDeviceTokenHost = MESSAGEAPI_URL_PROD + "api/decive/token";
            addFacebookFriendHost = FRIENDAPI_URL_PROD + "api/Friend/AddByFB";
            getVerifyCodeHost = USERSDK_URL_PROD + "User/VaildCode";
            getPayConfigHost = PAYAPI_URL_PROD+"api/googleid/getlist";
            updateNickNameHost = USERSDK_URL_PROD + "User/UpdateNickName";
            IsCanUpdateNickNameHost = USERSDK_URL_PROD + "User/IsCanUpdateNickName";
            bindThirdUserHost = USERSDK_URL_PROD + "thirduser/bind";
            sendLoginSmsCodeHost = USERSDK_URL_PROD + "User/SendLoginOrRegisterSmsCode";
            sendBindSmsCodeHost = USERSDK_URL_PROD + "User/SendSmsCode";
            bindMobileHost = USERSDK_URL_PROD + "User/BindMobile";
            registerMobileHost = USERSDK_URL_PROD + "User/RegisterMobile";
            getThirdBoundInfoHost = USERSDK_URL_PROD + "ThirdUser/BoundInfo";
            postReferrerHost = PROMOAPI_URL_PROD+"api/referrer/post";
        }

        // Same twenty assignments again, taken from the advance bases.
        if (configId == ADVANCE_URL) {
            paymentBaseUrl = PAYMENT_BASE_URL_ADVANCE;
            payBankBaseUrl = PAYBANK_BASE_URL_ADVANCE;
            oauthHost = USERSDK_URL_ADVANCE + "login/authorize";
            registerHost = USERSDK_URL_ADVANCE + "Register/Register";
            updateHeadHost = USERSDK_URL_ADVANCE + "User/UpdateHeadUrl";
            getThirdUserInfoHost = USERSDK_URL_ADVANCE + "thirduser/get";
            updateThirdUserInfoHost = USERSDK_URL_ADVANCE + "thirduser/update";
            updateDeviceTokenHost = MESSAGEAPI_URL_ADVANCE + "api/decive/token";
            addFacebookFriendHost = FRIENDAPI_URL_ADVANCE + "api/Friend/AddByFB";
            getVerifyCodeHost = USERSDK_URL_ADVANCE + "User/VaildCode";
            getPayConfigHost = PAYAPI_URL_ADVANCE+"api/googleid/getlist";
            updateNickNameHost = USERSDK_URL_ADVANCE + "User/UpdateNickName";
            IsCanUpdateNickNameHost = USERSDK_URL_ADVANCE + "User/IsCanUpdateNickName";
            bindThirdUserHost = USERSDK_URL_ADVANCE + "thirduser/bind";
            sendLoginSmsCodeHost = USERSDK_URL_ADVANCE + "User/SendLoginOrRegisterSmsCode";
            sendBindSmsCodeHost = USERSDK_URL_ADVANCE + "User/SendSmsCode";
            bindMobileHost = USERSDK_URL_ADVANCE + "User/BindMobile";
            registerMobileHost = USERSDK_URL_ADVANCE + "User/RegisterMobile";
            getThirdBoundInfoHost = USERSDK_URL_ADVANCE + "ThirdUser/BoundInfo";
            postReferrerHost = PROMOAPI_URL_ADVANCE+"api/referrer/post";

        }
    }

    /**
     * 用户部分发送POST 请求
     * @param requestData
     * @param url
     * @param listener
     */
    public void sendUserPostJsonRequest(JSONObject requestData, String url, BaseListener.Listener<JSONObject> listener) {
        try {
            // getIpUrl declares throws Exception, so the call must be wrapped; if it throws, url
            // keeps the caller's value and the request still goes out.
            url = getIpUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // JsonListener adapts the caller's listener, so results reach it as JSONObject through
        // onSuccess or onError.
        JsonRequest<JSONObject> request = new JsonRequest<JSONObject>(url, new JsonListener(listener));
        request.setRequestData(requestData);
        request.setRequestMethod("POST");
        request.setPriority(3);
        // Timeout of 30 000 ms, the value most senders in this class use.
        request.setTimeoutMiles(30 * 1000);
        // Headers are looked up with the url after getIpUrl, so the header map matches the address
        // actually requested.
        request.setRequestHeaders(RequestGlobalData.getInstance().getUserHeadersMap(url));
        // User cookies are attached only when that list is non-null; otherwise no cookie list is
        // set on the request.
        if (RequestGlobalData.getInstance().getUserCookiesList() != null) {
            request.setCookiesList(RequestGlobalData.getInstance().getUserCookiesList());
        }

        // Returns right away; the outcome is delivered later through the listener.
        RequestManager.getInstance().sendAsyncRequest(request);
    }

    /**
     * 用户部分发送POST 请求
     * @param requestData
     * @param url
     * @param listener
     */
    public void sendUserPostJsonArrayRequest(JSONArray requestData, String url, BaseListener.Listener<JSONObject> listener) {
        try {
            url = getIpUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Matches sendUserPostJsonRequest except that the body is a JSONArray carried by a
        // JsonArrayRequest.
        JsonArrayRequest<JSONObject> request = new JsonArrayRequest<JSONObject>(url, new JsonListener(listener));
        request.setRequestData(requestData);
        request.setRequestMethod("POST");
        request.setPriority(3);
        request.setTimeoutMiles(30 * 1000);
        request.setRequestHeaders(RequestGlobalData.getInstance().getUserHeadersMap(url));
        if (RequestGlobalData.getInstance().getUserCookiesList() != null) {
            request.setCookiesList(RequestGlobalData.getInstance().getUserCookiesList());
        }

        RequestManager.getInstance().sendAsyncRequest(request);
    }

    /**
     * 用户部分发送GET请求
     * @param url
     * @param listener
     */
    public void sendUserGetJsonRequest(String url, BaseListener.Listener<JSONObject> listener) {
        try {
            url = getIpUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // GET request with no body; any parameters must already be in the url.
        JsonRequest<JSONObject> request = new JsonRequest<JSONObject>(url, new JsonListener(listener));
        request.setRequestMethod("GET");
        request.setPriority(3);
        request.setTimeoutMiles(30 * 1000);
        request.setRequestHeaders(RequestGlobalData.getInstance().getUserHeadersMap(url));
        if (RequestGlobalData.getInstance().getUserCookiesList() != null) {
            request.setCookiesList(RequestGlobalData.getInstance().getUserCookiesList());
        }

        RequestManager.getInstance().sendAsyncRequest(request);
    }

    /**
     * 周边部分发送POST 请求
     * @param requestData 发送数据
     * @param url 发送地址
     * @param listener 返回数据回调接口
     */
    public void sendCommonPostJsonRequest(JSONObject requestData, String url, BaseListener.Listener<JSONObject> listener) {
        try {
            url = getIpUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Same flow as the user POST, but headers and cookies come from the common set in
        // RequestGlobalData rather than the user set.
        JsonRequest<JSONObject> request = new JsonRequest<JSONObject>(url, new JsonListener(listener));
        request.setRequestData(requestData);
        request.setRequestMethod("POST");
        request.setPriority(3);
        request.setTimeoutMiles(30 * 1000);
        request.setRequestHeaders(RequestGlobalData.getInstance().getCommonHeadersMap(url));
        if (RequestGlobalData.getInstance().getCommonCookiesList() != null) {
            request.setCookiesList(RequestGlobalData.getInstance().getCommonCookiesList());
        }

        RequestManager.getInstance().sendAsyncRequest(request);
    }

    public void sendCommonGetJsonRequest(JSONObject requestData, String url, BaseListener.Listener<JSONObject> listener) {
        try {
            url = getIpUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonRequest<JSONObject> request = new JsonRequest<JSONObject>(url, new JsonListener(listener));
        // The JSON data is attached to a GET as well; how it is transmitted depends on
        // JsonRequest.
        request.setRequestData(requestData);
        request.setRequestMethod("GET");
        request.setPriority(3);
        request.setTimeoutMiles(30 * 1000);
        request.setRequestHeaders(RequestGlobalData.getInstance().getCommonHeadersMap(url));
        if (RequestGlobalData.getInstance().getCommonCookiesList() != null) {
            request.setCookiesList(RequestGlobalData.getInstance().getCommonCookiesList());
        }

        RequestManager.getInstance().sendAsyncRequest(request);
    }

    /**
     * 三方SDK的发送请求，不接收返回值
     * @param requestData
     * @param url
     */
    public void sendThirdPostJsonRequest(JSONObject requestData, String url) {

        // Goes straight to the given url without getIpUrl, sets no headers or cookies, and uses a
        // 10 s timeout; any exception while building or queuing is caught and only printed.
        try {
            // The caller gets no callback: this fixed listener just logs success, or the status
            // code on failure.
            JsonRequest<JSONObject> request = new JsonRequest<JSONObject>(url, new JsonListener(new BaseListener.Listener<JSONObject>() {
                @Override
                public void onSuccess(JSONObject data, BaseResponse response) {
                    Log.i(TAG, "ThirdPost Success");
                }

                @Override
                public void onError(int statusCode, Exception e, BaseResponse response) {
                    Log.i(TAG, "ThirdPost Error StatusCode = "+ statusCode);
                }
            }));
            request.setRequestData(requestData);
            request.setRequestMethod("POST");
            request.setPriority(3);
            request.setTimeoutMiles(10 * 1000);

            RequestManager.getInstance().sendAsyncRequest(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 高优先级的Post请求
     * @param requestData 请求数据
     * @param url 请求的url
     * @param listener 请求返回的数据监听
     */
    public void sendPriorityPostJsonRequest(final JSONObject requestData, final String url, final BaseListener.Listener<JSONObject> listener) {
        // realUrl starts as the original url, so if getIpUrl throws, the unchanged address is
        // used.
        String realUrl = url;
        try {
            realUrl = getIpUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonRequest<JSONObject> request = new JsonRequest<JSONObject>(realUrl, new JsonListener(listener));
        request.setRequestData(requestData);
        request.setRequestMethod("POST");
        // Priority 3, the same value the other senders in this class set.
        request.setPriority(3);
        request.setTimeoutMiles(30 * 1000);
        request.setRequestHeaders(RequestGlobalData.getInstance().getUserHeadersMap(realUrl));
        if (RequestGlobalData.getInstance().getUserCookiesList() != null) {
            request.setCookiesList(RequestGlobalData.getInstance().getUserCookiesList());
        }

        RequestManager.getInstance().sendAsyncRequest(request);

    }

    /**
     * 发送高优先级的x-www-form-urlencoded POST请求
     * @param requestData 发送的数据字典
     * @param url 发送请求的addr
     * @param listener 返回数据的回调函数
     * @throws UnsupportedEncodingException
     */
    public void sendPriorityURLEncodedRequest(final Map<String, Object> requestData, final String url, final BaseListener.Listener<JSONObject> listener) throws UnsupportedEncodingException {
        // Builds a form body from the map in its iteration order, joining pairs with "&" only
        // between entries. For example, {a: "x y", b: 1} gives "a=x+y&b=1", and an empty map gives
        // an empty body.
        StringBuilder requestBody = new StringBuilder();
        for (Iterator iterator = requestData.keySet().iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            // Only the value is URL-encoded and the key is used verbatim; a null value makes
            // toString throw NullPointerException, which leaves this method before any request is
            // built.
            requestBody.append(key + "=" + URLEncoder.encode(requestData.get(key).toString(), "UTF-8"));
            if (iterator.hasNext()) {
                requestBody.append("&");
            }
        }
        String hostName = null;
        // The host name is taken from the original url; a malformed url leaves hostName null, so
        // no Host header is added, but the request is still sent.
        try {
            URL urlObj = new URL(url);

            hostName = urlObj.getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        String realUrl = url;
        try {
            realUrl = getIpUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        UrlEncodingRequest<JSONObject> request = new UrlEncodingRequest<JSONObject>(realUrl, new JsonListener(listener));
        request.setRequestData(requestBody.toString());
        request.setRequestMethod("POST");
        // Marks the body as form-encoded so the server parses it as key=value pairs rather than
        // JSON.
        request.setContentType("application/x-www-form-urlencoded");
        request.setPriority(3);
        request.setTimeoutMiles(30 * 1000);

        // The Host header is added before the common header map is set on the request.
        if (hostName != null) {
            request.addRequestHeader("Host", hostName);
        }

        request.setRequestHeaders(RequestGlobalData.getInstance().getCommonHeadersMap(realUrl));

        if (RequestGlobalData.getInstance().getCommonCookiesList() != null) {
            request.setCookiesList(RequestGlobalData.getInstance().getCommonCookiesList());
        }

        RequestManager.getInstance().sendAsyncRequest(request);
    }

    /**
     * Sends a GET whose parameters are URL-encoded into a query string, with common headers and
     * cookies, a 10 s timeout and no priority set.
     */
    public void sendGetJsonRequest(Map<String, Object> requestData, String url, BaseListener.Listener<JSONObject> listener){
        String realUrl = url;
        try {
            realUrl = getIpUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With a null map the url is used as is and no "?" is appended.
        if (requestData != null) {
            try{
                StringBuilder paramsBuilder = new StringBuilder();
                for (Iterator iterator = requestData.keySet()
                        .iterator(); iterator.hasNext();) {
                    String key = (String) iterator.next();
                    // Values are encoded with UTF-8 and keys are not; a null value throws inside
                    // this try and so is reported to the listener.
                    paramsBuilder.append(key + "=" + URLEncoder.encode(requestData.get(key).toString(), "UTF-8"));
                    if (iterator.hasNext()) {
                        paramsBuilder.append("&");
                    }
                }
                // The query is appended with "?" even if the url already has one. For example,
                // {page: 2} gives url + "?page=2", and an empty map leaves a bare trailing "?".
                realUrl = realUrl+ "?"+paramsBuilder.toString();
            }catch (Exception e) {
                e.printStackTrace();
                // Reports a build failure with code -1003 and a null response, then returns so
                // that no request is sent.
                listener.onError(-1003, e, null);
                return;
            }
        }

        // No setPriority call here, unlike the other senders, so the request keeps whatever
        // priority JsonRequest starts with.
        JsonRequest<JSONObject> request = new JsonRequest<JSONObject>(realUrl, new JsonListener(listener));
        request.setRequestMethod("GET");
        request.setRequestHeaders(RequestGlobalData.getInstance().getCommonHeadersMap(realUrl));
        request.setTimeoutMiles(10*1000);

        if (RequestGlobalData.getInstance().getCommonCookiesList() != null) {
            request.setCookiesList(RequestGlobalData.getInstance().getCommonCookiesList());
        }

        RequestManager.getInstance().sendAsyncRequest(request);
    }

    /**
     * 高优先级的Get请求
     * @param url 请求的url
     * @param listener 请求返回的数据监听
     */
    public void sendPriorityGetJsonRequest(final String url, final BaseListener.Listener<JSONObject> listener) {
        // Parses the host before getIpUrl runs, so the Host header carries the original host name;
        // a malformed url means no Host header.
        String hostName = null;
        try {
            URL urlObj = new URL(url);

            hostName = urlObj.getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        String realUrl = url;

        try {
            realUrl = getIpUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Unlike the other senders, sets no RequestGlobalData headers or cookies; only the Host
        // header is added.
        JsonRequest<JSONObject> request = new JsonRequest<JSONObject>(realUrl, new JsonListener(listener));
        request.setRequestMethod("GET");
        request.setPriority(3);
        request.setTimeoutMiles(30 * 1000);
        if (hostName != null) {
            request.addRequestHeader("Host", hostName);
        }

        RequestManager.getInstance().sendAsyncRequest(request);
    }



    /**
     * 判断是不是需要验证码
     * @param status_code 服务器返回的错误码
     * @return 返回true 表示需要验证码，false表示不需要验证码
     */
    public boolean isNeedVerifyCode(int status_code) {

        // Returns true for six codes, the three login codes in this switch and the three register
        // codes in the next one.
        switch (status_code) {
            case LOGIN_NEED_VERIFYCODE:
            case LOGIN_VERIFYCODE_EXPIRED:
            case LOGIN_VERIFYCODE_ERROR:
                return true;
            default:
                break;
        }

        switch (status_code) {
            case REGISTER_NEED_VERIFYCODE:
            case REGISTER_VERIFYCODE_EXPIRED:
            case REGISTER_VERIFYCODE_ERROR:
                return true;
            default:
                break;
        }

        // Every other code gives false, including both token-invalid codes.
        return false;
    }

    /**
     * 获取OAuth 地址
     * @return oauth url
     */
    public String getOauthHostUrl() {
        // The user-service endpoints go through getUserUrlDns, while the payment, bank,
        // device-token, friend, pay-config and referrer getters return the stored field directly.
        return getUserUrlDns(oauthHost);
    }

    /**
     * 获取支付的主机地址
     * @return
     */
    public String getPaymentBaseUrl() {
        // Returns null until configure has run with a recognised selector.
        return paymentBaseUrl;
    }

    public String getPayBankBaseUrl() {
        return payBankBaseUrl;
    }

    public String getRegisterHost() {
        return getUserUrlDns(registerHost);
    }

    public String getUpdateHeadHost() {
        return getUserUrlDns(updateHeadHost);
    }

    /**
     * Returned without passing through getUserUrlDns.
     */
    public String getUpdateDeviceTokenHost() {
        return updateDeviceTokenHost;
    }

    public String getAddFacebookFriendHost() {
        return addFacebookFriendHost;
    }

    public String getGetVerifyCodeHost() {
        return getUserUrlDns(getVerifyCodeHost);
    }
    public String getGetPayConfigHost() {
        return getPayConfigHost;
    }
    public String getGetThirdUserInfoHost() {
        return getUserUrlDns(getThirdUserInfoHost);
    }
    public String getUpdateThirdUserInfoHost() {
        return getUserUrlDns(updateThirdUserInfoHost);
    }

    public String getUpdateNickNameHost() {
        return getUserUrlDns(updateNickNameHost);
    }
    public String getIsCanUpdateNickNameHost() {
        return getUserUrlDns(IsCanUpdateNickNameHost);
    }
    public String getBindThirdUserHost() {
        return getUserUrlDns(bindThirdUserHost);
    }
    public String getSendLoginSmsCodeHost() {
        return getUserUrlDns(sendLoginSmsCodeHost);
    }
    public String getSendBindSmsCodeHost() {
        return getUserUrlDns(sendBindSmsCodeHost);
    }
    public String getBindMobileHost() {
        return getUserUrlDns(bindMobileHost);
    }
    public String getRegisterMobileHost() {
        return getUserUrlDns(registerMobileHost);
    }

    public String getGetThirdBoundInfoHost() {
        return getUserUrlDns(getThirdBoundInfoHost);
    }
    public String getPostReferrerHost() {
        return postReferrerHost;
    }


    /**
     * Returns its argument unchanged. Because it is declared to throw Exception, every caller must
     * wrap it in try/catch and fall back to the original url.
     */
    private String getIpUrl(String url) throws Exception{

        return url;

    }

    /**
     * Returns its argument unchanged, so the user getters give exactly the address configure
     * stored, or null before configure.
     */
    private String getUserUrlDns(String url) {
        return url;
    }

    /**
     * True only for an exact match with THIRD_TOKEN_INVALID; the user-token code gives false here.
     */
    public boolean isThirdTokenInvalid(int status_code) {
        return status_code == THIRD_TOKEN_INVALID;
    }

    /**
     * True only for USER_TOKEN_INVALID; it is kept separate from the third-party check so callers
     * can handle each case on its own.
     */
    public boolean isUserTokenInvalid(int status_code) {
        return status_code == USER_TOKEN_INVALID;
    }

}
