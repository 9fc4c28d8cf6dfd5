package com.privelia.android.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.joda.time.DateTime;
import org.junit.Test;

public class PublicEventTest {

    private static PublicEvent available(DateTime from, DateTime to) {
        String pattern = "yyyy-MM-dd'T'HH:mm:ssZ";
        return new PublicEvent("1", "Fest", "", "", "", "FF9800", "18.07", "59.33", from.toString(pattern), to.toString(pattern),
                from.toString(pattern), to.toString(pattern), 50, false, false);
    }

    @Test
    public void anEventIsActiveFromItsFirstAvailableDayThroughItsLast() {
        DateTime now = DateTime.now();
        assertTrue(available(now.minusDays(1), now.plusDays(3)).isActive());
        assertTrue(available(now.minusDays(2), now.withTime(23, 59, 0, 0)).isActive());
        assertTrue(available(now.withTimeAtStartOfDay(), now.plusDays(1)).isActive());
        assertFalse(available(now.minusDays(3), now.minusDays(1)).isActive());
        assertFalse(available(now.plusDays(1), now.plusDays(3)).isActive());
    }
}
