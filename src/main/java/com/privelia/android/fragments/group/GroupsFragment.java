/*
 * Shows the user's groups either as a compact dropdown (fragment tag "dropdown") or as a full list
 * with a create-group button. onAttach stores the context and listeners. onCreate then picks the
 * adapter and, when a current group is set, registers a receiver. onCreateView builds the layout
 * and calls retrieveGroups, whose result goes through handleGroups. That method refreshes the
 * adapter, checks that the current group still exists and toggles the empty view, then calls
 * updateNotificationsForGroup. Fetched notifications are attached to the groups, and their unseen
 * counts decide the dropdown icon. Tapping a group makes it current and opens the main screen.
 */
package com.privelia.android.fragments.group;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimaps;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.privelia.android.ActivityInterface;
import com.privelia.android.Manifest;
import com.privelia.android.NewMainActivity;
import com.privelia.android.R;
import com.privelia.android.YourGroupHasBeenDeletedActivity;
import com.privelia.android.fragments.BaseFragment;
import com.privelia.android.fragments.group.edit.DropdownTouchListener;
import com.privelia.android.model.Group;
import com.privelia.android.model.GroupNotification;
import com.privelia.android.utils.APICall;
import com.privelia.android.utils.ConnectionManager;
import com.privelia.android.utils.Constants;
import com.privelia.android.utils.SettingsManager;
import com.privelia.android.utils.adapters.GroupsDropdownAdapter;
import com.privelia.android.utils.adapters.ListGroupsAdapter;
import com.privelia.android.utils.listeners.GetGroupsResponseListener;
import com.privelia.android.utils.listeners.OnChangeTitleListener;
import com.privelia.android.utils.listeners.OnFragmentInteractionListener;
import com.privelia.android.utils.listeners.ParserResponseListener;

import java.util.ArrayList;
import java.util.List;

