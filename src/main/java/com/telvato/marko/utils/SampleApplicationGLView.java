/*
 * A GLSurfaceView set up for OpenGL ES 2.0. init must run before a renderer is set. It chooses an
 * 8-bit RGBA config with alpha for a translucent surface, or RGB565 with no alpha otherwise, each
 * with the given depth and stencil bits.
 */
package com.telvato.marko.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

/**
 * The OpenGL ES 2.0 view the AR contents are drawn in.
 */
public class SampleApplicationGLView extends GLSurfaceView {

    public SampleApplicationGLView(Context context) {
        super(context);
    }

    public void init(boolean translucent, int depth, int stencil) {
        if (translucent) {
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        setEGLContextClientVersion(2);
        if (translucent) {
            setEGLConfigChooser(8, 8, 8, 8, depth, stencil);
        } else {
            setEGLConfigChooser(5, 6, 5, 0, depth, stencil);
        }
    }
}
