package net.steamcrafted.materialiconlib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for the materialiconlib library (no registry serves it): an image view showing an
 * icon given as a drawable resource.
 */
public class MaterialIconView extends ImageView {

    public MaterialIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes a drawable resource id here, not the library's icon value.
     */
    public void setIcon(int icon) {
        setImageResource(icon);
    }
}
