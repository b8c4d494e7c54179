/*
 * Sends HTTP GET and POST requests through HttpURLConnection, either on the caller's thread or as
 * tasks on a shared thread manager or a private pool. doRequest builds the connection from the
 * request's URL, headers, cookies, timeout and body. It reads a 200 body into a string, parses it
 * through the request's listener and maps each outcome to a SyncResponse code: 0 for success,
 * negative values for failures. Requests with a non-empty tag are kept in a synchronized set so
 * that cancelAll can flag them. The async task checks that flag before and after the network call
 * and calls onSuccess or onError only when the request was not cancelled.
 */
package com.cymevo.m.cthttp;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.cymevo.m.cthttp.request.BaseRequest;
import com.cymevo.m.cthttp.response.BaseResponse;
import com.cymevo.m.cthttp.response.SyncResponse;
import com.cymevo.m.ctthread.TaskBase;
import com.cymevo.m.ctthread.ThreadManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ConnectTimeoutException;

public class RequestManager<ResponseData> {
    private static final int MAX_HTTP_THREAD_COUNT = 3;
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static RequestManager instance = new RequestManager();
    /**
     * Holds only requests with a non-empty tag; every access synchronizes on the set itself, and
     * entries leave after their callback or once found cancelled.
     */
    private final Set<BaseRequest> currentTaggedRequestSet; // 使用一个set来存储有标签的请求
    /**
     * Created lazily on the first priority-3 overflow.
     */
    private ThreadPoolExecutor httpThreadPool;

    private RequestManager() {
        currentTaggedRequestSet = new HashSet<>();
    }

    public static RequestManager getInstance() {
        return instance;
    }

    // 发送同步请求
    public SyncResponse sendSyncRequest(BaseRequest<?, ResponseData> baseRequest) {
        // Runs on the caller's thread and is never added to the tagged set, so cancelAll has no
        // effect here; a null listener is allowed and gives null response data.
        return doRequest(true, baseRequest);
    }

    // 发送异步请求
    public void sendAsyncRequest(BaseRequest<?, ResponseData> baseRequest) {
        if (baseRequest == null) {
            Log.w("cthttp", "sendAsyncRequest, baseRequest == null");
            return;
        }
        // Added before the task is queued, so cancelAll can flag a request that is still waiting
        // for a thread.
        addRequestToTaggedRequestSet(baseRequest);
        TaskBase task = createRequestTask(baseRequest);
        // 高优先级且公共线程池已满时，交给http线程池执行
        if (baseRequest.getPriority() == 3
                && ThreadManager.getInstance().isFixedPoolThreadAllActivated()) {
            // Only priority 3 requests use the private pool, and only when every thread of the
            // shared fixed pool is busy; everything else goes to the shared pool.
            addTaskToHttpThreadPool(task);
        } else {
            ThreadManager.getInstance().addTask(task);
        }
    }

    // 取消拥有特定标签的请求
    public void cancelAll(String tag) {
        synchronized (currentTaggedRequestSet) {
            Iterator<BaseRequest> iterator = currentTaggedRequestSet.iterator();
            while (iterator.hasNext()) {
                BaseRequest baseRequest = iterator.next();
                // Set members always have a non-empty tag, so this cannot throw; a null argument
                // matches nothing. Only the flag is set, and the running task removes the entry
                // when it next checks.
                if (baseRequest.tag.equals(tag)) {
                    baseRequest.isCancelled = true;
                }
            }
        }
    }

    // 将任务加入http线程池执行
    private void addTaskToHttpThreadPool(Runnable runnable) {
        if (httpThreadPool == null) {
            // Core and max size are both 3 with an unbounded queue, so a fourth concurrent task
            // waits in the queue instead of starting a new thread.
            httpThreadPool = new ThreadPoolExecutor(
                    MAX_HTTP_THREAD_COUNT, MAX_HTTP_THREAD_COUNT,
                    0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>());
        }
        httpThreadPool.execute(runnable);
    }

