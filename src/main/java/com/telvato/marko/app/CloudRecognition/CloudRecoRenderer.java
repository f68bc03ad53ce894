/*
 * The fragment feeds this class through setters: the texture vectors, the map from content id to
 * texture index, the current target and step, and the video helper. track and onDrawFrame read
 * them on the GL thread. Each frame clears the screen, passes the engine's state to track and then
 * draws only while a target is tracked and renderAugmentation is on. GL objects (programs,
 * textures and the video surface) are made on the GL thread in onSurfaceCreated, createGlTextures
 * and prepareSurfaceTexture.
 */
package com.telvato.marko.app.CloudRecognition;

import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.qualcomm.vuforia.State;
import com.qualcomm.vuforia.Trackable;
import com.qualcomm.vuforia.Vuforia;
import com.telvato.marko.SampleApplication.SampleApplicationSession;
import com.telvato.marko.classes.Contents;
import com.telvato.marko.classes.Steps;
import com.telvato.marko.classes.Targets;
import com.telvato.marko.utils.Texture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the current step's contents on the tracked target, each at its transform with its
 * texture (the loading texture until its file is there; a video with its state texture or its
 * frames). Each frame it also reads what the camera tracks: a dataset target of an offline
 * project goes to detectOfflineTarget, a cloud target stops the finder, and a target lost shows the
 * tap-to-scan hint again. The camera sees the target face on, filling the view, so the same placement
 * tells what a tap hits.
 */
public class CloudRecoRenderer implements GLSurfaceView.Renderer {

    /**
     * The shared vertex shader passes positions through unchanged because drawQuad already
     * computes them in clip space. The two fragment shaders differ only in sampler type: 2D for
     * images and external OES for the video's SurfaceTexture.
     */
    private static final String VERTEX_SHADER = "attribute vec4 position; attribute vec2 texCoord; varying vec2 uv;"
            + " void main() { gl_Position = position; uv = texCoord; }";
    private static final String FRAGMENT_SHADER = "precision mediump float; varying vec2 uv; uniform sampler2D tex;"
            + " void main() { gl_FragColor = texture2D(tex, uv); }";
    private static final String VIDEO_FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float; varying vec2 uv; uniform samplerExternalOES tex;"
            + " void main() { gl_FragColor = texture2D(tex, uv); }";

    /**
     * true while the previous frame had a trackable. track writes it on the GL thread, and
     * getContentTapped reads it.
     */
    public boolean targetized;
    /**
     * When false, tracking still runs every frame but nothing is drawn.
     */
    public boolean renderAugmentation;
    /**
     * Chooses in track between detectOfflineTarget and stopFinderIfStarted.
     */
    public boolean isOfflineProject;

    private final CloudRecoFragment fragment;
    /**
     * Indexed by the values of hashTextures, and setTextures may replace the whole vector.
     */
    private Vector<Texture> textures = new Vector<Texture>();
    /**
     * Indexed by the fragment's LOADING and VIDEO_ texture constants, and standardTexture gives
     * null for an index outside it.
     */
    private Vector<Texture> standardTextures = new Vector<Texture>();
    /**
     * Maps a content's decoded id to its index in textures; an absent key means its texture has
     * not arrived yet.
     */
    private Hashtable<Integer, Integer> hashTextures = new Hashtable<Integer, Integer>();
    private Targets target;
    private Steps step;
    private VideoPlayerHelper videoPlayerHelper;
    /**
     * Created once by prepareSurfaceTexture and reused for every video.
     */
    private SurfaceTexture videoSurface;
    private int videoTexture;
    private int program;
    private int videoProgram;
    /**
     * The trackable's name in the previous frame, compared so that detectOfflineTarget fires once
     * per newly seen target instead of every frame.
     */
    private String trackedName;

    /** Draws for the fragment; the session's frames reach it through Vuforia.begin. */
    public CloudRecoRenderer(SampleApplicationSession session, CloudRecoFragment fragment) {
        this.fragment = fragment;
    }

    public void setTextures(Vector<Texture> textures) {
        this.textures = textures;
    }

    public void setStandardTextures(Vector<Texture> standardTextures) {
        this.standardTextures = standardTextures;
    }

    public void setHashTextures(Hashtable<Integer, Integer> hashTextures) {
        this.hashTextures = hashTextures;
    }

    public void setTarget(Targets target) {
        this.target = target;
    }

    public void setStep(Steps step) {
        this.step = step;
    }

    public void setVideoPlayerHelper(VideoPlayerHelper videoPlayerHelper) {
        this.videoPlayerHelper = videoPlayerHelper;
    }

    /** Loads a content's video (file or url) into the helper, to play at once or not. */
    public void requestLoad(String path, int seekPosition, boolean playImmediately) {
        if (videoPlayerHelper != null) {
            // Does nothing until a helper is set. Note the helper takes playImmediately before
            // seekPosition.
            videoPlayerHelper.load(path, playImmediately, seekPosition);
        }
    }

