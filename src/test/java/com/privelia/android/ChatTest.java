/*
 * Drives the Messages tab and ChatroomActivity end to end with a match made through the app's own
 * APICall calls. Each test first runs signInWithAMatch, which fills the id fields and mMatch;
 * fromSailor, sailorSends and chatFor all read those fields, so it must come first. Messages from
 * the other group go out through a separate PubNub client on the match's message channel, so they
 * reach the chat the way another device's would. openChat taps the first chatroom row and keeps
 * the main screen and its intent, so a test can hand the chat's result back.
 */
package com.privelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.privelia.android.database.DatabaseHelper;
import com.privelia.android.database.GreenDao;
import com.privelia.android.model.Group;
import com.privelia.android.model.Match;
import com.privelia.android.model.Message;
import com.privelia.android.model.Party;
import com.privelia.android.photos.CameraActivity;
import com.privelia.android.utils.APICall;
import com.privelia.android.utils.ConnectionManager;
import com.privelia.android.utils.SettingsManager;
import com.privelia.android.utils.adapters.MatchesAdapter;
import com.privelia.android.utils.adapters.MessagesAdapter;
import com.privelia.android.utils.adapters.ShareAdapter;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Messages tab and the chat against the stand-in server and its PubNub, with a match made
 * through the app's own calls. The tests never send CONNECTIVITY_ACTION: the chat's
 * disconnectAndResubscribe() would move the PubNub client to a random pubsub-N host.
 */
public class ChatTest extends AppTestCase {

