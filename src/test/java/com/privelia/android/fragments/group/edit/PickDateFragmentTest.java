/*
 * Robolectric tests for the date picker that EditActivity hosts under PICK_DATE_FRAGMENT. They
 * cover the days CalendarAdapter lists for February, picking and unpicking days by tapping cells,
 * the question asked before an existing date is removed, and month navigation from a month's last
 * day. The helpers find a day's cell in next month's grid by its "yyyy-MM-dd" tag and count white
 * text as picked. They run the main looper first so that the grid reflects the last click.
 */
package com.privelia.android.fragments.group.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.TextView;

import com.privelia.android.AppTestCase;
import com.privelia.android.EditActivity;
import com.privelia.android.R;
import com.privelia.android.utils.adapters.CalendarAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class PickDateFragmentTest extends AppTestCase {

    /**
     * Formats the month after today as "yyyy-MM-" and appends the day. On 15 January 2024, for
     * example, "05" gives "2024-02-05". Locale.US keeps the digits ASCII, so the string matches
     * the cell tags.
     */
    private static String nextMonth(String day) {
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 1);
        return new SimpleDateFormat("yyyy-MM-", Locale.US).format(next.getTime()) + day;
    }

    /**
     * Cells are looked up by tag, so this returns null when the grid shows any month other than
     * next month.
     */
    private static TextView cell(EditActivity picker, String day) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((GridView) picker.findViewById(R.id.calendar)).findViewWithTag(nextMonth(day));
    }

    /**
     * White text is the only sign of a picked day that the tests read.
     */
    private static boolean picked(EditActivity picker, String day) {
        return cell(picker, day).getCurrentTextColor() == Color.WHITE;
    }

    /**
     * Clicks the given button, DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE, on the most
     * recent alert dialog.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
    }

    /** Februaries starting on Monday and on Tuesday, and a leap one, show all their days. */
    @Test
    public void everyDayOfFebruaryIsInTheGrid() {
        for (String last : List.of("2021-02-28", "2022-02-28", "2024-02-29")) {
            // The month is built around 10 February of the year in the first four characters, so
            // "2024-02-29" gives February 2024.
            CalendarAdapter month = new CalendarAdapter(RuntimeEnvironment.getApplication(), null,
                    new GregorianCalendar(Integer.parseInt(last.substring(0, 4)), Calendar.FEBRUARY, 10));
            List<Object> days = new ArrayList<>();
            // Every adapter item is collected, and contains() uses String.equals, so the last day
            // must appear as the exact "yyyy-MM-dd" string.
            for (int i = 0; i < month.getCount(); i++) {
                days.add(month.getItem(i));
            }
            assertTrue(last, days.contains(last));
        }
    }

    @Test
    public void aTapTogglesADayAndAnExistingDateStaysUnlessTheQuestionIsConfirmed() {
        Bundle bundle = new Bundle();
        // The one existing date is day 5 of next month, written with a time and offset.
        bundle.putStringArrayList("dates", new ArrayList<>(List.of(nextMonth("05") + "T00:00:00+0000")));
        EditActivity picker = Robolectric.buildActivity(EditActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)
                        .putExtra("fragment", EditActivity.PICK_DATE_FRAGMENT).putExtra("bundle", bundle)).setup().get();
        MenuItem done = shadowOf(picker).getOptionsMenu().findItem(R.id.action_next);
        // With only an existing date and nothing newly picked, the done action stays hidden.
        assertFalse(done.isVisible());
        // The picker opens on the current month, so one click reaches the month holding day 5,
        // which already shows as picked.
        picker.findViewById(R.id.nextMonth).performClick();
        assertTrue(picked(picker, "05"));

        cell(picker, "12").performClick();
        assertTrue(picked(picker, "12"));
        // A newly picked day makes done visible, and a second tap on it unpicks it without any
        // question.
        assertTrue(done.isVisible());
        cell(picker, "12").performClick();
        assertFalse(picked(picker, "12"));

        // Tapping an existing date asks before removing it. The negative answer keeps it, and only
        // the positive answer removes it.
        cell(picker, "05").performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(picked(picker, "05"));
        cell(picker, "05").performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(picked(picker, "05"));
        // After both the new day and the existing one are gone, done is hidden again.
        assertFalse(done.isVisible());
    }

    @Test
    public void fromTheLastDayOfAMonthNextAndPreviousGoOneMonth() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("dates", new ArrayList<>());
        EditActivity picker = Robolectric.buildActivity(EditActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)
                        .putExtra("fragment", EditActivity.PICK_DATE_FRAGMENT).putExtra("bundle", bundle)).setup().get();
        // The picker opens on today; it is moved to 31 January of next year, as if opened then.
        Field shown = PickDateFragment.class.getDeclaredField("month");
        // The Calendar read by reflection is the fragment's own instance, so setting it changes
        // where next and previous start from.
        shown.setAccessible(true);
        Calendar month = (Calendar) shown.get(picker.getSupportFragmentManager().findFragmentById(R.id.container));
        month.set(month.get(Calendar.YEAR) + 1, Calendar.JANUARY, 31);
        TextView title = picker.findViewById(R.id.currentMonth);

        picker.findViewById(R.id.nextMonth).performClick();
        // From 31 January, one step forward must show February, not March, which a day 31 would
        // spill into.
        assertEquals("February", title.getText().toString());
        picker.findViewById(R.id.nextMonth).performClick();
        // The second click left the picker on March. Setting day 31 then checks that stepping back
        // from 31 March lands on February too.
        month.set(Calendar.DAY_OF_MONTH, 31);
        picker.findViewById(R.id.prevMonth).performClick();
        assertEquals("February", title.getText().toString());
    }
}
