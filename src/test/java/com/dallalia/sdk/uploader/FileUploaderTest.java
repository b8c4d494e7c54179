/*
 * Robolectric tests that run FileUploader from the game activity. The avatar flow opens
 * AvatarSelecting, picks a gallery photo or takes a camera photo, crops it in CropActivity,
 * uploads it and finishes. Plain files are uploaded to a dated folder on GameServer. Native
 * graphics mode makes Bitmap encoding and decoding real, so the sizes and bytes of the uploaded
 * images can be checked. ShadowListener keeps only callback codes, which setUp uses to wait for
 * the guest login. Answers collects the uploader's results in the order they arrive. tearDown
 * destroys the game activity that setUp created.
 */
package com.dallalia.sdk.uploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.dallalia.mobile.runtime.AloneActivity;
import com.dallalia.sdk.plugin.AppProtocol;
import com.dallalia.sdk.plugin.DallaliaListenerWrapper;
import com.dallalia.standin.GameServer;
import com.uc108.mobile.library.mcagent.GameStart;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.libpluginuploader.R;
import org.devio.takephoto.CropActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The game scripts' uploads, run from the game activity: the avatar flow and plain files. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {FileUploaderTest.ShadowListener.class})
public class FileUploaderTest {
    @Implements(DallaliaListenerWrapper.class)
    public static class ShadowListener {
        /**
         * Copy-on-write because the SDK adds codes from other threads while setUp scans.
         */
        static final List<Integer> codes = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void nativeOnCallback(int code, String message, String extraData) {
            codes.add(code);
        }
    }

    // Stands in for the scripts' callback: {"success", url, path} or {"failure", message, detail}
    static class Answers implements FileUploader.Callback {
        /**
         * Results arrive from upload threads, so a copy-on-write list lets next read and remove
         * them at the same time.
         */
        final List<String[]> list = new CopyOnWriteArrayList<>();

        public void onFailure(String errorMsg, String exception) {
            list.add(new String[]{"failure", errorMsg, exception});
        }

        public void onSuccess(String url, String path) {
            list.add(new String[]{"success", url, path});
        }

        /**
         * Waits up to about 5 s for a result, then idles the main looper once more. That way the
         * work posted after the callback, such as finishing the activity and dismissing the
         * dialog, has run before the caller asserts. If nothing arrived, remove(0) throws
         * IndexOutOfBoundsException and the test fails.
         */
        String[] next() throws InterruptedException {
            for (int i = 0; i < 500 && list.isEmpty(); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            ShadowLooper.idleMainLooper();
            return list.remove(0);
        }
    }

