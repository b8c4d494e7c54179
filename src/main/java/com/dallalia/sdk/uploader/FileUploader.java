/*
 * Uploads files in two steps: a GET to a CloudFds endpoint, development or production as chosen by
 * the SDK configurator, returns a pre-signed URL and a public file URL, and the file is then PUT
 * to the pre-signed URL. General uploads go through uploadFile. Avatar uploads start with
 * avatarUpload, which opens AvatarSelecting and stores this instance in a static so the activity
 * can call avatarUpload(File, Activity) and onCancel. Network results reach the Callback on
 * OkHttp's worker thread. When an activity is passed, a progress dialog covers the exchange, and
 * every outcome ends by dismissing it and finishing the activity.
 */
package com.dallalia.sdk.uploader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Window;

import com.dallalia.sdk.DallaliaSDKManager;
import com.dallalia.sdk.core.RequestGlobalData;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.uc108.mobile.library.mcagent.DownloadUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.cocos2dx.libpluginuploader.R;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUploader {
    private static final String TAG = FileUploader.class.getSimpleName();
    /**
     * Instance whose callback receives avatar results; each avatarUpload(Callback) call replaces
     * it, so only the latest avatar request is reported.
     */
    private static FileUploader avatarUploader;
    private static String gameID;

    /**
     * onFailure gets a short message plus exception text; onSuccess gets the public file URL and
     * the local path that was uploaded.
     */
    public interface Callback {
        void onFailure(String errorMsg, String exception);

        void onSuccess(String url, String path);
    }

    private Context context;
    private Callback callback;

    private static Locale en = new Locale("en");

    public FileUploader(Context ctx) {
        context = ctx;
    }

    public static void init(String gameId) {
        gameID = gameId;
    }

    public void uploadFile(String file, String uploadPath, Callback callback) {
        this.callback = callback;
        // No activity is passed, so no progress dialog is shown and nothing is finished.
        prepareUpload(new File(file), "files.bucket.example", bucketPath() + uploadPath + "/",
                "", null);
    }

    public void avatarUpload(Callback callback) {
        avatarUploader = this;
        this.callback = callback;

        Intent startIntent = new Intent(context, AvatarSelecting.class);
        // A millisecond-resolution timestamp names the working files and keeps separate requests
        // apart; the English locale keeps the digits ASCII on any device.
        String timestamps = new SimpleDateFormat("yyyyMMddHHmmssSSS", en).format(new Date(System.currentTimeMillis()));
        startIntent.putExtra("timestamps",timestamps);
        context.startActivity(startIntent);
    }

    /* package */
    static void avatarUpload(File file, Activity activity) {
        try {
            // Uses the instance stored by avatarUpload(Callback); if none was stored, the
            // resulting exception is caught and only logged.
            avatarUploader.prepareUpload(file, "avatar.bucket.example", bucketPath() + "avatar/",
                    "image/jpeg", activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String bucketPath() {
        // The prefix gameID/yyyyMMdd/ groups uploads by game and by day.
        String date = new SimpleDateFormat("yyyyMMdd", en).format(new Date(System.currentTimeMillis()));
        return gameID + "/" + date + "/";
    }

    private void prepareUpload(final File file, String bucketName, String path, final String mimeType,
                               final Activity activity) {
        if (activity != null) {
            showProgressDialog(activity);
        }
        try {
            String fileName = file.getName();
            // Takes the text after the last dot, so IMG_x.jpg gives jpg; a name with no dot gives
            // index -1 + 1 = 0, and the whole name is sent.
            String suffix = fileName.substring(fileName.lastIndexOf('.') + 1);
            String cloudFds = DallaliaSDKManager.getInstance().getConfigurator().isDev() ?
                    "http://upload-dev.example:1505/api/CloudFds/GenerateUploadInfo?"
                    : "https://upload.example/api/CloudFds/GenerateUploadInfo?";
            // Bucket and path are URL-encoded because the path contains slashes; the suffix is
            // appended as it is.
            String url = cloudFds +
                    "BucketName=" + URLEncoder.encode(bucketName, "utf-8") +
                    "&Path=" + URLEncoder.encode(path, "utf-8") +
                    "&Suffix=" + suffix;
            OkHttpClient okHttpClient = new OkHttpClient();
            // Only the first stored cookie is sent; an empty list throws here and lands in the
            // catch below as "upload error".
            Request.Builder builder = new Request.Builder().url(url).addHeader("Cookie", RequestGlobalData.getInstance().getUserCookiesList().get(0));
            Request request = builder.build();
            Call call = okHttpClient.newCall(request);
            FirebasePerfOkHttpClient.enqueue(call, new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onFailure(context.getResources().getString(R.string.upload_network_error), e.getMessage());
                    }
                    dismissProgressDialog();
                    if (activity != null) {
                        activity.finish();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        String preSignedUrl = null;
                        String fileUrl = null;
                        String respData = response.body().string();
                        String errorMessage = null;
                        // Stays -1 when parsing fails before StateCode is read, so only a
                        // StateCode of 0 with both URLs present goes on to the PUT.
                        int error = -1;
                        try {
                            JSONObject jsonObject = new JSONObject(respData);
                            error = jsonObject.getInt("StateCode");
                            jsonObject = jsonObject.getJSONObject("Data");
                            preSignedUrl = jsonObject.getString("PreSignedUrl");
                            fileUrl = jsonObject.getString("FileUrl");
                        } catch (JSONException jex) {
                            Log.d(TAG, respData);
                            jex.printStackTrace();
                            errorMessage = jex.getMessage();
                        }
                        if (error == 0 && preSignedUrl != null && fileUrl != null) {
                            // Returns early so the dialog stays up and the activity stays open
                            // while the PUT runs; uploadToS3 then closes both on every outcome.
                            uploadToS3(preSignedUrl, file, fileUrl, mimeType, activity);
                            return;
                        } else if (callback != null) {
                            callback.onFailure("invalid json", errorMessage);
                        }
                    } else if (callback != null) {
                        callback.onFailure("HTTP Error", response.message());
                    }
                    response.close();
                    dismissProgressDialog();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            if (callback != null) {
                callback.onFailure("upload error", ex.getMessage());
            }
            dismissProgressDialog();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    private void uploadToS3(String preSignedUrl, File file, String fileUrl, String mimeType, Activity activity) {
        try {
            OkHttpClient okHttpClient = DownloadUtils.okHttpClient();
            MediaType mediaType = MediaType.parse(mimeType);

            // The file itself is the request body; avatar uploads declare it as image/jpeg.
            RequestBody requestBody = RequestBody.create(mediaType, file);
            Request request = new Request.Builder().url(preSignedUrl).put(requestBody).build();
            Call call = okHttpClient.newCall(request);
            FirebasePerfOkHttpClient.enqueue(call, new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onFailure(context.getResources().getString(R.string.upload_network_error), e.getMessage());
                    }
                    dismissProgressDialog();
                    if (activity != null) {
                        activity.finish();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful()) {
                        if (callback != null) {
                            // fileUrl is the public URL from the first step, passed along with the
                            // uploaded file's local path.
                            callback.onSuccess(fileUrl, file.getAbsolutePath());
                        }
                    } else if (callback != null) {
                        callback.onFailure("HTTP Error", response.message());
                    }
                    response.close();
                    dismissProgressDialog();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure("upload error", e.getMessage());
            }
            dismissProgressDialog();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /*package*/
    static void onCancel(String reason) {
        // Reports a cancel from AvatarSelecting as a failure, with the reason and empty exception
        // text.
        if (avatarUploader != null && avatarUploader.callback != null) {
            avatarUploader.callback.onFailure(reason, "");
        }
    }

    /**
     * A null ctx falls back to the stored context; the non-cancelable dialog is kept in the static
     * progressDialog so that dismissProgressDialog and AvatarSelecting.onDestroy can close it.
     */
    private void showProgressDialog(Context ctx) {
        if(ctx == null){
            ctx = context;
        }
        Dialog dialog = new Dialog(ctx, R.style.CustomDialog) {
            {
                Window window = getWindow();
                if (window != null) {
                    window.setBackgroundDrawableResource(android.R.color.transparent);
                }
                setContentView(R.layout.au_progress_dialog);
                setCancelable(false);//loading不能被返回键取消
            }
        };

        dialog.show();
        progressDialog = dialog;
    }

    /*package*/ static Dialog progressDialog;

    private void dismissProgressDialog() {
        // Both checks cover the general upload path, where no dialog was shown, and the case where
        // onDestroy has already dismissed and cleared the dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
