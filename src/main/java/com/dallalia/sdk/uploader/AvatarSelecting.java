/*
 * Shows a transparent dialog-style screen where the user takes a camera photo or picks a gallery
 * image, crops it to a square through TUtils.cropWithOwnApp, shrinks it and hands it to
 * FileUploader for upload. The timestamps extra set by FileUploader.avatarUpload names both
 * working files under avatarDir: fileTemp for the camera capture and fileFinal for the crop output
 * or a copied uncropped image. Each button checks its runtime permission first and, when it has to
 * ask, resumes in onRequestPermissionsResult. onActivityResult records tempPath or tempUri so
 * startAvatarUpload can fall back to the uncropped source when no cropped file exists. Cancelling
 * reports its reason through FileUploader.onCancel.
 */
package com.dallalia.sdk.uploader;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.cocos2dx.libpluginuploader.R;
import org.devio.takephoto.app.TakePhoto;
import org.devio.takephoto.model.CropOptions;
import org.devio.takephoto.model.InvokeParam;
import org.devio.takephoto.model.TContextWrap;
import org.devio.takephoto.uitl.TUtils;

public class AvatarSelecting extends Activity {
    private static final String TAG = AvatarSelecting.class.getSimpleName();

    /**
     * Request codes for the permission dialogs; onRequestPermissionsResult uses them to decide
     * whether a grant resumes the camera or the gallery.
     */
    private static final int REQUEST_TAKE_PHOTO_PERMISSION = 0;
    private static final int REQUEST_VISIT_GALLERY_PERMISSION = 1;

    /**
     * 拍照Code
     */
    private static final int PHOTO_REQUEST_TAKEPHOTO = 101;
    /**
     * 相册获取
     */
    private static final int PHOTO_REQUEST_GALLERY = 102;
    /**
     * 结果
     */
    private final static int PHOTO_REQUEST_CUT = 103;
    /**
     * 裁剪后的大小
     */
    private static final int PHOTO_CUT_SIZE = 500;

    /**
     * 拍照保存的路径（这个可以看情况保存路径）
     */
    private static String tempPath;
    /**
     * Content URI of the last gallery pick. A camera result sets it to null and a gallery result
     * sets tempPath to null, so at most one of the two is the fallback source.
     */
    private static Uri tempUri;

    /**
     * Unique name part for fileTemp and fileFinal, taken from the launching intent; it is saved in
     * onSaveInstanceState so a recreated activity finds the same files.
     */
    String timestamps;

