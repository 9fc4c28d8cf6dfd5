/*
 * Checks when a public event counts as active, and how one parsed from the server formats its
 * dates and survives a Parcel. The available helper passes one window as both pairs of date
 * strings, so only the window's ends vary between the active cases.
 */
package com.privelia.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.google.gson.Gson;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PublicEventTest {

    private static PublicEvent available(DateTime from, DateTime to) {
        String pattern = "yyyy-MM-dd'T'HH:mm:ssZ";
        // Positional arguments: the same from and to strings fill both date pairs, formatted with
        // an offset so the zone is kept.
        return new PublicEvent("1", "Fest", "", "", "", "FF9800", "18.07", "59.33", from.toString(pattern), to.toString(pattern),
                from.toString(pattern), to.toString(pattern), 50, false, false, false);
    }

    @Test
    public void anEventIsActiveFromItsFirstAvailableDayThroughItsLast() {
        DateTime now = DateTime.now();
        assertTrue(available(now.minusDays(1), now.plusDays(3)).isActive());
        // An end late today still counts while an end yesterday does not, so both the first and
        // the last day of the window are included.
        assertTrue(available(now.minusDays(2), now.withTime(23, 59, 0, 0)).isActive());
        // Starting at midnight today is already active.
        assertTrue(available(now.withTimeAtStartOfDay(), now.plusDays(1)).isActive());
        assertFalse(available(now.minusDays(3), now.minusDays(1)).isActive());
        assertFalse(available(now.plusDays(1), now.plusDays(3)).isActive());
    }

    @Test
    public void anEventFromTheServerShowsItsDatesAndPassesThroughAParcel() {
        PublicEvent event = new Gson().fromJson("{\"id\":\"2\",\"name\":\"Fest\","
                + "\"start_datetime\":\"2016-06-10T12:00:00+0000\",\"end_datetime\":\"2016-06-12T12:00:00+0000\"}", PublicEvent.class);
        assertEquals("10 June - 12 June", event.getDatesString());

        Parcel parcel = Parcel.obtain();
        event.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        PublicEvent copy = PublicEvent.CREATOR.createFromParcel(parcel);
        assertEquals("Fest", copy.title);
        // The JSON has no radius, and the copy keeps it null rather than taking a default.
        assertNull(copy.radius);
    }
}
