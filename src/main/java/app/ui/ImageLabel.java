package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.TextView;

/**
 * The word shown beside or under a button that shows only an image. The button is the view that
 * android:labelFor names, looked up from the label's parent outwards, so a list row finds its
 * own. Before each draw the label takes the button's visibility and enabled state: it shows only
 * while the button shows and greys out with it. The label itself takes no taps.
 */
public class ImageLabel extends TextView {

    private View button;

    private final ViewTreeObserver.OnPreDrawListener follower = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            if (button == null) {
                button = findButton();
            }
            if (button == null) {
                return true;
            }
            if (isEnabled() != button.isEnabled()) {
                setEnabled(button.isEnabled());
            }
            if (getVisibility() == button.getVisibility()) {
                return true;
            }
            // A new visibility changes the layout, so this frame is dropped and drawn again.
            setVisibility(button.getVisibility());
            return false;
        }
    };

    public ImageLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(follower);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(follower);
        super.onDetachedFromWindow();
    }

    /** The nearest view with the labelFor id, searched from the parent outwards; null if none. */
    private View findButton() {
        for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
            View found = ((View) parent).findViewById(getLabelFor());
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