    private TakePhoto takePhoto;
    private InvokeParam invokeParam;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The transparent window background lets the dialog layout show over the calling screen.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.au_select_photo_dialog_activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }
        timestamps = getIntent().getStringExtra("timestamps");
        Log.d(TAG, "onCreate()#timestamps:" + timestamps);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("timestamps", timestamps);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The saved value is only used when the intent supplied none, so the intent's timestamps
        // takes precedence.
        if (timestamps == null || timestamps.equals("")) {
            timestamps = savedInstanceState.getString("timestamps");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_TAKE_PHOTO_PERMISSION) {
            // An empty grantResults array, as happens when the request is interrupted, counts as a
            // denial.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                Toast.makeText(this, R.string.avatar_selecting_denied, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_VISIT_GALLERY_PERMISSION) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startPhoto();
            } else {
                Toast.makeText(this, R.string.avatar_selecting_denied, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 压缩图片
     */
    private void compressPhoto(File file) {
        // The first decode only reads outWidth and outHeight without allocating pixels, so the
        // sample size can be chosen before the real decode.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(file.getAbsolutePath(),options);
        int sampleSize = calculateSampleSize(options,250,250);
        // Images that are already small enough (sample size 1) are left untouched; otherwise the
        // image is decoded at 1/sampleSize scale.
        if(sampleSize>1){
            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;
            Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath(),options);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 100 keeps detail; the size reduction comes from the sampled decode, not from
            // JPEG compression.
            bmp.compress(Bitmap.CompressFormat.JPEG,100,baos);
            // Written beside the source and then put in its place, so the uploaded file is the shrunk
            // one, or the untouched source when the write fails.
            File shrunk = new File(file.getPath() + ".tmp");
            try (FileOutputStream fos = new FileOutputStream(shrunk)) {
                fos.write(baos.toByteArray());
                fos.flush();
            } catch (Exception e) {
                e.printStackTrace();
                shrunk.delete();
            }
            shrunk.renameTo(file);
        }
    }
    /**
     * Halves each side, then doubles a power-of-two factor until both halved sides fit. For
     * example, 4000×3000 against 250×250 gives 2000×1500; the factor goes 1, 2, 4, 8, and
     * 2000/8=250 and 1500/8=187 fit, so it returns 8 and the image decodes at 500×375. An image of
     * 300×200 passes the outer test, but 150 and 100 already fit, so it returns 1.
     */
    private int calculateSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
        int width = options.outWidth;
        int height = options.outHeight;
        int sampleSize = 1;
        if (width > maxWidth || height > maxHeight) {
            int widthRatio = width / 2;
            int heightRatio = height / 2;
            //直到达到要求的大小
            while (widthRatio / sampleSize > maxWidth || heightRatio / sampleSize > maxHeight) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    /**
     * Reads the MediaStore DATA column for a content URI. It returns the initial value when the
     * query finds no row or throws, including on a null cursor, whose exception is caught below.
     */
    private String uriToFilePath(Uri uri) {
        String fileAbsolutePath = "";
        try {
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            try (Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null)) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                    fileAbsolutePath = cursor.getString(index);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileAbsolutePath;
    }

    /**
     * Copies in 1 KB chunks and returns true only when the source existed and the copy finished
     * without an exception. Callers ignore the result and check the destination's length instead.
     */
    private boolean copyFile(String srcFile, String destFile) {
        boolean done = false;
        try {
            File src = new File(srcFile);
            if (src.exists()) {
                try (InputStream in = new FileInputStream(srcFile);
                     FileOutputStream out = new FileOutputStream(destFile)) {
                    byte[] buf = new byte[1024];
                    int len ;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    out.flush();
                }
                done = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return done;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult,requestCode=" + requestCode + ",resultCode=" + resultCode);
        switch (requestCode) {
            case PHOTO_REQUEST_TAKEPHOTO:
                // The camera wrote to fileTemp through EXTRA_OUTPUT, so the file's existence, not
                // resultCode or data, tells whether a photo was taken.
                File temp = fileTemp();
                tempUri = null;
                if (temp.exists()) {
                    tempPath = temp.getAbsolutePath();
                    // The crop result arrives later in onActivityResult; a false return would
                    // upload the uncropped capture at once through the tempPath fallback.
                    if (!startPhotoZoom(Uri.fromFile(temp), PHOTO_CUT_SIZE)) {
                        startAvatarUpload(null);
                    }
                } else {
                    tempPath = null;
                }
                break;
            case PHOTO_REQUEST_GALLERY:
                tempPath = null;
                if (data != null) {
                    // Kept in the static tempUri as the fallback source in case no crop output
                    // appears.
                    tempUri = data.getData();
                    if (!startPhotoZoom(tempUri, PHOTO_CUT_SIZE)) {
                        startAvatarUpload(null);
                    }
                } else {
                    tempUri = null;
                }
                break;
            case PHOTO_REQUEST_CUT:
                File croppedFile = fileFinal();
                startAvatarUpload(croppedFile);
                break;
            case 1001:
            // Both crop result codes are handled the same way: only RESULT_OK uploads the file at
            // fileFinal, and a cancelled crop uploads nothing and leaves this screen open.
            case 6709: {
                Log.d(TAG, "剪裁照片返回了结果,resultCode=" + resultCode);
                if (resultCode == Activity.RESULT_OK) {
                    File croppedResult = fileFinal();
                    startAvatarUpload(croppedResult);
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Picks the upload source in this order: a non-empty given file, then the gallery URI's file
     * path, then the camera capture path. Both fallbacks are first copied into fileFinal, so
     * compressPhoto never rewrites the gallery original or the camera temp file. When no source
     * applies, nothing is uploaded and the screen stays open.
     */
    void startAvatarUpload(File file) {
        Log.d(TAG, "准备上传照片," + (file != null ? file.getAbsoluteFile() : null));
        if (file != null && file.exists() && file.length() > 0) {
            Log.d(TAG, "先压缩");
            compressPhoto(file);
            FileUploader.avatarUpload(file, this);
        } else if (tempUri != null) {
            Log.d(TAG, "file不存在，就上传不剪裁的照片");
            String tmpFile = uriToFilePath(tempUri);
            File croppedFile = fileFinal();
            copyFile(tmpFile, croppedFile.getAbsolutePath());
            if (croppedFile.exists() && croppedFile.length() > 0) {
                compressPhoto(croppedFile);
                FileUploader.avatarUpload(croppedFile, this);
            }
        } else if (tempPath != null) {
            File croppedFile = fileFinal();
            copyFile(tempPath, croppedFile.getAbsolutePath());
            if (croppedFile.exists() && croppedFile.length() > 0) {
                compressPhoto(croppedFile);
                FileUploader.avatarUpload(croppedFile, this);
            }
        }
    }

    /**
     * Finishes first, then reports the reason to the callback registered by
     * FileUploader.avatarUpload.
     */
    void cancel(String reason) {
        finish();
        FileUploader.onCancel(reason);
    }

    public void onCancel(View view) {
        cancel("user cancel");
    }

    public void onCamera(View view) {
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA))
                != PackageManager.PERMISSION_GRANTED) {
            //没有获取相机权限,启用权限请求
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    REQUEST_TAKE_PHOTO_PERMISSION);
        } else {
            startCamera();
        }
    }

    private void startCamera() {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        Uri photoFileUri;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            // From Android N, a file URI handed to another app is refused, so the camera gets a
            // FileProvider content URI; the authority must match a provider declared as the
            // package name plus ".fileProvider".
            photoFileUri = FileProvider.getUriForFile(AvatarSelecting.this,getPackageName() + ".fileProvider",fileTemp());
        }else{
            photoFileUri = Uri.fromFile(fileTemp());
        }

        Log.d(TAG,"拍照之后保存的图片路径" + photoFileUri.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoFileUri);
        try {
            // When no app handles the intent, the exception is only logged and the screen stays
            // open.
            startActivityForResult(intent, PHOTO_REQUEST_TAKEPHOTO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onPhoto(View view) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_VISIT_GALLERY_PERMISSION);
        } else {
            startPhoto();
        }
    }

    private void startPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        try {
            startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean startPhotoZoom(Uri uri, int size) {
        // Crop output always goes to fileFinal, which the crop result cases in onActivityResult
        // read back.
        Uri cropKeepUri = Uri.fromFile(fileFinal());
        Log.d(TAG, "开始剪裁，剪裁图片的地址" + uri.toString());
        Log.d(TAG, "剪裁保存的地址" + cropKeepUri.toString());
        // The output dimensions come from getCropOptions.
        TUtils.cropWithOwnApp(TContextWrap.of(this), uri, cropKeepUri, getCropOptions());
        return true;
    }

    /**
     * Returns the path when it is an existing writable directory or can be created; otherwise
     * returns an empty string, which avatarDir treats as failure.
     */
    private static String checkPath(String path) {
        File dir = new File(path);
        if (dir.exists()) {
            if (dir.canWrite()) {
                return path;
            }
        } else {
            // mkdir covers a missing last level, and mkdirs also creates missing parent
            // directories.
            if (dir.mkdir() || dir.mkdirs()) {
                return path;
            }
        }
        return "";
    }

    /**
     * Prefers app-specific external storage and falls back to the internal files directory when
     * that directory cannot be used or created.
     */
    String avatarDir() {
        String avatarDir = getPackageName() + File.separator + "avatar";
        File externalFileDir = getExternalFilesDir(null);
        if (externalFileDir != null) {
            avatarDir = externalFileDir.getAbsolutePath() + File.separator + "avatar";
        }
        avatarDir = checkPath(avatarDir);
        if (avatarDir.isEmpty()) {
            avatarDir = checkPath(getFilesDir().getAbsolutePath() + File.separator + "avatar");
        }
        return avatarDir;
    }

    File fileTemp() {
        // Camera capture target; the same timestamps gives the same file on every call, so
        // startCamera and onActivityResult agree on it.
        return new File(avatarDir() + File.separator + "avatar_" + timestamps + ".jpg");
    }

    File fileFinal() {
        // Holds the crop output or the copied uncropped source, and is the file that gets
        // compressed and uploaded.
        return new File(avatarDir() + File.separator + "IMG_" + timestamps + ".jpg");
    }

    @Override
    protected void onDestroy() {
        // A progress dialog shown over this activity is dismissed here if it is still up when the
        // activity dies, and the shared static is cleared.
        if (FileUploader.progressDialog != null) {
            FileUploader.progressDialog.dismiss();
            FileUploader.progressDialog = null;
        }
        super.onDestroy();
    }

    private CropOptions getCropOptions() {
        CropOptions.Builder builder = new CropOptions.Builder();
        // Square output, PHOTO_CUT_SIZE pixels on each side.
        builder.setOutputX(PHOTO_CUT_SIZE).setOutputY(PHOTO_CUT_SIZE);
        builder.setWithOwnCrop(true);

        return builder.create();
    }
}
