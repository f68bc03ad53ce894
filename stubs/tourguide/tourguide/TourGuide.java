package tourguide.tourguide;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the TourGuide library (no registry serves it): shows a tooltip's title and
 * description over the activity, by the view it is played on, until cleanUp.
 */
public class TourGuide {

    public enum Technique {
        Click
    }

    private final Activity activity;
    private ToolTip toolTip;
    private TextView toolTipView;

    private TourGuide(Activity activity) {
        this.activity = activity;
    }

    public static TourGuide init(Activity activity) {
        return new TourGuide(activity);
    }

    /**
     * The technique is ignored here.
     */
    public TourGuide with(Technique technique) {
        return this;
    }

    public TourGuide setToolTip(ToolTip toolTip) {
        this.toolTip = toolTip;
        return this;
    }

    public TourGuide playOn(View view) {
        toolTipView = new TextView(activity);
        toolTipView.setText(toolTip.title + "\n" + toolTip.description);
        toolTipView.setTextColor(toolTip.textColor);
        toolTipView.setBackgroundColor(toolTip.backgroundColor);
        toolTipView.setPadding(24, 24, 24, 24);
        int[] location = new int[2];
        view.getLocationInWindow(location);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        params.leftMargin = location[0];
        // The ToolTip's gravity is ignored, and the tooltip sits two view heights above the view,
        // kept on screen. A view at y 500 of height 100 gives topMargin 300.
        params.topMargin = Math.max(0, location[1] - view.getHeight() * 2);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(toolTipView, params);
        if (toolTip.enterAnimation != null) {
            toolTipView.startAnimation(toolTip.enterAnimation);
        }
        return this;
    }

    public void cleanUp() {
        if (toolTipView != null && toolTipView.getParent() != null) {
            ((ViewGroup) toolTipView.getParent()).removeView(toolTipView);
        }
    }
}
