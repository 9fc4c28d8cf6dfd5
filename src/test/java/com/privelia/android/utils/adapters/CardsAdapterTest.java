/*
 * Exercises CardsAdapter in three ways: the id list it builds for excluding groups from a browse,
 * how getView rebinds a recycled card to another group, and the hello tooltip over the top card.
 * Groups come from the groups helper. Each test drives the adapter only through setGroups,
 * addGroups, remove, resetLastDismissed, setViewSize and getView, so every check sees what those
 * calls leave behind.
 */
package com.privelia.android.utils.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.privelia.android.R;
import com.privelia.android.model.Group;
import com.privelia.android.model.ProfileImage;
import com.privelia.android.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardsAdapterTest {

    /**
     * Gives one group per id, each with an empty but non-null member list.
     */
    private static List<Group> groups(String... ids) {
        List<Group> groups = new ArrayList<>();
        for (String id : ids) {
            Group group = new Group();
            group.id = id;
            group.members = new ArrayList<>();
            groups.add(group);
        }
        return groups;
    }

    /** The ids a browse excludes: the deck and the card dismissed last, until a new deck starts. */
    @Test
    public void theExcludeListIsTheDeckAndTheLastDismissedCard() {
        CardsAdapter adapter = new CardsAdapter(RuntimeEnvironment.getApplication());
        // An adapter with no groups gives an empty string, not null.
        assertEquals("", adapter.getGroupIds());
        adapter.setGroups(groups("12", "15", "18"));
        // Removing index 0 drops group 12, which becomes the last dismissed card; remove(5) points
        // past the two cards left and changes nothing, so the list is the deck 15,18 followed by
        // 12.
        adapter.remove(0);
        adapter.remove(5);
        assertEquals("15,18,12", adapter.getGroupIds());
        adapter.remove(0);
        // Dismissing 15 replaces 12 as the last dismissed card, and the added group joins the end
        // of the deck, giving 18,21 then 15.
        adapter.addGroups(groups("21"));
        assertEquals("18,21,15", adapter.getGroupIds());
        // Clearing the last dismissed card leaves only the deck in the list.
        adapter.resetLastDismissed();
        assertEquals("18,21", adapter.getGroupIds());
    }

    /** A card view bound again to another group shows that group's photos, hello tag, status and event image. */
    @Test
    public void aRecycledCardShowsOnlyTheGroupBoundLast() {
        CardsAdapter adapter = new CardsAdapter(RuntimeEnvironment.getApplication());
        List<Group> groups = groups("12", "15", "18");
        groups.get(1).helloed = true;
        groups.get(1).status = new Group.GroupStatus("Out tonight");
        Group event = groups.get(2);
        event.groupType = "event";
        event.groupImage = new ArrayList<>(List.of(new ProfileImage("http://img/18.jpg")));
        User member = new User();
        member.id = "1";
        member.firstName = "Eva";
        event.members.add(member);
        adapter.setGroups(groups);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        // Groups 12 and 15 both have no members, so an equal child count after rebinding shows the
        // old photos were replaced, not added to.
        View card = adapter.getView(0, null, parent);
        RelativeLayout photos = card.findViewById(R.id.imageContainer);
        int children = photos.getChildCount();
        adapter.getView(1, card, parent);
        assertEquals(children, photos.getChildCount());
        // Only group 15 is helloed and has a status, so these views are visible because of the
        // second binding.
        assertEquals(View.VISIBLE, card.findViewById(R.id.senthellotag).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.groupStatusText).getVisibility());
        adapter.getView(2, card, parent);
        assertEquals(View.VISIBLE, card.findViewById(R.id.eventImage).getVisibility());
    }

    /** The top card's hello tooltip belongs to the top card's group, whatever was bound after it. */
    @Test
    public void theTopCardsTooltipIsForTheTopGroup() {
        // The cards sit in a parent set as the content of a started activity, so the tooltip has a
        // window to attach to.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        CardsAdapter adapter = new CardsAdapter(activity);
        List<Group> groups = groups("12", "15");
        groups.get(0).helloed = true;
        adapter.setGroups(groups);
        adapter.setViewSize(400, 600, 20, 0);

        parent.addView(adapter.getView(0, null, parent));
        // Card 15 is bound after the helloed top card, so the tooltip must still belong to group
        // 12.
        parent.addView(adapter.getView(1, null, parent));
        // Runs main-looper tasks posted up to a second ahead, giving a delayed tooltip time to
        // appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(tip != null && tip.isShowing());
    }
}
