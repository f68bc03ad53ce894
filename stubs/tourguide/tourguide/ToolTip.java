package tourguide.tourguide;

import android.view.animation.Animation;

/**
 * Stand-in for the TourGuide library (no registry serves it): what a tooltip shows and how.
 */
public class ToolTip {
    /**
     * Unset fields stay null or zero here, whereas the TourGuide ToolTip starts them with
     * defaults.
     */
    String title;
    String description;
    int textColor;
    int backgroundColor;
    int gravity;
    Animation enterAnimation;

    public ToolTip setTitle(String title) {
        this.title = title;
        return this;
    }

    public ToolTip setDescription(String description) {
        this.description = description;
        return this;
    }

    public ToolTip setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public ToolTip setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public ToolTip setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public ToolTip setEnterAnimation(Animation enterAnimation) {
        this.enterAnimation = enterAnimation;
        return this;
    }
}