    // 创建一个请求异步任务
    private TaskBase createRequestTask(final BaseRequest<?, ResponseData> baseRequest) {
        return new TaskBase() {
            @Override
            public void run() {
                if (baseRequest == null) {
                    return;
                }
                // Checked before the network call so a request cancelled while queued never
                // touches the network.
                if (removeCancelledRequest(baseRequest)) {
                    Log.i("cthttp", "cancelled a request before request");
                    return;
                }
                SyncResponse resp = doRequest(false, baseRequest);
                // Checked again so a request cancelled during the network call gets no callback.
                if (removeCancelledRequest(baseRequest)) {
                    Log.i("cthttp", "cancelled a request after request");
                    return;
                }
                // Status 0 is produced only by the successful parse branch of doRequest.
                if (resp.getStatusCode() == 0) {
                    baseRequest.onSuccess(resp.getResponseData(), resp.getBaseResponse());
                } else {
                    baseRequest.onError(resp.getStatusCode(), resp.getException(), resp.getBaseResponse());
                }
                // Untagged requests are never in the set; removeRequest then returns false without
                // a warning.
                removeRequest(baseRequest);
            }
        };
    }

    // 执行请求
    private SyncResponse doRequest(boolean isSync, BaseRequest<?, ResponseData> baseRequest) {
        HttpURLConnection conn = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        BufferedReader reader = null;
        try {
            // Code -1001 covers invalid input: null request, async request without listener, empty
            // URL, or a method other than GET or POST.
            if (baseRequest == null) {
                Log.w("cthttp", "baseRequest == null");
                return new SyncResponse(-1001, null, null, null);
            }
            if (!isSync && baseRequest.getBaseListener() == null) {
                Log.w("cthttp", "baseRequest.getBaseListener() == null");
                return new SyncResponse(-1001, null, null, null);
            }
            if (TextUtils.isEmpty(baseRequest.getRequestUrl())) {
                return new SyncResponse(-1001, null, null, null);
            }
            if (!baseRequest.getRequestMethod().equals("GET")
                    && !baseRequest.getRequestMethod().equals("POST")) {
                return new SyncResponse(-1001, null, null, null);
            }
            // Called only after validation passes, just before the connection is opened.
            baseRequest.requestStart();
            if (baseRequest.getRequestUrl().startsWith("https")) {
                // The prefix test is case-sensitive; both branches wrap the connection with the
                // Firebase Performance instrument call.
                conn = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(
                        (new URL(baseRequest.getRequestUrl())).openConnection());
            } else {
                conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(
                        (new URL(baseRequest.getRequestUrl())).openConnection());
            }// 指定请求地址
            // Fixed headers are set first, so custom headers with the same name replace them.
            conn.setRequestProperty("Content-Type", baseRequest.getContentType());
            conn.setRequestProperty("Content-Encoding", baseRequest.getContentEncoding());
            conn.setRequestProperty("Connection", "Close");
            Map<String, String> headers = baseRequest.getHeadersMap();
            if (headers != null) {
                Iterator<Map.Entry<String, String>> headersIter = headers.entrySet().iterator();
                while (headersIter.hasNext()) {
                    Map.Entry<String, String> one = headersIter.next();
                    conn.setRequestProperty(one.getKey(), one.getValue());
                }
            }
            List<String> cookies = baseRequest.getCookiesList();
            if (cookies != null) {
                for (String one : cookies) {
                    // addRequestProperty appends, so each cookie string becomes its own Cookie
                    // value instead of replacing the previous one.
                    conn.addRequestProperty("Cookie", one);
                }
            }
            conn.setRequestMethod(baseRequest.getRequestMethod()); // 设置请求方式
            // The same value serves as both connect and read timeout, in milliseconds.
            conn.setConnectTimeout(baseRequest.getTimeoutMiles());
            conn.setReadTimeout(baseRequest.getTimeoutMiles());
            if (baseRequest.getRequestMethod().equals("POST")) { // 如果是POST请求
                conn.setUseCaches(false); // 设置请求不缓存
                byte[] postData = baseRequest.getBytesFromRequestData();
                // A POST whose body is null is sent without enabling output.
                if (postData != null) {
                    conn.setDoOutput(true); // 允许写入请求体
                    outputStream = conn.getOutputStream();
                    outputStream.write(postData);
                    outputStream.flush();
                }
            }
            // Reading the response code is what actually performs the exchange; network failures
            // surface here as IOException subclasses.
            int statusCode = conn.getResponseCode(); // 获取HTTP状态码
            BaseResponse baseResponse = new BaseResponse();
            baseResponse.setHttpStatusCode(statusCode);
            baseResponse.setHttpHeaders(conn.getHeaderFields());
            // Only exactly 200 counts as success; for example 204 or 201 take the else branch and
            // return -1002.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                inputStream = conn.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder responseBuilder = new StringBuilder();
                String line;
                // readLine drops line terminators, so a body of "a\nb" is stored as "ab".
                while ((line = reader.readLine()) != null) {
                    responseBuilder.append(line);
                }
                baseResponse.setResponseContent(responseBuilder.toString());
                try {
                    // A sync request without a listener still succeeds with status 0 and null
                    // data.
                    ResponseData responseData = baseRequest.getBaseListener() != null
                            ? (ResponseData) baseRequest.getBaseListener().parseContent(baseResponse.getResponseContent())
                            : null;
                    return new SyncResponse(0, null, responseData, baseResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Code -1004 means a parse failure; the raw BaseResponse is still returned so
                    // callers can inspect the body.
                    return new SyncResponse(-1004, e, null, baseResponse);
                }
            } else {
                if (baseRequest.isNeedTryAgain()) {
                    // Retries by recursion, with no count kept here; it repeats as long as
                    // isNeedTryAgain keeps returning true.
                    return doRequest(isSync, baseRequest);
                }
                return new SyncResponse(-1002, null, null, baseResponse);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // -1003 is the generic failure code, and -1005 marks timeouts.
            return new SyncResponse(-1003, e, null, null);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            return new SyncResponse(-1005, e, null, null);
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            return new SyncResponse(-1005, e, null, null);
        } catch (IOException e) {
            e.printStackTrace();
            return new SyncResponse(-1003, e, null, null);
        } catch (SecurityException e) {
            e.printStackTrace();
            return new SyncResponse(-1003, e, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            return new SyncResponse(-1003, e, null, null);
        } finally {
            // Runs after the return value is computed, including the early validation returns
            // where every resource is still null.
            if (conn != null) {
                conn.disconnect();
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 向请求队列中加入一个request
    private boolean addRequestToTaggedRequestSet(BaseRequest request) {
        // Untagged requests are not tracked and cannot be cancelled; false here is not an error.
        if (TextUtils.isEmpty(request.tag)) { // 如果该请求拥有标签，才加入容器
            return false;
        }
        boolean success;
        synchronized (currentTaggedRequestSet) {
            // HashSet.add returns false when an equal request is already present, for example the
            // same object sent twice while the first is still pending.
            success = currentTaggedRequestSet.add(request);
        }
        if (!success) {
            Log.w("cthttp", "add request to set failed");
        }
        return success;
    }

    /**
     * Returns true only for a tagged, cancelled request, which it also removes from the set; the
     * caller then stops without invoking callbacks.
     */
    private boolean removeCancelledRequest(BaseRequest request) {
        if (request == null) {
            return false;
        }
        if (TextUtils.isEmpty(request.tag)) {
            return false;
        }
        if (request.isCancelled) {
            return removeRequest(request);
        }
        return false;
    }

    // 向请求队列中删除一个request
    private boolean removeRequest(BaseRequest request) {
        boolean success;
        synchronized (currentTaggedRequestSet) {
            success = currentTaggedRequestSet.remove(request);
        }
        // The warning is limited to tagged requests, because only they were ever added to the set.
        if (!success && !TextUtils.isEmpty(request.tag)) { // 如果request含有标签，却从set删除失败，则报错，说明可能发生了内存泄漏
            Log.w("cthttp", "remove request from set failed, may cause a memory leak");
        }
        return success;
    }
}
