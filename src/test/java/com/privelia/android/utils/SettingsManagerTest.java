package com.privelia.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

    @Test
    public void defaultsAreWhatCallersExpect() {
        SettingsManager settings = SettingsManager.getInstance();
        assertEquals("", settings.getCurrentGroup());
        assertEquals("", settings.getCurrentUserServerId());
        assertEquals(-1, settings.getCurrentTab());
        assertTrue(settings.isFirstLike());
        assertFalse(settings.hasMadeFirstHello());
        assertEquals(Constants.BASE_API_URL, settings.getBaseURL());
    }

    @Test
    public void oneTimeFlagsFlipOnceSet() {
        SettingsManager settings = SettingsManager.getInstance();
        settings.setFirstLike();
        settings.setFirstHello();
        assertFalse(settings.isFirstLike());
        assertTrue(settings.hasMadeFirstHello());
        settings.clear();
        assertTrue(settings.isFirstLike());
    }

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