    /**
     * Set by signInWithAMatch: the user's own group, the matched group and the id of that group's
     * first listed member. The helpers below read them without checks, so they must be set first.
     */
    private String mGroup;
    private String mSailors;
    private String mSailor;
    /**
     * The match as the server listed it right after the like. Tests that need the server's current
     * state call match() instead, which fetches a fresh copy each time.
     */
    private Match mMatch;
    /**
     * Set by openChat so a test can deliver the chat's result to the screen that opened it, with
     * the intent that screen started.
     */
    private NewMainActivity mMain;
    private Intent mOpened;

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Signs in as Mia, creates a group the way group creation stores it and likes "Harbour
     * Sailors", which likes every group back: the new group has its internal chat and one match.
     */
    private void signInWithAMatch() throws Exception {
        // The screen that signIn routes to is not used; only the session and state that sign-in
        // sets up matter here.
        signIn("token-mia");
        JSONObject body = new JSONObject().put("type", "female").put("location", "Stockholm");
        // The createGroup reply body is parsed as the Group, and its id becomes mGroup for every
        // later call.
        Group group = new Gson().fromJson(call(l -> APICall.createGroup(app(), l, body)), Group.class);
        mGroup = group.id;
        // The group is made current and stored both through DatabaseHelper and GreenDao, as group
        // creation stores it, so the Messages tab and chat find it locally.
        SettingsManager.getInstance().setCurrentGroup(mGroup);
        DatabaseHelper.getInstance(app()).insertGroup(group);
        GreenDao.processGroup(group);
        // The onboard reply lists groups to like. The loop keeps the id of the one titled Harbour
        // Sailors; if none has that title, mSailors stays null.
        JSONArray groups = new JSONObject(call(l -> APICall.onboard(app(), l, false, "", ""))).getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            if (groups.getJSONObject(i).getString("title").equals("Harbour Sailors")) {
                mSailors = groups.getJSONObject(i).getString("id");
            }
        }
        // The like's status must be "match", or no chatroom exists for the rest of the test.
        assertEquals("match", new JSONObject(call(l -> APICall.like(app(), l, true, mSailors))).getString("status"));
        mMatch = match();
        // The first user of the matched group becomes the sender of every message that fromSailor
        // builds.
        mSailor = new JSONObject(call(l -> APICall.getGroup(app(), l, mSailors, "", false)))
                .getJSONArray("users").getJSONObject(0).getString("id");
    }

    /** The group's chatroom with Harbour Sailors as the server lists it now, null without one. */
    private Match match() throws Exception {
        // Queries the server on every call, so tests can poll it with await until seen,
        // newMessages or removal shows.
        JSONArray rooms = new JSONObject(call(l -> APICall.getMatches(app(), l, mGroup, false))).getJSONArray("chatrooms");
        for (int i = 0; i < rooms.length(); i++) {
            // Returns the first group_match room and skips the group's internal room; returns null
            // once unmatching has removed it.
            if (rooms.getJSONObject(i).getString("chatroom_type").equals("group_match")) {
                return new Gson().fromJson(rooms.getJSONObject(i).toString(), Match.class);
            }
        }
        return null;
    }

    /** A message from a member of Harbour Sailors. */
    private JSONObject fromSailor(String text) throws Exception {
        // Each message gets its own random id and is addressed to the matched group's party, which
        // is the shape the chat reads.
        return new JSONObject().put("action", "msg").put("id", UUID.randomUUID()).put("user_id", mSailor)
                .put("value", text).put("party_id", mMatch.getPartyForMatchedGroup().partyId);
    }

    /** Harbour Sailors send messages from their own device (the real PubNub client). */
    private void sailorSends(JSONObject... sent) throws Exception {
        // A separate client from the chat's own, so the messages come from outside the screen
        // under test.
        Pubnub pubnub = new Pubnub("pub", "sub", true);
        // Counts only successful publishes. A publish that fails never increments it, so the await
        // below times out instead of passing.
        AtomicInteger done = new AtomicInteger();
        for (JSONObject message : sent) {
            pubnub.publish(mMatch.getMessageChannel(), message, new Callback() {
                @Override
                public void successCallback(String channel, Object reply) {
                    done.incrementAndGet();
                }
            });
        }
        // Blocks until every message is confirmed, so a chat opened afterwards finds them in its
        // history; for example, 105 sends wait for 105 callbacks.
        await(() -> done.get() == sent.length);
        // The client is stopped only once all publishes have succeeded.
        pubnub.shutdown();
    }

    private void sailorSays(String text) throws Exception {
        sailorSends(fromSailor(text));
    }

    /** The main screen on the Messages tab with the chatrooms loaded. */
    private static NewMainActivity messagesTab() throws Exception {
        // The tab is set before the activity is built, so it starts on the Messages tab.
        SettingsManager.getInstance().setCurrentTab(2);
        NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        // Waits both for the loader to hide and for at least one laid-out row, because callers
        // read rows by child index.
        await(() -> main.findViewById(R.id.matches_loader).getVisibility() == View.GONE
                && ((ListView) main.findViewById(R.id.matches_list)).getChildCount() > 0);
        return main;
    }

    /** Taps the chatroom with Harbour Sailors on the Messages tab; waits for that many messages. */
    private ChatroomActivity openChat(int messages) throws Exception {
        mMain = messagesTab();
        ListView list = mMain.findViewById(R.id.matches_list);
        // Child 0 is the Harbour Sailors room; the internal chat is the separate header view, not
        // a list row.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // peek leaves the intent queued, so next() can still take it to build the chat, while
        // mOpened keeps it for receiveResult.
        mOpened = shadowOf(mMain).peekNextStartedActivity();
        return shown((ChatroomActivity) next(mMain), messages);
    }

    /** The chat once its history (a spinner row and the messages) or its empty state shows. */
    private static ChatroomActivity shown(ChatroomActivity chat, int messages) throws Exception {
        // The count is the messages plus one loading row. With zero messages a count of 1 is not
        // enough, so the empty-state view must also be visible. For example, shown(chat, 1) waits
        // for a count of 2.
        await(() -> messages(chat).getCount() == messages + 1
                && (messages > 0 || chat.findViewById(R.id.chatroom_no_messages).getVisibility() == View.VISIBLE));
        return chat;
    }

    /** The chat as the new-match screen and notifications open it, by channel and group ids. */
    private ChatroomActivity chatFor(String channel, String matchedGroup) {
        // Opens the chat directly from a channel and group ids, without a tap on the Messages tab.
        return Robolectric.buildActivity(ChatroomActivity.class, new Intent(app(), ChatroomActivity.class)
                .putExtra("channel_id", channel).putExtra("group_id", mGroup).putExtra("matched_group_id", matchedGroup)).setup().get();
    }

    private static ListView messages(ChatroomActivity chat) {
        return chat.findViewById(R.id.chatroom_list);
    }

    private static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    private static String lastMessage(ChatroomActivity chat) {
        ListView list = messages(chat);
        // The last adapter item is the newest message; positions include the loading row at the
        // top.
        return list.getAdapter().getItem(list.getAdapter().getCount() - 1).toString();
    }

    private static void chooseFromMenu(ChatroomActivity chat, int action) {
        // The toolbar item opens a dialog of actions. action is the item's position in it: these
        // tests use 1 to report and 2 to unmatch.
        shadowOf(chat).clickMenuItem(R.id.action_next);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(action);
    }

    @Test
    public void theMessagesTabListsTheChatroomsAndOpensOne() throws Exception {
        signInWithAMatch();
        NewMainActivity main = messagesTab();
        View header = main.findViewById(R.id.internal_group_chat);
        View row = ((ListView) main.findViewById(R.id.matches_list)).getChildAt(0);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals("Chat with your group", text(header, R.id.mathed_text));
        assertEquals(View.GONE, header.findViewById(R.id.notifications_icon).getVisibility());
        assertEquals("Harbour Sailors", text(row, R.id.names_in_the_group));
        assertTrue(text(row, R.id.mathed_text).startsWith("Matched on "));
        assertEquals(View.VISIBLE, row.findViewById(R.id.notifications_icon).getVisibility());

        ((ListView) main.findViewById(R.id.matches_list)).performItemClick(row, 0, 0);
        // Zero messages, because a fresh match has no history yet.
        ChatroomActivity chat = shown((ChatroomActivity) next(main), 0);
        assertEquals("Harbour Sailors", ((TextView) chat.findViewById(R.id.chatroom_toolbar_title)).getText());
        assertEquals("You matched with this group", ((TextView) chat.findViewById(R.id.you_matched_header)).getText());
        // Opening the chat marks the match seen on the server; the test polls until the flag
        // changes.
        await(() -> match().seen);

        // The camera button on the main screen starts CameraActivity.
        main.findViewById(R.id.match_camera_botton).performClick();
        assertEquals(CameraActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSentMessageComesBackThroughTheRelayAndTheListShowsIt() throws Exception {
        signInWithAMatch();
        ChatroomActivity chat = openChat(0);

        ((TextView) chat.findViewById(R.id.chatroom_newmsg_text)).setText("Ahoy!");
        // Send publishes on the chat's own client; the text shows in the list only once it comes
        // back through the relay.
        chat.findViewById(R.id.chatroom_newmsg_send).performClick();
        // A count of 2 is the loading row plus the one sent message.
        await(() -> messages(chat).getCount() == 2);
        assertEquals("Ahoy!", lastMessage(chat));
        assertEquals("", ((TextView) chat.findViewById(R.id.chatroom_newmsg_text)).getText().toString());
        assertEquals("Ahoy!", match().latestMessage.value);

        // Back finishes the chat with a result. It is handed to mMain with the intent that opened
        // the chat, so the list row can show the latest text and no unread mark.
        chat.onBackPressed();
        shadowOf(mMain).receiveResult(mOpened, shadowOf(chat).getResultCode(), shadowOf(chat).getResultIntent());
        ListView list = mMain.findViewById(R.id.matches_list);
        await(() -> text(list.getChildAt(0), R.id.mathed_text).equals("Ahoy!"));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.notifications_icon).getVisibility());
    }

    @Test
    public void aMessageThatCouldNotBeSentCanBeSentAgain() throws Exception {
        signInWithAMatch();
        ChatroomActivity chat = openChat(0);
        // The network is down: the chat's PubNub client reaches no host.
        Pubnub down = new Pubnub("pub", "sub", true);
        down.setDomain("invalid");
        // The chat's private pubnub field is replaced by reflection, so Send goes through the
        // failing client.
        Field client = ChatroomActivity.class.getDeclaredField("pubnub");
        client.setAccessible(true);
        client.set(chat, down);

        ((TextView) chat.findViewById(R.id.chatroom_newmsg_text)).setText("Ahoy!");
        chat.findViewById(R.id.chatroom_newmsg_send).performClick();
        // Send is disabled while the publish is pending. After the failure it is enabled again and
        // the text is kept, so the user can send once more.
        assertFalse(chat.findViewById(R.id.chatroom_newmsg_send).isEnabled());
        await(() -> chat.findViewById(R.id.chatroom_newmsg_send).isEnabled());
        assertTrue(chat.findViewById(R.id.chatroom_newmsg_text).isEnabled());
        assertEquals("Ahoy!", ((TextView) chat.findViewById(R.id.chatroom_newmsg_text)).getText().toString());
        // The failing client's threads are stopped so they do not outlive the test.
        down.shutdown();
    }

    @Test
    public void theHistoryAndLiveMessagesFromTheOtherGroupShowAndAreMarkedRead() throws Exception {
        signInWithAMatch();
        // Published before the chat opens, so it arrives as history and openChat waits for one
        // message.
        sailorSays("Hello from the harbour");
        ChatroomActivity chat = openChat(1);
        assertEquals("Hello from the harbour", lastMessage(chat));
        // A tap on the loading row above the messages opens nothing.
        messages(chat).performItemClick(messages(chat).getChildAt(0), 0, 0);
        // The loading row starts no activity when tapped.
        assertNull(shadowOf(chat).peekNextStartedActivity());

        sailorSays("See you at eight?");
        // A live message adds a row after the history: loading row plus two messages makes 3.
        await(() -> messages(chat).getCount() == 3);
        assertEquals("See you at eight?", lastMessage(chat));
        // Reading live messages in an open chat brings the server's unread count to zero.
        await(() -> match().newMessages == 0);
    }

    @Test
    public void theListReloadsOnAMessageBroadcastWithTheStoryAndTheUnseenMark() throws Exception {
        signInWithAMatch();
        // Marks the match seen first, so the notification mark starts hidden and the test can see
        // it come back.
        call(l -> APICall.setMatchSeen(app(), l, mGroup, mMatch.getChannelHash(), true, 0));
        NewMainActivity main = messagesTab();
        ListView list = main.findViewById(R.id.matches_list);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.notifications_icon).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.story_indicator).getVisibility());

        // The message carries a photo in media; the reloaded row should then show the story
        // indicator.
        sailorSends(fromSailor("Shared a photo!").put("media", new JSONArray().put(new JSONObject().put("id", "p1")
                .put("url", "https://backend.service.example/client/public/image/p1").put("content_type", "image/jpeg").put("ttl", 3600))));
        // The "message" broadcast with own_group makes the main screen reload that group's
        // chatrooms, so the row picks up the new text.
        main.sendBroadcast(new Intent("message").putExtra("own_group", mGroup));
        // Both conditions are needed, because the text and the story indicator could update at
        // different moments.
        await(() -> text(list.getChildAt(0), R.id.mathed_text).equals("Shared a photo!")
                && list.getChildAt(0).findViewById(R.id.story_indicator).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.notifications_icon).getVisibility());
    }

    @Test
    public void olderMessagesLoadWhenTheTopIsReached() throws Exception {
        signInWithAMatch();
        // 105 messages: openChat(100) shows that the first load holds 100, leaving 5 for the next
        // page.
        JSONObject[] sent = new JSONObject[105];
        for (int i = 0; i < sent.length; i++) {
            sent[i] = fromSailor("Message " + i);
        }
        sailorSends(sent);
        ChatroomActivity chat = openChat(100);

        // Moving to the top row loads older messages: 105 messages plus the loading row makes 106.
        messages(chat).setSelection(0);
        await(() -> messages(chat).getCount() == 106);
    }

    /** A row that showed an expired photo, used again for a text message, shows the avatar in full. */
    @Test
    public void aReusedRowShowsATextMessagesAvatarInFull() throws Exception {
        signInWithAMatch();
        ChatroomActivity chat = openChat(0);
        // The list wraps the MessagesAdapter in a HeaderViewListAdapter for its header row, so the
        // adapter is unwrapped to add messages directly.
        MessagesAdapter adapter = (MessagesAdapter) ((HeaderViewListAdapter) messages(chat).getAdapter()).getWrappedAdapter();
        DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        // The photo is dated two hours ago with a ttl of 60, so it is expired when drawn. The text
        // message below is dated one hour ago.
        adapter.addMessage(new Gson().fromJson(fromSailor("Shared a photo!").put("timestamp", format.print(new DateTime().minusHours(2))).put("media", new JSONArray()
                .put(new JSONObject().put("url", "https://backend.service.example/client/public/image/p1")
                        .put("content_type", "image/jpeg").put("ttl", 60))).toString(), Message.class));
        adapter.addMessage(new Gson().fromJson(fromSailor("Ahoy!").put("timestamp", format.print(new DateTime().minusHours(1))).toString(), Message.class));
        adapter.notifyDataSetChanged();

        // Drawn fresh, the expired photo's row shows the avatar at alpha 127.
        View row = adapter.getView(0, null, messages(chat));
        assertEquals(127, ((ImageView) row.findViewById(R.id.chat_userImage)).getImageAlpha());
        // The same view is reused for the text message and must have its alpha set back to 255,
        // not keep 127.
        adapter.getView(1, row, messages(chat));
        assertEquals(255, ((ImageView) row.findViewById(R.id.chat_userImage)).getImageAlpha());
    }

    /** A share row or a match row used again for another match before a fetch for the first ends keeps showing the second. */
    @Test
    public void aReusedRowKeepsTheMatchItShowsNow() throws Exception {
        signInWithAMatch();
        sailorSends(fromSailor("Shared a photo!").put("media", new JSONArray().put(new JSONObject().put("id", "p2")
                .put("url", "https://backend.service.example/client/public/image/p2").put("content_type", "image/jpeg").put("ttl", 3600))));
        // Fetched after the photo was sent, so this match has a story.
        Match shared = match();
        Match internal = null;
        JSONArray rooms = new JSONObject(call(l -> APICall.getMatches(app(), l, mGroup, false))).getJSONArray("chatrooms");
        for (int i = 0; i < rooms.length(); i++) {
            if (rooms.getJSONObject(i).getString("chatroom_type").equals("group_internal")) {
                internal = new Gson().fromJson(rooms.getJSONObject(i).toString(), Match.class);
            }
        }
        // A match with only its type and own group set, so the ShareAdapter has to fetch its
        // matched group.
        Match unknown = new Match(null, null, null, null, "group_match", null, null, mGroup, null);
        FrameLayout parent = new FrameLayout(app());
        // Pausing work keeps the fetches that getView starts from finishing, so each row is
        // rebound to its second match before the fetch for the first returns.
        ConnectionManager.getInstance().setPauseWork(true);
        ShareAdapter share = new ShareAdapter(app(), new ArrayList<>(List.of(unknown, mMatch)));
        View shareRow = share.getView(0, null, parent);
        // The share row, first bound to unknown, is reused for mMatch.
        share.getView(1, shareRow, parent);
        MatchesAdapter matches = new MatchesAdapter(app());
        MatchesAdapter.matches = new ArrayList<>(List.of(shared, internal));
        View matchRow = matches.getView(0, null, parent);
        // The match row, first bound to the match with a story, is reused for the internal room.
        matches.getView(1, matchRow, parent);
        ConnectionManager.getInstance().setPauseWork(false);

        Party party = shared.getPartyForMatchedGroup();
        // Waits until both late fetches have finished: unknown's matched group is filled in and
        // the party is no longer loading.
        await(() -> unknown.matchedGroup != null && !party.isLoading);
        // The late fetch for unknown must not overwrite the row that now shows mMatch.
        assertEquals("Harbour Sailors", text(shareRow, R.id.names_in_the_group));
        // The story indicator of the first match must not appear on the row that now shows the
        // internal room.
        assertEquals(View.GONE, matchRow.findViewById(R.id.story_indicator).getVisibility());
    }

    @Test
    public void unmatchingRemovesTheChatroom() throws Exception {
        signInWithAMatch();
        ChatroomActivity chat = openChat(0);

        // Unmatching closes the chat, and afterwards the server lists no group_match room.
        chooseFromMenu(chat, 2);
        await(chat::isFinishing);
        assertNull(match());
    }

    @Test
    public void aChatIsReportedByMailAndShowsTheMatchedGroup() throws Exception {
        signInWithAMatch();
        ChatroomActivity chat = openChat(0);

        // Reporting starts a mail intent whose subject names the matched group and whose body
        // contains the chatroom channel.
        chooseFromMenu(chat, 1);
        Intent mail = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Report of group " + mSailors, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(mMatch.getChatroomChannel()));

        // A tap on the toolbar title opens the matched group, passing its id in the bundle.
        chat.findViewById(R.id.chatroom_toolbar_title).performClick();
        assertEquals(mSailors, shadowOf(chat).getNextStartedActivity().getBundleExtra("bundle").getString("group_id"));
    }

    @Test
    public void aChatOpenedFromTheNewMatchScreenShowsTheMatchedGroup() throws Exception {
        signInWithAMatch();
        // Send is tapped while the chat still waits for the server.
        ConnectionManager.getInstance().setPauseWork(true);
        ChatroomActivity chat;
        try {
            // With work paused, the chat still waits for its server data when Send is tapped. The
            // tap must not break the screen.
            chat = chatFor(mMatch.getChannelHash(), mSailors);
            ((TextView) chat.findViewById(R.id.chatroom_newmsg_text)).setText("Too soon");
            chat.findViewById(R.id.chatroom_newmsg_send).performClick();
        } finally {
            // The finally block resumes work even if building the chat throws, so later waits are
            // not held up.
            ConnectionManager.getInstance().setPauseWork(false);
        }
        // Once unpaused, the chat loads and shows its empty state; the early tap left no message.
        shown(chat, 0);

        chat.findViewById(R.id.chatroom_toolbar_title).performClick();
        assertEquals(mSailors, shadowOf(chat).getNextStartedActivity().getBundleExtra("bundle").getString("group_id"));
    }

    @Test
    public void aChatWhoseMatchedGroupCannotBeLoadedClosesWithANotice() throws Exception {
        signInWithAMatch();
        // The chat is given a matched group id that the server cannot load, and it is expected to
        // finish.
        ChatroomActivity chat = chatFor(mMatch.getChannelHash(), "999999");
        await(chat::isFinishing);
        // The toast shows the nothing_here string.
        assertEquals(chat.getString(R.string.nothing_here), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aChatOpenedFromANotificationSubscribesToItsChatroomChannelAndIsReported() throws Exception {
        signInWithAMatch();
        // The chatrooms are loaded before the chat is opened by its chatroom channel, with no
        // matched group id.
        messagesTab();
        ChatroomActivity chat = shown(chatFor(mMatch.getChatroomChannel(), null), 0);

        // Live messages still arrive when the chat is opened by chatroom channel.
        sailorSays("Are you there?");
        await(() -> messages(chat).getCount() == 2);
        chooseFromMenu(chat, 1);
        // The report can name the matched group even though the intent did not carry its id.
        assertEquals("Report of group " + mSailors, shadowOf(chat).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
