package com.privelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.privelia.android.fragments.GuideVideoFragment;
import com.privelia.android.fragments.LoginVideoFragment;
import com.privelia.android.utils.ConnectionManager;
import com.privelia.android.utils.SettingsManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashActivityTest extends AppTestCase {

    private static Fragment shown(SplashActivity splash) {
        return splash.getSupportFragmentManager().findFragmentById(R.id.splash_container);
    }

    @Test
    public void aNewUserSignsInFromTheIntroAndLandsInTheChooser() throws Exception {
        System.setProperty("stubs.facebook.token", "token-dora");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(shown(splash) instanceof GuideVideoFragment);

        splash.findViewById(R.id.ok_got_it).performClick();
        await(() -> shown(splash) instanceof LoginVideoFragment);
        splash.findViewById(R.id.login_button).performClick();
        Activity routed = next(splash);

        assertEquals(ChooseGroupActivity.class, routed.getClass());
        assertTrue(splash.isFinishing());
        assertFalse(SettingsManager.getInstance().getCurrentUserServerId().isEmpty());
        assertEquals("100004", SettingsManager.getInstance().getCurrentUserFacebookId());
        assertFalse(ConnectionManager.getInstance().getAccessToken().equals("token-dora"));
    }

    @Test
    public void watchAgainGoesBackFromLoginToTheIntro() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.showLoginFragment();
        await(() -> shown(splash) instanceof LoginVideoFragment);

        splash.findViewById(R.id.watch_again).performClick();
        await(() -> shown(splash) instanceof GuideVideoFragment);
    }
}
