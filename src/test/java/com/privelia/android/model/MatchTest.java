/*
 * Parses a match from server-style JSON, stores it for group 7, then reads it back two ways and
 * checks that the parsed object and both stored copies give the same channels and parties.
 */
package com.privelia.android.model;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.privelia.android.AppTestCase;
import com.privelia.android.database.DatabaseHelper;
import com.privelia.android.utils.SettingsManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MatchTest extends AppTestCase {

    @Test
    public void aMatchKeepsItsChannelsAndPartiesThroughTheDatabase() {
        // The current group decides which party is ours: group 7 holds party 2, so the other
        // party's group, 8, is the matched one, as the checks below expect.
        SettingsManager.getInstance().setCurrentGroup("7");
        // The JSON has unquoted names and single quotes, which Gson's fromJson parses leniently.
        Match match = new Gson().fromJson("{chat_channel: 'chatroom_42', chat_message: 'message_42', chat_feedback: 'feedback_42',"
                + " created: '2016-05-01T10:00:00+0000', chatroom_type: 'group_match',"
                + " parties: [{party_id: 1, group_id: 8}, {party_id: 2, group_id: 7}]}", Match.class);
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insertMatch(match, "7");

        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // The same checks run on the parsed object, the lookup by channel hash and the first row
        // of the full list, so the stored columns must rebuild each getter's value, including the
        // hash "42" taken from "chatroom_42".
        for (Match m : new Match[] {match, db.getMatch("42"), db.getAllMatches().get(0)}) {
            assertEquals("chatroom_42", m.getChatroomChannel());
            assertEquals("42", m.getChannelHash());
            assertEquals("message_42", m.getMessageChannel());
            assertEquals("feedback_42", m.getFeedbackChannel());
            assertEquals("8", m.getMatchedGroupId());
            assertEquals("2", m.getGroupPartyId());
        }
    }
}