    /** Makes the texture the video helper draws its frames into. GL thread. */
    public void prepareSurfaceTexture() {
        // The null check on videoSurface makes this run once, and later calls keep the same
        // texture and surface.
        if (videoPlayerHelper != null && videoSurface == null) {
            int[] name = new int[1];
            GLES20.glGenTextures(1, name, 0);
            videoTexture = name[0];
            // Bound as external OES, the texture target a SurfaceTexture writes into.
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTexture);
            videoSurface = new SurfaceTexture(videoTexture);
            videoPlayerHelper.setupSurfaceTexture(videoSurface);
        }
    }

    /**
     * Makes a GL texture of every loaded texture that has none yet. GL thread; the fragment's
     * loaders add to the same vectors meanwhile, so each is walked under its own lock.
     */
    public void createGlTextures() {
        for (Vector<Texture> list : java.util.Arrays.asList(textures, standardTextures)) {
            synchronized (list) {
                for (Texture t : list) {
                    // An mTextureID[0] of 0 marks a texture with no GL name yet, since
                    // glGenTextures never returns 0, so repeated calls skip the ones already
                    // uploaded.
                    if (t != null && t.mTextureID[0] == 0) {
                        GLES20.glGenTextures(1, t.mTextureID, 0);
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t.mTextureID[0]);
                        // A linear min filter needs no mipmaps, which matters because only level 0
                        // is uploaded.
                        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                        // mData must hold mWidth × mHeight × 4 bytes of RGBA, for example 256 ×
                        // 256 × 4 = 262144 bytes.
                        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, t.mWidth, t.mHeight, 0,
                                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, t.mData);
                    }
                }
            }
        }
    }

    /** The view changed size: placement follows it from the next frame on. */
    public void resetVbMesh() {
        // Uses the fragment view's size, or 0 × 0 while it has no view.
        GLES20.glViewport(0, 0, viewWidth(), viewHeight());
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Both programs are built on every surface creation, because a new EGL context has none of
        // the old ones.
        program = buildProgram(FRAGMENT_SHADER);
        videoProgram = buildProgram(VIDEO_FRAGMENT_SHADER);
        createGlTextures();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // track runs every frame even when nothing is drawn, so gaining or losing the target still
        // reaches the fragment.
        track(Vuforia.begin());
        if (!targetized || !renderAugmentation || step == null || target == null) {
            return;
        }
        if (videoSurface != null) {
            // updateTexImage latches the newest video frame into videoTexture, and it has to run
            // on the thread of the context that owns that texture, which is this one.
            videoSurface.updateTexImage();
        }
        for (Contents content : step.getContents()) {
            RectF r = screenRect(content);
            // A playing video draws its live frames in place of its texture and skips the state
            // icon.
            if (content.isVideo() && videoPlayerHelper != null
                    && videoPlayerHelper.getStatus() == VideoPlayerHelper.MEDIA_STATE.PLAYING) {
                drawQuad(videoProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTexture, r);
                continue;
            }
            // Ids are strings read by Integer.decode, so "12" and "0x0C" both give 12, and a
            // non-numeric id throws NumberFormatException.
            Integer index = hashTextures.get(Integer.decode(content.getId()));
            // A content with no entry yet shows the loading texture, and if that texture is absent
            // too, nothing is drawn for it.
            Texture texture = index != null ? textures.get(index) : standardTexture(CloudRecoFragment.LOADING_TEXTURE);
            if (texture != null) {
                drawQuad(program, GLES20.GL_TEXTURE_2D, texture.mTextureID[0], r);
            }
            if (content.isVideo() && videoPlayerHelper != null) {
                // videoStateTexture gives -1 for PLAYING, and standardTexture turns that into
                // null, so no icon is drawn.
                Texture state = standardTexture(videoStateTexture(videoPlayerHelper.getStatus()));
                if (state != null) {
                    // The icon is a square centered on the rectangle with a side of half its
                    // shorter side. For a 400 × 200 rectangle the side is 100, spanning 50 either
                    // way of the center.
                    float side = Math.min(r.width(), r.height()) / 2;
                    drawQuad(program, GLES20.GL_TEXTURE_2D, state.mTextureID[0], new RectF(r.centerX() - side / 2,
                            r.centerY() - side / 2, r.centerX() + side / 2, r.centerY() + side / 2));
                }
            }
        }
    }

    /**
     * What the camera tracks in this frame decides the screen's state; called each frame before
     * drawing.
     */
    void track(State state) {
        if (state.getNumTrackableResults() == 0) {
            // targetized is cleared here, so the tap-to-scan hint and the UI-thread targetLost
            // happen only on the first frame without a trackable.
            if (targetized) {
                targetized = false;
                fragment.showTapToScan();
                trackedName = null;
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.targetLost();
                    }
                });
            }
            return;
        }
        // Only the first result is used when several trackables are tracked at once.
        Trackable trackable = state.getTrackable(0);
        fragment.hideTapToScan();
        if (isOfflineProject) {
            // Called when the name differs from the previous frame's, which includes the first
            // frame after a loss because trackedName was set to null.
            if (!trackable.getName().equals(trackedName)) {
                fragment.detectOfflineTarget(trackable.getName());
            }
        } else {
            // Called on every frame in which a cloud target is tracked.
            fragment.stopFinderIfStarted();
        }
        trackedName = trackable.getName();
        targetized = true;
    }

    /** The content drawn at the point x, y of the view, or null. */
    public Contents getContentTapped(float x, float y) {
        // Taps count only while a target is tracked. They go through the same screenRect as
        // drawing, so a hit matches what is drawn.
        if (!targetized || step == null || target == null) {
            return null;
        }
        for (Contents content : step.getContents()) {
            if (screenRect(content).contains(x, y)) {
                return content;
            }
        }
        return null;
    }

    /** Where the content lies on the view: its transform on the target, the target fit in the view. */
    private RectF screenRect(Contents content) {
        // Sizes and transforms are strings parsed on every call, and a non-numeric one throws
        // NumberFormatException.
        float targetWidth = Float.parseFloat(target.getWidth());
        float targetHeight = Float.parseFloat(target.getHeight());
        // The target is fit into the view with its aspect kept and then centered. A 1080 × 1920
        // view and a 200 × 100 target give scale min(5.4, 19.2) = 5.4, left 0 and top (1920 − 540)
        // / 2 = 690.
        float scale = Math.min(viewWidth() / targetWidth, viewHeight() / targetHeight);
        float left = (viewWidth() - targetWidth * scale) / 2;
        float top = (viewHeight() - targetHeight * scale) / 2;
        float x = Float.parseFloat(content.getTransform().getTranslation().getX());
        float y = Float.parseFloat(content.getTransform().getTranslation().getY());
        // Translation is the content's top-left corner and scale its size, both in target units.
        // With the numbers above, translation (20, 10) and scale (50, 30) give left 108, top 744,
        // right 378 and bottom 906.
        return new RectF(left + x * scale, top + y * scale,
                left + (x + Float.parseFloat(content.getTransform().getScale().getX())) * scale,
                top + (y + Float.parseFloat(content.getTransform().getScale().getY())) * scale);
    }

    private int viewWidth() {
        View view = fragment.getView();
        // 0 before the fragment's view exists or after it is destroyed.
        return view != null ? view.getWidth() : 0;
    }

    private int viewHeight() {
        View view = fragment.getView();
        return view != null ? view.getHeight() : 0;
    }

    private Texture standardTexture(int index) {
        // An index out of range, including -1, gives null instead of throwing.
        return index >= 0 && index < standardTextures.size() ? standardTextures.get(index) : null;
    }

    private static int videoStateTexture(VideoPlayerHelper.MEDIA_STATE state) {
        switch (state) {
            case ERROR:
                return CloudRecoFragment.VIDEO_ERROR_TEXTURE;
            case NOT_READY:
                return CloudRecoFragment.VIDEO_BUSY_TEXTURE;
            case PLAYING:
                return -1;
            default:
                // All remaining states show the play icon.
                return CloudRecoFragment.VIDEO_PLAY_TEXTURE;
        }
    }

    private void drawQuad(int program, int textureType, int texture, RectF r) {
        float w = viewWidth();
        float h = viewHeight();
        // Converts pixels to clip space: x maps 0..w to −1..1, and y is flipped because pixel rows
        // grow downward. With w = 1080, a left of 108 gives −0.8; with h = 1920, a top of 744
        // gives 1 − 0.775 = 0.225.
        float l = r.left / w * 2 - 1, rt = r.right / w * 2 - 1, t = 1 - r.top / h * 2, b = 1 - r.bottom / h * 2;
        // The corners go bottom-left, bottom-right, top-left, top-right, which a triangle strip
        // draws as two triangles covering the rectangle.
        FloatBuffer vertices = floats(l, b, rt, b, l, t, rt, t);
        // v is 0 at the top, so an image uploaded with its first row at v = 0 appears upright.
        FloatBuffer uv = floats(0, 1, 1, 1, 0, 0, 1, 0);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureType, texture);
        // Locations are looked up on each draw, and both programs share the vertex shader, so both
        // names exist in either program.
        int position = GLES20.glGetAttribLocation(program, "position");
        int texCoord = GLES20.glGetAttribLocation(program, "texCoord");
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, uv);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private static FloatBuffer floats(float... values) {
        // A direct buffer in native byte order, as glVertexAttribPointer reads it, at 4 bytes per
        // float, so 8 values take 32 bytes. rewind sets the read position back to 0 after the put.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).rewind();
        return buffer;
    }

    private static int buildProgram(String fragmentShader) {
        int program = GLES20.glCreateProgram();
        // Each call compiles a fresh vertex shader, so the two programs do not share shader
        // objects.
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
