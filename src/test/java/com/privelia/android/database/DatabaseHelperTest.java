package com.privelia.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.privelia.android.model.Group;
import com.privelia.android.model.Message;
import com.privelia.android.model.Party;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private DatabaseHelper db() {
        return new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aGroupComesBackWithItsMembers() {
        DatabaseHelper db = db();
        db.insertGroup(GreenDaoTest.groups(GreenDaoTest.GROUPS).get(0));

        Group group = db.getGroupById("10");
        assertEquals(2, group.members.size());
        assertEquals("http://img/7.jpg", group.groupImage.get(0).getURL());
        db.deleteGroup("10");
        assertNull(db.getGroupById("10"));
    }

    @Test
    public void unseenMediaMessagesPerPartyUntilSeen() {
        DatabaseHelper db = db();
        Message message = new Gson().fromJson("{\"id\":\"m1\",\"value\":\"\",\"timestamp\":\"2026-12-17T10:00:00.000+0000\","
                + "\"user_id\":1,\"party_id\":5,\"media\":[{\"url\":\"http://img/1.jpg\",\"content_type\":\"image/jpeg\",\"ttl\":60}]}",
                Message.class);
        db.insertMessage(message, 5, false);
        Party party = new Party();
        party.partyId = 5;

        assertEquals(1, db.getMessages(party, true).size());
        assertEquals("http://img/1.jpg", db.getMessages(party, true).get(0).media.get(0).url);
        db.setMessageSeen(message, true);
        assertEquals(0, db.getMessages(party, true).size());
        assertEquals(1, db.getMessages(party, false).size());
    }
}
