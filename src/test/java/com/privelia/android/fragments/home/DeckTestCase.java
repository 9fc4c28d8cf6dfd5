package com.privelia.android.fragments.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.privelia.android.AppTestCase;
import com.privelia.android.NewMainActivity;
import com.privelia.android.R;
import com.privelia.android.database.DatabaseHelper;
import com.privelia.android.database.GreenDao;
import com.privelia.android.model.Group;
import com.privelia.android.utils.APICall;
import com.privelia.android.utils.SettingsManager;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Discover deck tests: the signed-in user's own group at a seed place, the main screen on its
 * Discover tab. Malmö has seven male or mixed groups (the first, nearest, likes every group back);
 * Uppsala is locked.
 */
public abstract class DeckTestCase extends AppTestCase {

    public static final double[] MALMO = {55.6050, 13.0038}, UPPSALA = {59.8586, 17.6389};

    protected Group mGroup;

    /** Signs in and creates a group at the place, kept as the app keeps a group it created. */
    protected Group ownGroup(String token, double[] place) throws Exception {
        signInToChooser(token);
        String reply = call(listener -> APICall.createGroup(RuntimeEnvironment.getApplication(), listener,
                new JSONObject().put("title", "Our crew").put("type", "female")
                        .put("latitude", String.valueOf(place[0])).put("longitude", String.valueOf(place[1]))));
        mGroup = new Gson().fromJson(reply, Group.class);
        SettingsManager.getInstance().setCurrentGroup(mGroup.id);
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insertGroup(mGroup);
        GreenDao.processGroup(mGroup);
        SettingsManager.getInstance().setCurrentLocation(place[0], place[1]);
        return mGroup;
    }

    /** Signs in and drops what the chooser started, so that started() sees only later screens. */
    protected static void signInToChooser(String token) throws Exception {
        shadowOf(signIn(token)).clearNextStartedActivities();
    }

    /** Opens the main screen and its Discover tab. */
    protected static NewMainActivity openDiscover() throws Exception {
        NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);
        tabs.getTabWidget().getChildAt(1).performClick();
        await(() -> deck(main) != null);
        return main;
    }

    protected static DiscoverFragment deck(NewMainActivity main) {
        return (DiscoverFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container)
                .getChildFragmentManager().findFragmentByTag("Discover");
    }

    protected static View view(NewMainActivity main, int id) {
        return deck(main).getView().findViewById(id);
    }

    protected static SwipeFlingAdapterView cards(NewMainActivity main) {
        return (SwipeFlingAdapterView) view(main, R.id.card_view);
    }

    /** Waits until the deck is shown with its cards laid out. */
    protected static void awaitCards(NewMainActivity main) throws Exception {
        await(() -> view(main, R.id.discover_card_layout).getVisibility() == View.VISIBLE
                && cards(main).getSelectedView() != null);
    }

    protected static Group top(NewMainActivity main) {
        return (Group) cards(main).getAdapter().getItem(0);
    }

    /** Taps the top card. */
    protected static void tapTopCard(NewMainActivity main) {
        drag(main, 0);
    }

    /** Drags the top card sideways by dx pixels with a finger and lets go. */
    protected static void drag(NewMainActivity main, float dx) {
        View card = cards(main).getSelectedView();
        long now = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 10 + dx, 10, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 10 + dx, 10, 0));
    }

    /** Clicks a button and waits until the top card has left the deck. */
    protected static void swipeWith(NewMainActivity main, int button) throws Exception {
        Group top = top(main);
        view(main, button).performClick();
        await(() -> cards(main).getAdapter().getCount() == 0 || top(main) != top);
    }

    /** The next screen the activity started, without bringing it up. */
    protected static Intent started(Activity from) throws Exception {
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** The groups a browse for our group gets now, excluding none; a new group is scored first. */
    protected List<Group> browse() throws Exception {
        JSONObject reply;
        do {
            reply = new JSONObject(call(listener -> APICall.scoredBrowse(RuntimeEnvironment.getApplication(),
                    listener, false, mGroup.id, "", "", "")));
        } while (reply.getString("status").equals("PROCESSING"));
        return new Gson().fromJson(reply.getString("groups"), new TypeToken<List<Group>>() { }.getType());
    }

    protected boolean browseFinds(Group group) throws Exception {
        return browse().stream().anyMatch(found -> found.id.equals(group.id));
    }
}