public class GroupsFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Both listeners are the hosting activity itself, cast in onAttach; mListener is cleared again
     * in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    private OnChangeTitleListener mTitleListener;
    private int eventDownloadCount = 0;
    private BroadcastReceiver receiver;
    private ProgressDialog progressDialog;
    private Context mContext;
    /**
     * Set only in dropdown mode; being static, it holds the button of the most recently built
     * dropdown view.
     */
    public static View addButton;

    private ListView mListView;
    private ListGroupsAdapter mAdapter;
    /**
     * Running sum of unseen notification counts, added to by handleGroupNotifications and reset to
     * zero once the dropdown icon has been set from it.
     */
    private int unseenMatches;
    private LinearLayout noGroupsLayout;

    public static GroupsFragment newInstance() {
        return new GroupsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter();
        Log.d("In Groups ", "Groups Details");

        // onAttach has already set mContext by now, and the adapter is built here so onCreateView
        // can bind it. Only the full list shows a loading dialog, which stays up until groups or
        // notifications arrive or a request fails.
        if (getTag() != null && getTag().equals("dropdown")) {
            mAdapter = new GroupsDropdownAdapter(mContext);
            filter.addAction("profile_image_update");
            filter.addAction("group_user_removed");
        } else {
            mAdapter = new ListGroupsAdapter(mContext);
            showLoadingDialog();
        }
        // The receiver is registered only while a current group id is set. The permission argument
        // limits it to broadcasts from senders holding the app's internal permission.
        if (!SettingsManager.getInstance().getCurrentGroup().isEmpty()) {
            filter.addAction("match");
            filter.addAction("message");
            filter.addAction("group_user_added");
            receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // Membership and profile-image changes reload the whole group list; match and
                    // message broadcasts only refetch notifications for the groups already held by
                    // the adapter.
                    if (intent.getAction().equalsIgnoreCase("group_user_added") ||
                            intent.getAction().equalsIgnoreCase("group_user_removed") ||
                            intent.getAction().equalsIgnoreCase("profile_image_update")) {
                        retrieveGroups();
                    } else {
                        updateNotificationsForGroup(null, false);
                    }
                }
            };
            // Registered on the activity, so onDetach unregisters it from the activity as well.
            this.getActivity().registerReceiver(receiver, filter, Manifest.permission.INTERNAL_BROADCAST, null);
        }
    }

    private void retrieveGroups() {
        // Skipped when the fragment is not attached, since both callbacks use the context, the
        // adapter and the views.
        if (isAdded())
            APICall.getGroups(mContext, new GetGroupsResponseListener() {
                @Override
                public void onRequestSucceeded(Pair<Integer, ArrayList<Group>> data) {
                    handleGroups(data.second);
                    // Runs after handleGroups has given the adapter the new list.
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onRequestFailed(Pair<Integer, ArrayList<Group>> data) {
                    Log.d("Cloud", "Fail");
                    dismissLoadingDialog();
                    Toast.makeText(mContext, R.string.no_network_connection_toast, Toast.LENGTH_LONG).show();
                }
            });
    }

    private void handleGroups(ArrayList<Group> Groups) {
        dismissLoadingDialog();
        if (Groups != null) {
            ConnectionManager.getInstance().groupRequestInterceptor.updateDeletedGroupList(Groups);
            mAdapter.setGroups(Groups);
            final String currentGroupId = SettingsManager.getInstance().getCurrentGroup();
            // The deleted-group flow runs when a current group id is set and no group has that
            // id, an empty list included.
            if (!Strings.isNullOrEmpty(currentGroupId) && !Iterables.any(Groups, new Predicate<Group>() {
                @Override
                public boolean apply(Group group) {
                    return currentGroupId.equals(group.id);
                }
            })) {
                YourGroupHasBeenDeletedActivity.handleDeletedGroup(currentGroupId);
            }
            // An empty list fetches no notifications, so the dialog is dismissed here and the
            // empty-state layout replaces the list.
            if (Groups.isEmpty()) {
                mListView.setVisibility(View.GONE);
                noGroupsLayout.setVisibility(View.VISIBLE);
                dismissLoadingDialog();
            } else {
                mListView.setVisibility(View.VISIBLE);
                noGroupsLayout.setVisibility(View.GONE);
                // true tells updateUiWithGroupNotifications not to refresh the adapter itself,
                // because retrieveGroups' success callback already does.
                updateNotificationsForGroup(Groups, true);
            }
        }
    }

    /**
     * A null list means the adapter's current groups are used, as on match and message broadcasts.
     * With no adapter yet, a dropdown adapter is created and a full reload runs instead of a
     * notification fetch.
     */
    public void updateNotificationsForGroup(ArrayList<Group> Groups, final boolean shouldUpdateEvents) {
        /*
        * Updates group activity notifications
        * */
        if (mAdapter == null) {
            mAdapter = new GroupsDropdownAdapter(mContext);
            retrieveGroups();
        } else {
            final ArrayList<Group> groups;
            if (Groups == null) {
                groups = mAdapter.getAll();//get current groups
            } else {
                groups = Groups;
            }
            if (groups != null) {
                SettingsManager.getInstance().setEditedDates(false, "edited_dates_dropdown");
                APICall.getGroupNotifications(mContext, new ParserResponseListener<GroupNotification>() {
                    @Override
                    protected ArrayList<GroupNotification> convert(String jsonString) {
                        // Besides parsing, convert attaches the notifications to the captured
                        // groups and adds to unseenMatches, which the success callback then reads
                        // through updateUiWithGroupNotifications.
                        ArrayList<GroupNotification> groupNotifications = new Gson().fromJson(jsonString, new TypeToken<List<GroupNotification>>() {
                        }.getType());
                        handleGroupNotifications(groups, groupNotifications);
                        return groupNotifications;
                    }

                    @Override
                    public void onRequestSucceeded(Pair<Integer, ArrayList<GroupNotification>> data) {
                        updateUiWithGroupNotifications(groups, shouldUpdateEvents);
                    }

                    @Override
                    public void onRequestFailed(Pair<Integer, ArrayList<GroupNotification>> data) {
                        dismissLoadingDialog();
                    }
                });
            }
        }
    }

    private void handleGroupNotifications(ArrayList<Group> groups, ArrayList<GroupNotification> groupNotifications) {
        // Groups notifications by group id so each group looks up only its own; groups with no
        // entry get an empty list and keep their current notification.
        ImmutableListMultimap<String, GroupNotification> groupIdToGroupNotification = Multimaps.index(groupNotifications, new Function<GroupNotification, String>() {
            @Override
            public String apply(GroupNotification input) {
                return input.groupId;
            }
        });
        for (Group group : groups) {
            ImmutableList<GroupNotification> notifications = groupIdToGroupNotification.get(group.id);
            // If several notifications share one group id, the group keeps the last one but every
            // count is summed. For example, counts 2 and 3 for group "a" add 5 to unseenMatches.
            for (GroupNotification groupNotification : notifications) {
                group.notification = groupNotification;
                unseenMatches += groupNotification.unseenNotifications;
            }
        }
    }

    private void updateUiWithGroupNotifications(ArrayList<Group> groups, boolean shouldUpdateEvents) {
        // The broadcast path (false) dismisses the dialog and redraws the list here; the
        // handleGroups path (true) leaves the list redraw to retrieveGroups.
        if (!shouldUpdateEvents) {
            dismissLoadingDialog();
            mAdapter.notifyDataSetChanged();
        }
        // The icon turns active when any unseen notification was counted. The sum is reset only
        // while an activity is present; otherwise it carries over into the next fetch.
        if (getActivity() != null) {
            ((ActivityInterface) getActivity()).setDropdownIconToggled(unseenMatches > 0 ? R.drawable.icon_dropdown_active : R.drawable.icon_dropdown);
            unseenMatches = 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_groups_list, container, false);
        Log.d("OnCretae Groups", "Groups view ");
        mListView = (ListView) v.findViewById(R.id.groups_list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        if (getTag() != null && getTag().equals("dropdown")) {
            // A one-pixel divider that is transparent at both ends and dark in the middle.
            mListView.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{0, 0xFF323334, 0}));
            mListView.setDividerHeight(1);
            addButton = inflater.inflate(R.layout.groups_dropdown_add_button, container, false);
            // Reserves one list-item height at the bottom of the list, where the add button is
            // overlaid.
            mListView.setPadding(0, 0, 0, (int) mContext.getResources().getDimension(R.dimen.list_item_height));
            ((RelativeLayout) v).addView(addButton);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) addButton.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_LEFT);
            addButton.setLayoutParams(params);
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mListView.getLayoutParams();
            mListView.setLayoutParams(rlp);
            addButton.setOnClickListener(this);
        } else {
            mListView.setDrawSelectorOnTop(false);
            // Full mode shows the create-group view and lays the list out above it; both this view
            // and the dropdown add button send clicks to onClick.
            v.findViewById(R.id.create_group).setVisibility(View.VISIBLE);
            v.findViewById(R.id.create_group).setOnClickListener(this);
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mListView.getLayoutParams();
            rlp.addRule(RelativeLayout.ABOVE, R.id.create_group);
            mListView.setLayoutParams(rlp);
        }
        noGroupsLayout = (LinearLayout) v.findViewById(R.id.group_list_empty);

        ((ActivityInterface) getActivity()).setMenuIconVisible(SettingsManager.getInstance().getCurrentGroup().isEmpty() ? View.GONE : View.VISIBLE);
        // Loaded only after the list and empty-state views exist, because handleGroups changes
        // their visibility.
        retrieveGroups();
        return v;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored here so that onCreate, which runs later, can build the adapter with it.
        mContext = activity;
        // The activity must implement both listener interfaces; otherwise attaching fails with a
        // ClassCastException.
        try {
            mListener = (OnFragmentInteractionListener) activity;
            mTitleListener = (OnChangeTitleListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only a receiver registered in onCreate, which needs a current group, is unregistered.
        if (receiver != null)
            this.getActivity().unregisterReceiver(receiver);
        mListener = null;
    }

    /**
     * As the chooser does, the tapped group becomes the current one and the main screen opens for
     * it.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SettingsManager.getInstance().setCurrentGroup(mAdapter.getItem(position).id);
        startActivity(new Intent(mContext, NewMainActivity.class));
        getActivity().finish();
    }

    /**
     * Public entry point for a full reload of the list.
     */
    public void updateGroups() {
        retrieveGroups();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The "my groups" title is set only when the onboarding status is empty.
        if (SettingsManager.getInstance().getOnboardStatus().isEmpty()) {
            mTitleListener.onChageTitleListener(getString(R.string.my_groups));
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while DropdownTouchListener reports an upward drag, so lifting a
        // finger over the button after a drag does not open group creation.
        if (!DropdownTouchListener.sliding)
            mListener.onFragmentInteraction(Constants.CREATE_GROUP_FRAGMENT, null);
    }
}
