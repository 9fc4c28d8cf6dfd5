/*
 * Checks that friends offered by the invite screen, and friends invited from its request dialog,
 * become members of the current group, by reading the group back from the backend. The helpers
 * call UsersProfileActivityTest.backend with the connection's access token and parse each reply
 * after dropping its first four characters. gretasGroup signs in and finds a group id by title.
 * Each test stores that id as the current group before it builds InviteActivity.
 */
package com.privelia.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.Gson;
import com.privelia.android.model.Group;
import com.privelia.android.utils.ConnectionManager;
import com.privelia.android.utils.SettingsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class InviteActivityTest extends AppTestCase {

    private static List<String> members(String groupId) throws Exception {
        // The reply is the group as the backend returns it; the names keep the backend's member
        // order, which the final assertion relies on.
        String reply = UsersProfileActivityTest.backend("/private/groups/" + groupId, ConnectionManager.getInstance().getAccessToken());
        List<String> names = new ArrayList<>();
        // substring(4) drops the four characters in front of the JSON, and Gson maps the rest onto
        // Group.
        new Gson().fromJson(reply.substring(4), Group.class).members.forEach(user -> names.add(user.firstName));
        return names;
    }

    /** The first view in the tree that passes the test. */
    private static View find(View view, Predicate<View> test) {
        // Pre-order search: a view is tested before its children, so a passing ancestor hides any
        // passing descendant.
        if (test.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Signs in as Greta and returns the id of her group with this title. */
    private static String gretasGroup(String title) throws Exception {
        signIn("token-greta");
        String groups = UsersProfileActivityTest.backend("/private/groups/simple", ConnectionManager.getInstance().getAccessToken());
        String id = null;
        // The loop keeps the last group whose title matches and leaves id null when none does.
        for (Group group : new Gson().fromJson(groups.substring(4), Group[].class)) {
            id = group.groupTitle.equals(title) ? group.id : id;
        }
        return id;
    }

    @Test
    public void suggestedAndInvitedFriendsJoinTheCurrentGroup() throws Exception {
        String picnic = gretasGroup("Picnic Club");
        SettingsManager.getInstance().setCurrentGroup(picnic);
        Activity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
        ListView suggested = invite.findViewById(android.R.id.list);
        // All three suggestions must load before any row is tapped.
        await(() -> suggested.getAdapter().getCount() == 3);

        // Each adapter item is the display name of a suggested friend.
        assertEquals("Ida Malm", suggested.getAdapter().getItem(1));
        // One tap on a suggestion invites that friend and closes the screen, and the wait checks
        // both.
        shadowOf(suggested).performItemClick(1);
        String groupId = picnic;
        await(() -> members(groupId).contains("Ida") && invite.isFinishing());

        // did_we_not_suggest_text opens a dialog of further friends. Its list and Send button are
        // found by walking the dialog's decor view, since they have no known ids.
        invite.findViewById(R.id.did_we_not_suggest_text).performClick();
        Dialog requests = ShadowDialog.getLatestDialog();
        View dialog = requests.getWindow().getDecorView();
        ListView friends = (ListView) find(dialog, view -> view instanceof ListView);
        // The dialog fills its list only after a request returns.
        await(() -> friends.getAdapter() != null);
        assertEquals("Hedvig Ljung", friends.getAdapter().getItem(0));
        shadowOf(friends).performItemClick(0);
        // The Send button is matched by its visible text.
        find(dialog, view -> view instanceof Button && ((Button) view).getText().toString().equals("Send")).performClick();
        await(() -> members(groupId).contains("Hedvig"));
        // The order shows the owner first, then the friends in the order they joined.
        assertEquals(List.of("Greta", "Ida", "Hedvig"), members(groupId));
    }

    @Test
    public void twoSuggestedFriendsTappedOneAfterTheOtherBothJoin() throws Exception {
        String swap = gretasGroup("Book Swap");
        SettingsManager.getInstance().setCurrentGroup(swap);
        Activity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
        ListView suggested = invite.findViewById(android.R.id.list);
        await(() -> suggested.getAdapter().getCount() == 3);

        // The second tap comes right after the first, before any reply, and both friends must
        // still join.
        shadowOf(suggested).performItemClick(0);
        shadowOf(suggested).performItemClick(1);
        String groupId = swap;
        await(() -> members(groupId).containsAll(List.of("Hedvig", "Ida")));
    }
}
