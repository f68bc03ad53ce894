package com.telvato.marko;

/**
 * Plays the video of the "url_video" extra: the "what is" and "how to" videos of the project
 * list.
 */
public class VideoPlayerActivity extends VideoActivity {
}
