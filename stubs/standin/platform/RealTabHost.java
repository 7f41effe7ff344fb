// Stand-in for the platform's own TabHost: Robolectric's built-in shadow keeps the tabs in a list
// and never adds their indicators to the TabWidget, which a phone does.
package standin.platform;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Replaces Robolectric's TabHost shadow with one that implements nothing of its own, so TabHost runs the
 * framework's code as on a phone (tabs added to the TabWidget, getTabWidget from setup()).
 * Use it with {@code @Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})}.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** Likewise for the tab specs, whose indicators the framework's TabHost builds itself. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
