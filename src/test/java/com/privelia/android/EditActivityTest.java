/*
 * Drives group creation in EditActivity: adding friends through the Facebook picker, fixing a
 * location from GPS or a typed request for an area, then creating the group. The static helpers
 * are shared tools. locations and fix feed the location shadow, and runGeocoding runs every
 * started FetchAddressIntentService by hand. pickFriends goes through two started screens and
 * hands their results back in reverse order.
 */
package com.privelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.privelia.android.database.GreenDao;
import com.privelia.android.fragments.group.edit.NewPickFriendsFragment;
import com.privelia.android.fragments.group.edit.RequestedLocationFragment;
import com.privelia.android.fragments.group.edit.TurnLocationFragment;
import com.privelia.android.model.Group;
import com.privelia.android.model.User;
import com.privelia.android.utils.APICall;
import com.privelia.android.utils.SettingsManager;
import com.privelia.android.utils.geocoding.FetchAddressIntentService;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Set;
import java.util.TreeSet;

public class EditActivityTest extends AppTestCase {

    public static ShadowLocationManager locations() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /** A GPS fix at this place and time. */
    public static Location fix(double latitude, double longitude, long time) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(time);
        return fix;
    }

    /** Runs the reverse-geocoding services the app has started, as the system would. */
    static void runGeocoding() {
        Application app = RuntimeEnvironment.getApplication();
        // Each call removes one started intent, so the loop ends once none are left and each
        // service runs once.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // startCommand delivers the intent to a newly created service, as the system would.
            Robolectric.buildIntentService(FetchAddressIntentService.class, i).create().startCommand(0, 1);
        }
    }

    /** Hands the finished screen's result to the screen that started it. */
    static void returnResult(Activity from, Activity to) {
        assertTrue(from.isFinishing());
        // from's own intent is passed as the request, so the result matches the start that screen
        // made.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Picks the friends at these rows in the Facebook friend picker that the screen opened. */
    static void pickFriends(Activity screen, int... rows) throws Exception {
        // The screen opens a host activity, and that host opens the picker.
        Activity host = next(screen);
        Activity picker = next(host);
        // The picker's content root holds the friend list first and the done button second, so
        // both are found by position.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) root.getChildAt(0);
        // Friends load asynchronously, so rows can be checked only once the adapter is set.
        await(() -> list.getAdapter() != null);
        for (int row : rows) {
            list.setItemChecked(row, true);
        }
        root.getChildAt(1).performClick();
        // The picker's result goes to the host first, then the host's result to the editing
        // screen, as the stack unwinds.
        returnResult(picker, host);
        returnResult(host, screen);
    }

    private static Fragment shown(EditActivity edit) {
        return edit.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void aGroupIsCreatedWithTwoFriendsAtTheDevicesLocation() throws Exception {
        // The screen Ylva is routed to at sign-in goes on to EditActivity.
        EditActivity edit = (EditActivity) next(signIn("token-ylva"));
        assertTrue(shown(edit) instanceof NewPickFriendsFragment);
        edit.findViewById(R.id.add_friends).performClick();
        // Picks rows 0 and 2, the two friends who appear with Ylva among the members below.
        pickFriends(edit, 0, 2);

        shadowOf(edit).clickMenuItem(R.id.action_next);
        Activity determining = next(edit);
        assertEquals(DeterminingLocationActivity.class, determining.getClass());
        // The fix is stamped with the current time, so it is taken as fresh.
        locations().simulateLocation(fix(63.83, 20.27, System.currentTimeMillis()));
        // Idling delivers the fix to the listeners before geocoding runs.
        shadowOf(Looper.getMainLooper()).idle();
        runGeocoding();
        await(determining::isFinishing);

        // A second tap on Next while the group is being created makes no second group.
        shadowOf(edit).clickMenuItem(R.id.action_next);
        // The second Next tap comes while creation is still running.
        shadowOf(edit).clickMenuItem(R.id.action_next);
        await(() -> shadowOf(edit).peekNextStartedActivity() != null);
        assertEquals(NewMainActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        // Waits one more second, so a second create request, if one had been sent, would reach the
        // server before the count is checked.
        long settled = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > settled);
        // The server holds exactly one group, so the second tap created nothing.
        assertEquals(1, new JSONArray(call(l -> APICall.getGroups(edit, l))).length());
        Group group = GreenDao.loadCurrentGroup();
        assertEquals(SettingsManager.getInstance().getCurrentGroup(), group.id);
        assertEquals("Umeå", group.getLocation());
        Set<String> names = new TreeSet<>();
        for (User member : group.members) {
            names.add(member.firstName);
        }
        // A TreeSet sorts the first names. Ylva appears as a member along with the two friends she
        // picked.
        assertEquals("[Gunnar, Ivar, Ylva]", names.toString());
    }

    @Test
    public void withLocationOffTheUserRequestsTheirArea() throws Exception {
        // GPS is turned off before sign-in, so the location search fails.
        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Activity chooser = signIn("token-kim");
        chooser.findViewById(R.id.navigation_create_group).performClick();
        ActivityController<EditActivity> controller = Robolectric.buildActivity(EditActivity.class,
                shadowOf(chooser).getNextStartedActivity()).setup();
        EditActivity edit = controller.get();
        assertTrue(shown(edit) instanceof NewPickFriendsFragment);
        // Back from the friend picker, the search starts again and finds location off.
        controller.pause().resume();
        // The resume restarts the location search; idling lets it find location off and show
        // TurnLocationFragment.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(edit) instanceof TurnLocationFragment);

        edit.findViewById(R.id.turn_location_request_area).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) edit.findViewById(R.id.picklocation_cityRequest)).setText("Lund");
        edit.findViewById(R.id.picklocation_sendRequest).performClick();
        // Gone back before the answer: it arrives to no screen, and the request can be sent again.
        edit.onBackPressed();
        // Twenty rounds 50 ms apart give the late answer time to arrive, since no screen change
        // can be awaited.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The late answer did not change the screen, which still offers the request.
        assertTrue(shown(edit) instanceof TurnLocationFragment);

        edit.findViewById(R.id.turn_location_request_area).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) edit.findViewById(R.id.picklocation_cityRequest)).setText("Lund");
        edit.findViewById(R.id.picklocation_sendRequest).performClick();
        // The second request's answer replaces the form with the confirmation.
        await(() -> shown(edit) instanceof RequestedLocationFragment);
        edit.findViewById(R.id.requested_location_ok).performClick();
        // OK on the confirmation finishes the editing screen.
        assertTrue(edit.isFinishing());
    }
}
