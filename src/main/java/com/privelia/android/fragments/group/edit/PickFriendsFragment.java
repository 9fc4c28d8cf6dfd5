/*
 * Lets the user pick friends for a group: a list of users suggested by the server, with a row of
 * round photos above it showing who is picked so far. In pick mode that row is seeded with the
 * current user's photo. Tapping a list row toggles its check mark and fades a photo in or out
 * while the other photos slide along. The photo map keyed by Facebook id is the picked member set,
 * and each change is reported to the host activity as a bundle of User parcelables. Friends
 * invited through the Facebook requests dialog are fetched from the Graph API one per second,
 * added to the list and picked. With arguments the fragment runs in edit mode: the photo row is
 * hidden and each pick is posted straight to the server as a member of the current group.
 */
package com.privelia.android.fragments.group.edit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.privelia.android.R;
import com.privelia.android.custom.CircleImageView;
import com.privelia.android.database.DatabaseHelper;
import com.privelia.android.model.ProfileImage;
import com.privelia.android.model.User;
import com.privelia.android.utils.APICall;
import com.privelia.android.utils.SettingsManager;
import com.privelia.android.utils.Utilities;
import com.privelia.android.utils.listeners.OnChangeTitleListener;
import com.privelia.android.utils.listeners.OnFragmentInteractionListener;
import com.privelia.android.utils.listeners.OnFragmentSendDataListener;
import com.privelia.android.utils.listeners.SimpleResponseListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for both kinds of click: onItemClick handles list rows, and onClick
 * handles the invite prompts and the photos in the top row.
 */
