package com.privelia.android.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost and its TabSpec run their own code under Robolectric (set in
 * robolectric.properties). Robolectric's ShadowTabHost keeps tabs in a list of its own, so
 * FragmentTabHost (HomeFragment's tabs) would never add a tab indicator or a tab's fragment.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