    private GameServer server;
    private ActivityController<AloneActivity> controller;
    private AloneActivity game;
    private final Answers answers = new Answers();

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
        server.reset();
        // The controller is kept so that tearDown can take the activity through pause, stop and
        // destroy.
        controller = new GameStart(new Intent().putExtra("LaunchPath", "hall")).controller;
        game = controller.get();
        AppProtocol.getInstance().login(1001, AppProtocol.LOGINTYPE.LOGINTYPE_GUEST, new JSONObject("{\"UpdateFromGuest\":0}"));
        for (int i = 0; i < 500 && !ShadowListener.codes.contains(1); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Removes the login code so that it is not counted again.
        assertTrue(ShadowListener.codes.remove(Integer.valueOf(1)));
        // The same game id that folder puts in every expected upload path.
        FileUploader.init("1001");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private static String folder(String path) {
        // The date is the test's own today, so a file uploaded today with path logs is expected
        // under 1001, then the yyyyMMdd date, then logs.
        return "http://upload-dev.example:1505/files/1001/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/" + path + "/";
    }

    private static File picture(File file, int width, int height) throws Exception {
        // A solid blue PNG of the given size, so the crop has a real image to work on.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private AvatarSelecting openAvatarSelecting() {
        // avatarUpload only starts AvatarSelecting. The test builds that activity itself from the
        // started intent.
        new FileUploader(game).avatarUpload(answers);
        Intent intent = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(AvatarSelecting.class, intent).setup().get();
    }

    // Picks the file in the gallery; the crop screen runs and its answer comes back
    private void pickAndCrop(AvatarSelecting avatar, File file) {
        // With read permission granted, the gallery click goes straight to the pick intent instead
        // of a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        avatar.findViewById(R.id.au_photo).performClick();
        Intent pick = shadowOf(avatar).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The gallery's answer is a file Uri for the picked picture.
        shadowOf(avatar).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        crop(avatar);
    }

    private void crop(AvatarSelecting avatar) {
        ShadowActivity.IntentForResult started = shadowOf(avatar).getNextStartedActivityForResult();
        assertEquals(6709, started.requestCode);
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, started.intent).setup().get();
        // CropActivity's result code and intent are passed back with the intent that started it.
        shadowOf(avatar).receiveResult(started.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    private void assertUploadedAvatar(AvatarSelecting avatar) throws Exception {
        // A dialog is showing while the upload runs; afterwards it must be dismissed.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        String[] answer = answers.next();
        assertEquals("success", answer[0]);
        assertTrue(answer[1], answer[1].startsWith(folder("avatar")) && answer[1].endsWith(".jpg"));
        // The path answered is the cropped final file, not the picked one, and its bytes are
        // exactly what the server stored.
        assertEquals(avatar.fileFinal().getAbsolutePath(), answer[2]);
        byte[] stored = server.uploadedFiles.get(answer[1]);
        assertArrayEquals(Files.readAllBytes(avatar.fileFinal().toPath()), stored);
        Bitmap uploaded = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        // The upload is 500 by 500 whatever the source: 1200x800, 600x900 and 300x300 are all used
        // by these tests.
        assertEquals(500, uploaded.getWidth());
        assertEquals(500, uploaded.getHeight());
        assertTrue(avatar.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void galleryPhotoIsCroppedAndUploaded() throws Exception {
        AvatarSelecting avatar = openAvatarSelecting();
        pickAndCrop(avatar, picture(new File(avatar.getCacheDir(), "gallery.png"), 1200, 800));
        assertUploadedAvatar(avatar);
    }

    @Test
    public void cameraPhotoIsCroppedAndUploaded() throws Exception {
        AvatarSelecting avatar = openAvatarSelecting();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        avatar.findViewById(R.id.au_camera).performClick();
        Intent capture = shadowOf(avatar).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera is told to write through a content Uri from the app's file provider.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.dallalia.mobile.fileProvider", output.getAuthority());
        // The camera app writes the photo through the content Uri
        Bitmap photo = Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888);
        try (OutputStream out = avatar.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // No result data is given because the photo already sits at the output Uri.
        shadowOf(avatar).receiveResult(capture, Activity.RESULT_OK, null);
        crop(avatar);
        assertUploadedAvatar(avatar);
    }

    @Test
    public void refusedPermissionShowsItsToast() {
        AvatarSelecting avatar = openAvatarSelecting();
        avatar.findViewById(R.id.au_camera).performClick();
        // No camera permission was granted, so the click requests it instead of starting the
        // camera.
        assertEquals(android.Manifest.permission.CAMERA, shadowOf(avatar).getLastRequestedPermission().requestedPermissions[0]);
        avatar.onRequestPermissionsResult(0, new String[]{android.Manifest.permission.CAMERA}, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals(avatar.getString(R.string.avatar_selecting_denied), ShadowToast.getTextOfLatestToast());
        // The last start is still the permission request: no camera
        assertEquals(android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(avatar).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void failedCropUploadsNothingAndCancelAnswers() throws Exception {
        AvatarSelecting avatar = openAvatarSelecting();
        // A text file the crop cannot decode as an image.
        File notAnImage = new File(avatar.getCacheDir(), "notes.txt");
        Files.write(notAnImage.toPath(), "text".getBytes());
        pickAndCrop(avatar, notAnImage);
        // After a failed crop the screen stays open and the callback has no answer yet.
        assertFalse(avatar.isFinishing());
        assertTrue(answers.list.isEmpty());

        avatar.findViewById(R.id.au_cancel).performClick();
        // Cancel answers failure with the message user cancel and an empty detail, then finishes.
        assertArrayEquals(new String[]{"failure", "user cancel", ""}, answers.next());
        assertTrue(avatar.isFinishing());
        assertTrue(server.uploadedFiles.isEmpty());
    }

    @Test
    public void failedAvatarUploadAnswersFailure() throws Exception {
        // A 500 on the upload-info request ends the avatar flow with HTTP Error, finishes the
        // screen and dismisses the dialog.
        server.failNext("api/CloudFds/GenerateUploadInfo", 500);
        AvatarSelecting avatar = openAvatarSelecting();
        pickAndCrop(avatar, picture(new File(avatar.getCacheDir(), "gallery.png"), 300, 300));
        assertEquals("HTTP Error", answers.next()[1]);
        assertTrue(avatar.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void fileIsStoredUnderTheDatedPath() throws Exception {
        File file = new File(game.getCacheDir(), "game.log");
        Files.write(file.toPath(), "round 1 won".getBytes());
        new FileUploader(game).uploadFile(file.getPath(), "logs", answers);
        String[] answer = answers.next();
        assertEquals("success", answer[0]);
        // The stored name keeps the source's .log extension and sits under today's logs folder.
        assertTrue(answer[1], answer[1].startsWith(folder("logs")) && answer[1].endsWith(".log"));
        assertEquals(file.getAbsolutePath(), answer[2]);
        assertArrayEquals("round 1 won".getBytes(), server.uploadedFiles.get(answer[1]));
    }

    @Test
    public void uploadErrorsReachTheCallback() throws Exception {
        File file = new File(game.getCacheDir(), "game.log");
        Files.write(file.toPath(), "round 1 won".getBytes());
        FileUploader uploader = new FileUploader(game);
        // For a 503 the detail is the HTTP reason phrase, Service Unavailable.
        server.failNext("api/CloudFds/GenerateUploadInfo", 503);
        uploader.uploadFile(file.getPath(), "logs", answers);
        assertArrayEquals(new String[]{"failure", "HTTP Error", "Service Unavailable"}, answers.next());
        // The file is gone when the PUT sends it
        uploader.uploadFile(new File(game.getCacheDir(), "missing.log").getPath(), "logs", answers);
        assertEquals(game.getString(R.string.upload_network_error), answers.next()[1]);
        // The server no longer knows the session
        server.reset();
        uploader.uploadFile(file.getPath(), "logs", answers);
        assertEquals("invalid json", answers.next()[1]);
        // Logged out: no cookie to send
        AppProtocol.getInstance().logout();
        uploader.uploadFile(file.getPath(), "logs", answers);
        assertEquals("upload error", answers.next()[1]);
        // None of the four failing uploads stored a file.
        assertTrue(server.uploadedFiles.isEmpty());
    }
}
