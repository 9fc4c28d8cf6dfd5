package com.privelia.android.utils.adapters;

import static org.junit.Assert.assertEquals;

import com.privelia.android.model.Group;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardsAdapterTest {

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
        assertEquals("", adapter.getGroupIds());
        adapter.setGroups(groups("12", "15", "18"));
        adapter.remove(0);
        adapter.remove(5);
        assertEquals("15,18,12", adapter.getGroupIds());
        adapter.remove(0);
        adapter.addGroups(groups("21"));
        assertEquals("18,21,15", adapter.getGroupIds());
        adapter.resetLastDismissed();
        assertEquals("18,21", adapter.getGroupIds());
    }
}
