/*
 * Tests SplashActivity's path from the intro video through Facebook login. The stubbed Facebook
 * layer picks its user from the stubs.facebook.token system property, set before the login starts.
 * The tests cover a new user routed into ChooseGroupActivity, the watch-again link back to the
 * intro, and a profile whose birthday has only a year, which holds the user at the login screen
 * with no server account.
 */
package com.privelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.Session;

import com.privelia.android.fragments.GuideVideoFragment;
import com.privelia.android.fragments.LoginVideoFragment;
import com.privelia.android.utils.ConnectionManager;
import com.privelia.android.utils.SettingsManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashActivityTest extends AppTestCase {

    private static Fragment shown(SplashActivity splash) {
        // The fragment now in the splash container, or null if there is none.
        return splash.getSupportFragmentManager().findFragmentById(R.id.splash_container);
    }

    @Test
    public void aNewUserSignsInFromTheIntroAndLandsInTheChooser() throws Exception {
        System.setProperty("stubs.facebook.token", "token-dora");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A fresh launch shows the intro video first.
        assertTrue(shown(splash) instanceof GuideVideoFragment);

        splash.findViewById(R.id.ok_got_it).performClick();
        await(() -> shown(splash) instanceof LoginVideoFragment);
        splash.findViewById(R.id.login_button).performClick();
        // next waits for the activity that the splash routes to.
        Activity routed = next(splash);

        assertEquals(ChooseGroupActivity.class, routed.getClass());
        assertTrue(splash.isFinishing());
        // Sign-in stores a server id and the Facebook id from the stubbed profile.
        assertFalse(SettingsManager.getInstance().getCurrentUserServerId().isEmpty());
        assertEquals("100004", SettingsManager.getInstance().getCurrentUserFacebookId());
        // The token kept is the server's own, not the Facebook token that was handed in.
        assertFalse(ConnectionManager.getInstance().getAccessToken().equals("token-dora"));
    }

    @Test
    public void watchAgainGoesBackFromLoginToTheIntro() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Called directly to skip the intro.
        splash.showLoginFragment();
        await(() -> shown(splash) instanceof LoginVideoFragment);

        splash.findViewById(R.id.watch_again).performClick();
        await(() -> shown(splash) instanceof GuideVideoFragment);
    }

    @Test
    public void aBirthdayGivenAsAYearOnlyStopsTheSignInAtTheLoginScreen() throws Exception {
        System.setProperty("stubs.facebook.token", "token-lova");
        // Opening a session before the splash starts lets the splash take the sign-in path without
        // a button click.
        Session.openActiveSession(Robolectric.buildActivity(Activity.class).get(), true, null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        await(() -> shown(splash) instanceof LoginVideoFragment);
        // Time enough for a create-user request, had one gone out, and the routing after it.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertNull(shadowOf(splash).peekNextStartedActivity());
        // No server id was stored, so no account was made.
        assertTrue(SettingsManager.getInstance().getCurrentUserServerId().isEmpty());
    }
}
