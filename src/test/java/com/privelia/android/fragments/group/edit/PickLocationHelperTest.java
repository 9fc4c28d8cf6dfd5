/*
 * Tests PickLocationHelper against Robolectric's ShadowLocationManager. They cover which providers
 * get listeners, the fallback to the newest cached fix after fifteen seconds, the turn-on-location
 * screen in EditActivity, and that starting twice registers only one listener. helper() builds
 * each helper over a new activity and records its callbacks in mCalls. locations() and fix() come
 * from EditActivityTest.
 */
package com.privelia.android.fragments.group.edit;

import static com.privelia.android.EditActivityTest.fix;
import static com.privelia.android.EditActivityTest.locations;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.privelia.android.AppTestCase;
import com.privelia.android.EditActivity;
import com.privelia.android.R;
import com.privelia.android.utils.geocoding.FetchAddressIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class PickLocationHelperTest extends AppTestCase {

    /**
     * Callbacks in the order they came: the city for each onLocationData call, and "turn on" for
     * each request to show the turn-on screen.
     */
    private final List<String> mCalls = new ArrayList<>();

    private PickLocationHelper helper() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only the three callbacks are overridden. Connection failures are ignored so that they
        // add nothing to mCalls.
        return new PickLocationHelper(activity) {
            @Override
            public void onLocationData(String latitude, String longitude, String city, String state, String country) {
                mCalls.add(city);
            }

            @Override
            public void showTurnOnLocationFragment() {
                mCalls.add("turn on");
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
            }
        };
    }

    @Test
    public void onlyEnabledProvidersAreAskedAndWithNoneTheUserIsAskedToTurnLocationOn() {
        ShadowLocationManager locations = locations();
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // init gets nulls for all five arguments.
        helper().init(null, null, null, null, null);
        // The disabled GPS provider gets no listener, and the enabled network provider gets
        // exactly one. Registering alone triggers no callback.
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        assertTrue(mCalls.isEmpty());

        // Now no provider is on, and a second helper must ask for the turn-on screen instead of
        // listening on GPS.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        helper().init(null, null, null, null, null);
        assertEquals(List.of("turn on"), mCalls);
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void withoutAnUpdateTheNewestCachedFixIsGeocodedAfterFifteenSeconds() {
        ShadowLocationManager locations = locations();
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        long now = System.currentTimeMillis();
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(59.33, 18.07, now - 60000));
        // The GPS fix is 60 seconds old and the network fix 1 second old, so the network fix is
        // the newest.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(55.6, 13.0, now - 1000));
        helper().init(null, null, null, null, null);
        // At 14 seconds no geocoding service has started. By 16 seconds it has, bracketing the
        // fifteen-second wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent geocoding = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FetchAddressIntentService.class.getName(), geocoding.getComponent().getClassName());
        // The latitude sent for geocoding is 55.6, from the newer network fix, not 59.33 from GPS.
        // The tolerance 1e-6 absorbs double rounding.
        assertEquals(55.6, geocoding.getDoubleExtra(FetchAddressIntentService.LOCATION_DATA_LATITUDE, 0), 1e-6);
    }

    @Test
    public void theTurnOnScreenShowsWhileLocationIsOffAndGoesOnceItIsOn() {
        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // EditActivity is built without extras, and the pause and resume cycle makes it reconsider
        // location on return.
        ActivityController<EditActivity> controller = Robolectric.buildActivity(EditActivity.class).setup();
        controller.pause().resume();
        // Idling the main looper lets pending fragment changes finish before the container is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(controller.get()) instanceof TurnLocationFragment);

        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Once GPS is on, the next resume replaces the turn-on screen with NewPickFriendsFragment.
        assertTrue(shown(controller.get()) instanceof NewPickFriendsFragment);
    }

    /**
     * The fragment currently in the activity's container.
     */
    private static Object shown(EditActivity edit) {
        return edit.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void aSearchStartedAgainListensOnce() {
        ShadowLocationManager locations = locations();
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        PickLocationHelper helper = helper();
        helper.start(true);
        // A second start(true) while one search runs must not add a listener, and stop() must
        // remove the one there is.
        helper.start(true);
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());

        helper.stop();
        assertTrue(locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
    }
}
