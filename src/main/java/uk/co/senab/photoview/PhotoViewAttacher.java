/*
 * One Matrix holds the current zoom and pan. Pinch, double tap and scroll each change it and then
 * call update. update copies the matrix's scale and translation onto the target's view properties,
 * and lays out every overlay image and label at its Transform rectangle mapped by the same matrix.
 * images, transforms and labels are read by the same index, so they must stay the same length and
 * order.
 */
package uk.co.senab.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Zoom (pinch, double tap) and pan of a target image, with the overlay images placed on it by
 * their Transforms and their labels moved and scaled along. The target lies at the top left of
 * their common parent; it is zoomed through its own drawing transform, so its size stays.
 */
public class PhotoViewAttacher implements View.OnTouchListener {

    /**
     * A double tap from a scale of 1 or less zooms to this scale; a double tap above 1 goes back
     * to 1.
     */
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final ImageView target;
    private final ArrayList<ImageView> images;
    private final ArrayList<Transform> transforms;
    private final ArrayList<TextView> labels;
    private final boolean showLabels;
    private final Matrix matrix = new Matrix();
    private final int targetWidth;
    private final int targetHeight;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public PhotoViewAttacher(ImageView target, ArrayList<ImageView> images, ArrayList<Transform> transforms,
                             ArrayList<TextView> labels, boolean showLabels) {
        this.target = target;
        this.images = images;
        this.transforms = transforms;
        this.labels = labels;
        this.showLabels = showLabels;
        // The sizes are read once, at construction. If the target has not been laid out yet they
        // are 0, and place computes the far margins of sized overlays from them.
        targetWidth = target.getWidth();
        targetHeight = target.getHeight();
        scaleDetector = new ScaleGestureDetector(target.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector gives the change since its last event, so multiplying by the
                // current scale gives the new absolute scale. Example: current 1.5, factor 1.1, so
                // zoomTo(1.65).
                zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(target.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoomTo(getScale() > 1f ? 1f : DOUBLE_TAP_SCALE, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX and distanceY are the last position minus the new one, so negating
                // them pans with the finger.
                matrix.postTranslate(-distanceX, -distanceY);
                update();
                return true;
            }
        });
        // The attacher takes over the target's touch listener. The update right after applies the
        // identity matrix, so the overlays are placed before any gesture.
        target.setOnTouchListener(this);
        update();
    }

    public float getScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        // Only the X scale is read. Every zoom scales x and y by the same factor, so the two stay
        // equal.
        return values[Matrix.MSCALE_X];
    }

    /** Zooms to scale (1 is the target's own size) around the point x, y of the parent. */
    public void zoomTo(float scale, float focalX, float focalY) {
        // postScale multiplies the current scale, so the factor is the asked scale over the
        // current one. Example: current 2, asked 1, gives 0.5 around the focus point, which stays
        // fixed on screen.
        float factor = scale / getScale();
        matrix.postScale(factor, factor, focalX, focalY);
        update();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        MotionEvent inParent = MotionEvent.obtain(event); // the target's own points move as it zooms
        // v.getMatrix() is the view's own scale and translation, so applying it turns the
        // view-local point into parent coordinates, the space the matrix works in.
        inParent.transform(v.getMatrix());
        scaleDetector.onTouchEvent(inParent);
        gestureDetector.onTouchEvent(inParent);
        // The copy was obtained here and is recycled here; the original event is left untouched.
        inParent.recycle();
        return true;
    }

    private void update() {
        float[] values = new float[9];
        matrix.getValues(values);
        // A pivot at 0,0 makes the view's scaling run from its top left, matching the matrix,
        // whose origin is the parent's top left where the target lies.
        target.setPivotX(0);
        target.setPivotY(0);
        target.setScaleX(values[Matrix.MSCALE_X]);
        target.setScaleY(values[Matrix.MSCALE_Y]);
        target.setTranslationX(values[Matrix.MTRANS_X]);
        target.setTranslationY(values[Matrix.MTRANS_Y]);
        for (int i = 0; i < images.size(); i++) {
            Transform t = transforms.get(i);
            // A Transform's translateX and translateY give the overlay's top left, and its scaleX
            // and scaleY its width and height, in unzoomed target pixels.
            place(images.get(i), new RectF(t.translateX, t.translateY, t.translateX + t.scaleX, t.translateY + t.scaleY), true);
            if (showLabels) {
                // A label gets a rectangle of no size at its image's bottom-left corner, so it is
                // moved there, just below the image, and keeps its own size.
                place(labels.get(i), new RectF(t.translateX, t.translateY + t.scaleY, t.translateX, t.translateY + t.scaleY), false);
            }
        }
    }

    /**
     * Moves the view to where the matrix maps its rect; sized too, or only moved (labels). The far
     * margins let a sized view run past the target's edges without being shrunk.
     */
    private void place(View view, RectF rect, boolean sized) {
        matrix.mapRect(rect);
        // Example: scale 2 with translation 10,0 maps the rect 50,40,150,90 to 110,80,310,180,
        // giving a 200 by 100 view with left margin 110 and top margin 80.
        int left = Math.round(rect.left), top = Math.round(rect.top);
        int right = Math.round(rect.right), bottom = Math.round(rect.bottom);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                sized ? right - left : ViewGroup.LayoutParams.WRAP_CONTENT,
                sized ? bottom - top : ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = left;
        params.topMargin = top;
        if (sized) {
            // The margins turn negative when the mapped rect extends beyond the target's size read
            // at construction.
            params.rightMargin = targetWidth - right;
            params.bottomMargin = targetHeight - bottom;
        }
        view.setLayoutParams(params);
    }
}
