/*
 * Drives the group edit screen and the date picker it opens, with Robolectric, after signIn from
 * AppTestCase. One test edits the signed-in user's group, adds and removes a member and deletes
 * the group; one recreates the screen before pressing back; one picks and removes dates. The
 * helpers sign in and set the current group, open GroupEdit with the group id under two extras,
 * wait a fixed second for replies, answer the latest dialog and walk the view tree for member
 * names and photo slots. Tests see each other's effects only through SettingsManager and the local
 * database.
 */
package com.privelia.android;

import static com.privelia.android.EditActivityTest.pickFriends;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.privelia.android.model.Group;
import com.privelia.android.utils.APICall;
import com.privelia.android.utils.SettingsManager;
import com.privelia.android.utils.listeners.SimpleResponseListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class GroupEditTest extends AppTestCase {

    /** Signs in as a user with one group and makes it the current group, as the chooser does. */
    private static String ownGroup(String token) throws Exception {
        // signIn and the group sync it triggers run in the background, so this waits until the
        // group DAO holds a row; the first row loaded is taken as the user's group.
        signIn(token);
        await(() -> Heaps.daoSession.getDbGroupDao().count() > 0);
        String id = Heaps.daoSession.getDbGroupDao().loadAll().get(0).getIdString();
        // Setting the current group here is what the delete step later watches become an empty
        // string.
        SettingsManager.getInstance().setCurrentGroup(id);
        return id;
    }

    /** GroupEdit as the dropdown and the chooser open it. */
    private static ActivityController<GroupEdit> open(String id) {
        // The same Bundle goes under both "group_id" and "bundle", and setup() takes the activity
        // through create, start and resume.
        Bundle args = new Bundle();
        args.putString("group_id", id);
        Intent intent = new Intent(Heaps.getAppContext(), GroupEdit.class).putExtra("group_id", args).putExtra("bundle", args);
        return Robolectric.buildActivity(GroupEdit.class, intent).setup();
    }

    /** Lets the screen's requests come back, as a user looks at it before acting. */
    private static void settle() throws Exception {
        // The condition turns true only after one second of wall-clock time, which gives pending
        // requests that long to answer before the test acts.
        long end = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > end);
    }

    /**
     * Clicks the given DialogInterface button, such as BUTTON_POSITIVE, on the AlertDialog shown
     * most recently.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
    }

    /**
     * The cast to TextView also covers EditText fields, which extend it.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The member names on the group's photos. */
    private static String names(View v) {
        // A member_name view ends the recursion with its text and one space, so three members read
        // as "A B C " with a trailing space, the exact form the assertions compare.
        if (v.getId() == R.id.member_name) {
            return ((TextView) v).getText() + " ";
        }
        StringBuilder names = new StringBuilder();
        // The walk is depth-first in child order. A view that is neither member_name nor a
        // ViewGroup adds nothing, because the loop condition fails at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            names.append(names(((ViewGroup) v).getChildAt(i)));
        }
        return names.toString();
    }

    /** The photo slot of the member with this name. */
    private static View slot(View v, String name) {
        // Children are searched before the view itself, so the innermost container holding the
        // name wins. Its ancestors would match as well, because findViewById also looks through
        // descendants.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = slot(((ViewGroup) v).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        TextView member = v.findViewById(R.id.member_name);
        // The instanceof check rejects the member_name TextView itself, so a slot is always a
        // container and its delete button can be found inside it.
        return v instanceof ViewGroup && member != null && member.getText().toString().equals(name) ? v : null;
    }

    /** The arguments the discover deck gives another group's page, for the first group it offers. */
    private static Bundle anotherGroup() throws Exception {
        // A one-element array lets the anonymous listener hand its result to the test thread,
        // which polls it.
        String[] found = new String[1];
        APICall.onboard(Heaps.getAppContext(), new SimpleResponseListener() {
            @Override
            public void onRequestSucceeded(Pair<Integer, String> response) {
                try {
                    // Only the first entry of the reply's "groups" array is kept, as raw JSON. A
                    // parse failure is rethrown as an AssertionError inside the callback.
                    found[0] = new JSONObject(response.second).getJSONArray("groups").getJSONObject(0).toString();
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }
        }, false, "", "");
        await(() -> found[0] != null);
        // Gson fills Group from that JSON. Its id and token go in as strings and the whole object
        // as a parcelable, the keys another group's page reads.
        Group group = new Gson().fromJson(found[0], Group.class);
        Bundle bundle = new Bundle();
        bundle.putString("group_id", group.id);
        bundle.putString("group_token", group.token);
        bundle.putParcelable("parcelable", group);
        return bundle;
    }

    /** Taps these days of next month on the date picker's grid. */
    private static void tapNextMonth(EditActivity picker, String... days) {
        picker.findViewById(R.id.nextMonth).performClick();
        // Idling the main looper lets the month switch finish before the grid cells are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Calendar next = Calendar.getInstance();
        // Calendar.add rolls the year over, so a run in December builds tags for January of the
        // next year.
        next.add(Calendar.MONTH, 1);
        String month = new SimpleDateFormat("yyyy-MM-", Locale.US).format(next.getTime());
        GridView grid = picker.findViewById(R.id.calendar);
        for (String day : days) {
            // Cells are found by a tag of year, month and day. findViewWithTag returns null when
            // no cell carries that tag.
            grid.findViewWithTag(month + day).performClick();
        }
    }

    @Test
    public void theOwnGroupIsEditedGrownShrunkAndDeleted() throws Exception {
        // The first instance is destroyed before the second opens, so the new title and status
        // seen there were stored, not kept in the old view.
        String id = ownGroup("token-jonna");
        ActivityController<GroupEdit> first = open(id);
        GroupEdit edit = first.get();
        await(() -> text(edit, R.id.group_title_edittext).equals("Umeå Picnic"));
        ((EditText) edit.findViewById(R.id.group_title_edittext)).setText("Blanket Club");
        ((EditText) edit.findViewById(R.id.group_edittext_status)).setText("Blankets ready");
        ((EditText) edit.findViewById(R.id.group_edittext_description)).setText("Parks, blankets and lemonade.");
        // check_white saves the three edited fields.
        edit.findViewById(R.id.check_white).performClick();
        first.pause().stop().destroy();

        GroupEdit again = open(id).get();
        await(() -> text(again, R.id.group_title_edittext).equals("Blanket Club")
                && text(again, R.id.group_edittext_status).equals("Blankets ready"));
        assertEquals("Parks, blankets and lemonade.", text(again, R.id.group_edittext_description));
        View photos = again.findViewById(R.id.groupview_images_container);
        // The photo grid lists the members in this order.
        assertEquals("Jonna Gunnar Hanna ", names(photos));

        again.findViewById(R.id.discover_invite_friends).performClick();
        // The invite button leads to the friend picker, where pickFriends chooses list positions 0
        // and 2; one more name must then appear.
        pickFriends(again, 0, 2);
        await(() -> names(photos).equals("Jonna Gunnar Hanna Ivar "));
        // delete_member_right in that member's slot asks first, and the name leaves the grid only
        // after the positive answer.
        slot(photos, "Ivar").findViewById(R.id.delete_member_right).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        await(() -> names(photos).equals("Jonna Gunnar Hanna "));

        // Tapping the slot outside its delete button starts the member's profile.
        slot(photos, "Gunnar").performClick();
        assertEquals(UsersProfileActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        again.findViewById(R.id.groupview_delete_group).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // getNextStartedActivity takes intents off a queue, so the profile intent read earlier is
        // gone. The chooser must be the only activity started after the delete, as the final
        // assertNull checks.
        await(() -> SettingsManager.getInstance().getCurrentGroup().isEmpty());
        assertEquals(ChooseGroupActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void afterTheDeviceIsTurnedOneBackStillClosesTheScreen() throws Exception {
        String id = ownGroup("token-kim");
        // recreate() destroys and rebuilds the activity as a configuration change does. A single
        // back press on the new instance must finish it.
        GroupEdit turned = open(id).recreate().get();
        turned.onBackPressed();
        assertTrue(turned.isFinishing());
    }

    @Test
    public void datesArePickedOnTheMonthGridPostedAndOneIsDeleted() throws Exception {
        String id = ownGroup("token-kim");
        GroupEdit edit = open(id).get();
        // settle gives the screen's requests a second to return before the spinner is used.
        settle();
        ((Spinner) edit.findViewById(R.id.group_dates)).setSelection(3);
        // Selecting position 3 opens the date picker, which next yields for edit.
        EditActivity picker = (EditActivity) next(edit);
        tapNextMonth(picker, "10", "20");
        // action_next commits the two tapped days, stores them as the current dates and finishes
        // the picker.
        shadowOf(picker).clickMenuItem(R.id.action_next);
        await(picker::isFinishing);
        assertEquals(2, SettingsManager.getInstance().getCurrentDates().size());
        // The screen that opened the picker gets the dates back.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result intent carries the same list under "parcelable".
        assertEquals(SettingsManager.getInstance().getCurrentDates(), shadowOf(picker).getResultIntent().getStringArrayListExtra("parcelable"));
        // Another group's page shows that group's period and leaves the own group's alone; with
        // no stored location it shows no distance.
        ShowGroupActivity page = Robolectric.buildActivity(ShowGroupActivity.class, new Intent(edit, ShowGroupActivity.class)
                .putExtra("bundle", anotherGroup())).setup().get();
        settle();
        // The distance view is GONE, not just invisible.
        assertEquals(View.GONE, page.findViewById(R.id.groupdistance).getVisibility());
        GroupEdit again = open(id).get();
        settle();
        // Position 3 is still selected for the own group after another group's page has loaded its
        // own period.
        assertEquals(3, ((Spinner) again.findViewById(R.id.group_dates)).getSelectedItemPosition());

        // The dropdown opens the picker with the stored dates; an existing one asks before it goes.
        Bundle bundle = new Bundle();
        // The stored dates go in under "dates", so the picker starts with both days marked.
        bundle.putStringArrayList("dates", new ArrayList<>(SettingsManager.getInstance().getCurrentDates()));
        EditActivity second = Robolectric.buildActivity(EditActivity.class, new Intent(edit, EditActivity.class)
                .putExtra("fragment", EditActivity.PICK_DATE_FRAGMENT).putExtra("bundle", bundle)).setup().get();
        // Day 10 is already picked, so tapping it raises a confirmation; the positive answer
        // removes the day, and idling lets that finish before the commit.
        tapNextMonth(second, "10");
        answer(DialogInterface.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(second).clickMenuItem(R.id.action_next);
        await(second::isFinishing);
        assertEquals(1, SettingsManager.getInstance().getCurrentDates().size());
        // Only day 20 is left, and its stored string contains "-20T", a date followed by a time.
        assertTrue(SettingsManager.getInstance().getCurrentDates().get(0).contains("-20T"));
    }
}
