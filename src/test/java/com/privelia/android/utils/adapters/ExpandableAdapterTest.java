/*
 * Checks ExpandableAdapter's district picking across two cities. A pick made in one city must not
 * show on a recycled row bound to another city. getSelectedLocationIds must return the picked ids.
 * Selecting a whole city and then filtering by its name must report all of its districts plus the
 * city id.
 */
package com.privelia.android.utils.adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.privelia.android.R;
import com.privelia.android.model.City;
import com.privelia.android.utils.listeners.OnFragmentSendDataListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ExpandableAdapterTest {

    /**
     * An activity that is also an OnFragmentSendDataListener, with both callbacks left empty, used
     * as the adapter's context.
     */
    public static class Host extends Activity implements OnFragmentSendDataListener {
        @Override
        public void onFragmentSendData(int code, Bundle bundle) {
        }

        @Override
        public void onFragmentChangeActionBar(boolean show) {
        }
    }

    /**
     * District ids are the city id, a dot and the index: city("2", "Malmo", 3) gives 2.0, 2.1 and
     * 2.2.
     */
    private static City city(String id, String name, int districts) {
        City city = new City();
        city.id = id;
        city.cityName = name;
        for (int i = 0; i < districts; i++) {
            City.District district = new City.District();
            district.id = id + "." + i;
            district.disrtName = name + " " + i;
            city.districts.add(district);
        }
        return city;
    }

    /** The districts picked belong to the city they were picked in, and stay with it through a search. */
    @Test
    public void picksStayWithTheirCity() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        FrameLayout parent = new FrameLayout(host);
        ExpandableAdapter adapter = new ExpandableAdapter(host, null, null, null);
        adapter.addGroups(new ArrayList<>(List.of(city("1", "Lund", 2), city("2", "Malmo", 3))));

        View row = adapter.getChildView(0, 0, false, null, parent);
        adapter.setSelectedChild(0, 0);
        // Rebinding the row from Lund's first district to Malmo's first must hide the checkmark
        // left over from the earlier pick.
        adapter.getChildView(1, 0, false, row, parent);
        assertEquals(View.GONE, row.findViewById(R.id.picklocation_checkmark).getVisibility());
        adapter.getChildView(1, 2, false, row, parent);
        // Picks child 2 of group 1, the district 2.2 bound just before; the earlier Lund pick is
        // not among the ids returned.
        adapter.setSelectedChild(2, 1);
        assertEquals(List.of("2.2"), adapter.getSelectedLocationIds());

        adapter.setSelectedGroup(1);
        AtomicBoolean filtered = new AtomicBoolean();
        // The filter reports back on the main looper, so the loop below idles it until the filter
        // listener has run.
        adapter.getFilter().filter("malm", count -> filtered.set(true));
        while (!filtered.get()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("2.0", "2.1", "2.2", "2"), adapter.getSelectedLocationIds());
    }
}
