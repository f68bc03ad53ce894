/*
 * Wraps one media player whose life is driven by a small state machine. load creates a player and
 * starts preparing it, and the prepared, completion and error callbacks move the state. play,
 * pause and unload act only from the states they allow. setActivity must come before load, because
 * the data source is resolved through the activity. setupSurfaceTexture must also come first, or
 * the video has no output surface. Every method that touches the state is synchronized, so the
 * player's callbacks and the AR screen's calls never interleave.
 */
package com.telvato.marko.app.CloudRecognition;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;

/**
 * Plays a content's video on the AR view: a media player drawing into the renderer's surface
 * texture, with the state the AR screen asks about.
 */
public class VideoPlayerHelper implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    public enum MEDIA_STATE {
        REACHED_END, PAUSED, STOPPED, PLAYING, READY, NOT_READY, ERROR
    }

    private MediaPlayer mediaPlayer;
    /**
     * Starts NOT_READY, and play refuses to act until onPrepared moves the state to READY.
     */
    private MEDIA_STATE state = MEDIA_STATE.NOT_READY;
    private Activity activity;
    private SurfaceTexture surfaceTexture;
    /**
     * Stored by load and read in onPrepared, because the player can only start once the background
     * preparation ends.
     */
    private boolean playOnLoad;
    private int seekOnLoad;

    /** Whether the url is streamed (a web page of a video service) rather than a media file. */
    public static boolean isStreaming(String url) {
        String path = url.toLowerCase();
        // Lowercasing makes both checks ignore case, and the http prefix also covers https. For
        // example, an https url ending in .MP4 counts as a file, while an http url ending in a
        // page path counts as streamed.
        return path.startsWith("http") && !(path.endsWith(".mp4") || path.endsWith(".mp3") || path.endsWith(".m4v"));
    }

    public boolean init() {
        state = MEDIA_STATE.NOT_READY;
        return true;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /** The texture the video is drawn into; set on the GL thread. */
    public void setupSurfaceTexture(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }

    public synchronized boolean load(String path, boolean playImmediately, int seekPosition) {
        // Releases any earlier player first, so at most one player is held and the state starts
        // again at NOT_READY.
        unload();
        playOnLoad = playImmediately;
        seekOnLoad = seekPosition;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            mediaPlayer.setDataSource(activity, android.net.Uri.parse(path));
            // Without a texture set beforehand, the player gets no output surface.
            if (surfaceTexture != null) {
                mediaPlayer.setSurface(new Surface(surfaceTexture));
            }
            mediaPlayer.prepareAsync();
            // True only means preparation has started; the state stays NOT_READY until onPrepared
            // runs.
            return true;
        } catch (IOException | RuntimeException e) {
            // A bad path or a failing setDataSource lands here: the caller gets false, and
            // getStatus reports ERROR.
            state = MEDIA_STATE.ERROR;
            return false;
        }
    }

    @Override
    public synchronized void onPrepared(MediaPlayer mp) {
        state = MEDIA_STATE.READY;
        if (playOnLoad) {
            // Passes the stored seek position; a negative value leaves the player at its start.
            play(false, seekOnLoad);
        }
    }

    @Override
    public synchronized void onCompletion(MediaPlayer mp) {
        state = MEDIA_STATE.REACHED_END;
    }

    @Override
    public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
        state = MEDIA_STATE.ERROR;
        // Returning true marks the error as handled, so the player does not also report
        // completion.
        return true;
    }

    public synchronized MEDIA_STATE getStatus() {
        return state;
    }

    public synchronized int getCurrentPosition() {
        // Returns 0 in the states where the player cannot answer.
        return mediaPlayer != null && state != MEDIA_STATE.NOT_READY && state != MEDIA_STATE.ERROR
                ? mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * Plays on the AR view from seekPosition (milliseconds; negative keeps the position). Full
     * screen playback goes through FullscreenPlayback, so fullScreen is not used here.
     */
    public synchronized boolean play(boolean fullScreen, int seekPosition) {
        // Play is allowed from READY, PAUSED, REACHED_END and PLAYING. After REACHED_END, a
        // seekPosition of 0 starts the clip again.
        if (mediaPlayer == null || state == MEDIA_STATE.NOT_READY || state == MEDIA_STATE.ERROR) {
            return false;
        }
        if (seekPosition >= 0) {
            mediaPlayer.seekTo(seekPosition);
        }
        mediaPlayer.start();
        state = MEDIA_STATE.PLAYING;
        return true;
    }

    public synchronized boolean pause() {
        // Only a playing video can be paused; from any other state nothing changes and false is
        // returned.
        if (state != MEDIA_STATE.PLAYING) {
            return false;
        }
        mediaPlayer.pause();
        state = MEDIA_STATE.PAUSED;
        return true;
    }

    public synchronized boolean unload() {
        // Works when no player is loaded, and always leaves the state NOT_READY, which is why load
        // calls it first.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        state = MEDIA_STATE.NOT_READY;
        return true;
    }
}
