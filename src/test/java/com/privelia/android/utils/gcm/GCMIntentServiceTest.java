/*
 * Drives GCMIntentService end to end against the backend. A test signs in and creates any groups
 * it needs through call. push then fakes a GCM broadcast and runs the service the receiver starts
 * until that service stops itself. The checks read the notification with id 0 from the shadow
 * NotificationManager, the intent its content PendingIntent opens, the in-app broadcast the
 * service sent, and the push's read mark fetched back from the server. Negative cases wait a fixed
 * second with settle and expect no notification, no read mark and a released wake lock.
 */
package com.privelia.android.utils.gcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.privelia.android.AppTestCase;
import com.privelia.android.ChatroomActivity;
import com.privelia.android.NewMainActivity;
import com.privelia.android.NewMatchActivity;
import com.privelia.android.R;
import com.privelia.android.database.DatabaseHelper;
import com.privelia.android.utils.ConnectionManager;
import com.privelia.android.utils.SettingsManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Registration at start and pushes, for Frida (token-frida), whom no other test uses. */
public class GCMIntentServiceTest extends AppTestCase {

    private Application mApp;

    @Before
    public void app() {
        // Every helper reads the application from this field, so it is set before each test.
        mApp = RuntimeEnvironment.getApplication();
    }

    /** A backend call made by the test itself, with the app's current token; null unless 200. */
    private static JSONObject call(String method, String path, String body) throws Exception {
        // The path is appended to the same base URL the app uses, and the token header makes the
        // request act as the signed-in account.
        HttpURLConnection c = (HttpURLConnection) new URL(ConnectionManager.getInstance().getBaseURL() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Heaps-Access-Token", ConnectionManager.getInstance().getAccessToken());
        // Only a request with a body switches the connection to output; GETs send none.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status but 200 gives null without reading the input stream, which HttpURLConnection
        // throws on for error statuses.
        return c.getResponseCode() == 200 ? new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)) : null;
    }

    /** A new group of Frida's on the server. */
    private static String newGroup() throws Exception {
        // Throws NullPointerException if the server refuses the request, since call then returns
        // null.
        return call("POST", "/private/groups", "{\"type\":\"mixed\"}").getString("id");
    }

    private static String readMark(String id) throws Exception {
        // A push the server never marked, or any non-200 answer, gives null.
        JSONObject mark = call("GET", "/private/push-notifications/" + id, null);
        return mark == null ? null : mark.getString("status");
    }

    /** Delivers a push as GCM does, runs the service the receiver starts and waits until it has handled it. */
    private void push(String id, String type, String title, String content) throws Exception {
        // The RECEIVE action with the app's package as category is what a GCM message carries; the
        // four extras are the push's fields.
        mApp.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.privelia.android")
                .putExtra("id", id).putExtra("type", type).putExtra("title", title).putExtra("content", content));
        // Runs the pending broadcast so the receiver can start the service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start, so the service is built from the same intent and
        // started here with flags 0 and start id 1.
        ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class, started).create();
        service.startCommand(0, 1);
        // The service stopping itself is the signal that it has finished with the push.
        await(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    private Notification notification() {
        // Reads notification id 0, which is null when nothing has been posted.
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    /** Waits for the notification and the push's read mark on the server. */
    private Notification shown(String id) throws Exception {
        // The mark is polled from the server on every try, so each retry is a network call.
        await(() -> notification() != null && "read".equals(readMark(id)));
        return notification();
    }

    /** The screen the notification opens (the last of its back stack). */
    private static Intent opens(Notification n) {
        // The PendingIntent holds a back stack of intents, and the last one is the screen on top.
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        return stack[stack.length - 1];
    }

    private static String title(Notification n) {
        // String.valueOf turns a missing title into the string "null" instead of failing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The in-app broadcast of the last push: its type as the action and the own group. */
    private String broadcastGroup(String type) {
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        // Only the newest broadcast is checked, so it must be the one this push caused.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(type, last.getAction());
        return last.getStringExtra("own_group");
    }

    @Test
    public void theFirstStartRegistersForPushesAndSendsThePushToken() throws Exception {
        // Each test signs in first, since a push that arrives signed out is dropped, as the last
        // test shows.
        signIn("token-frida");
        String id = GoogleCloudMessaging.getInstance(mApp).register();

        // The token reaches the server in the background, so the test polls the profile until it
        // appears.
        await(() -> id.equals(call("GET", "/private/me", null).optString("push_token")));
        // Lets remaining main-looper callbacks finish before the locally stored id is read.
        settle();
        assertEquals(id, GCMUtilities.getRegistrationId(mApp));
        assertEquals(id, call("GET", "/private/me", null).optString("push_token"));
    }

    @Test
    public void aMatchNotifiesAndOpensTheMatchScreen() throws Exception {
        signIn("token-frida");
        String mine = newGroup(), matched = newGroup();
        // The content is a JSON string inside the push, naming both groups and the chat channel.
        push("9101", "match", "", "{\"own_group_id\":\"" + mine + "\",\"matched_group_id\":\"" + matched
                + "\",\"chat_room_channel\":\"chatroom_42\"}");

        Notification n = shown("9101");
        assertEquals(mApp.getString(R.string.title_activity_new_match), title(n));
        assertEquals(mApp.getString(R.string.new_match_header), text(n));
        Intent opens = opens(n);
        assertEquals(NewMatchActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(matched, opens.getStringExtra("matched_group_id"));
        assertEquals(mine, opens.getStringExtra("group_id"));
        assertEquals("chatroom_42", opens.getStringExtra("channel_id"));
        // The matched group must also have been stored in the local database.
        assertEquals(matched, DatabaseHelper.getInstance(mApp).getGroupById(matched).id);
        assertEquals(mine, broadcastGroup("match"));
    }

    @Test
    public void aMessageNotifiesWithVibrationAndOpensTheChat() throws Exception {
        signIn("token-frida");
        // For a message the push title becomes the notification text, under the fixed title "New
        // message".
        push("9102", "message", "Anna: hi", "{\"own_group_id\":\"7\",\"chat_room_channel\":\"chatroom_43\"}");

        Notification n = shown("9102");
        assertEquals("New message", title(n));
        assertEquals("Anna: hi", text(n));
        // The vibration pattern is in milliseconds: no delay, 500 on, no pause, 200 on.
        assertArrayEquals(new long[] {0, 500, 0, 200}, n.vibrate);
        Intent opens = opens(n);
        assertEquals(ChatroomActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("chatroom_43", opens.getStringExtra("channel_id"));
        assertEquals("7", opens.getStringExtra("group_id"));
        assertEquals("7", broadcastGroup("message"));
    }

    private static void assertOpensTheGroupTab(Notification n, String group) {
        Intent opens = opens(n);
        assertEquals(NewMainActivity.class.getName(), opens.getComponent().getClassName());
        // Tab 1 is the group tab; the default of -1 makes a missing extra fail.
        assertEquals(1, opens.getIntExtra("show_fragment", -1));
        assertEquals(group, opens.getBundleExtra("bundle").getString("group_id"));
    }

    @Test
    public void reengageAndAddedToAGroupOpenTheMainScreenOnTheGroupTab() throws Exception {
        signIn("token-frida");
        String group = newGroup(), other = newGroup();
        push("9103", "reengage", "Somebody likes you", "{\"group_id\":\"" + group + "\"}");

        Notification n = shown("9103");
        assertEquals("Somebody likes you", title(n));
        // The text is fixed, whatever the push sends.
        assertEquals("Click to find out who", text(n));
        assertOpensTheGroupTab(n, group);
        // The reengage push also switches the stored current tab to 1.
        assertEquals(1, SettingsManager.getInstance().getCurrentTab());
        assertEquals(group, broadcastGroup("reengage"));

        push("9104", "group_user_added", "", "{\"group_id\":\"" + other + "\"}");
        n = shown("9104");
        // This type takes its title and text from resources, not from the empty push title.
        assertEquals(mApp.getString(R.string.added_to_group_header), title(n));
        assertEquals(mApp.getString(R.string.added_to_group_body), text(n));
        assertOpensTheGroupTab(n, other);
    }

    @Test
    public void anyOtherTypeOpensTheMainScreenWithoutVibrationWhenSwitchedOff() throws Exception {
        signIn("token-frida");
        // With in-app vibrations switched off, the notification carries no pattern.
        SettingsManager.getInstance().setCanTakeInAppVibrations(false);
        // A type with no handling of its own falls through to opening the main screen.
        push("9105", "news", "New in town", "{}");

        Notification n = shown("9105");
        assertEquals("New in town", title(n));
        assertEquals(NewMainActivity.class.getName(), opens(n).getComponent().getClassName());
        assertNull(n.vibrate);
    }

    /** Runs the main looper for a second, time enough for the replies to calls still under way. */
    private static void settle() throws Exception {
        // Twenty rounds of idling plus a 50 ms sleep add up to about one second.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Nothing shown, no read mark, and the push's wake lock released. */
    private void assertNothingShown(String id) throws Exception {
        settle();
        assertNull(notification());
        assertNull(readMark(id));
        // The push's wake lock must be released even when nothing is shown.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aMatchIsNotShownWhileTheMatchScreenIsInFront() throws Exception {
        signIn("token-frida");
        String mine = newGroup(), matched = newGroup();
        String content = "{\"own_group_id\":\"" + mine + "\",\"matched_group_id\":\"" + matched + "\",\"chat_room_channel\":\"chatroom_44\"}";
        push("9106", "match", "", content);
        // Opens the match screen from the first notification's intent, then clears notification 0
        // so the check below sees only the second push.
        Robolectric.buildActivity(NewMatchActivity.class, opens(shown("9106"))).setup();
        ((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        push("9107", "match", "", content);
        assertNothingShown("9107");
    }

    @Test
    public void aMessageIsNotShownWhileItsChatIsOpen() throws Exception {
        signIn("token-frida");
        String mine = newGroup();
        SettingsManager.getInstance().setCurrentGroup(mine);
        // Finds the id of the group titled "Harbour Sailors" in the onboarding browse of male
        // groups.
        JSONArray groups = call("GET", "/private/browse/onboard?type=male&age_min=0&age_max=99&exclude=", null).getJSONArray("groups");
        String sailors = null;
        for (int i = 0; i < groups.length(); i++) {
            if (groups.getJSONObject(i).getString("title").equals("Harbour Sailors")) sailors = groups.getJSONObject(i).getString("id");
        }
        // Liking that group on behalf of the new group gives a match, whose chatroom channel the
        // chat and the pushes below use.
        String channel = call("POST", "/private/groups/" + sailors + "/like", "{\"like\":true,\"liked_by_group\":\"" + mine + "\"}")
                .getJSONObject("match").getString("chatroom_channel");
        String content = "{\"own_group_id\":\"" + mine + "\",\"chat_room_channel\":\"" + channel + "\"}";
        ChatroomActivity chat = Robolectric.buildActivity(ChatroomActivity.class, new Intent(mApp, ChatroomActivity.class)
                .putExtra("channel_id", channel).putExtra("group_id", mine).putExtra("matched_group_id", sailors)).setup().get();
        // Waits until the chat has loaded its match, so the screen counts as open for that
        // channel.
        await(() -> chat.mMatch != null);

        push("9113", "message", "Sailor: ahoy", content);
        assertNothingShown("9113");
        // The same content with another channel must still notify.
        push("9114", "message", "Anna: hi", content.replace(channel, "chatroom_45"));
        assertEquals("Anna: hi", text(shown("9114")));
    }

    @Test
    public void beingAddedToTheCurrentGroupShowsNothing() throws Exception {
        signIn("token-frida");
        String group = newGroup();
        // The push names the group set as current, so nothing is shown.
        SettingsManager.getInstance().setCurrentGroup(group);
        push("9112", "group_user_added", "", "{\"group_id\":\"" + group + "\"}");
        assertNothingShown("9112");
    }

    @Test
    public void aPushBeforeSignInIsDropped() throws Exception {
        // No signIn here: the push arrives while signed out.
        push("9111", "news", "New in town", "{}");
        assertNull(notification());
    }
}
