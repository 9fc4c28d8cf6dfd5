/*
 * Exercises JSONApiConverter on JSON:API documents under Robolectric, which provides the Android
 * context that SettingsManager needs. The first test checks that a chatroom's relationships
 * resolve to entries in "included" and that an entry of an unregistered type does not break
 * parsing. The second checks that an errors document exposes its status and detail and has an
 * empty data list. Deciding which party is one's own depends on the current group stored in
 * SettingsManager, so that value is set before those assertions.
 */
package com.lantaren.jsonapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lantaren.jsonapi.Models.JSONApiObject;
import com.privelia.android.model.jsonapi.Chatroom;
import com.privelia.android.model.jsonapi.Group;
import com.privelia.android.model.jsonapi.Message;
import com.privelia.android.model.jsonapi.Party;
import com.privelia.android.utils.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JSONApiConverterTest {
    /**
     * Only these four classes are registered, so the "unknown" entry in the first document has no
     * matching model.
     */
    private final JSONApiConverter converter =
            new JSONApiConverter(Chatroom.class, Party.class, Message.class, Group.class);

    /**
     * Builds a to-one relationship object, such as {"data":{"type":"groups","id":"10"}}.
     */
    private static String rel(String type, String id) {
        return "{\"data\":{\"type\":\"" + type + "\",\"id\":\"" + id + "\"}}";
    }

    @Test
    public void chatroomsResolveTheirIncludedPartiesGroupsAndLatestMessage() {
        // Chatroom 9 points to latest message 5 and to parties 1 and 2; party 1 links to group 10,
        // and party 2 links to group 20.
        String doc = "{\"data\":[{\"type\":\"chatrooms\",\"id\":\"9\",\"attributes\":{\"chat_channel\":\"chatroom_ab\","
                + "\"seen\":true,\"new_messages\":3},\"relationships\":{\"latest_message\":" + rel("latest_messages", "5")
                + ",\"parties\":{\"data\":[{\"type\":\"parties\",\"id\":\"1\"},{\"type\":\"parties\",\"id\":\"2\"}]}}}],"
                + "\"included\":[{\"type\":\"latest_messages\",\"id\":\"5\",\"attributes\":{\"value\":\"hi\"}},"
                + "{\"type\":\"parties\",\"id\":\"1\",\"attributes\":{\"title\":\"Us\"},\"relationships\":{\"group\":" + rel("groups", "10") + "}},"
                + "{\"type\":\"parties\",\"id\":\"2\",\"attributes\":{\"title\":\"Them\"},\"relationships\":{\"group\":" + rel("groups", "20") + "}},"
                + "{\"type\":\"groups\",\"id\":\"10\",\"attributes\":{\"title\":\"Us\"}},"
                + "{\"type\":\"groups\",\"id\":\"20\",\"attributes\":{\"title\":\"Them\"}},"
                + "{\"type\":\"unknown\",\"id\":\"1\"}]}";
        JSONApiObject json = converter.fromJson(doc);

        assertFalse(json.hasErrors());
        // The cast through List<?> lets the returned data be read as chatrooms.
        List<Chatroom> chatrooms = (List<Chatroom>) (List<?>) json.getData();
        assertEquals(1, chatrooms.size());
        Chatroom chatroom = chatrooms.get(0);
        assertEquals("9", chatroom.getId());
        assertEquals("chatroom_ab", chatroom.getChannel());
        assertTrue(chatroom.isWasSeen());
        assertEquals(3, chatroom.getNewMessages());
        assertEquals("5", chatroom.getLatestMessage().getId());

        // With the current group set to "20", party 2 counts as the own party, which leaves party
        // 1 and its group 10 as the other party.
        SettingsManager.getInstance().setCurrentGroup("20");
        assertEquals("Them", chatroom.getOwnParty().getTitle());
        assertEquals("10", chatroom.getOtherParty().getGroup().getId());
    }

    @Test
    public void anErrorsDocumentCarriesDetailAndStatus() {
        JSONApiObject json = converter.fromJson(
                "{\"errors\":[{\"status\":\"404\",\"title\":\"Not found\",\"detail\":\"No such group\"}]}");

        assertTrue(json.hasErrors());
        assertEquals("No such group", json.getErrors().get(0).getDetail());
        assertEquals("404", json.getErrors().get(0).getStatus());
        // An errors document with no data gives an empty list rather than null.
        assertTrue(json.getData().isEmpty());
    }
}
