/*
 * Builds a full-screen VideoView in code, anchors playback controls to it and starts playing at
 * once. The path goes through MyWebViewActivity.localUrl, which reads this activity's own
 * demo_mode extra.
 */
package com.telvato.marko;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video of the "url_video" extra, with playback controls. In demo mode a path starting
 * with "/" is a file of the demo project's folder.
 */
public class VideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoURI(Uri.parse(MyWebViewActivity.localUrl(this, getIntent().getStringExtra("url_video"))));
        videoView.start();
    }
}
