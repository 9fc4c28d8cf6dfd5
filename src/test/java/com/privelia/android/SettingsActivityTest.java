/*
 * Exercises the two settings screens under Robolectric. It checks that switches and the age range
 * survive into fresh activity instances, that the links open the invite, legal, mail and close
 * targets, and that sign-out and account deletion end the session. The touch and checked helpers
 * drive and read views. assertSignedOut checks local state and the backend together. The deletion
 * test signs in again after each delete and compares server ids, proving the old account is gone.
 * It relies on the inherited signIn, next and await helpers.
 */
package com.privelia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Switch;

import com.facebook.Session;
import com.privelia.android.fragments.LoginVideoFragment;
import com.privelia.android.utils.ConnectionManager;
import com.privelia.android.utils.SettingsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SettingsActivityTest extends AppTestCase {

    /** Touches the age range at this fraction of its width and lets go. */
    private static void touch(View bar, float fraction) {
        // x lies that fraction of the way across and y on the vertical middle; a 200 px wide bar
        // at 0.3 gives x 60. An unmeasured view has width 0, so every touch would land at x 0.
        float x = bar.getWidth() * fraction, y = bar.getHeight() / 2f;
        // Down at time 0 and up at 10 ms, both at the same point and with meta state 0, so the bar
        // sees a tap with no drag.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static boolean checked(Activity screen, int id) {
        // Throws ClassCastException if the id names a view that is not a Switch.
        return ((Switch) screen.findViewById(id)).isChecked();
    }

    /** Waits for the sign-out to reach the login screen and checks nothing of the session is left. */
    private static void assertSignedOut(Activity from, String token) throws Exception {
        // The cast on the next line needs sign-out to have routed to SplashActivity.
        Activity splash = next(from);
        // Polls until the login fragment fills the splash container, which happens after the
        // routing, not at once.
        await(() -> ((SplashActivity) splash).getSupportFragmentManager().findFragmentById(R.id.splash_container) instanceof LoginVideoFragment);
        assertNull(Session.getActiveSession());
        // The stored server id is reset to the empty string, not to null.
        assertEquals("", SettingsManager.getInstance().getCurrentUserServerId());
        // The old token must now get a 401 from the backend, so the session ended on the server as
        // well as on the device.
        assertTrue(UsersProfileActivityTest.backend("/private/me", token).startsWith("401 "));
    }

    @Test
    public void switchesAndTheAgeRangeAreKeptForTheNextVisit() throws Exception {
        Activity discover = Robolectric.buildActivity(DiscoverSetting.class).setup().get();
        // The male switch starts checked, so this click turns it off, as the later asserts show.
        discover.findViewById(R.id.switch_maleGroup).performClick();
        // Two taps at 30% and 70% of the bar are meant to pull the range in from both ends.
        touch(discover.findViewById(R.id.rangeSeekBar), 0.3f);
        touch(discover.findViewById(R.id.rangeSeekBar), 0.7f);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.switch_inappVibrations).performClick();

        // New instances read the saved values, so a pass here shows persistence and not leftover
        // view state.
        discover = Robolectric.buildActivity(DiscoverSetting.class).setup().get();
        assertFalse(checked(discover, R.id.switch_maleGroup));
        assertTrue(checked(discover, R.id.switch_femaleGroup));
        // With the male group off, the stored mix keeps only the other two kinds, in
        // SettingsManager's own order and format.
        assertEquals("female,mixed", SettingsManager.getInstance().getGroupMix());
        int min = SettingsManager.getInstance().getMinYears(), max = SettingsManager.getInstance().getMaxYears();
        // The message shows the saved range on failure, for example "25-60". The strict bounds
        // fail if either end stayed at 18 or 99.
        assertTrue(min + "-" + max, 18 < min && min < max && max < 99);
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // One click left the vibration switch unchecked, so its default is on.
        assertFalse(checked(settings, R.id.switch_inappVibrations));
    }

    @Test
    public void findFriendsLegalPagesAndContactOpenTheirScreens() throws Exception {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.findfriends).performClick();
        assertEquals(InviteActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // Opening the invite screen leaves settings open underneath.
        assertFalse(settings.isFinishing());

        settings.findViewById(R.id.privacyButton).performClick();
        Intent legal = shadowOf(settings).getNextStartedActivity();
        // The intent settings fired is replayed into a real LegalPageActivity, so the URL check
        // covers both screens.
        Activity page = Robolectric.buildActivity(LegalPageActivity.class, legal).setup().get();
        assertEquals(settings.getString(R.string.privacyLink), shadowOf((WebView) page.findViewById(R.id.legal_page)).getLastLoadedUrl());

        settings.findViewById(R.id.contactusButton).performClick();
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail intent must carry exactly one recipient, the email string resource.
        assertArrayEquals(new String[] {settings.getString(R.string.email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        settings.findViewById(R.id.check_white).performClick();
        // The check button closes settings.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void signingOutFromSettingsEndsTheSessionAndShowsTheLogin() throws Exception {
        Activity chooser = signIn("token-greta");
        // This reads the server token that sign-in stored, which assertSignedOut later sends to
        // the backend.
        String token = ConnectionManager.getInstance().getAccessToken();
        chooser.findViewById(R.id.settings).performClick();
        Activity settings = next(chooser);

        settings.findViewById(R.id.signoutButton).performClick();
        // Sign-out is confirmed through the custom dialog's OK button, not an AlertDialog button.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_ok).performClick();
        assertSignedOut(settings, token);
    }

    /** Signs Nils in, who has no group yet, and returns his account's id on the server. */
    private static String signInAsNils() throws Exception {
        // This account has no group, so the chooser does not stay on screen.
        Activity chooser = signIn("token-nils");
        // Without a group the chooser goes on to group creation.
        await(() -> shadowOf(chooser).peekNextStartedActivity() != null);
        assertEquals(EditActivity.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
        // The server id stored during this sign-in, used to tell accounts apart.
        return SettingsManager.getInstance().getCurrentUserServerId();
    }

    @Test
    public void deletingTheAccountFromEitherSettingsScreenDeletesItAndSignsOut() throws Exception {
        String account = signInAsNils();
        String token = ConnectionManager.getInstance().getAccessToken();
        Activity discover = Robolectric.buildActivity(DiscoverSetting.class).setup().get();

        discover.findViewById(R.id.deleteaccButton).performClick();
        // DiscoverSetting confirms with a standard AlertDialog whose positive button is labelled
        // with the delete_account string; SettingsActivity uses the custom dialog.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(discover.getString(R.string.delete_account), confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertSignedOut(discover, token);
        // Signing in again makes a new account, as the old one is gone.
        String again = signInAsNils();
        // A different server id shows the deleted account was not reused.
        assertNotEquals(account, again);

        // This is the token of the account just created, because the earlier token was revoked by
        // the delete.
        token = ConnectionManager.getInstance().getAccessToken();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.deleteaccButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_ok).performClick();
        assertSignedOut(settings, token);
        // Deleting from SettingsActivity also yields a new account on the next sign-in.
        assertNotEquals(again, signInAsNils());
    }
}