public class PickFriendsFragment extends Fragment implements
        AdapterView.OnItemClickListener, View.OnClickListener {

    private OnFragmentInteractionListener mListener;
    private OnFragmentSendDataListener mSendDataListener;

    private OnChangeTitleListener mTitleListener;

    private Context mContext;

    private ListView mListView;
    private View footerView;

    private FriendsAdapter mAdapter;

    /**
     * Holds the server suggestions followed by users added from invites. List positions index into
     * it, and this class only appends to it and never shrinks it.
     */
    private List<User> friends = new ArrayList<User>();

    RelativeLayout usersContainer;
    /**
     * Picked photos in the order they were added. Index 0 is the oldest and sits furthest right,
     * and the newest sits at the first slot on the left.
     */
    private ArrayList<View> views;
    /**
     * The same photo views keyed by Facebook id. Its key set is the picked member set that is
     * reported to the host, and it tells whether a tapped row is already picked.
     */
    private HashMap<String, View> viewsFromList;
    private TextView usersCount;
    private TextView addMoreButton;

    /**
     * Side of each top-row photo in pixels. imageSize plus margin is the step a photo slides when
     * another photo is added or removed.
     */
    private int imageSize;
    private int margin;

    /**
     * Set when a list tap starts a fade and cleared when the fade ends, so rows tapped during an
     * animation are ignored.
     */
    private boolean animationIsRuning = false;
    /**
     * Shared by add and remove. Each run resets it and refills it with one fade plus one slide for
     * each photo that shifts.
     */
    private AnimationSet animationSet;

    private int friendSize = 0;

    private boolean editMode = false;

    /**
     * Number of invitees scheduled by the last requests dialog. The addFriend callback whose index
     * equals this number is the one that reports back to the host. It stays 0 until a dialog
     * completes, so a single edit-mode tap, which passes 0, also reports.
     */
    private int numberOfFriendsToAdd = 0;

    /**
     * Any non-null args bundle, even an empty one, puts the new fragment in edit mode. Pass null
     * for pick mode.
     */
    public static PickFriendsFragment newInstance(Bundle args) {
        PickFriendsFragment fragment = new PickFriendsFragment();

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new FriendsAdapter();
        views = new ArrayList<View>();
        viewsFromList = new HashMap<String, View>();

        // mContext is set in onAttach, which runs before onCreate. For example, a 60px dimension
        // gives a 51px photo.
        imageSize = (int) (mContext
                .getResources()
                .getDimension(R.dimen.settings_view_height) * 0.85);

        margin = (int) mContext.getResources().getDimension(R.dimen.small_margin);

        animationSet = new AnimationSet(true);

        // The request starts before onCreateView, so its callback can arrive either before or
        // after the footer exists.
        getSuggestedFriends();

        if (getArguments() != null)
            editMode = true;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pick_friends_list,
                container, false);

        mListView = (ListView) v.findViewById(android.R.id.list);

        LayoutInflater footerInflater = (LayoutInflater) mContext.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        footerView = footerInflater.inflate(R.layout.pickfriend_list_footer, null, false);

        // The footer is added before setAdapter and marked not selectable, so taps on it never
        // reach onItemClick. It stays hidden until suggestions arrive.
        mListView.addFooterView(footerView, null, false);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        usersCount = (TextView) v.findViewById(R.id.pickfriend_count);

        // The count starts at one member, the current user, so the plural suffix is empty.
        final String suffix = "";

        usersCount
                .setText(String.format(getString(R.string.members), 1, suffix));

        addMoreButton = (TextView) v.findViewById(R.id.pickfriend_addButton);
        addMoreButton.setOnClickListener(this);

        v.findViewById(R.id.did_we_not_suggest_text).setOnClickListener(this);
        v.findViewById(R.id.did_we_not_suggest_arrow).setOnClickListener(this);
        v.findViewById(R.id.add_friends_icon).setOnClickListener(this);

        footerView.setVisibility(View.GONE);

        usersContainer = (RelativeLayout) v
                .findViewById(R.id.pickfriend_usersContainer);

        if (editMode) {

            usersCount.setVisibility(View.GONE);
            v.findViewById(R.id.pickfriend_top_layout).setVisibility(View.GONE);
        } else {
            // If the view is recreated, the current user's id is already in the map and no second
            // photo is added.
            addPhotosToViews(SettingsManager.getInstance().getCurrentUserFacebookId(),
                    SettingsManager.getInstance().getCurrentUserServerId());

        }
        return v;

    }

    private void addPhotosToViews(String userId, String serverId) {
        // Does nothing in edit mode, or when this Facebook id already has a photo, so picking the
        // same user again never creates a second view.
        if (!editMode && !viewsFromList.containsKey(userId)) {
            final CircleImageView view = new CircleImageView(mContext);

            // The tag carries the Facebook id so that onClick can map a tapped photo back to its
            // user.
            view.setTag(userId);
            view.setOnClickListener(this);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    imageSize, imageSize);

            // new photos always start at the first slot; the others slide right
            params.setMargins(margin, 0, 0, 0);
            view.setLayoutParams(params);

            String url = String.format(
                    "https://graph.facebook.com/%s/picture?type=large", userId);

            ImageLoader.getInstance().displayImage(url, view,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedImage) {
                            // Scales the downloaded bitmap to fit inside an imageSize square while
                            // keeping its aspect ratio. For example, a 200x100 image becomes about
                            // 51x25 for a 51px slot, before the round view crops it.
                            Matrix matrix = new Matrix();
                            matrix.setRectToRect(
                                    new RectF(0, 0, loadedImage.getWidth(), loadedImage
                                            .getHeight()),
                                    new RectF(0, 0, imageSize, imageSize),
                                    Matrix.ScaleToFit.CENTER);

                            ((ImageView) view).setImageBitmap(Bitmap.createBitmap(
                                    loadedImage, 0, 0, loadedImage
                                            .getWidth(), loadedImage.getHeight(), matrix,
                                    true
                            ));

                        }

                    });

            view.setScaleType(CircleImageView.ScaleType.CENTER_CROP);

            views.add(view);

            viewsFromList.put(userId, view);

            // Clears the previous run before this fade and the slides are added.
            animationSet.reset();

            Animation alphaAnim = getAlphaAnimation(0, 1);

            view.setAnimation(alphaAnim);

            animationSet.addAnimation(alphaAnim);

            // Every older photo, from the second newest back to the oldest, slides right by one
            // step to free the first slot.
            for (int i = views.size() - 2; i >= 0; i--) {
                animationSet.addAnimation(getTransitionAnimation(views.get(i), true));
            }

            // Only the fade's end clears the busy flag. At 750ms the fade outlasts the 700ms
            // slides.
            alphaAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    animationIsRuning = false;
                }
            });

            // Rebuilds the container so the new view is attached before the animations start.
            notifyPhotosChanged();

            animationSet.start();
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-attaches the photos that onStop pulled out of the container. Edit mode never fills
        // the row.
        if (!editMode)
            notifyPhotosChanged();

        mTitleListener.onChageTitleListener(getString(R.string.title_pick_friends));

    }

    /**
     * Rebuilds the top row from views, updates the action bar state and the member count, then
     * reports the member set to the host. Photos are added newest first, so the oldest view is
     * added last.
     */
    private void notifyPhotosChanged() {
        usersContainer.removeAllViews();
        usersContainer.removeAllViewsInLayout();

        for (int i = views.size() - 1; i >= 0; i--) {
            // addView throws IllegalStateException for a view that still has a parent. Such a view
            // is skipped and stays where it is.
            try {
                usersContainer.addView(views.get(i));
            } catch (IllegalStateException ex) {
            }
        }

        // More than one photo means at least one friend besides the current user is picked.
        if (views.size() > 1) {
            mSendDataListener.onFragmentChangeActionBar(true);
        } else {
            mSendDataListener.onFragmentChangeActionBar(false);
        }

        // For example, one member gives "" and three members give "s" for the members string.
        final String suffix = viewsFromList.size() == 1 ? "" : "s";

        usersCount.setText(String.format(getString(R.string.members),
                viewsFromList.size(), suffix));

        notifyActivityMembersChanged();
    }

    /**
     * Parses the JSON array of the response into User objects and appends them to friends. A
     * failed request leaves the list unchanged.
     */
    private void getSuggestedFriends() {
        APICall.getSuggestedFriends(mContext,
                new SimpleResponseListener() {
                    @Override
                    public void onRequestSucceeded(Pair<Integer, String> response) {
                        List<User> friendsResponse = new Gson().fromJson(
                                response.second,
                                new TypeToken<List<User>>() {
                                }.getType()
                        );
                        friends.addAll(friendsResponse);
                        // footerView is null if the response arrives before onCreateView, and the
                        // footer then stays hidden. The add-friends icon inside the footer shows
                        // only when no suggestions came back.
                        if (footerView != null) {
                            footerView.setVisibility(View.VISIBLE);
                            footerView.findViewById(R.id.add_friends_icon).setVisibility(
                                    friendsResponse.size() == 0 ? View.VISIBLE : View.GONE);
                        }
                        // This also grows the adapter's check array to match the new size of
                        // friends.
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onRequestFailed(Pair<Integer, String> response) {}
                }
        );
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;

        // The host must implement all three interfaces; a host missing any of them fails here.
        try {
            mListener = (OnFragmentInteractionListener) activity;
            mSendDataListener = (OnFragmentSendDataListener) activity;
            mTitleListener = (OnChangeTitleListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reopens the invite dialog when request code 14 returns OK.
        if (requestCode == 14 && resultCode == Activity.RESULT_OK) {
            showFacebookDialog();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only mListener is cleared; the other two listeners still point at the old activity.
        mListener = null;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Detaches each photo so onStart can add it again, because addView rejects a view that
        // already has a parent. Each photo is expected to be attached to the container at this
        // point.
        for (View view : views) {
            ((ViewGroup) view.getParent()).removeView(view);
        }

        // In pick mode, reports the final member set when the screen is left.
        if (!editMode)
            notifyActivityMembersChanged();

    }

    /**
     * Sends one User for each picked Facebook id under the "parcelable" key. The order follows the
     * map's iteration, not the order of the row. The fragment's tag is parsed as a decimal integer
     * and passed to the host as an id.
     */
    private void notifyActivityMembersChanged() {
        Bundle bundle = createBundleWithUsers();

        User[] modelsUsers = new User[viewsFromList.size()];
        int i = 0;
        for (String id : viewsFromList.keySet()) {
            // The current user's id resolves through the database, and any other id through
            // friends.
            modelsUsers[i] = findUserById(id);
            i++;
        }

        bundle.putParcelableArray("parcelable", modelsUsers);

        mSendDataListener
                .onFragmentSendData(Integer.parseInt(getTag()), bundle);
    }

    /**
     * Both id and fb_id get the Graph id, and the single profile image points at the large Graph
     * picture URL. Gender is copied only when the raw map contains it.
     */
    private User convertGraphUserToModel(GraphUser convertedFromUser) {
        User resUser = new User();
        resUser.id = convertedFromUser.getId();
        resUser.firstName = convertedFromUser.getFirstName();
        resUser.lastName = convertedFromUser.getLastName();

        if (convertedFromUser.asMap() != null
                && convertedFromUser.asMap().get("gender") != null) {
            resUser.gender = convertedFromUser.asMap().get("gender").toString();
        }

        resUser.fb_id = convertedFromUser.getId();
        resUser.fb_link = "https://www.facebook.com/app_scoped_user_id/"
                + convertedFromUser.getId();

        resUser.profileImages = new ArrayList<ProfileImage>();
        resUser.profileImages
                .add(new ProfileImage(
                        "1",
                        String
                                .format("https://graph.facebook.com/%s/picture?type=large",
                                        convertedFromUser.getId()), true));
        return resUser;
    }

    /**
     * Returns a new empty bundle for the caller to fill.
     */
    private Bundle createBundleWithUsers() {

        Bundle bundle = new Bundle();

        return bundle;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // While a fade is running, the tap is dropped entirely, including the check toggle.
        if (!animationIsRuning) {
            animationIsRuning = true;

            // The toggle comes before notify: the position is already inside the check array, and
            // notify then redraws the check mark.
            mAdapter.setItemChecked(position);
            mAdapter.notifyDataSetChanged();
            // id is the row's Facebook id from getItemId, turned back into the map's string key.
            if (viewsFromList.containsKey(id + "")) {
                removePhotoFromView(id + "");
                // The fading photo stays in the map until its animation ends, so a size of 2 here
                // means only the current user will remain. For example, with the current user plus
                // A, removing A leaves 1.
                if (viewsFromList.size() == 2) {
                    mSendDataListener.onFragmentChangeActionBar(false);
                }
            } else {
                if (editMode) {
                    // Sends the pick to the server at once, using index 0.
                    addFriend(friends.get(position), 0);
                    // Edit mode shows no photo row, so no fade will clear the flag.
                    animationIsRuning = false;
                } else {
                    // The photo is keyed by Facebook id, and the server id is passed as serverId.
                    addPhotosToViews(friends.get(position).fb_id + "", friends.get(position).id);
                }
            }
        }
    }

    /**
     * Fades out the photo for the given Facebook id and slides the older photos, which have lower
     * indexes and sit to its right, left by one step. The view leaves views and the map only when
     * the fade ends.
     */
    private void removePhotoFromView(final String id) {

        animationSet.reset();

        Animation alphaAnim = getAlphaAnimation(1, 0);

        // Cancels any animation still running on the view so the fade-out starts from full
        // opacity.
        viewsFromList.get(id).clearAnimation();
        viewsFromList.get(id).setAnimation(alphaAnim);

        animationSet.addAnimation(alphaAnim);
        int idx = views.indexOf(viewsFromList.get(id));

        // Only views older than the removed one sit to its right, so only those shift. For
        // example, removing index 2 of four moves indexes 1 and 0.
        for (int i = idx - 1; i >= 0; i--) {
            Animation transitionAnimation = getTransitionAnimation(views.get(i),
                    false);

            animationSet.addAnimation(transitionAnimation);
        }

        alphaAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removal from the list and the map waits for the fade, so the counts and the
                // action bar check include this photo until then.
                views.remove(viewsFromList.get(id));

                viewsFromList.remove(id);

                // This second rebuild drops the faded view and reports the smaller member set. The
                // busy flag is cleared only after that.
                notifyPhotosChanged();
                animationIsRuning = false;
            }
        });

        // This first rebuild re-attaches the row with the fading view still in it, before the
        // animations run.
        notifyPhotosChanged();

        animationSet.start();


    }

    /**
     * Fill-after keeps a faded-out view invisible until it is removed. The 750ms duration is 50ms
     * longer than a slide.
     */
    private Animation getAlphaAnimation(int start, int end) {
        AlphaAnimation alphaAnim = new AlphaAnimation(start, end);
        alphaAnim.setDuration(750);
        alphaAnim.setFillAfter(true);

        return alphaAnim;
    }

    /**
     * Builds a slide that moves the view's left margin by one step: right when adding a photo,
     * left when removing one.
     */
    private Animation getTransitionAnimation(final View view,
                                             final boolean isCreate) {

        // The starting margin is captured here, so the slide runs from the position the view had
        // when the slide was built.
        final int startXValue = ((RelativeLayout.LayoutParams) view
                .getLayoutParams()).leftMargin;
        // For example, imageSize 51 and margin 8 give a step of 59. A photo at 8 moves to 67 on
        // add, or from 67 back to 8 on remove.
        final int deltaX = isCreate ? imageSize + margin : -imageSize - margin;

        final Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime,
                                               Transformation t) {

                // Changes the real layout margin rather than a drawing transform. The new position
                // therefore lasts after the animation, and the next slide reads it.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view
                        .getLayoutParams();

                params.leftMargin = startXValue + (int) (deltaX * interpolatedTime);
                view.setLayoutParams(params);
            }

        };

        animation.setFillAfter(true);
        animation.setDuration(700);
        view.setAnimation(animation);

        return animation;
    }

    /**
     * Caches a list row's child views in the row's tag so that getView can skip repeated lookups.
     */
    static class ViewHolder {
        CircleImageView profileImage;
        TextView name;
        ImageView heapsLogo;
        ImageView checkBox;
    }

    /**
     * Draws friends as checkable rows and tracks each row's checked state by position in a
     * parallel boolean array.
     */
    private class FriendsAdapter extends BaseAdapter {

        /**
         * Built in onCreate while friends is still empty, so the array starts at length 0 and
         * grows in notifyDataSetChanged.
         */
        private boolean[] isChecked = new boolean[friends != null ? friends.size()
                : 0];

        public FriendsAdapter() {

        }

        @Override
        public int getCount() {
            return friends != null ? friends.size() : 0;
        }

        @Override
        public String getItem(int i) {
            return friends.get(i).firstName + " "
                    + friends.get(i).lastName;
        }

        @Override
        public long getItemId(int i) {

            // Row ids are Facebook ids parsed as long, and onItemClick turns them back into map
            // keys, so fb_id must be numeric.
            return Long.parseLong(friends.get(i).fb_id);
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {

            ViewHolder viewHolder = null;

            if (convertView == null) {

                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.checkable_list_item, viewGroup, false);

                viewHolder = initViewHolder(convertView);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.name.setText(getItem(i));

            // The check array can lag behind friends until the next notify. Rows beyond it keep
            // whatever visibility the recycled view had.
            if (isChecked.length > i) {
                viewHolder.checkBox
                        .setVisibility(isChecked[i] ? View.VISIBLE : View.GONE);
            }

            // Measuring with unspecified specs (0) gives the row's natural height. For example, an
            // 80px row makes a 52px avatar.
            convertView.measure(0, 0);

            int size = (int) (0.65 * convertView.getMeasuredHeight());

            viewHolder.profileImage.setLayoutParams(new RelativeLayout.LayoutParams(
                    size, size));

            viewHolder.heapsLogo.measure(0, 0);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.heapsLogo
                    .getLayoutParams();

            // Aligns the logo's right edge with the avatar's right edge. A 52px avatar and a 20px
            // logo give a left margin of 32.
            params.leftMargin = size - viewHolder.heapsLogo.getMeasuredWidth();

            String photoUrl = String.format(
                    "https://graph.facebook.com/%s/picture?type=large",
                    friends.get(i).fb_id);

            Utilities.loadImageView(photoUrl, viewHolder.profileImage);

            return convertView;
        }

        /**
         * Flips the flag at a position. Positions at or past the end of the array are ignored.
         */
        public void setItemChecked(int i) {

            if (i < isChecked.length) {
                isChecked[i] = !isChecked[i];
            }
        }

        @Override
        public void notifyDataSetChanged() {

            // Resizes the array to the current size of friends and copies the old flags by
            // position. friends only grows in this class, so the old flags fit and new rows start
            // unchecked.
            if (isChecked.length != friends.size()) {
                boolean[] oldChecked = isChecked;
                isChecked = new boolean[friends.size()];

                for (int i = 0; i < oldChecked.length; i++) {
                    isChecked[i] = oldChecked[i];
                }

            }
            super.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {

        // The add button, the add-friends icon and both suggestion prompts all open the invite
        // dialog.
        switch (v.getId()) {
            case R.id.pickfriend_addButton:
            case R.id.add_friends_icon:
            case R.id.did_we_not_suggest_text:
            case R.id.did_we_not_suggest_arrow:
                showFacebookDialog();
                break;

            default:

                // Top-row photos carry the Facebook id as their tag.
                if (v instanceof CircleImageView) {

                    User user = findUserById((String) v.getTag());

                    // the current user's own photo can't be removed
                    if (user.id.equalsIgnoreCase(SettingsManager.getInstance().getCurrentUserServerId()))
                        return;
                    // Finds the user's list position so its check mark flips along with the
                    // removal of the photo.
                    int pos = friends.indexOf(user);

                    mAdapter.setItemChecked(pos);
                    mAdapter.notifyDataSetChanged();

                    removePhotoFromView((String) v.getTag());
                }

                break;
        }

    }

    /**
     * Opens the requests dialog to invite friends. On success, each recipient id is looked up and
     * picked, one per second.
     */
    private void showFacebookDialog() {

        // Records in settings that an add from the dialog has happened.
        SettingsManager.getInstance().setWasFirstAddFromFacebook();

        Bundle params = new Bundle();
        params.putString("message", "Join me on Heaps");

        // Falls back to the cached session when none is active.
        Session session = Session.getActiveSession();
        if (session == null) {
            session = Session.openActiveSessionFromCache(getActivity());
        }

        WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(
                getActivity(), session, params))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values, FacebookException error) {
                        if (error != null) {
                            if (error instanceof FacebookOperationCanceledException) {
                                Toast.makeText(
                                                getActivity()
                                                        .getApplicationContext(),
                                                "Request cancelled",
                                                Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(
                                                getActivity()
                                                        .getApplicationContext(),
                                                "Network Error",
                                                Toast.LENGTH_SHORT).show();
                            }
                        } else {

                            values.getString("request");

                            final Handler handler = new Handler();
                            int count = 0;
                            // Keys containing "to" hold recipient ids. For example, three
                            // recipients are looked up at 0, 1000 and 2000ms with indexes 1, 2 and
                            // 3.
                            for (String key : values.keySet()) {

                                if (key.contains("to")) {
                                    // invited friends are looked up one second apart
                                    // The lookup index is 1-based, so the last lookup's index
                                    // equals the final count in numberOfFriendsToAdd.
                                    final int finalCount = count + 1;
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            getFriendDetails(
                                                    values.getString(key),
                                                    finalCount);
                                        }
                                    }, 1000 * count++);
                                }
                            }

                            // Set before any lookup runs: the posted runnables run on this
                            // thread's looper only after this callback returns, even the one with
                            // no delay.
                            numberOfFriendsToAdd = count;
                        }
                    }

                }).build();
        requestsDialog.show();
    }

    /**
     * Posts the user's Facebook fields as a new member of the current group. friendsAdded is the
     * 1-based lookup index from an invite, or 0 from a list tap.
     */
    private void addFriend(User user, final int friendsAdded) {
        try {
            JSONObject userJson = new JSONObject();
            userJson.put("fb_id", user.fb_id);
            userJson.put("fb_first_name", user.firstName);
            userJson.put("fb_last_name", user.lastName);
            userJson.put("fb_gender", user.gender);
            userJson.put("fb_birthday", user.birthday);
            userJson.put("fb_link", user.fb_link);

            APICall.addUser(mContext,
                    new SimpleResponseListener() {

                        @Override
                        public void onRequestSucceeded(Pair<Integer, String> response) {

                            // Only the callback for the last scheduled invite tells the host, with
                            // a null bundle. For example, with three invites only index 3 reports,
                            // whatever order the responses come in.
                            if (friendsAdded == numberOfFriendsToAdd)
                                mSendDataListener.onFragmentSendData(
                                        Integer.parseInt(PickFriendsFragment.this.getTag()), null);
                        }

                        @Override
                        public void onRequestFailed(Pair<Integer, String> response) {
                            if (friendsAdded == numberOfFriendsToAdd) {

                                // If the listener is null, it is read again from the activity, and
                                // any exception there is swallowed.
                                if (mSendDataListener != null) {
                                    mSendDataListener.onFragmentSendData(
                                            Integer.parseInt(PickFriendsFragment.this
                                                    .getTag()), null);
                                }else {
                                    try {
                                        mSendDataListener = (OnFragmentSendDataListener) getActivity();
                                        mSendDataListener.onFragmentSendData(
                                                Integer.parseInt(PickFriendsFragment.this
                                                        .getTag()), null);

                                    }catch(Exception e){}
                                }
                            }
                        }
                    }, SettingsManager.getInstance().getCurrentGroup(), userJson);

        } catch (JSONException e) {
        }
    }

    /**
     * Fetches one Graph user by id and merges it into the list as a picked row.
     */
    private void getFriendDetails(final String id, final int friendsAdded) {

        Session session = Session.getActiveSession();

        if (session == null) {
            session = Session.openActiveSessionFromCache(getActivity());
        }

        Request request = new Request(session, "/" + id, null,
                HttpMethod.GET, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {

                GraphUser graphUser = response.getGraphObjectAs(GraphUser.class);

                // A null graph object, for example from a failed request, only shows a toast.
                if (graphUser == null) {
                    Toast.makeText(
                                    getActivity().getApplicationContext(),
                                    "An error occurred - please try again.",
                                    Toast.LENGTH_SHORT).show();
                } else {

                    User userFromApi = convertGraphUserToModel(graphUser);

                    // Adds the user only when friends holds no equal entry, then looks up that
                    // user's position.
                    if (!friends.contains(userFromApi))
                        friends.add(userFromApi);

                    int pos = friends.indexOf(userFromApi);
                    // Notify runs first so the check array is grown to cover a newly appended
                    // position before that position is flipped.
                    mAdapter.notifyDataSetChanged();
                    mAdapter.setItemChecked(pos);

                    // In edit mode, every invitee except the current user is added to the group on
                    // the server.
                    if (editMode && !SettingsManager.getInstance().getCurrentUserFacebookId().equals(id))
                        addFriend(userFromApi, friendsAdded);

                    // Does nothing in edit mode. In pick mode it adds the invitee's photo unless
                    // it is already shown.
                    addPhotosToViews(graphUser.getId(), userFromApi.id);

                }
            }
        }
        );

        request.executeAsync();

    }

    /**
     * Resolves a Facebook id. The current user's id is read from the database, and any other id is
     * searched in friends by fb_id. Returns null when nothing matches.
     */
    private User findUserById(String id) {

        if (!id.equals(SettingsManager.getInstance().getCurrentUserFacebookId())) {

            for (User user : friends) {

                if (user.fb_id.equals(id)) {
                    return user;
                }
            }
        } else {
            return DatabaseHelper.getInstance(mContext).getCurrentUser();
        }

        return null;
    }

    /**
     * Looks up the row's views once, sets the name text to black, and stores the holder in the tag
     * for reuse.
     */
    private ViewHolder initViewHolder(View convertView) {

        ViewHolder viewHolder;

        viewHolder = new ViewHolder();

        viewHolder.profileImage = (CircleImageView) convertView
                .findViewById(R.id.friend_avatar);

        viewHolder.name = (TextView) convertView.findViewById(R.id.userName);
        viewHolder.name.setTextColor(Color.BLACK);

        viewHolder.heapsLogo = (ImageView) convertView
                .findViewById(R.id.heaps_logo);
        viewHolder.checkBox = (ImageView) convertView
                .findViewById(R.id.checkBox);

        convertView.setTag(viewHolder);

        return viewHolder;
    }

}
