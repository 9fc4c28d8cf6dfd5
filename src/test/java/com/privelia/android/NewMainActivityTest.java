/*
 * Exercises the main screen as a signed-in test user: the unseen-chat badge and tabs, the group
 * dropdown's status, period and drag-to-close, the groups list, the deleted-group notice, public
 * event attendance and a failing groups fetch. Each test signs in first and afterwards deletes
 * every group that user still has, so groups made with group() do not reach later tests. Server
 * state is set and read through APICall via call(), chat messages are published over plain HTTP,
 * and touches are sent as built MotionEvents. openMain sets the current group before signIn,
 * because sign-in routes to the main screen for that group.
 */
package com.privelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.privelia.android.database.DatabaseHelper;
import com.privelia.android.fragments.group.GroupsFragment;
import com.privelia.android.model.Group;
import com.privelia.android.model.PublicEvent;
import com.privelia.android.utils.APICall;
import com.privelia.android.utils.ConnectionManager;
import com.privelia.android.utils.SettingsManager;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/** The main screen, the current group's dropdown, the groups list and public events, as Vera. */
public class NewMainActivityTest extends AppTestCase {

    /**
     * This Application is used both for API calls and for the queue of started intents.
     */
    private Application mApp;

    @Before
    public void signInAsVera() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        signIn("token-vera");
        // Clears the intents queued during sign-in, so each test sees only what it starts.
        shadowOf(mApp).clearNextStartedActivities();
    }

    @After
    public void deleteVerasGroups() throws Exception {
        // The group list is fetched afresh, so a group a test already deleted is not deleted
        // again.
        JSONArray groups = new JSONArray(call(l -> APICall.getGroups(mApp, l)));
        for (int i = 0; i < groups.length(); i++) {
            String id = groups.getJSONObject(i).getString("id");
            call(l -> APICall.deleteGroup(mApp, l, id));
        }
    }

    @Test
    public void tabsShowTheGroupAndCountUnseenChatroomsAfresh() throws Exception {
        // Holds two matched group ids and the id of a member of the first; see matchedGroups.
        String[] ab = matchedGroups();
        NewMainActivity main = openMain(ab[0]);
        TextView badge = (TextView) main.findViewById(R.id.unseen_messages);
        assertEquals("Vera, Gustav", ((TextView) main.findViewById(R.id.main_title)).getText().toString());
        await(() -> badge.isShown() && "1".contentEquals(badge.getText()));

        // A member writes in the internal chat: the seen chatroom with a new message counts too.
        JSONArray rooms = new JSONObject(call(l -> APICall.getMatches(mApp, l, ab[0], false))).getJSONArray("chatrooms");
        // The two chatrooms come in no fixed order, so the internal one is found by chatroom_type
        // and the match room is whichever is left.
        JSONObject internal = rooms.getJSONObject(0).getString("chatroom_type").equals("group_internal")
                ? rooms.getJSONObject(0) : rooms.getJSONObject(1);
        JSONObject match = internal == rooms.getJSONObject(0) ? rooms.getJSONObject(1) : rooms.getJSONObject(0);
        publish(internal.getString("chat_message"), ab[2]);
        // The broadcast, tagged with the own group, makes the screen count again; the badge goes
        // from 1 to 2.
        main.sendBroadcast(new Intent("message").putExtra("own_group", ab[0]));
        await(() -> "2".contentEquals(badge.getText()));
        // A seen match without new messages no longer counts.
        String hash = match.getString("chat_channel").replace("chatroom_", "");
        call(l -> APICall.setMatchSeen(main, l, ab[0], hash, true, 0));
        main.sendBroadcast(new Intent("match").putExtra("own_group", ab[0]));
        await(() -> "1".contentEquals(badge.getText()));

        TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
        // Tapping tab 2 stores it as the current tab, and a new main screen opens on the tab
        // tagged "Messages".
        tabs.getTabWidget().getChildAt(2).performClick();
        assertEquals(2, SettingsManager.getInstance().getCurrentTab());
        NewMainActivity again = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        assertEquals("Messages", ((TabHost) again.findViewById(android.R.id.tabhost)).getCurrentTabTag());
    }

    @Test
    public void theDropdownPostsStatusAndPeriodShowsThemAgainAndClosesWhenDraggedUp() throws Exception {
        // The group has four other members, and the small photo text below shows "+2".
        String a = group("100011", "100013", "100015", "100017");
        NewMainActivity main = openMain(a);
        await(() -> ((TextView) main.findViewById(R.id.group_title_edittext)).length() > 0);
        main.findViewById(R.id.main_title).performClick();
        View dropdown = main.findViewById(R.id.main_dropdown);
        await(() -> dropdown.isShown() && main.findViewById(R.id.small_photo_text).isShown());
        assertEquals("+2", ((TextView) main.findViewById(R.id.small_photo_text)).getText().toString());

        EditText status = (EditText) main.findViewById(R.id.group_status);
        status.setText("Picnic at noon");
        // IME_ACTION_DONE posts the status. Spinner position 1 is then read back from the server
        // as the period "today".
        status.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Spinner when = (Spinner) main.findViewById(R.id.group_dates);
        await(() -> when.getAdapter() != null);
        when.setSelection(1);
        await(() -> new JSONObject(call(l -> APICall.getGroupPeriodSelection(mApp, l, a))).getString("period").equals("today"));
        assertEquals("Picnic at noon", new JSONObject(call(l -> APICall.getGroupStatus(mApp, l, a))).getString("status_text"));

        // A drag from y 600 to y 100 closes the dropdown.
        drag(dropdown, 600, 100);
        await(() -> dropdown.getVisibility() == View.GONE);
        // A drag that starts on the Create bar moves the dropdown too, and the click ending it is
        // ignored; a tap afterwards opens group creation.
        View create = GroupsFragment.addButton;
        main.findViewById(R.id.main_dropdown_icon).performClick();
        await(() -> dropdown.isShown() && dropdown.getY() == 0);
        // A 400 px drag upward that starts on the Create bar closes the dropdown, and the click at
        // its end starts nothing.
        finger(create, 400);
        await(() -> dropdown.getVisibility() == View.GONE);
        assertNull(shadowOf(main).peekNextStartedActivity());
        main.findViewById(R.id.main_dropdown_icon).performClick();
        await(() -> dropdown.getY() == 0);
        // With dy 0 no MOVE events are sent, only DOWN and UP at one point, so this is a plain
        // tap.
        finger(create, 0);
        assertEquals(EditActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The period shown again must come from the server, not from the one kept on the device.
        SettingsManager.getInstance().saveCurrentDates(new ArrayList<>(), "");
        NewMainActivity again = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        EditText statusAgain = (EditText) again.findViewById(R.id.group_status);
        Spinner whenAgain = (Spinner) again.findViewById(R.id.group_dates);
        await(() -> "Picnic at noon".contentEquals(statusAgain.getText()) && whenAgain.getSelectedItemPosition() == 1
                && again.findViewById(R.id.main_active_dot).isShown());

        // Position 3 opens the picker in EditActivity, and dropdown_edit_group opens GroupEdit.
        whenAgain.setSelection(3);
        await(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(EditActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        again.findViewById(R.id.dropdown_edit_group).performClick();
        assertEquals(GroupEdit.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theGroupsListCountsNotificationsAndTellsWhenTheCurrentGroupIsGone() throws Exception {
        String[] ab = matchedGroups();
        NewMainActivity main = openMain(ab[0]);
        ListView list = (ListView) main.findViewById(R.id.main_dropdown_groups).findViewById(R.id.groups_list);
        // The wait needs both groups listed and a "1" among the texts of row 1.
        await(() -> list.getAdapter().getCount() == 2 && texts(list.getAdapter().getView(1, null, list)).contains("1"));
        // A tapped row makes its group the current one and shows the main screen for it.
        int other = ((Group) list.getAdapter().getItem(0)).id.equals(ab[0]) ? 1 : 0;
        // The tapped group becomes the current one, and the screen starts a new main screen and
        // finishes itself.
        list.performItemClick(list.getChildAt(other), other, 0);
        assertEquals(ab[1], SettingsManager.getInstance().getCurrentGroup());
        assertEquals(NewMainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());

        // ab[1] is current now, so deleting it on the server sends the next main screen to the
        // deleted-group notice.
        call(l -> APICall.deleteGroup(main, l, ab[1]));
        NewMainActivity gone = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        await(() -> shadowOf(gone).peekNextStartedActivity() != null);
        ActivityController<YourGroupHasBeenDeletedActivity> shown = Robolectric.buildActivity(YourGroupHasBeenDeletedActivity.class,
                shadowOf(gone).getNextStartedActivity()).setup();
        await(() -> ShadowDialog.getLatestDialog() != null);
        // The device is turned once the groups are counted: that is no answer to the notice.
        long counted = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > counted);
        Activity notice = shown.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Recreating the notice must start nothing; only the button answers it.
        assertNull(shadowOf(notice).peekNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(notice).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(notice).getNextStartedActivity();
        assertEquals(ChooseGroupActivity.class.getName(), chooser.getComponent().getClassName());
        // Here group ab[0] still exists, and the chooser is told not to offer group creation.
        assertFalse(chooser.getBooleanExtra("show_group_create", true));
        // The notice also clears the current group to an empty string.
        assertEquals("", SettingsManager.getInstance().getCurrentGroup());
    }

    @Test
    public void withoutGroupsTheListIsEmptyAndTheNoticeLeadsToGroupCreation() throws Exception {
        NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        // With no groups, the main container shows group_list_empty.
        View empty = main.findViewById(R.id.main_container).findViewById(R.id.group_list_empty);
        await(empty::isShown);
        View dropdown = main.findViewById(R.id.main_dropdown);
        main.findViewById(R.id.main_dropdown_icon).performClick();
        await(() -> dropdown.isShown() && dropdown.getY() == 0);
        drag(dropdown, 600, 100);
        await(() -> dropdown.getVisibility() == View.GONE);
        // Tapping create_group in the empty list starts EditActivity.
        finger(main.findViewById(R.id.main_container).findViewById(R.id.create_group), 0);
        assertEquals(EditActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The last group, deleted by another member, brings the notice too.
        String a = group("100011");
        call(l -> APICall.deleteGroup(mApp, l, a));
        SettingsManager.getInstance().setCurrentGroup(a);
        Activity notice = next(Robolectric.buildActivity(NewMainActivity.class).setup().get());
        await(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(notice).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(notice).getNextStartedActivity();
        // With the last group gone, the chooser is told to offer creation, and ChooseGroupActivity
        // then starts EditActivity on its own.
        assertTrue(chooser.getBooleanExtra("show_group_create", false));
        // Clearing the queue makes the chooser's own start the next one read.
        shadowOf(mApp).clearNextStartedActivities();
        Activity shown = Robolectric.buildActivity(ChooseGroupActivity.class, chooser).setup().get();
        assertEquals(EditActivity.class.getName(), shadowOf(shown).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void attendingAndLeavingAnEventTintTheMainScreen() throws Exception {
        String a = group("100011");
        NewMainActivity main = openMain(a);
        await(() -> main.findViewById(R.id.main_public_events).isShown());
        // The group's public events count shows 1.
        assertEquals("1", ((TextView) main.findViewById(R.id.main_public_events_count)).getText().toString());
        // The group went to last year's market, an event stored on the device that is over.
        DateTime year = DateTime.now().minusYears(1);
        // Both ends use an offset time format, and the event covers one day a year ago, so it is
        // over.
        String at = "yyyy-MM-dd'T'HH:mm:ssZ", from = year.toString(at), to = year.plusDays(1).toString(at);
        PublicEvent market = new PublicEvent("900001", "Winter Market", "", "", "", "2196F3", "18.07", "59.33", from, to, from, to, 50, false, false, false);
        DatabaseHelper.getInstance(mApp).insertPublicEvent(market, null);
        // The past event is stored and attended only on the device, then left again after the
        // button check below.
        DatabaseHelper.getInstance(mApp).attendPublicEvent(market, a, null);
        main.findViewById(R.id.main_public_events).performClick();
        Activity events = next(main);
        assertEquals("Midsummer Festival", ((TextView) events.findViewById(R.id.event_title)).getText().toString());
        // The button still offers to attend while that past event is attended.
        assertEquals(events.getString(R.string.attend), ((TextView) events.findViewById(R.id.attend_button)).getText().toString());
        DatabaseHelper.getInstance(mApp).leavePublicEvent(market.id, a, null);

        events.findViewById(R.id.attend_button).performClick();
        // Attending changes the toolbar colour of the open screen and of a newly built one.
        // Leaving brings back colorPrimary.
        await(() -> attending(a) && toolbarColor(main) == 0xFFFF9800);
        NewMainActivity again = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        await(() -> toolbarColor(again) == 0xFFFF9800);

        events.findViewById(R.id.attend_button).performClick();
        await(() -> !attending(a) && toolbarColor(again) == main.getResources().getColor(R.color.colorPrimary));
    }

    /** Two of Vera's groups, with Gustav and with Hugo, that liked each other; the first is current. */
    private String[] matchedGroups() throws Exception {
        String a = group("100011"), b = group("100012");
        // Index 1 of the group's "users" array is taken as the other member's id.
        String gustav = new JSONObject(call(l -> APICall.getGroup(mApp, l, a, "", false))).getJSONArray("users")
                .getJSONObject(1).getString("id");
        // Each group likes the other, which makes them a match.
        like(a, b);
        like(b, a);
        return new String[] {a, b, gustav};
    }

    private void like(String from, String to) throws Exception {
        // The body sets like true and names the liking group, and it is posted to the liked
        // group's like path.
        String body = new JSONObject().put("like", true).put("liked_by_group", from).toString();
        call(l -> ConnectionManager.getInstance().asyncConnect(mApp, l, "/private/groups/" + to + "/like", body, false, "POST"));
    }

    /** Vera's new group in Stockholm with these Facebook users. */
    private String group(String... members) throws Exception {
        JSONArray users = new JSONArray();
        for (String member : members) {
            // Each member goes in as an object with only fb_id; the type, location and coordinates
            // are fixed.
            users.put(new JSONObject().put("fb_id", member));
        }
        JSONObject body = new JSONObject().put("type", "mixed").put("users", users).put("location", "Stockholm")
                .put("latitude", "59.33").put("longitude", "18.07");
        // Returns the id of the created group.
        return new JSONObject(call(l -> APICall.createGroup(mApp, l, body))).getString("id");
    }

    /** Vera comes back to the app with this group chosen: sign-in routes her to the main screen. */
    private static NewMainActivity openMain(String groupId) throws Exception {
        SettingsManager.getInstance().setCurrentGroup(groupId);
        // Queued intents are cleared so that the screen sign-in routes to is what signIn returns
        // for the cast.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return (NewMainActivity) signIn("token-vera");
    }

    private boolean attending(String groupId) throws Exception {
        // Reads the attending flag of the first public event listed for the group.
        return new JSONArray(call(l -> APICall.getPublicEvents(mApp, l, groupId))).getJSONObject(0).getBoolean("attending");
    }

    private static int toolbarColor(Activity main) {
        // The cast expects the toolbar background to be a ColorDrawable.
        return ((ColorDrawable) main.findViewById(R.id.main_toolbar).getBackground()).getColor();
    }

    /** Sends a chat message as this user through the PubNub stand-in. */
    private static void publish(String channel, String userId) throws Exception {
        String message = new JSONObject().put("action", "msg").put("id", "m-" + channel).put("user_id", userId)
                .put("value", "Hi").put("party_id", "0").toString();
        // The message is URL-encoded with "+" turned into "%20", because URLEncoder writes spaces
        // as "+" for form data while this goes in a path.
        URL url = new URL("https://pubsub.pubnub.com/publish/k/k/0/" + channel + "/0/"
                + URLEncoder.encode(message, "UTF-8").replace("+", "%20"));
        ((HttpURLConnection) url.openConnection()).getInputStream().close();
    }

    private static void drag(View view, float fromY, float toY) {
        // DOWN, MOVE and UP are sent 10 ms apart at x 10, straight to the view and not through its
        // window.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, toY, 0));
    }

    /** Touches the view's middle through its window as a finger does, moving up by dy in steps. */
    private static void finger(View view, int dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Takes the centre in window coordinates: a view at (0, 300) sized 100 x 40 gives (50,
        // 320).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View window = view.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // For dy 400, MOVE events go 20, 40 and so on up to 400 px above the start, and UP comes
        // at t + 420; for dy 0 the loop is skipped.
        for (int d = 20; d <= dy; d += 20) {
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + d, MotionEvent.ACTION_MOVE, x, y - d, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + dy + 20, MotionEvent.ACTION_UP, x, y - dy, 0));
        // Idling runs the work the touches posted, such as clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String texts(View view) {
        // Buttons and EditTexts are TextViews too, so their text is counted; each text is followed
        // by a space.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    @Test
    public void theGroupsListClosesItsSpinnerWhenTheGroupsCannotBeFetched() throws Exception {
        SettingsManager.getInstance().clearCurrentGroup();
        URL server = ConnectionManager.getInstance().getBaseURL();
        // The base URL points at port 1 on the local host, so the groups fetch fails; the real URL
        // is saved before and restored after.
        ConnectionManager.getInstance().setBaseURL("http://127.0.0.1:1/client/api");
        Robolectric.buildActivity(NewMainActivity.class).setup();
        // The wait ends once no dialog shown so far is still showing, so the progress dialog must
        // have closed.
        await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertEquals(mApp.getString(R.string.no_network_connection_toast), ShadowToast.getTextOfLatestToast());
        ConnectionManager.getInstance().setBaseURL(server.toString());
    }
}
