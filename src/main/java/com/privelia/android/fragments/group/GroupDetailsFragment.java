/*
 * Shows a group's members as a row of round avatars above a detail area for one selected member:
 * first name, description and a swipeable pager of that member's photos with a circle page
 * indicator. The members, group id and initially selected index come from the arguments. Avatars
 * are tagged with their index, so a tap sets selectedUser and calls notifySelectedUserChanged,
 * which fills the detail area and slides a thin bar under the chosen avatar. When the chosen
 * member is the signed-in user, that user is first fetched from the server and stored in the local
 * database, and only then are the details filled.
 */
package com.privelia.android.fragments.group;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.privelia.android.R;
import com.privelia.android.custom.CircleImageView;
import com.privelia.android.database.DatabaseHelper;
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
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class GroupDetailsFragment extends Fragment implements View.OnClickListener {

    @InjectView(R.id.groupdetails_description)
    TextView description;
    @InjectView(R.id.groupdetails_username)
    TextView userName;
    @InjectView(R.id.groupdetails_count)
    TextView usersCount;
    @InjectView(R.id.imageIndicator)
    View imageIndicator;
    @InjectView(R.id.groupdetails_usersContainer)
    LinearLayout usersContainer;
    @InjectView(R.id.groupdetails_viewpager)
    ViewPager viewPager;
    @InjectView(R.id.circleIndicator)
    CirclePageIndicator titles;
    @InjectView(R.id.groupdetails_topContainer)
    LinearLayout topContainer;

    private OnFragmentSendDataListener mFragmentSendDataListener;
    private OnFragmentInteractionListener mListener;
    private OnChangeTitleListener mTitleListener;
    /**
     * Avatar side in pixels, also used as the indicator bar's width and as the step when the bar's
     * position is computed.
     */
    private int imageSize;
    /**
     * Left margin in front of every avatar, which the indicator's position must add in as well.
     */
    private int margin;
    /**
     * Index into members, from the arguments (0 when absent) and then from avatar taps; it must be
     * below members.size() whenever details are shown.
     */
    private int selectedUser = 0;
    private List<User> members;
    private String mGroupId;
    private Context mContext;

    public static GroupDetailsFragment newInstance(Bundle args) {
        GroupDetailsFragment fragment = new GroupDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public GroupDetailsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        members = new ArrayList<User>();
        if (getArguments() != null) {
            mGroupId = getArguments().getString("group_id");
            selectedUser = getArguments().getInt("selected_user");
            // The elements are used as User later, so the parcelable list must hold User objects.
            ArrayList memberList = getArguments().getParcelableArrayList("parcelable");
            if (memberList != null) {
                members = memberList;
            }
        }
        // mContext is set in onAttach, which runs before onCreate; e.g. a 60 px dimension gives
        // imageSize = 51.
        imageSize = (int) (mContext.getResources().getDimension(R.dimen.settings_view_height) * 0.85d);
        margin = (int) (mContext.getResources().getDimension(R.dimen.small_margin));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_details, container, false);
        ButterKnife.inject(this, view);
        // A single member hides the avatar row, and onResume titles the screen as a profile.
        if (members.size() == 1) {
            topContainer.setVisibility(View.GONE);
        }
        // The indicator bar is imageSize wide and 5 px tall, pinned to the bottom of its parent.
        RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(imageSize, 5);
        indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        imageIndicator.setLayoutParams(indicatorParams);
        // The members string gets the count and a literal "s" as its two format arguments.
        usersCount.setText(String.format(getString(R.string.members), members.size(), "s"));
        addPhotos();

        // The photo pager is made square, with each side equal to the screen width.
        viewPager.setLayoutParams(new RelativeLayout.LayoutParams(Utilities.getScreenWidth
                (mContext), Utilities.getScreenWidth(mContext)));
        notifySelectedUserChanged();
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        try {
            mListener = (OnFragmentInteractionListener) activity;
            mFragmentSendDataListener = (OnFragmentSendDataListener) activity;
            if (activity instanceof OnChangeTitleListener) {
                mTitleListener = (OnChangeTitleListener) activity;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only mListener is cleared; mContext and the other two listeners stay set.
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mTitleListener != null) {
            mTitleListener.onChageTitleListener(members.size() == 1 ? getString(R.string.title_section_profile) : getString(R.string.group_members));
        }
    }

    /**
     * Adds one round avatar per member in list order, tagging each with its index so onClick can
     * map a tap back to members.
     */
    private void addPhotos() {
        for (int i = 0; i < members.size(); i++) {
            CircleImageView imageView = new CircleImageView(mContext);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSize, imageSize);
            params.setMargins(margin, 0, 0, 0);
            imageView.setLayoutParams(params);
            ImageLoader.getInstance().displayImage(members.get(i).getProfileImage().getURL(), imageView, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    Matrix matrix = new Matrix();
                    // ScaleToFit.CENTER keeps the aspect ratio, so the longer side becomes
                    // imageSize; e.g. 200x100 with imageSize 51 scales by 0.255 to a 51x26 bitmap.
                    matrix.setRectToRect(new RectF(0, 0, loadedImage.getWidth(), loadedImage.getHeight()), new RectF(0, 0, imageSize, imageSize), Matrix.ScaleToFit.CENTER);
                    ((ImageView) view).setImageBitmap(Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), matrix, true));
                }
            });
            // CENTER_CROP then fills the round view with the scaled bitmap.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOnClickListener(this);
            imageView.setTag(i);
            usersContainer.addView(imageView);
        }
    }

    private void notifySelectedUserChanged() {
        if (members.size() != 0) {
            // The chosen member is compared to the signed-in user's server id to decide between
            // fetching fresh data and using the passed-in member.
            if (members.get(selectedUser).id.equals(SettingsManager.getInstance().getCurrentUserServerId())) {
                APICall.getUser(mContext, new SimpleResponseListener() {
                    @Override
                    public void onRequestSucceeded(Pair<Integer, String> response) {
                        User user = new Gson().fromJson(response.second, User.class);
                        DatabaseHelper.getInstance(mContext).insertUser(user);
                        setupUser(user);
                    }

                    // On failure nothing changes, so the details keep whatever they showed before.
                    @Override
                    public void onRequestFailed(Pair<Integer, String> response) {
                    }
                });
                // The action-bar hook gets true for the signed-in user's own entry and false for
                // anyone else.
                mFragmentSendDataListener.onFragmentChangeActionBar(true);
            } else {
                mFragmentSendDataListener.onFragmentChangeActionBar(false);
                setupUser(members.get(selectedUser));
            }
            // The bar starts moving at once, even while the own-user request is still pending.
            moveIndicatorAnimation();
        }
    }

    /**
     * Also runs for a reply that arrives after the user has left the screen, so the string comes
     * from the kept context rather than the fragment's.
     */
    private void setupUser(User user) {
        userName.setText(user.firstName);
        String descriptionText = user.description == null ? String.format(mContext.getString(R.string.no_description), user.firstName) : user.description;
        description.setText(descriptionText);

        viewPager.setAdapter(new CustomPagerAdapter(mContext, user.getPhotosUrls()));
        titles.setViewPager(viewPager);
    }

    /**
     * Slides the indicator's left margin from its current left edge to the chosen avatar's left
     * edge over 500 ms, linearly in interpolatedTime.
     */
    private void moveIndicatorAnimation() {

        // Equal left and right mean a zero width, as before the first layout, so the bar is given
        // imageSize of width to start from.
        if (imageIndicator.getLeft() == imageIndicator.getRight()) {
            imageIndicator.setRight(imageIndicator.getLeft() + imageSize);
        }
        final int startLeftPos = imageIndicator.getLeft();
        imageIndicator.getRight();
        // Each avatar occupies margin plus imageSize, with one more margin in front; e.g.
        // imageSize 51, margin 8, selectedUser 2 gives 2 * 59 + 8 = 126.
        final int finishPos = selectedUser * (imageSize + margin) + margin;
        final int deltaX = finishPos - startLeftPos;
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) imageIndicator.getLayoutParams());
                params.leftMargin = startLeftPos + (int) (deltaX * interpolatedTime);
                imageIndicator.setLayoutParams(params);
            }
        };

        animation.setDuration(500);
        imageIndicator.startAnimation(animation);
    }

    @Override
    public void onClick(View v) {
        // The tag is the boxed index set in addPhotos.
        selectedUser = (Integer) v.getTag();
        notifySelectedUserChanged();
    }

    /**
     * Gives one inflated page per photo URL; the page root is cast to LinearLayout in
     * isViewFromObject and destroyItem, so groupdetails_photos_pager must have a LinearLayout
     * root.
     */
    class CustomPagerAdapter extends PagerAdapter {
        Context mContext;
        LayoutInflater mLayoutInflater;
        private String[] imageUrls;

        public CustomPagerAdapter(Context context, String[] imageUrls) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.imageUrls = imageUrls;
        }

        @Override
        public int getCount() {
            return imageUrls.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison: the object returned by instantiateItem is the page view itself.
            return view == ((LinearLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = mLayoutInflater.inflate(R.layout.groupdetails_photos_pager, container, false);

            ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);

            Utilities.loadImageView(imageUrls[position], imageView);

            // The page has to be added to the container here, since PagerAdapter leaves adding the
            // view to instantiateItem.
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((LinearLayout) object);
        }
    }

    /**
     * Returns the index of the first member whose id equals the signed-in user's server id, or 0
     * when none matches or the list is empty.
     */
    private int findPosOfCurrentUser() {
        String currentUserId = SettingsManager.getInstance().getCurrentUserServerId();
        // This local hides the field of the same name; the field is not changed.
        int selectedUser = 0;
        for (int i = 0; i < members.size(); i++) {
            if (members.get(i).id.equals(currentUserId)) {
                selectedUser = i;
                break;
            }
        }
        return selectedUser;
    }
}
