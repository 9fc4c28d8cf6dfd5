/*
 * Builds the member list for a new group as a grid of photos. The users list and usersMap, keyed
 * by fb_id, are kept in step so that a person appears only once. Every change goes through
 * refreshPhotos. That method sets the action-bar state, rebuilds the grid, saves the list back
 * into the fragment arguments and sends it to the activity. Friend picking is delegated to
 * FacebookUtils, which hands each chosen user back through apply.
 */
package com.privelia.android.fragments.group.edit;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.privelia.android.Heaps;
import com.privelia.android.R;
import com.privelia.android.database.DatabaseHelper;
import com.privelia.android.model.User;
import com.privelia.android.utils.FacebookUtils;
import com.privelia.android.utils.Views;
import com.privelia.android.utils.listeners.OnChangeTitleListener;
import com.privelia.android.utils.listeners.OnFragmentSendDataListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NewPickFriendsFragment extends Fragment implements Function<User, Void> {
        /*
        * Custom fragment to show user picture for pick onboarding flow
        * */

    private LayoutInflater layoutInflater;
    /**
     * Holds three ids, so a row can show at most three photos.
     */
    private static final int[] PHOTO_IDS = new int[]{R.id.photo_1, R.id.photo_2, R.id.photo_3};
    private static final String KEY_USERS = "users";

    private ViewGroup photos;
    private ArrayList<User> users;
    private Map<String, User> usersMap;
    private OnFragmentSendDataListener mSendDataListener;
    private OnChangeTitleListener mTitleListener;

    /**
     * A null array stores a null list, which makes onCreateView start a fresh list containing the
     * current user.
     */
    public static NewPickFriendsFragment newPickFriendsFragment(User[] parcelable) {
        Bundle bundle = new Bundle();
        ArrayList<User> users = null;
        if (parcelable != null) {
            users = Lists.newArrayList(parcelable);
        }
        bundle.putParcelableArrayList(KEY_USERS, users);
        NewPickFriendsFragment newPickFriendsFragment = new NewPickFriendsFragment();
        newPickFriendsFragment.setArguments(bundle);
        return newPickFriendsFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutInflater = inflater;
        View view = inflater.inflate(R.layout.fragment_new_pick_friends, container, false);
        photos = (ViewGroup) Views.find(view, R.id.photos);
        view.findViewById(R.id.add_friends).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFriend();
            }
        });
        usersMap = new HashMap<>(30);
        // refreshPhotos writes every change back into the arguments, so a recreated view restores
        // the latest list.
        users = getArguments().getParcelableArrayList(KEY_USERS);
        if (users != null) {
            for (User user : users) {
                usersMap.put(user.fb_id, user);
            }
            refreshPhotos();
        } else {
            users = new ArrayList<>(30);
            // addUser also calls refreshPhotos, so the grid and the activity are updated for this
            // first member.
            addUser(DatabaseHelper.getInstance(getActivity()).getCurrentUser());
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mSendDataListener = (OnFragmentSendDataListener) activity;
        mTitleListener = (OnChangeTitleListener) activity;
    }

    @Override
    public void onStart() {
        super.onStart();
        mTitleListener.onChageTitleListener(getString(R.string.create_group_title));
    }

    /**
     * Rejects null and any user whose fb_id is already present; returns true only when the user
     * was added.
     */
    private boolean addUser(User user) {
        if (user != null && !usersMap.containsKey(user.fb_id)) {
            users.add(user);
            usersMap.put(user.fb_id, user);
            refreshPhotos();
            return true;
        }
        return false;
    }

    /**
     * The position is the user's index in users, taken from the tag on that photo's delete cross.
     */
    private void removeUser(int position) {
        User removedUser = users.remove(position);
        usersMap.remove(removedUser.fb_id);
        refreshPhotos();
    }

    private void refreshPhotos() {
        // The action bar gets true once there are at least two members.
        if (users.size() > 1) {
            mSendDataListener.onFragmentChangeActionBar(true);
        } else {
            mSendDataListener.onFragmentChangeActionBar(false);
        }
        // Up to 3 users give 3 rows of 2 (6 slots). From 4 users on, rows of 3 are used,
        // max(n/3+1, 3) of them: 4 users give 3 rows (9 slots) and 9 users give 4 rows (12 slots).
        // Each case leaves at least one empty add slot.
        if (users.size() < 4) {
            addRows(R.layout.photos_row_2, 3, 2, R.dimen.text_size_medium);
        } else {
            addRows(R.layout.photos_row_3, Math.max(users.size() / 3 + 1, 3), 3, R.dimen.text_size_medium_small);
        }
        getArguments().putParcelableArrayList(KEY_USERS, users);
        Bundle bundle = new Bundle();
        bundle.putParcelableArray("parcelable", users.toArray(new User[users.size()]));
        // The fragment tag must be a numeric string, or parseInt throws NumberFormatException.
        mSendDataListener.onFragmentSendData(Integer.parseInt(getTag()), bundle);
    }

    private void addRows(int rowLayoutId, int rowsCount, Integer rowWidth, int textSize) {
        Resources resources = getActivity().getResources();
        float totalWidth = resources.getDisplayMetrics().widthPixels;
        float padding = resources.getDimension(R.dimen.medium_margin);
        float desiredPhotosTotalWidth = (totalWidth - 2 * (rowWidth + 1)) / rowWidth;
        // Screen width minus one medium margin and rowWidth+1 half_x gaps, split evenly. For
        // example, width 1080, margin 32 and gap 8 with 2 per row give (1080-32-24)/2 = 512 px.
        float photoSize = (totalWidth - padding -
                (resources.getDimension(R.dimen.half_x) * (rowWidth + 1))) / rowWidth;
        float photoTextSize = resources.getDimensionPixelSize(textSize);
        int currentRowsCount = photos.getChildCount();
        // Rows beyond the needed count are dropped from the end first.
        if (rowsCount < currentRowsCount) {
            photos.removeViews(rowsCount, currentRowsCount - rowsCount);
            currentRowsCount = photos.getChildCount();
        }
        int userI = 0;
        for (int rowsI = 0; rowsI < rowsCount; rowsI++) {
            View row;
            if (currentRowsCount > rowsI) {
                row = photos.getChildAt(rowsI);
                // Existing rows are reused only when their tag matches the current width;
                // otherwise the row is replaced at the same index with a newly inflated one.
                if (!rowWidth.equals(row.getTag())) {
                    photos.removeView(row);
                    row = createRow(rowLayoutId, rowWidth, rowsI);
                }
            } else {
                row = createRow(rowLayoutId, rowWidth, rowsI);
            }

            // userI runs across all slots in row-major order, so slot k shows users[k] while users
            // remain.
            for (int photosI = 0; photosI < rowWidth; photosI++) {
                final View photo = Views.find(row, PHOTO_IDS[photosI]);

                ImageView userPhoto = (ImageView) Views.find(photo, R.id.photo);
                ViewGroup.LayoutParams layoutParams = userPhoto.getLayoutParams();
                layoutParams.width = (int) photoSize;
                layoutParams.height = (int) photoSize;
                userPhoto.setLayoutParams(layoutParams);
                if (userI < users.size()) {
                    Views.invisible(photo, R.id.add_member_icon);
                    Views.invisible(photo, R.id.add_member_text);

                    View cross = Views.find(photo, R.id.delete_member_right);
                    // The first member gets no delete cross, so it cannot be removed.
                    Views.visibility(cross, userI != 0);
                    cross.setTag(userI);
                    cross.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            removeUser((Integer) v.getTag());
                        }
                    });

                    User user = users.get(userI);
                    String userPicture = user.getProfileImage().getURL();
                    ImageLoader.getInstance().displayImage(userPicture, userPhoto, Heaps.getDisplayImageOptionsRoundedSquare());
                    // Clears the pick-friend listener this slot may have had while it was empty.
                    userPhoto.setOnClickListener(null);

                    Views.setTextAndSize(photo, R.id.member_name, user.firstName, photoTextSize);
                } else {
                    Views.visible(photo, R.id.add_member_icon);
                    Views.visible(photo, R.id.add_member_text);
                    Views.invisible(photo, R.id.delete_member_right);

                    userPhoto.setBackgroundResource(R.drawable.add_member);
                    userPhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pickFriend();
                        }
                    });

                    Views.setText(photo, R.id.member_name, null);
                    Views.setTextSize(photo, R.id.add_member_text, photoTextSize);
                    // Cancels any pending load and clears the image, so a reused slot does not
                    // later show a removed member's photo.
                    ImageLoader.getInstance().cancelDisplayTask(userPhoto);
                    userPhoto.setImageDrawable(null);
                }
                userI++;
            }
        }
    }

    /**
     * Tags the row with its width so addRows can tell whether the row can be reused.
     */
    private View createRow(int rowLayoutId, int rowWidth, int idx) {
        View row = layoutInflater.inflate(rowLayoutId, photos, false);
        row.setTag(rowWidth);
        photos.addView(row, idx);
        return row;
    }

    private void pickFriend() {
        // This fragment is passed both as the fragment and as the callback, together with the fb
        // ids already in the list.
        FacebookUtils.pickFriendsOrStartOnBoard(this, this, usersMap.keySet());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the result to FacebookUtils along with the ids already in the list; chosen users
        // come back through apply.
        FacebookUtils.pickFriendsIfResultOk(this, requestCode, resultCode, this, usersMap.keySet());
    }

    @Override
    public Void apply(@Nullable User user) {
        if (user != null) {
            addUser(user);
        }
        return null;
    }
}
