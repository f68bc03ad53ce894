package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for the fancybuttons library (no registry serves it): a plain button.
 */
public class FancyButton extends Button {

    public FancyButton(Context context, AttributeSet attrs) {
        // The library's own attributes have no effect here.
        super(context, attrs);
    }
}
