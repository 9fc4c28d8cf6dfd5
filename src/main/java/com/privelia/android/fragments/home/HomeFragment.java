/*
 * Builds a three-tab home screen (group, discover, messages) in a FragmentTabHost and keeps the
 * activity's toolbar colour, public-event icon and unseen-chat badge in step with server data.
 * When the view is created, a group id passed in the arguments becomes the current group in
 * SettingsManager. The current group is then loaded from the local database and reported to the
 * activity, its matches are preloaded and its public events are requested. Preloading matches
 * counts unseen chatrooms for the badge and fetches up to ten matched groups not yet stored. A
 * broadcast receiver alive from onCreate to onDetach recolours the toolbar on attend and leave,
 * and preloads matches again on message and match broadcasts for the current group. The selected
 * tab index is saved in SettingsManager and restored on the next view creation.
 */
package com.privelia.android.fragments.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.privelia.android.Manifest;
import com.privelia.android.NewMainActivity;
import com.privelia.android.R;
import com.privelia.android.database.DatabaseHelper;
import com.privelia.android.database.GreenDao;
import com.privelia.android.fragments.group.GroupFragment;
import com.privelia.android.fragments.group.GroupsFragment;
import com.privelia.android.model.Group;
import com.privelia.android.model.Match;
import com.privelia.android.model.PublicEvent;
import com.privelia.android.utils.APICall;
import com.privelia.android.utils.SettingsManager;
import com.privelia.android.utils.Utilities;
import com.privelia.android.utils.listeners.OnChangeTitleListener;
import com.privelia.android.utils.listeners.OnGroupRetrievedListener;
import com.privelia.android.utils.listeners.ParserResponseListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    /**
     * Read from the "show_fragment" argument in onCreate; -1 when the argument is absent.
     */
    private int showFragment = -1;
    /**
     * Group id from the "group_id" argument; the empty default means no group was passed, and
     * SettingsManager's current group is then left as it is.
     */
    private String currentGroup = "";

    private OnChangeTitleListener mListener;
    private OnGroupRetrievedListener mGroupListener;
    /**
     * The hosting activity, set in onAttach; updateUnseenMatches casts it to NewMainActivity.
     */
    private Context mContext;

    private FragmentTabHost mTabHost;
    private BroadcastReceiver receiver;
    /**
     * Last count passed to updateUnseenMatches; starts at 0, so a first call with 0 does not ask
     * the activity to reload.
     */
    private int unseenCount = 0;
    /**
     * Written by preloadMatches' convert step and read by its success callback, which runs after
     * convert for the same response.
     */
    private int unseenMatches = 0;

    /*
     * newInstance constructor for creating fragment with arguments
     */
    public static HomeFragment newInstance(Bundle args) {
        // onCreate reads the "show_fragment" int and the "group_id" string from these arguments.
        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public HomeFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            showFragment = getArguments().getInt("show_fragment", -1);
            currentGroup = getArguments().getString("group_id", "");
        }

        // "attend" and "leave" only recolour the toolbar; "message" and "match" can trigger a
        // match preload.
        IntentFilter filter = new IntentFilter();
        filter.addAction("message");
        filter.addAction("match");
        filter.addAction("attend");
        filter.addAction("leave");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The "color" extra is a hex colour without the leading '#', so one is added
                // before parsing; "ff8800" becomes "#ff8800".
                if (intent.getAction().equalsIgnoreCase("attend")) {
                    ((NewMainActivity)getActivity()).setToolbarColor(Color.parseColor("#"+intent.getExtras().getString("color")));
                    return;
                } else if (intent.getAction().equalsIgnoreCase("leave")) {
                    ((NewMainActivity)getActivity()).setToolbarColor(getResources().getColor(R.color.colorPrimary));
                    return;
                }

                String groupId = intent.getStringExtra("own_group");
                // Index 2 is the Messages tab, the third tab added in onCreateView; while it is
                // selected the receiver does not preload matches.
                if (SettingsManager.getInstance().getCurrentTab() == 2) return;
                // Only a broadcast whose "own_group" equals the current group, ignoring case,
                // causes a preload.
                if (groupId != null && groupId.equalsIgnoreCase(SettingsManager.getInstance().getCurrentGroup())) {
                    preloadMatches();
                }
            }
        };
        // Registered on the activity here and unregistered in onDetach, so the receiver lives from
        // onCreate to onDetach. Only senders holding the app's own permission, the app itself, are
        // heard.
        getActivity().registerReceiver(receiver, filter, Manifest.permission.INTERNAL_BROADCAST, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        mTabHost = (FragmentTabHost)v.findViewById(android.R.id.tabhost);
        // setup must run before any addTab; the child fragment manager makes the tab fragments
        // children of this fragment.
        mTabHost.setup(mContext, getChildFragmentManager(), android.R.id.tabcontent);
        // The badge stays hidden until updateUnseenMatches reports a count above zero.
        mTabHost.findViewById(R.id.unseen_messages).setVisibility(View.GONE);
        // A passed group id replaces the current group and clears the onboard status.
        if (!currentGroup.isEmpty()) {
            SettingsManager.getInstance().setCurrentGroup(currentGroup);
            SettingsManager.getInstance().setOnboardStatus("");
        }

        // With no stored group, the activity callback, match preload and public-event request are
        // all skipped, but the tabs are still built.
        Group group = GreenDao.loadCurrentGroup();
        if (group != null) {
            mGroupListener.onGroupRetrieved(group, false);
            if (SettingsManager.getInstance().getCurrentTab() != 2) preloadMatches();


            // A group with no public events gets the primary toolbar colour; an "attend" broadcast
            // sent from parsePublicEvents can recolour it later.
            if(group.publicEvents.size() < 1){
                ((NewMainActivity)getActivity()).setToolbarColor(getResources().getColor(R.color.colorPrimary));
            }
            // convert runs parsePublicEvents, which also writes active events to the database and
            // may broadcast "attend" before this listener's success callback runs.
            APICall.getPublicEvents(mContext, new ParserResponseListener<PublicEvent>() {
                @Override
                protected ArrayList<PublicEvent> convert(String response) {
                    return parsePublicEvents(response);
                }

                @Override
                public void onRequestSucceeded(Pair<Integer, ArrayList<PublicEvent>> publicEvents) {

                    // The response can arrive after the fragment has left its activity;
                    // getActivity is then null and nothing is touched.
                    if(getActivity() != null){

                    // The icon is shown only for HTTP 200 with at least one active event, e.g. 200
                    // with 3 events gives VISIBLE and 3; any other case hides it with 0.
                    if(publicEvents.first ==  HttpURLConnection.HTTP_OK && publicEvents.second != null){
                        ((NewMainActivity)getActivity()).setPublicEventIconVisible(publicEvents.second.size() > 0 ? View.VISIBLE : View.GONE, publicEvents.second.size());
                    }else
                        ((NewMainActivity)getActivity()).setPublicEventIconVisible(View.GONE, 0);

                    }
                }

                @Override
                public void onRequestFailed(Pair<Integer, ArrayList<PublicEvent>> publicEvents) {

                }
            }, group.id);




        }

        // Arguments for the group tab: the current group id and the loaded group, which may be
        // null.
        Bundle args = new Bundle();
        args.putString("group_id", SettingsManager.getInstance().getCurrentGroup());
        args.putParcelable("parcelable", group);
        // With no current group, both the group tab and the messages tab show GroupsFragment.
        mTabHost.addTab(mTabHost.newTabSpec("Group")
                                .setIndicator(getResources().getString(R.string.tab_group)),
                !SettingsManager.getInstance().getCurrentGroup().isEmpty() ? GroupFragment.class : GroupsFragment.class,
                                args);
        mTabHost.addTab(mTabHost.newTabSpec("Discover")
                                .setIndicator(getResources().getString(R.string.tab_discover)),
                        DiscoverFragment.class,
                        null);
        mTabHost.addTab(mTabHost.newTabSpec("Messages")
                                .setIndicator(getResources().getString(R.string.tab_messages)),
                        !SettingsManager.getInstance().getCurrentGroup().isEmpty() ? MatchesFragment.class : GroupsFragment.class,
                        null);

        // Tab index i here matches the index saved as the current tab.
        for(int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
            mTabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_bar_background);
        }

        // -1 means no tab was saved, so the tab host keeps its first tab.
        int tabToSelect = SettingsManager.getInstance().getCurrentTab();
        if (tabToSelect != -1) mTabHost.setCurrentTab(tabToSelect);
        // The listener is attached after the restore, so restoring the saved tab does not write it
        // back.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                SettingsManager.getInstance().setCurrentTab(mTabHost.getCurrentTab());
                // Keeps the badge drawn above the tab widgets after each switch.
                mTabHost.findViewById(R.id.unseen_messages).bringToFront();
            }
        });
        return mTabHost;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 14 with RESULT_OK switches to the Discover tab (index 1); every other
        // result is passed to the fragment currently in the tab content, if there is one.
        if (requestCode == 14 && resultCode == Activity.RESULT_OK) {
            mTabHost.setCurrentTab(1);
        } else {
            Fragment tabFragment = getChildFragmentManager().findFragmentById(android.R.id.tabcontent);
            if (tabFragment != null) tabFragment.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        // Both casts throw ClassCastException if the activity does not implement
        // OnGroupRetrievedListener and OnChangeTitleListener.
        mGroupListener = (OnGroupRetrievedListener) activity;
        mListener = (OnChangeTitleListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Matches the registration in onCreate, so each created instance registers and unregisters
        // once.
        getActivity().unregisterReceiver(receiver);
        mListener = null;
        mGroupListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so updateUnseenMatches skips badge updates while no view exists.
        mTabHost = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Needs mListener from onAttach; "dropdown" is passed as the title value.
        mListener.onChageTitleListener("dropdown");
    }

    /**
     * Sets the badge to the count, hidden for zero or less, and asks the activity to reload data
     * only when the count changes, e.g. 2 then 2 gives no reload, 2 then 3 reloads; the stored
     * count updates even without a view.
     */
    public void updateUnseenMatches(int count) {
        if (mTabHost != null) {
            mTabHost.findViewById(R.id.unseen_messages).setVisibility(((count > 0) ?  View.VISIBLE : View.GONE));
            mTabHost.findViewById(R.id.unseen_messages).bringToFront();
            ((Button)mTabHost.findViewById(R.id.unseen_messages)).setText(count + "");
        }
        if (unseenCount != count && mContext != null) {
            ((NewMainActivity)mContext).loadData();
        }
        unseenCount = count;
    }

    /**
     * Does nothing without a current group; otherwise fetches the group's matches, updates the
     * badge and prefetches matched groups.
     */
    private void preloadMatches() {
        final String groupId = SettingsManager.getInstance().getCurrentGroup();
        if (groupId.equalsIgnoreCase("")) return;
        APICall.getMatches(mContext, new ParserResponseListener<Match>() {
            @Override
            protected ArrayList<Match> convert(String response) {
                ArrayList<Match> matches = null;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray chatrooms = jsonObject.getJSONArray("chatrooms");
                    matches = new ArrayList<Match>();
                    // Reset on each parse so counts from earlier responses do not add up.
                    unseenMatches = 0;
                    boolean thisChatroomUnseen = false;
                    for (int i = 0; i < chatrooms.length(); i++) {

                        Match match = new Gson().fromJson(chatrooms.getJSONObject(i).toString(), Match.class);
                        matches.add(match);
                        // A chatroom counts as unseen when it is unseen and not "group_internal",
                        // or when it has new messages of any type; a seen group_internal room with
                        // 2 new messages counts, an unseen one with 0 does not.
                        thisChatroomUnseen = !match.seen && !match.type.equalsIgnoreCase("group_internal");
                        thisChatroomUnseen |= (match.newMessages > 0);
                        if (thisChatroomUnseen) { unseenMatches = unseenMatches + 1; }
                    }
                    // The sorted order decides which ten matches onRequestSucceeded prefetches.
                    Collections.sort(matches, new Match.MatchesComparator());
                } catch (JSONException e) {
                    e.printStackTrace();
                    matches = null;
                }
                return matches;
            }

            @Override
            public void onRequestSucceeded(Pair<Integer, ArrayList<Match>> matches) {

                ArrayList<Match> realMatches = matches.second;
                // The badge is updated before the null check, from the count left by convert.
                updateUnseenMatches(unseenMatches);
                DatabaseHelper databaseHelper = DatabaseHelper.getInstance(mContext);
                if (realMatches != null) {
                    // Only the first ten matches after sorting are prefetched. Groups already in
                    // the database are skipped, and so is a match whose matched group id cannot
                    // be read, as getMatchedGroup reads it again.
                    for (int i = 0; i < Math.min(realMatches.size(), 10); i++) {
                        Match match = realMatches.get(i);
                        String groupId = null;
                        try {
                            groupId = match.getMatchedGroupId();
                        } catch (Exception e) {}
                        if (groupId == null || databaseHelper.checkIfGroupExist(groupId)) {
                            continue;
                        }
                        getMatchedGroup(match);
                    }
                }
            }

            @Override
            public void onRequestFailed(Pair<Integer, ArrayList<Match>> responseData) {

            }
        }, groupId, false);
    }


    /**
     * Fetches the group behind the match's matched group id, stores it in the database during
     * convert, then attaches it to the match and preloads its photos.
     */
    private void getMatchedGroup(final Match match) {
        APICall.getGroup(mContext, new ParserResponseListener<Group>() {
            @Override
            protected ArrayList<Group> convert(String response) {
                Group group = new Gson().fromJson(response, Group.class);
                // Stored in convert, so the group is in the database before onRequestSucceeded
                // runs and later checkIfGroupExist calls skip it.
                DatabaseHelper.getInstance(mContext).insertGroup(group);
                return Lists.newArrayList(group);
            }

            @Override
            public void onRequestSucceeded(Pair<Integer, ArrayList<Group>> group) {
                // convert always returns a one-element list, so index 0 is the fetched group.
                match.matchedGroup = group.second.get(0);
                Utilities.preloadGroupPhotos(match.matchedGroup, true);
            }

            @Override
            public void onRequestFailed(Pair<Integer, ArrayList<Group>> responseData) {

            }
        }, match.getMatchedGroupId(), "", false);
    }


    /**
     * Parses a JSON array of public events and returns only the active ones, in response order, or
     * null when Gson yields null. Each active event is stored and its promo image load is started;
     * an attended one is also added to the current group, recorded as attended and announced with
     * an "attend" broadcast.
     */
    private ArrayList<PublicEvent> parsePublicEvents(String response){

        //convert json to public event arraylist
        ArrayList<PublicEvent> publicEvents = new Gson().fromJson(response, new TypeToken<List<PublicEvent>>(){}.getType());

        //parse data into activePublicEvents
        ArrayList<PublicEvent> activePublicEvents = publicEvents == null ? null : new ArrayList<PublicEvent>(publicEvents.size());

        // A null parse skips the loop and returns the null list.
        if(publicEvents != null){

                    for (PublicEvent publicEvent : publicEvents) {

                        if (publicEvent.isActive()) {

                            activePublicEvents.add(publicEvent);

                            DatabaseHelper.getInstance(mContext).insertPublicEvent(publicEvent, null);

                            // For attended events the broadcast carries the colour scheme that the
                            // receiver in onCreate turns into the toolbar colour.
                            if(publicEvent.attending) {
                                DatabaseHelper.getInstance(mContext).getCurrentGroup().addPublicEvent(publicEvent);
                                DatabaseHelper.getInstance(mContext).attendPublicEvent(publicEvent, SettingsManager.getInstance().getCurrentGroup(), null);

                                Intent intent = new Intent();
                                intent.setAction("attend");
                                intent.putExtra("spinner", publicEvent.spinnerImageURL);
                                intent.putExtra("background", publicEvent.backgroundImageURL);
                                intent.putExtra("color", publicEvent.colorScheme);
                                mContext.sendBroadcast(intent);

                            }
                            //download promo image
                            ImageLoader.getInstance().loadImage(publicEvent.promoImageURL, null);
                        }
                    }
                }
            // Sized to the full list, but only active events are added, so e.g. 5 parsed with 2
            // active returns 2.
            return activePublicEvents;
        }

}
