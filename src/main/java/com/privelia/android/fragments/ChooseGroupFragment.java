/*
 * Drives a group picker list that shows the user's locally stored groups, sorted, with one
 * trailing row for creating a new group, plus a header with the current user's name and avatar.
 * Groups are read from the local database on a pool thread. Server requests for groups and
 * notification counts write to that database, then trigger the same reload and notify other
 * subscribers through Heaps. Picking a group saves it as the current group in SettingsManager and
 * opens the main screen. The loaders, the comparator and the adapter all share selectedGroup,
 * dbGroups and dbUser.
 */
package com.privelia.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.privelia.android.EditActivity;
import com.privelia.android.GroupEdit;
import com.privelia.android.Heaps;
import com.privelia.android.NewMainActivity;
import com.privelia.android.R;
import com.privelia.android.SettingsActivity;
import com.privelia.android.UsersProfileActivity;
import com.privelia.android.dao.DbGroup;
import com.privelia.android.dao.DbGroupNotification;
import com.privelia.android.dao.DbProfileImage;
import com.privelia.android.dao.DbUser;
import com.privelia.android.database.GreenDao;
import com.privelia.android.model.Group;
import com.privelia.android.model.GroupNotification;
import com.privelia.android.model.ProfileImage;
import com.privelia.android.model.User;
import com.privelia.android.utils.APICall;
import com.privelia.android.utils.SettingsManager;
import com.privelia.android.utils.Views;
import com.privelia.android.utils.data.DatabaseUpdatesListener;
import com.privelia.android.utils.listeners.GetGroupsResponseListener;
import com.privelia.android.utils.listeners.ParserResponseListener;
import com.privelia.android.utils.listeners.SimpleResponseListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChooseGroupFragment extends Fragment implements DatabaseUpdatesListener {
    /**
     * List of groups
     */
    protected List<DbGroup> dbGroups = ImmutableList.of();
    /**
     * Group adapter
     */
    protected DrawerAdapter mAdapter;
    /**
     * Id string of the current group, re-read from SettingsManager before each reload; the
     * comparator puts it first and getView highlights its row. getView calls equals on it, so it
     * must be non-null once groups are shown.
     */
    protected String selectedGroup;
    /**
     * Profile Image
     */
    protected ImageView profileImage;
    /**
     * Profile name
     */
    protected TextView userName;
    /**
     * Create new group
     */
    protected TextView createGroup;
    /**
     * User for Drawer
     */
    protected DbUser dbUser;

    /**
     * Set in onAttach, which runs before onCreate, so the API calls started from onCreate already
     * have a context.
     */
    private Context mContext;

    /**
     * Image options
     */
    private DisplayImageOptions options;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created before any view exists because the database load started below
        // notifies it when it finishes.
        mAdapter = new DrawerAdapter();
        // Group avatars are drawn with rounded corners of radius 8; the user avatar uses the
        // shared circular options instead.
        options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(8))
                .build();
        reloadDataFromDatabase();
        reloadDataFromServer();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribing only between onStart and onStop means onReloadDataFromDatabase is only
        // reached while the fragment is started.
        Heaps.subscribe(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Heaps.unsubscribe(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        createGroup = (TextView) view.findViewById(R.id.navigation_create_group);
        createGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createGroup();
            }
        });
        ListView listView = (ListView) view.findViewById(R.id.drawer_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(parent, view, position, id);
            }
        });
        listView.setAdapter(mAdapter);
        profileImage = (ImageView) view.findViewById(R.id.drawer_profile_image);
        LinearLayout profileLayout = (LinearLayout) view.findViewById(R.id.drawer_profile_layout);
        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until updateUi has loaded the user, there is no profile to open yet.
                if (dbUser == null) {
                    return;
                }
                Intent i = new Intent(mContext, UsersProfileActivity.class);
                ArrayList<User> usersList = new ArrayList<User>();
                // Copies the cached user into a parcelable User for the profile screen.
                usersList.add(new User(Long.toString(dbUser.getId()), dbUser.getFirstName(), dbUser.getLastName(),
                        dbUser.getBirthDate(), dbUser.getDescription(), dbUser.getGender(), dbUser.getFb_id(),
                        Lists.newArrayList(Collections2.transform(dbUser.getProfileImages(), new Function<DbProfileImage, ProfileImage>() {
                            @Override
                            public ProfileImage apply(@Nullable DbProfileImage input) {
                                return new ProfileImage(Long.toString(input.getId()), input.getUrl(), input.getIsProfile().booleanValue());
                            }
                        }))));
                Bundle args = new Bundle();
                args.putParcelableArrayList("parcelable", usersList);
                // The profile screen gets the logged-in user's server id as selected_user_id along
                // with the one-item user list.
                args.putString("selected_user_id", SettingsManager.getInstance().getCurrentUserServerId());
                i.putExtra("bundle", args);
                startActivity(i);
            }
        });
        userName = (TextView) view.findViewById(R.id.drawer_username);
        view.findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, SettingsActivity.class);
                startActivity(i);
            }
        });
        // The header views exist only from this point, so the user header is filled now; updateUi
        // itself returns early when the fragment is not attached.
        updateUi();
        return view;
    }

    public void createGroup() {
        startActivity(new Intent(mContext, EditActivity.class));
    }

    protected void onListItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // The adapter adds one row after the groups, so with three groups positions 0 to 2 are
        // groups and position 3 opens the editor for a new group.
        if (position == dbGroups.size()) {
            startActivity(new Intent(mContext, EditActivity.class));
        } else {
            // The current group is saved on a new thread, and only afterwards are the reload
            // broadcast and navigation posted back to the UI thread, so the main screen starts
            // once the new group is stored.
            new Thread() {
                @Override
                public void run() {
                    SettingsManager.getInstance().setCurrentGroup(selectedGroup = dbGroups.get(position).getIdString());
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Heaps.notifyDatabaseReload(this);
                            onGroupSelected();
                        }
                    });
                }
            }

                    .start();
        }
        updateUi();
    }

    protected void onGroupSelected() {
        // Finishing the host activity keeps the picker from staying on the back stack behind the
        // main screen.
        startActivity(new Intent(mContext, NewMainActivity.class));
        getActivity().finish();
    }

    protected void reloadDataFromDatabase() {
        // Read on the calling thread before the task starts, because the comparator uses it while
        // sorting in doInBackground.
        selectedGroup = SettingsManager.getInstance().getCurrentGroup();
        // executeOnExecutor with the thread pool lets this load run alongside other AsyncTasks
        // instead of waiting in the default serial queue.
        new AsyncTask<Object, Object, List<DbGroup>>() {
            @Override
            protected List<DbGroup> doInBackground(Object[] params) {
                List<DbGroup> groups = Heaps.daoSession.getDbGroupDao().loadAll();
                for (DbGroup group : groups) {
                    // Resetting and then getting the notification relation reads it again from the
                    // database, and each member's profile images are read too, so the comparator
                    // and getView work from loaded data.
                    group.resetNotification();
                    group.getNotification();
                    for (DbUser dbUser : group.getMembers()) {
                        dbUser.getProfileImages();
                    }
                }
                // Sorting happens on the worker after the relations are loaded, since the
                // comparator reads each group's notifications.
                Collections.sort(groups, new GroupsComparator());
                return groups;
            }

            @Override
            protected void onPostExecute(List<DbGroup> dbGroups) {
                // The list is replaced whole on the UI thread, and the adapter reads dbGroups
                // directly, so the list is told at once, whether or not the user is loaded yet.
                ChooseGroupFragment.this.dbGroups = dbGroups;
                mAdapter.notifyDataSetChanged();
                updateUi();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void reloadDataFromServer() {
        selectedGroup = SettingsManager.getInstance().getCurrentGroup();
        // Fills the header from whatever user data is already at hand before the requests go out.
        updateUi();

        // The two requests run independently. Each one that succeeds re-reads the database and
        // tells other subscribers, so two successes cause two reloads. Failures are ignored, and
        // the list already shown stays.
        APICall.getGroups(mContext, new GetGroupsResponseListener() {

            @Override
            public void onRequestSucceeded(Pair<Integer, ArrayList<Group>> response) {
                reloadDataFromDatabase();
                Heaps.notifyDatabaseReload(ChooseGroupFragment.this);
            }

            @Override
            public void onRequestFailed(Pair<Integer, ArrayList<Group>> response) {

            }
        });

        APICall.getGroupNotifications(mContext, new ParserResponseListener<GroupNotification>() {

            @Override
            protected ArrayList<GroupNotification> convert(String response) {
                // The response body is parsed as a JSON array of notification objects, and the
                // stored notifications are replaced with converted copies before the parsed list
                // is returned.
                ArrayList<GroupNotification> groups = new Gson().fromJson(response, new TypeToken<List<GroupNotification>>() {
                }.getType());

                // Collections2.transform gives a lazy view, so each conversion runs when the
                // collection is iterated; a groupId that is not a decimal number makes
                // Long.parseLong throw NumberFormatException.
                GreenDao.deleteAndInsertGroupNotifications(Collections2.transform(groups, new Function<GroupNotification, DbGroupNotification>() {
                    @Nullable
                    @Override
                    public DbGroupNotification apply(@Nullable GroupNotification groupNotification) {
                        DbGroupNotification dbGroupNotification = new DbGroupNotification();
                        dbGroupNotification.setGroupId(Long.parseLong(groupNotification.groupId));
                        dbGroupNotification.setNewMatches(groupNotification.newMatches);
                        dbGroupNotification.setNewMessages(groupNotification.newMessages);
                        dbGroupNotification.setTotalMatches(groupNotification.totalMatches);
                        dbGroupNotification.setUnseenNotifications(groupNotification.unseenNotifications);
                        return dbGroupNotification;
                    }
                }));

                return groups;
            }

            @Override
            public void onRequestSucceeded(Pair<Integer, ArrayList<GroupNotification>> response) {
                reloadDataFromDatabase();
                Heaps.notifyDatabaseReload(ChooseGroupFragment.this);
            }

            @Override
            public void onRequestFailed(Pair<Integer, ArrayList<GroupNotification>> response) {

            }

        });

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    private void updateUi() {
        // Returns when the fragment is not attached to an activity, since the request below needs
        // mContext and its callback updates views.
        if (!isAdded()) {
            return;
        }
        if (dbUser != null) {
            refreshUserAvatar();
        } else {
            // While dbUser is null, each call sends a new user request. On success the user is
            // stored through GreenDao, then loaded back from the DAO by its numeric id, so dbUser
            // is the database entity with its profile-image relation.
            APICall.getUser(mContext, new SimpleResponseListener() {
                @Override
                public void onRequestSucceeded(Pair<Integer, String> response) {
                    User user = new Gson().fromJson(response.second, User.class);
                    GreenDao.processUsers(ImmutableList.of(user));
                    dbUser = Heaps.daoSession.getDbUserDao().load(Long.parseLong(user.id));
                    // The load can return null, in which case refreshUserAvatar does nothing.
                    if (dbUser != null)
                        dbUser.getProfileImages();
                    refreshUserAvatar();
                }

                @Override
                public void onRequestFailed(Pair<Integer, String> response) {

                }
            });
        }
    }


    private void refreshUserAvatar() {
        if (dbUser != null) {
            dbUser.getProfileImages();
            // The Facebook Graph picture for the user's fb_id is the fallback; when the user has
            // at least one stored profile image, the first one's URL is shown instead.
            String avatarURL = String.format("https://graph.facebook.com/%s/picture?type=large", dbUser.getFb_id());

            if (dbUser.getProfileImages().size() > 0) {
                avatarURL = dbUser.getProfileImages().get(0).getUrl();
            }

            ImageLoader.getInstance().displayImage(avatarURL, profileImage, Heaps.DISPLAY_IMAGE_OPTIONS_CIRCLE);
            userName.setText(dbUser.getFirstName() + " " + dbUser.getLastName());
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onReloadDataFromDatabase() {
        // Reached through the DatabaseUpdatesListener subscription made in onStart; it only
        // re-reads local data and does not contact the server.
        reloadDataFromDatabase();
    }

    /**
     * Orders the selected group first, then by unseen notifications, then active groups first.
     */
    private class GroupsComparator implements Comparator<DbGroup> {
        @Override
        public int compare(DbGroup group1, DbGroup group2) {
            // The selected group ranks ahead whichever side it is on.
            if (group1.getIdString().equalsIgnoreCase(selectedGroup)) {
                return -1;
            }
            if (group2.getIdString().equalsIgnoreCase(selectedGroup)) {
                return 1;
            }
            // A group without a notification row counts as 0 unseen, and groups with more unseen
            // notifications sort earlier, so 5 against 2 returns -1. When the counts tie, an
            // active group goes before an inactive one, and two groups with the same active state
            // compare equal.
            int count1 = 0, count2 = 0;

            if (group1.getNotification().size() > 0) {
                count1 = group1.getNotification().get(0).getUnseenNotifications();
            }
            if (group2.getNotification().size() > 0) {
                count2 = group2.getNotification().get(0).getUnseenNotifications();
            }

            if (count1 > count2) return -1;
            if (count1 < count2) return +1;
            Boolean active1 = group1.getComputedPeriodActive();
            Boolean active2 = group2.getComputedPeriodActive();
            if (active1 && active2 || !active1 && !active2) {
                return 0;
            }
            return active1 ? -1 : +1;
        }
    }


    class DrawerAdapter extends BaseAdapter {

        public DrawerAdapter() {
        }

        @Override
        public int getCount() {
            // One row beyond the groups holds the add-group item, so an empty list still shows
            // that single row.
            return dbGroups.size() + 1;
        }

        @Override
        public DbGroup getItem(int position) {
            return dbGroups.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; clicks are resolved by position instead.
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return dbGroups.size() < position ? 0 : 1;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The add-group row is inflated fresh on every call and has no tag. If it comes back
            // as convertView, the group branch sees the null tag and inflates a new group row
            // instead of casting.
            if (position == dbGroups.size()) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_add_group, parent, false);
            } else {
                Holder holder = null;
                if (convertView == null || convertView.getTag() == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_group, parent, false);
                    holder = new Holder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (Holder) convertView.getTag();
                }
                DbGroup group = getItem(position);
                // Only the selected group's row gets the highlighted frame and a visible edit
                // button; INVISIBLE rather than GONE keeps every row's layout the same size.
                if (selectedGroup.equals(group.getIdString())) {
                    convertView.setBackgroundResource(R.drawable.group_frame_selected);
                    holder.groupEdit.setVisibility(View.VISIBLE);
                } else {
                    convertView.setBackgroundResource(R.drawable.group_frame);
                    holder.groupEdit.setVisibility(View.INVISIBLE);
                }

                holder.groupTitle.setText(group.getComputedTitle());

                ImageLoader.getInstance().displayImage(group.getAvatar390(), holder.photoContainer, options);
                holder.groupActive.setText(group.getComputedStatus());
                holder.groupActiveDot.setVisibility(group.getComputedPeriodActive() ? View.VISIBLE : View.GONE);

                // The badge is hidden first because a recycled row may still show an earlier
                // group's count. It is shown only for a non-zero unseen count, and the matches
                // text falls back to 0 when the group has no notification row.
                holder.groupNotifications.setVisibility(View.INVISIBLE);
                if (group.getNotification().size() > 0) {
                    DbGroupNotification dbGroupNotification = group.getNotification().get(0);
                    if (dbGroupNotification.getUnseenNotifications() != 0) {
                        holder.groupNotifications.setVisibility(View.VISIBLE);
                        holder.groupNotifications.setText(Integer.toString(dbGroupNotification.getUnseenNotifications()));
                    }
                    holder.groupMatches.setText(getResources().getQuantityString(R.plurals.matches, dbGroupNotification.getTotalMatches(), dbGroupNotification.getTotalMatches()));
                } else {
                    holder.groupMatches.setText(getResources().getQuantityString(R.plurals.matches, 0, 0));
                }

                // The edit button is visible only on the selected row, so selectedGroup is that
                // row's group id. It is passed under group_id, both as an extra named group_id and
                // inside the bundle extra.
                holder.groupEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle args = new Bundle();
                        args.putString("group_id", selectedGroup);
                        Intent i = new Intent(mContext, GroupEdit.class);
                        i.putExtra("group_id", args);
                        i.putExtra("bundle", args);
                        startActivity(i);
                    }
                });
            }
            return convertView;
        }

        /**
         * Holds a row's subviews so a recycled row is filled without repeating the lookups.
         */
        class Holder {

            public final ImageView photoContainer;

            public final TextView groupTitle;

            public final TextView groupActive;

            public final TextView groupMatches;

            public final TextView groupNotifications;

            public final View groupActiveDot;

            public final ImageView groupEdit;

            Holder(View view) {
                photoContainer = Views.find(view, R.id.avatar_container);
                groupTitle = Views.find(view, R.id.group_title);
                groupActive = Views.find(view, R.id.group_active);
                groupMatches = Views.find(view, R.id.group_matches);
                groupNotifications = Views.find(view, R.id.group_notifications);
                groupActiveDot = Views.find(view, R.id.group_active_dot);
                groupEdit = Views.find(view, R.id.group_edit_button);
            }
        }
    }

}
