// Host setting, not app code: Robolectric's built-in TabHost shadow keeps tab indicators on the TabHost instead of
// its TabWidget, unlike a phone. Registered in robolectric.properties, this empty shadow lets the framework's own
// TabHost run, as on a phone.
package stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
