/*
 * Checks when a story message counts as expired and how the database keeps its seen flag. The
 * story helper parses a message with one media item, timestamped a given number of seconds ago;
 * the first test varies type, ttl and age, the second stores stories, marks one seen and stores it
 * again as a refetch of the chat's media would.
 */
package com.privelia.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.privelia.android.database.DatabaseHelper;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Which shared media count as expired, and which as unseen. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    private static Message story(String id, String type, int ttl, int secondsAgo) {
        // The timestamp is now minus secondsAgo, with milliseconds and a zone offset, so age
        // against ttl reads plainly: 30 of 60 seconds is live, 90 of 60 is expired.
        String time = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").print(new DateTime().minusSeconds(secondsAgo));
        return new Gson().fromJson("{\"id\":\"" + id + "\",\"value\":\"Shared a photo!\",\"timestamp\":\"" + time + "\","
                + "\"party_id\":7,\"media\":[{\"url\":\"http://img/" + id + "\",\"content_type\":\"" + type + "\","
                + "\"ttl\":" + ttl + "}]}", Message.class);
    }

    @Test
    public void onlyJpegAndMp4MediaWithinItsTtlAreLive() {
        assertFalse(story("a", "image/jpeg", 60, 30).isExpired());
        assertFalse(story("b", "video/mp4", 60, 30).isExpired());
        assertTrue(story("c", "image/jpeg", 60, 90).isExpired());
        // A PNG counts as expired even with 600 seconds of ttl and no age.
        assertTrue(story("d", "image/png", 600, 0).isExpired());
        // A message made by this constructor carries no media, and with none it counts as expired.
        assertTrue(new Message("e", "hi", story("e", "image/jpeg", 60, 0).time, 1, 7, false).isExpired());
    }

    @Test
    public void aSeenStoryStaysSeenWhenTheChatsMediaIsFetchedAgain() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        Party party = new Party();
        party.partyId = 7;
        db.insertMessage(story("f", "image/jpeg", 60, 0), 7, false);
        db.insertMessage(story("g", "video/mp4", 60, 0), 7, false);
        db.setMessageSeen(story("f", "image/jpeg", 60, 0), true);
        // Storing f again must keep its seen flag and add no row: the unseen list holds only g,
        // and the full list stays at 2, not 3.
        db.insertMessage(story("f", "image/jpeg", 60, 0), 7, false);

        assertEquals(1, db.getMessages(party, true).size());
        assertEquals("g", db.getMessages(party, true).get(0).id);
        assertEquals(2, db.getMessages(party, false).size());
    }
}
