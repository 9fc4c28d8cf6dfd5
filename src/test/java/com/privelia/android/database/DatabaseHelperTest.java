/*
 * Robolectric tests that write rows through DatabaseHelper and read them back: groups with their
 * members and profile images, messages, and public events. Each test makes its own helper on the
 * test application through db(). The group fixtures are parsed by GreenDaoTest.groups. One test
 * builds an older message table by hand before the helper opens the file, so that the upgrade path
 * is checked against the same reads a fresh install uses.
 */
package com.privelia.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.privelia.android.model.Group;
import com.privelia.android.model.Media;
import com.privelia.android.model.Message;
import com.privelia.android.model.Party;
import com.privelia.android.model.PublicEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * Every call makes a new helper, so each test calls it once and keeps the instance for both
     * its writes and its reads.
     */
    private DatabaseHelper db() {
        return new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aGroupComesBackWithItsMembers() {
        DatabaseHelper db = db();
        // The first fixture group has id "10", two users and one group image, whose URL is checked
        // below.
        db.insertGroup(GreenDaoTest.groups(GreenDaoTest.GROUPS).get(0));

        Group group = db.getGroupById("10");
        assertEquals(2, group.members.size());
        assertEquals("http://img/7.jpg", group.groupImage.get(0).getURL());
        // After deleteGroup, getGroupById gives null rather than an empty group.
        db.deleteGroup("10");
        assertNull(db.getGroupById("10"));
    }

    @Test
    public void allGroupsComeBackEachWithItsOwnMembers() {
        DatabaseHelper db = db();
        // Anna appears in groups 10 and 11 with two profile images each time, so a member stored
        // twice must attach to both groups and keep both images.
        String anna = "{\"id\":\"1\",\"first_name\":\"Anna\",\"fb_id\":\"100\",\"profile_images\":["
                + "{\"id\":\"7\",\"source\":\"http://img/7.jpg\"},{\"id\":\"8\",\"source\":\"http://img/8.jpg\"}]}";
        for (Group group : GreenDaoTest.groups("[{\"id\":\"10\",\"users\":[" + anna + ",{\"id\":\"2\",\"first_name\":\"Ben\",\"fb_id\":\"200\"}]},"
                + "{\"id\":\"11\",\"users\":[" + anna + "]},{\"id\":\"12\",\"users\":[]}]")) {
            db.insertGroup(group);
        }

        // Groups are keyed by id so that the assertions do not depend on the order getAllGroups
        // returns.
        Map<String, Group> groups = new HashMap<>();
        for (Group group : db.getAllGroups()) {
            groups.put(group.id, group);
        }
        assertEquals(3, groups.size());
        assertEquals(2, groups.get("10").members.size());
        // Members come back in the order the JSON listed them: Anna first, then Ben.
        assertEquals("1", groups.get("10").members.get(0).id);
        assertEquals("Anna", groups.get("10").members.get(0).firstName);
        assertEquals("Ben", groups.get("10").members.get(1).firstName);
        assertEquals(2, groups.get("10").members.get(0).profileImages.size());
        assertEquals("Anna", groups.get("11").members.get(0).firstName);
        assertEquals(1, groups.get("11").members.size());
        // Group 12 has an empty "users" array, and it still reads back with a member list of size
        // zero.
        assertEquals(0, groups.get("12").members.size());
    }

    @Test
    public void anUpgradedInstallReadsMessagesAsAFreshOneDoes() {
        // The file is created at version 27 with a message table holding only id, value, time and
        // user_id. The helper must then upgrade it before the party id and seen flag read below
        // can exist.
        SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("contactsManager", 0, null);
        old.execSQL("CREATE TABLE message_table(id TEXT PRIMARY KEY UNIQUE, value TEXT, time TEXT, user_id INTEGER)");
        old.setVersion(27);
        // The handle is closed before db(), so that the helper opens the file itself and sees
        // version 27.
        old.close();
        DatabaseHelper db = db();
        Message sent = new Message("m", "Hi", "2016-03-01T09:00:00.000+0000", 5, 0, false);
        sent.media.add(new Media("http://img/m", "image/jpeg", null, null, 60, 0, 0, false));
        db.insertMessage(sent, 7, false);
        Party party = new Party();
        party.partyId = 7;

        // Both read paths, by party 7 and as the latest message of user 5, must give the same
        // party id and an unseen flag.
        for (Message message : new Message[] {db.getMessages(party, false).get(0), db.getLatestMessageForUser("5")}) {
            assertFalse(message.wasSeen);
            assertEquals(7, message.partyId);
        }
    }

    @Test
    public void theLatestMessageOfAUserIsTheLatestOfItsDay() {
        DatabaseHelper db = db();
        db.insertMessage(new Message("a", "Morning", "2016-03-01T09:00:00.000+0000", 5, 0, false));
        db.insertMessage(new Message("b", "Evening", "2016-03-01T21:00:00.000+0000", 5, 0, false));
        // Message "c" is inserted last but falls on the day before, so insertion order cannot pick
        // the answer. Of the two messages on 1 March, 21:00 ("b") is later than 09:00.
        db.insertMessage(new Message("c", "Before", "2016-02-29T23:00:00.000+0000", 5, 0, false));

        assertEquals("b", db.getLatestMessageForUser("5").id);
    }

    @Test
    public void aStoredPublicEventKeepsItsFlags() {
        DatabaseHelper db = db();
        // The trailing booleans are true, false and false. After the round trip, attendOnCreate
        // must read true and wasSeen false.
        db.insertPublicEvent(new PublicEvent("1", "Fest", "", "", "", "FF9800", "18.07", "59.33", "", "", "", "", 50, true, false, false), null);

        PublicEvent event = db.getPublicEvents().get(0);
        assertTrue(event.attendOnCreate);
        assertFalse(event.wasSeen);
    }
}
