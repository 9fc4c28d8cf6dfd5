/*
 * Sets the three group-visibility flags on the shared SettingsManager and checks that getGroupMix
 * joins the enabled ones with commas (female and mixed give "female,mixed") and gives an empty
 * string when all three are off.
 */
package com.privelia.android.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

    @Test
    public void groupMixFollowsTheThreeFlags() {
        SettingsManager settings = SettingsManager.getInstance();
        settings.setCanSeeMaleGroups(false);
        settings.setCanSeeFemaleGroups(true);
        settings.setCanSeeMixedGroups(true);
        assertEquals("female,mixed", settings.getGroupMix());
        settings.setCanSeeFemaleGroups(false);
        settings.setCanSeeMixedGroups(false);
        assertEquals("", settings.getGroupMix());
    }
}
