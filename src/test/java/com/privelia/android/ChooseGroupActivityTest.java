/*
 * Tests the group chooser's drawer list with Greta's four groups: their order and row states, the
 * screens that choosing, editing and creating open, and how the list behaves without the server.
 * loaded waits for five adapter items and for the group at index 3 to have one notification;
 * titles reads every item except the last. The second test signs in first, so the database holds
 * the groups, then points the client at an unreachable address so the chooser can only show stored
 * groups.
 */
package com.privelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.privelia.android.dao.DbGroup;
import com.privelia.android.utils.ConnectionManager;
import com.privelia.android.utils.SettingsManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Greta (stubs/seed.json) has four groups in Kiruna: plain, active today, one unseen match, plain. */
public class ChooseGroupActivityTest extends AppTestCase {

    /** The drawer list once the groups and their notification counts have arrived. */
    private static ListView loaded(Activity chooser) throws Exception {
        ListView list = chooser.findViewById(R.id.drawer_list);
        // Waiting only for five items is not enough, because the notification counts arrive after
        // the groups; index 3 is the group with the unseen match in the first ordering.
        await(() -> list.getAdapter().getCount() == 5 && ((DbGroup) list.getAdapter().getItem(3)).getNotification().size() == 1);
        return list;
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Stops one short of the count, so the last item is never cast to DbGroup.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            titles.add(((DbGroup) list.getAdapter().getItem(i)).getComputedTitle());
        }
        return titles;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int visibility(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    private static String started(Activity from) throws Exception {
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void aChosenGroupBecomesCurrentAndListsFirstThenUnseenThenActive() throws Exception {
        Activity chooser = signIn("token-greta");
        ListView list = loaded(chooser);
        assertEquals(Arrays.asList("Brewery Tour", "Cycling Club", "Picnic Club", "Book Swap"), titles(list));

        // Choosing Book Swap, at position 3, makes it current, starts the main screen and finishes
        // the chooser.
        shadowOf(list).performItemClick(3);
        assertEquals(NewMainActivity.class.getName(), started(chooser));
        assertTrue(chooser.isFinishing());

        Activity again = Robolectric.buildActivity(ChooseGroupActivity.class).setup().get();
        list = loaded(again);
        // The current group now comes first, then the one with an unseen match, then the active
        // one, then the rest.
        assertEquals(Arrays.asList("Book Swap", "Brewery Tour", "Cycling Club", "Picnic Club"), titles(list));
        // Rows are built straight from the adapter, so they can be checked whether or not they are
        // laid out.
        View selected = list.getAdapter().getView(0, null, list);
        View unseen = list.getAdapter().getView(1, null, list);
        View active = list.getAdapter().getView(2, null, list);
        assertEquals(View.VISIBLE, visibility(selected, R.id.group_edit_button));
        assertEquals(View.INVISIBLE, visibility(unseen, R.id.group_edit_button));
        assertEquals(View.INVISIBLE, visibility(selected, R.id.group_notifications));
        assertEquals(View.VISIBLE, visibility(unseen, R.id.group_notifications));
        assertEquals("1", text(unseen, R.id.group_notifications));
        assertEquals("1 match", text(unseen, R.id.group_matches));
        assertEquals("0 matches", text(active, R.id.group_matches));
        assertEquals(View.VISIBLE, visibility(active, R.id.group_active_dot));
        assertEquals(View.GONE, visibility(unseen, R.id.group_active_dot));
        assertEquals("Out riding", text(active, R.id.group_active));

        // The edit button passes the current group's id in a bundle to GroupEdit.
        selected.findViewById(R.id.group_edit_button).performClick();
        Intent edit = shadowOf(again).getNextStartedActivity();
        assertEquals(GroupEdit.class.getName(), edit.getComponent().getClassName());
        assertEquals(SettingsManager.getInstance().getCurrentGroup(), edit.getBundleExtra("group_id").getString("group_id"));
        again.findViewById(R.id.navigation_create_group).performClick();
        assertEquals(EditActivity.class.getName(), started(again));
    }

    @Test
    public void withoutTheServerTheStoredGroupsFollowTheDatabaseAndTheHeaderWaitsForTheUser() throws Exception {
        loaded(signIn("token-greta"));
        // After this, every server call fails, so the new chooser's list has only stored groups to
        // show.
        ConnectionManager.getInstance().setBaseURL("http://127.0.0.1:1/client/api");
        Activity chooser = Robolectric.buildActivity(ChooseGroupActivity.class).setup().get();
        ListView list = chooser.findViewById(R.id.drawer_list);
        // Five items: the four stored groups plus the trailing item.
        await(() -> list.getCount() == 5);
        // A group leaves the stored list and the change is signalled, as a refresh elsewhere does.
        Heaps.daoSession.getDbGroupDao().delete((DbGroup) list.getAdapter().getItem(0));
        // The delete alone does not refresh the list. The reload signal makes it read the database
        // again, which brings the count down to 4.
        Heaps.notifyDatabaseReload(null);
        await(() -> list.getCount() == 4);

        // Without a server reply no user is loaded, so a tap on the profile header starts nothing.
        chooser.findViewById(R.id.drawer_profile_layout).performClick();
        assertNull(shadowOf(chooser).peekNextStartedActivity());
    }
}
