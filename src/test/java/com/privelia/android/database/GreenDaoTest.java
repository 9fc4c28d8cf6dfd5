/*
 * Robolectric tests for the greenDAO group store in GreenDao. Group lists are parsed from
 * server-style JSON with Gson, saved through processGroups, processGroup or processUsers, and read
 * back as DbGroup entities or as Group models. The tests check the computed title, status and
 * period, and that a full list drops groups missing from it. They also check that saving one group
 * or user leaves the members of other groups alone, and that notifications attach to their group.
 * State is shared through Heaps.daoSession and the current group held by SettingsManager.
 */
package com.privelia.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.privelia.android.Heaps;
import com.privelia.android.dao.DbGroup;
import com.privelia.android.model.Group;
import com.privelia.android.model.GroupNotification;
import com.privelia.android.utils.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GreenDaoTest {
    /**
     * Group 10 has an empty title and an empty alternative title, a status, an active period, one
     * image, and two users. Anna carries one profile image and Ben has none. Group 11 is titled
     * "Second" and has only Anna. DatabaseHelperTest reuses this fixture.
     */
    static final String GROUPS = "[{\"id\":\"10\",\"title\":\"\",\"alternative_title\":\"\",\"status\":{\"text\":\"Out tonight\"},"
            + "\"period_selection\":{\"period\":\"today\"},\"period_active\":true,"
            + "\"images\":[{\"id\":\"7\",\"source\":\"http://img/7.jpg\"}],"
            + "\"users\":[{\"id\":\"1\",\"first_name\":\"Anna\",\"fb_id\":\"100\",\"profile_images\":[{\"id\":\"7\",\"is_profile_image\":true,\"source\":\"http://img/7.jpg\"}]},"
            + "{\"id\":\"2\",\"first_name\":\"Ben\",\"fb_id\":\"200\"}]},"
            + "{\"id\":\"11\",\"title\":\"Second\",\"users\":[{\"id\":\"1\",\"first_name\":\"Anna\",\"fb_id\":\"100\"}]}]";

    /**
     * Parses a JSON array into Group models with Gson. DatabaseHelperTest also uses it to build
     * its fixtures.
     */
    static ArrayList<Group> groups(String json) {
        return new Gson().fromJson(json, new TypeToken<ArrayList<Group>>() {}.getType());
    }

    @Test
    public void processedGroupsComeBackWithMembersImagesAndComputedFields() {
        GreenDao.processGroups(groups(GROUPS));

        DbGroup first = GreenDao.loadDbGroup("10");
        // Both titles are empty, so the computed title joins the members' first names with ", ",
        // giving "Anna, Ben".
        assertEquals("Anna, Ben", first.getComputedTitle());
        assertEquals("Out tonight", first.getComputedStatus());
        assertTrue(first.getComputedPeriodActive());
        assertEquals(2, first.getMembers().size());
        assertEquals("http://img/7.jpg", first.getGroupImage());

        // loadCurrentGroup follows the id stored in SettingsManager, so setting "11" makes it load
        // group 11.
        SettingsManager.getInstance().setCurrentGroup("11");
        Group current = GreenDao.loadCurrentGroup();
        assertEquals("Second", current.getGroupTitle());
        assertEquals("Anna", current.members.get(0).firstName);
        // Two groups were processed, and the DAO holds exactly two rows.
        assertEquals(2, Heaps.daoSession.getDbGroupDao().count());
    }

    @Test
    public void aFullListReplacesGroupsThatAreGone() {
        GreenDao.processGroups(groups(GROUPS));
        // The second full list holds only group 11, so group 10 must be removed rather than kept
        // from the first list.
        GreenDao.processGroups(groups("[{\"id\":\"11\",\"title\":\"Second\",\"users\":[]}]"));

        assertNull(GreenDao.loadDbGroup("10"));
        assertEquals("Second", GreenDao.loadDbGroup("11").getComputedTitle());
        // An empty id loads null.
        assertNull(GreenDao.loadDbGroup(""));
    }

    @Test
    public void savingOneGroupOrUserKeepsTheOtherGroupsMembers() {
        GreenDao.processGroups(groups(GROUPS));
        // User Dora is saved alone from a group 12 list. Then group 12 is saved with Carl, and
        // loadGroup("12") must list Carl first, not Dora.
        GreenDao.processUsers(groups("[{\"id\":\"12\",\"users\":[{\"id\":\"4\",\"first_name\":\"Dora\",\"fb_id\":\"400\"}]}]").get(0).members);
        GreenDao.processGroup(groups("[{\"id\":\"12\",\"users\":[{\"id\":\"3\",\"first_name\":\"Carl\",\"fb_id\":\"300\"}]}]").get(0));

        assertEquals(2, GreenDao.loadGroup("10").members.size());
        // Anna's single profile image in group 10 survives the later user and group saves.
        assertEquals(1, GreenDao.loadGroup("10").members.get(0).profileImages.size());
        assertEquals("Anna", GreenDao.loadGroup("11").members.get(0).firstName);
        assertEquals("Carl", GreenDao.loadGroup("12").members.get(0).firstName);

        // Group 10 is saved again with only Ben. Anna leaves group 10 but must stay the one member
        // of group 11.
        GreenDao.processGroup(groups("[{\"id\":\"10\",\"users\":[{\"id\":\"2\",\"first_name\":\"Ben\",\"fb_id\":\"200\"}]}]").get(0));
        assertEquals(1, GreenDao.loadGroup("10").members.size());
        assertEquals("Ben", GreenDao.loadGroup("10").members.get(0).firstName);
        assertEquals(1, GreenDao.loadGroup("11").members.size());
    }

    @Test
    public void aLoadedGroupKeepsItsAlternateTitleAndPeriod() {
        // A "dates" period with a last_period_date is stored and must come back on the loaded
        // Group.
        GreenDao.processGroups(groups("[{\"id\":\"13\",\"alternative_title\":\"Crew\","
                + "\"period_selection\":{\"period\":\"dates\",\"last_period_date\":\"2016-05-01\"},"
                + "\"users\":[{\"id\":\"1\",\"first_name\":\"Anna\",\"fb_id\":\"100\"}]}]"));

        Group group = GreenDao.loadGroup("13");
        assertEquals("Crew", group.getGroupTitle());
        assertEquals("dates", group.period.period);
        // The JSON key last_period_date maps to period.lastActive.
        assertEquals("2016-05-01", group.period.lastActive);
    }

    @Test
    public void notificationsAttachToTheirGroup() {
        GreenDao.processGroups(groups(GROUPS));
        GroupNotification notification = new Gson().fromJson(
                "{\"group_id\":\"10\",\"new_messages\":4,\"new_matches\":1}", GroupNotification.class);
        // The parsed GroupNotification is turned into a DbGroupNotification before the
        // delete-and-insert.
        GreenDao.deleteAndInsertGroupNotifications(
                Collections.singletonList(GreenDao.newDbGroupNotification(notification)));

        DbGroup group = GreenDao.loadDbGroup("10");
        // greenDAO caches a to-many list on the entity. Resetting it makes getNotification query
        // again and see the row just inserted.
        group.resetNotification();
        assertEquals(1, group.getNotification().size());
        assertEquals(4, group.getNotification().get(0).getNewMessages().intValue());
    }
}
