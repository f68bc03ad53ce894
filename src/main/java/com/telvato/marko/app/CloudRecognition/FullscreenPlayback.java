/*
 * Shows one video on a bare surface that fills the screen, set up entirely from the launching
 * intent's extras. onCreate builds the surface and starts preparing the player in the background.
 * Once the player is prepared, onPrepared seeks and may start playback. surfaceCreated attaches
 * the display once the surface exists, and onDestroy releases the player.
 */
package com.telvato.marko.app.CloudRecognition;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Plays the "movieName" video full screen in the "requestedOrientation", from
 * "currentSeekPosition", at once when "shouldPlayImmediately". In demo mode the movie is an asset.
 */
public class FullscreenPlayback extends Activity implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener {

    private MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to landscape when the caller passes no orientation.
        setRequestedOrientation(getIntent().getIntExtra("requestedOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
        SurfaceView surface = new SurfaceView(this);
        setContentView(surface);
        // The display is attached only in surfaceCreated, because the holder's surface does not
        // exist yet at this point.
        surface.getHolder().addCallback(this);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        String movie = getIntent().getStringExtra("movieName");
        try {
            if (getIntent().getBooleanExtra("demo_mode", false)) {
                AssetFileDescriptor fd = getAssets().openFd(movie);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } else {
                mediaPlayer.setDataSource(movie);
            }
            // Preparation runs in the background, so it may finish before or after the surface
            // appears; nothing plays until onPrepared.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A source that cannot be opened closes the screen instead of leaving it empty.
            finish();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Seeks even when playback does not start, so a paused video shows the frame at the passed
        // position; a missing extra means the start.
        mp.seekTo(getIntent().getIntExtra("currentSeekPosition", 0));
        if (getIntent().getBooleanExtra("shouldPlayImmediately", false)) {
            mp.start();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is released here, and the activity does not touch it afterwards.
        mediaPlayer.release();
    }
}
