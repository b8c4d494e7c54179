/*
 * Shows a full-screen dialog that plays the launch video from a raw resource and reports its
 * prepared, error and completion events to an IBrandingShow listener. AppActivity starts the
 * engine from the completion event. The video is chosen by screen orientation, and back presses
 * are ignored so the video cannot be skipped.
 */
package com.uc108.mobile.runtime;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.widget.VideoView;

import com.uc108.mobile.libmcruntimebase.R;

/**
 * 启动视频Dialog
 */
public class BrandingDialog extends Dialog {

    private static String TAG = "BrandingDialog";

    private VideoView mVideoView;

    BrandingDialog(final Activity context, final IBrandingShow listener) {
        super(context, R.style.Fullscreen);

        setContentView(R.layout.branding_dialog);// 加载布局

        mVideoView = findViewById(R.id.videoView);

        // AppActivity checks getVideoURI for null before it builds this dialog.
        mVideoView.setVideoURI(getVideoURI(context));

        mVideoView.requestFocus();

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                Log.d(TAG, "onPrepared(MediaPlayer mediaPlayer)");
                // The listener is told first. Playback then starts only if the dialog is showing
                // and not yet playing, which covers show having been called before the media was
                // prepared.
                listener.onMediaPrepared(mVideoView);
                //判断Dialog是否已经弹出，且视频没有播放，那么就播放视频
                if (BrandingDialog.this.isShowing()
                        && !mediaPlayer.isPlaying())
                    mediaPlayer.start();
            }
        });

        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Log.d(TAG, "onError(what:" + what + ",extra:" + extra + ")");
                listener.onBrandingError(mVideoView);
                return true;//防止系统弹出对话框
            }
        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Log.d(TAG, "onCompletion(MediaPlayer mediaPlayer)");
                listener.onBrandingCompletion(mVideoView);
            }
        });

        setOwnerActivity(context);
    }

    @Override
    public void show() {
        super.show();
        // start is also called here, so playback begins at whichever comes last: the showing of
        // the dialog or the end of preparation.
        mVideoView.start();
    }

    @Override
    public void dismiss() {
        // Playback is stopped before the window goes away.
        mVideoView.stopPlayback();
        super.dismiss();
    }

    //防止返回键取消Dialog
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
    }

    static Uri getVideoURI(Activity context) {
        // Portrait picks branding_portrait and any other orientation picks branding; the part
        // before the first dot becomes the raw resource name.
        int orientation = context.getResources().getConfiguration().orientation;
        String urlSplash = (orientation == Configuration.ORIENTATION_PORTRAIT)
                ? "branding_portrait.mp4" : "branding.mp4";

        int videoResId = context.getResources().getIdentifier(
                urlSplash.split("\\.")[0], "raw", context.getPackageName());
        // getIdentifier returns 0 when no such resource exists, and the null result tells
        // AppActivity to skip the video.
        if (videoResId == 0) {
            return null;
        }
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + videoResId);
    }
}
