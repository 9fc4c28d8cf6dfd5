/*
 * Shows a deck of group cards for the user's current group, swiped left to pass or right to like,
 * behind a loader that also carries processing, location-locked and quota messages. onAttach
 * builds the swipe and click listeners, onCreate creates the card adapter and registers a
 * broadcast receiver, and onCreateView inflates the layout once and keeps it for later calls.
 * After the first layout pass, onGlobalLayout sizes the cards and starts the first fetch, and
 * onResume fetches again when the discover settings differ from the snapshot taken at the last
 * fetch. Fetch results pass through setupDiscoverFeed, and one shared Handler holds delayed deck
 * reveals and server-requested retries until onDetach clears it.
 */
package com.privelia.android.fragments.home;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.privelia.android.DiscoverSetting;
import com.privelia.android.InviteActivity;
import com.privelia.android.Manifest;
import com.privelia.android.NewMainActivity;
import com.privelia.android.NewMatchActivity;
import com.privelia.android.R;
import com.privelia.android.ShowGroupActivity;
import com.privelia.android.ThatsItActivity;
import com.privelia.android.custom.CustomDialog;
import com.privelia.android.custom.TouchHighlightImageButton;
import com.privelia.android.database.DatabaseHelper;
import com.privelia.android.database.GreenDao;
import com.privelia.android.model.Group;
import com.privelia.android.model.GroupLike;
import com.privelia.android.model.PublicEvent;
import com.privelia.android.utils.APICall;
import com.privelia.android.utils.Constants;
import com.privelia.android.utils.SettingsManager;
import com.privelia.android.utils.Tracker;
import com.privelia.android.utils.Utilities;
import com.privelia.android.utils.adapters.CardsAdapter;
import com.privelia.android.utils.listeners.OnFragmentInteractionListener;
import com.privelia.android.utils.listeners.ParserResponseListener;
import com.privelia.android.utils.listeners.SimpleResponseListener;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverFragment extends Fragment implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * These views are filled by ButterKnife.inject in onCreateView, so they are null before the
     * first inflation.
     */
    @InjectView(R.id.card_view) SwipeFlingAdapterView flingContainer;
    @InjectView(R.id.spinner) ImageView spinner;
    @InjectView(R.id.button_dislike) ImageButton dislike;
    @InjectView(R.id.button_like) ImageButton like;
    @InjectView(R.id.button_settings) ImageButton settings;

    @InjectView(R.id.buttonsRoot) LinearLayout buttonsRoot;
    @InjectView(R.id.cardsRoot) FrameLayout cardsRoot;

    @InjectView(R.id.location_locked_layout) RelativeLayout letsContinueLayout;
    @InjectView(R.id.location_locked_header) TextView locationLockedHeader;
    @InjectView(R.id.location_locked_body) TextView locationLockedBody;
    @InjectView(R.id.location_locked_count_down) TextView locationLockedCountDown;

    @InjectView(R.id.discover_card_layout) FrameLayout discoverCardLayout;
    @InjectView(R.id.discover_loader_layout) RelativeLayout loaderLayout;
    @InjectView(R.id.discover_loader_body) TextView loaderBody;
    @InjectView(R.id.discover_loader_header) TextView loaderHeader;
    @InjectView(R.id.discover_loader_imageContainer) RelativeLayout loader_imageContainer;
    @InjectView(R.id.discover_invite_friends) TextView inviteFriends;

    @InjectView(R.id.somebody_liked_you_label) TextView somebodyLikedYouLabel;

    /**
     * Holds the deck. Index 0 is the top card, dropped by removeFirstObjectInAdapter, and the
     * deck's group ids are sent with each scored browse request.
     */
    private CardsAdapter groupsAdapter;
    private OnFragmentInteractionListener mListener;
    private Context mContext;
    /**
     * Shared by the delayed reveals and the PROCESSING retries, so one removeCallbacksAndMessages
     * call cancels both kinds.
     */
    private final Handler handler = new Handler();
    private BroadcastReceiver receiver;
    private RotateAnimation anim;
    /**
     * Built in onAttach, which runs before onCreateView hands them to flingContainer.
     */
    private SwipeFlingAdapterView.onFlingListener onDismissedListener;
    private SwipeFlingAdapterView.OnItemClickListener onClickListener;
    /**
     * Settings snapshot from the last fetch, compared in onResume to decide whether the deck is
     * stale.
     */
    private String discoverType;
    private int discoverMinAge;
    private int discoverMaxAge;
    /**
     * Share of the spinner width given to the group avatar: a 200 px spinner gives a 120 px
     * avatar.
     */
    private final float imageCoef = (float) 0.6;
    private View rootView;
    /**
     * Last scheduled reveal. A newer fetch overwrites it without removing the older post from the
     * handler.
     */
    private Runnable callBack = null;
    /**
     * Set when a card is opened, recording which card and group the detail screen was started for.
     */
    int itemposition = 0;
    Group currentGroup = null;
    Animator mCurrentAnimator;
    /**
     * Length in milliseconds of the hello zoom animation.
     */
    int mShortAnimationDuration = 300;


    /**
     * Swaps the loader to a public event's look: it shows the background and event spinner images,
     * hides the group photo container and tints the toolbar. It does nothing before the view
     * exists. colorScheme is hex digits without the leading '#', so "FF8800" becomes "#FF8800".
     */
    private void setupCustomization(String backgroundURL, String spinnerURL, String colorScheme){
        if(rootView!=null){
            rootView.findViewById(R.id.background_image).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.discover_loader_public_event).setVisibility(View.VISIBLE);
            loader_imageContainer.setVisibility(View.GONE);
            // Images are cached in memory, cleared from the view before loading, decoded as
            // RGB_565 and scaled exactly to the view.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .resetViewBeforeLoading(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .build();
            ImageLoader.getInstance().displayImage(backgroundURL, (ImageView) rootView.findViewById(R.id.background_image), options);
            ImageLoader.getInstance().displayImage(spinnerURL, (ImageView) rootView.findViewById(R.id.discover_loader_public_event), options);

            ((NewMainActivity)getActivity()).setToolbarColor(Color.parseColor("#"+colorScheme));
        }
    }

    /**
     * Reverses setupCustomization and restores the primary toolbar colour. It expects the view to
     * be inflated already.
     */
    private void cancelCustomization(){
        loader_imageContainer.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.background_image).setVisibility(View.GONE);
        rootView.findViewById(R.id.discover_loader_public_event).setVisibility(View.GONE);
        ((NewMainActivity)getActivity()).setToolbarColor(getResources().getColor(R.color.colorPrimary));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mContext is already set here, because onAttach runs before onCreate.
        groupsAdapter = new CardsAdapter(mContext);
        IntentFilter filter = new IntentFilter();
        filter.addAction("group_user_added");
        filter.addAction("group_user_removed");
        filter.addAction("profile_image_update");
        filter.addAction("attend");
        filter.addAction("leave");

        receiver = new BroadcastReceiver() {
            // attend carries background, spinner and color extras for setupCustomization, and
            // leave undoes them. Membership or profile image changes redraw the group photo on the
            // loader.
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equalsIgnoreCase("attend")){
                    setupCustomization(intent.getExtras().getString("background"), intent.getExtras().getString("spinner"), intent.getExtras().getString("color"));
                }else if(intent.getAction().equalsIgnoreCase("leave")){
                    cancelCustomization();
                }else if(intent.getAction().equalsIgnoreCase("group_user_added") ||
                         intent.getAction().equalsIgnoreCase("group_user_removed") ||
                         intent.getAction().equalsIgnoreCase("profile_image_update")){
                    setupGroupLoader();
                }
            }
        };

        // Registered against the activity; onDetach unregisters it. Only senders holding the app's
        // own permission, that is the app itself, are heard.
        getActivity().registerReceiver(receiver, filter, Manifest.permission.INTERNAL_BROADCAST, null);
    }

    /**
     * Reads the current group from the local store and changes nothing when there is none. Only
     * the first public event is checked, and an inactive one leaves the current look in place.
     * Each call appends one more avatar view to the container.
     */
    public void setupGroupLoader(){
        Group currentGroup = GreenDao.loadCurrentGroup();
        if(currentGroup != null){
            if(currentGroup.publicEvents.size()>0 && currentGroup.publicEvents.get(0).isActive()){
                PublicEvent publicEvent = currentGroup.publicEvents.get(0);
                setupCustomization(publicEvent.backgroundImageURL,publicEvent.spinnerImageURL,publicEvent.colorScheme);
            }
            addGroupPhotoToLoader(loader_imageContainer,currentGroup);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Once inflated, the same view is returned on each later call with only the spinner
        // animation restarted, so the deck, listeners and injected fields carry over.
        View rootView = null;
        if (this.rootView != null) {
            spinner.startAnimation(anim);
            rootView = this.rootView;
        } else {
            SettingsManager settingsManager = SettingsManager.getInstance();
            // Snapshot compared later in onResume.
            discoverType = settingsManager.getGroupMix();
            discoverMinAge = settingsManager.getMinYears();
            discoverMaxAge = settingsManager.getMaxYears();
            this.rootView = inflater.inflate(R.layout.fragment_discover, container, false);
            this.rootView.findViewById(R.id.create_group).setOnClickListener(this);
            ButterKnife.inject(this, this.rootView);

            // One full turn about the spinner's own centre every 3000 ms, linear and repeating
            // forever.
            anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatCount(Animation.INFINITE);
            anim.setDuration(3000);
            spinner.startAnimation(anim);

            flingContainer.setAdapter(groupsAdapter);
            flingContainer.setFlingListener(onDismissedListener);
            flingContainer.setOnItemClickListener(onClickListener);

            // The first fetch waits for onGlobalLayout, since the card size depends on measured
            // heights.
            this.rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);

            // Measures with unspecified size so getMeasuredWidth has a value before layout.
            // setupGroupLoader below sizes the avatar from it.
            spinner.measure(0, 0);
            dislike.setOnClickListener(this);
            like.setOnClickListener(this);
            inviteFriends.setOnClickListener(this);

            // Hidden until a LOCKED response calls showLocationLocked.
            letsContinueLayout.setVisibility(View.GONE);
            settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), DiscoverSetting.class));
                }
            });
            setupGroupLoader();
            rootView = this.rootView;
        }
        return rootView;
    }

    /**
     * Sizes the avatar from the spinner's measured width, or from 101 dp when the spinner is not
     * injected yet, then scales it by imageCoef. At density 2 without a spinner: 101 × 2 = 202 px,
     * and 202 × 0.6 gives a 121 px square. The rounded displayer's radius of half the width, 60,
     * makes it a circle, centred in parentLayout.
     */
    private void addGroupPhotoToLoader(RelativeLayout parentLayout, Group group){
        int width;
        int height;
        int imageSize;

        if(spinner == null){
            float density = Utilities.getDensity(mContext);
            imageSize = (int)(101 * density);
        }else{
            imageSize = spinner.getMeasuredWidth();
        }

        width = (int) (imageSize * imageCoef);
        height = (int) (imageSize * imageCoef);

        final ImageView imageView = new ImageView(mContext);
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));

        DisplayImageOptions options = new DisplayImageOptions.Builder().displayer(
                new RoundedBitmapDisplayer(width/2)).build();
        ImageLoader.getInstance().displayImage(group.getGroupAvatar390(), imageView, options);

        ((RelativeLayout.LayoutParams)imageView.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
        ((RelativeLayout.LayoutParams) imageView.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
        parentLayout.addView(imageView);

    }

    @Override
    public void onResume() {
        super.onResume();
        SettingsManager settings = SettingsManager.getInstance();
        // A change of group mix or age range refetches, and so does the edited flag, which LOCKED,
        // QUOTA and failed requests set so the next resume tries again. discoverType is first set
        // in onCreateView, which runs before onResume.
        if(!discoverType.equals(settings.getGroupMix()) ||
                discoverMinAge != settings.getMinYears() ||
                discoverMaxAge != settings.getMaxYears() ||
                settings.getEditedDates("edited_dates_discover")) {
            Log.d("startbrowsing", "true");
            showLoading();
            setupBrowse(true);
        }
    }

    /**
     * Fetches cards for the current group. With setup true the deck is replaced and revealed after
     * a delay; with false results are appended. Ids already in the deck are sent with the request.
     * Without a current group the onboarding deck is fetched instead.
     */
    public void setupBrowse(final boolean setup) {
        final Group group = GreenDao.loadCurrentGroup();
        if(group != null) {
            if (setup)
                groupsAdapter.resetLastDismissed();
            // The flag is cleared first, so the banner shows once for each time the flag is set.
            if (SettingsManager.getInstance().getShowSomebodyLikedYou()) {
                SettingsManager.getInstance().setShowSomebodyLikedYou(false);
                toggleShowSomebodyLikedYou(true);
            }
            // The snapshot is refreshed and the flag cleared before the request, so a resume
            // during the request does not start a second one.
            final SettingsManager settings = SettingsManager.getInstance();
            discoverType = settings.getGroupMix();
            discoverMinAge = settings.getMinYears();
            discoverMaxAge = settings.getMaxYears();
            settings.setEditedDates(false, "edited_dates_discover");
            APICall.scoredBrowse(mContext, new ParserResponseListener<Group>() {
                @Override
                protected ArrayList<Group> convert(String response) {
                    // Non-OK statuses return null after setupDiscoverFeed has already updated the
                    // screen.
                    return setupDiscoverFeed(response, setup);
                }

                @Override
                public void onRequestSucceeded(Pair<Integer, ArrayList<Group>> result) {
                    ArrayList<Group> groups = result.second;
                    // The user may have switched group while the request ran. Such a result is
                    // dropped, and every pending reveal or retry on the handler is cancelled.
                    if(!group.id.equalsIgnoreCase(SettingsManager.getInstance().getCurrentGroup())) {
                        handler.removeCallbacksAndMessages(null);
                    }else{
                        if (groups != null && groups.size() != 0) {
                            if (setup) {
                                groupsAdapter.setGroups(groups);
                                // The reveal checks the group again when it runs 3000 ms later,
                                // because the group can change during the delay.
                                // removeAllViewsInLayout discards card views built before the new
                                // groups were set.
                                callBack = new Runnable() {
                                    @Override
                                    public void run() {
                                        if(group.id.equalsIgnoreCase(SettingsManager.getInstance().getCurrentGroup())){
                                            flingContainer.removeAllViewsInLayout();
                                            showCardsLayout();
                                        }
                                    }
                                };
                                handler.postDelayed(callBack, 3000);
                            } else {
                                // Follow-up pages are appended behind the cards already in the
                                // deck.
                                groupsAdapter.addGroups(groups);
                                groupsAdapter.notifyDataSetChanged();
                            }
                        } else {
                            // An empty first load leaves the loader showing, since convert has
                            // already put any PROCESSING, LOCKED or QUOTA content on it. An empty
                            // follow-up fetch shows the quota strings while the screen is there.
                            if (!setup && isAdded())
                                showQuota(getString(R.string.quota_header), getString(R.string.quota_body));
                        }
                    }
                }

                @Override
                public void onRequestFailed(Pair<Integer, ArrayList<Group>> result) {
                    // Failures for a group that is no longer current are ignored. Otherwise the
                    // toast needs an attached activity, and the edited flag makes the next
                    // onResume retry.
                    if(group.id.equalsIgnoreCase(SettingsManager.getInstance().getCurrentGroup())) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.no_network_connection_toast, Toast.LENGTH_LONG).show();
                        }
                        hideLoading();
                        SettingsManager.getInstance().setEditedDates(true, "edited_dates_discover");
                    }
                }
            }, false, group.id,
                    groupsAdapter.getGroupIds(), settings.getLongitude(), settings.getLatitude());
        } else {
            setupOnboard();
        }
    }

    /**
     * Fetches the onboarding deck. Unlike setupBrowse it has no current-group check.
     */
    private void setupOnboard(){
        final SettingsManager settings = SettingsManager.getInstance();
        discoverType = settings.getGroupMix();
        discoverMinAge = settings.getMinYears();
        discoverMaxAge = settings.getMaxYears();
        settings.setEditedDates(false, "edited_dates_discover");
        APICall.onboard(mContext, new ParserResponseListener<Group>() {
            @Override
            protected ArrayList<Group> convert(String response) {
                // setup is false here, so a PROCESSING answer retries through setupBrowse(false).
                return setupDiscoverFeed(response, false);
            }

            @Override
            public void onRequestSucceeded(Pair<Integer, ArrayList<Group>> result) {
                ArrayList<Group> groups = result.second;
                if (groups != null) {
                    // A null result keeps the adapter's previous groups, and the reveal below is
                    // posted either way.
                    groupsAdapter.setGroups(groups);
                }
                callBack = new Runnable() {
                    @Override
                    public void run() {
                        flingContainer.removeAllViewsInLayout();
                        showCardsLayout();
                    }
                };
                handler.postDelayed(callBack, 3000);
            }

            @Override
            public void onRequestFailed(Pair<Integer, ArrayList<Group>> result) {
                hideLoading();
            }
        }, false, "", "");
    }

    /***
     * For a connection success, get the recommendations
     * @param response JSON string returned from the server
     * @param setup whether it's the first setup occasion
     * @return groups that will fill the initial deck
     */
    private ArrayList<Group> setupDiscoverFeed(String response, final boolean setup) {
        try {
            JSONObject json = new JSONObject(response);
            String status = json.getString("status");
            ArrayList<Group> groups = null;

            // Only OK returns groups. PROCESSING, LOCKED and QUOTA return null after changing the
            // screen, and any other status returns null with no change.
            if (status.equalsIgnoreCase("OK")) {
                // View text must be set on the UI thread, hence runOnUiThread here and in the
                // LOCKED and QUOTA branches.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loaderHeader.setText(getString(R.string.finding_revelant_groups));
                        loaderBody.setText(getString(R.string.keep_profile_updated));
                    }
                });
                JSONArray jsonGroups = json.getJSONArray("groups");
                // The TypeToken keeps the list's element type as Group, which Gson needs to build
                // Group objects.
                groups = new Gson().fromJson(jsonGroups.toString(), new TypeToken<List<Group>>() {
                }.getType());
            } else {
                if (status.equalsIgnoreCase("PROCESSING")) {
                    JSONObject processingObject = json.getJSONObject("processing");
                    // postDelayed reads wait as milliseconds: a wait of 2000 retries setupBrowse
                    // with the same setup value two seconds later. The retry goes on the shared
                    // handler, so onDetach can cancel it.
                    long wait = processingObject.getLong("wait");
                    Runnable callBack = new Runnable() {
                        @Override
                        public void run() {
                            setupBrowse(setup);
                        }
                    };
                    handler.postDelayed(callBack, wait);
                }else if(status.equalsIgnoreCase("LOCKED")){
                    // Setting the flag makes the next onResume fetch again.
                    SettingsManager.getInstance().setEditedDates(true, "edited_dates_discover");
                    final JSONObject content = json.getJSONObject("locked");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLocationLocked(content);
                        }
                    });
                }else if(status.equalsIgnoreCase("QUOTA")){
                    final JSONObject content = json.getJSONObject("quota");
                    final String header = content.getString("header");
                    final String body = content.getString("body");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showQuota(header, body);
                        }
                    });
                    // As with LOCKED, the next onResume fetches again.
                    SettingsManager.getInstance().setEditedDates(true, "edited_dates_discover");
                }
            }
            return groups;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shows the label, or hides it and slides it up by its own height, so a 48 px label ends at
     * -48. fillAfter keeps the end position. Showing schedules the hide 10 s later on a new
     * Handler, which the shared handler's removeCallbacksAndMessages in onDetach does not reach.
     */
    private void toggleShowSomebodyLikedYou(boolean show) {
        final long duration = 700;
        somebodyLikedYouLabel.setVisibility(show ? View.VISIBLE : View.GONE);
        TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, show ? 0.0f : -1 * somebodyLikedYouLabel.getHeight());
        animation.setDuration(duration);
        animation.setFillAfter(true);
        somebodyLikedYouLabel.startAnimation(animation);

        if (show) {
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    toggleShowSomebodyLikedYou(false);
                }
            };
            handler.postDelayed(runnable, 10000);
        }
    }

    /**
     * Only replaces the loader's texts and leaves the loader's visibility as it is.
     */
    private void showQuota(String header, String body){
        loaderHeader.setText(header);
        loaderBody.setText(body);
    }
    
    private void hideLoading(){
        // spinner is null before injection, and this check also covers loaderLayout.
        if(spinner!=null) {
            loaderLayout.setVisibility(View.GONE);
            spinner.setVisibility(View.GONE);
            spinner.clearAnimation();
        }
    }

    private void showCardsLayout(){
        // Reveals the deck and hides both the locked and loading screens.
        if(discoverCardLayout!=null){
            discoverCardLayout.setVisibility(View.VISIBLE);
        }
        hideLocationLocked();
        hideLoading();
    }

    /**
     * Expects header, body and count_down keys. A missing key skips the remaining texts, but the
     * loader and cards are still hidden.
     */
    private void showLocationLocked(JSONObject locked){
        if(letsContinueLayout!=null) {
            letsContinueLayout.setVisibility(View.VISIBLE);
        }
        try {
            String header = locked.getString("header");
            String body = locked.getString("body");
            locationLockedHeader.setText(header);
            locationLockedBody.setText(body);
            String count_down = locked.getString("count_down");
            locationLockedCountDown.setText(count_down);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        hideLoading();
        hideCardLayout();
    }

    private void hideLocationLocked(){
        if(letsContinueLayout!=null) {
            letsContinueLayout.setVisibility(View.GONE);
        }
    }

    private void hideCardLayout(){
        if(discoverCardLayout != null) {
            discoverCardLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Opposite of showCardsLayout: restarts the spinner, shows the loader and hides the locked and
     * card screens.
     */
    public void showLoading() {
        if(spinner!=null) {
            loaderLayout.setVisibility(View.VISIBLE);
            spinner.startAnimation(anim);
            spinner.setVisibility(View.VISIBLE);
        }
        hideLocationLocked();
        hideCardLayout();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mContext = activity;

        // A card's data object is a Group whose toString serves as its id. Request code 13 is the
        // one onActivityResult acts on.
        onClickListener = new SwipeFlingAdapterView.OnItemClickListener() {
            @Override
            public void onItemClicked(int itemPosition, Object dataObject) {
                String groupId = dataObject.toString();
                Group group = (Group) dataObject;
                currentGroup = group;
                itemposition = itemPosition;
                Bundle bundle = new Bundle();
                bundle.putString("group_id", groupId);
                bundle.putString("group_token", group.token);
                bundle.putParcelable("parcelable", group);
                Intent intent = new Intent(mContext, ShowGroupActivity.class);
                intent.putExtra("bundle", bundle);
                startActivityForResult(intent, 13);
            }
        };

        onDismissedListener = new SwipeFlingAdapterView.onFlingListener() {
            @Override
            public void removeFirstObjectInAdapter() {
                // Drops the top card, then, while more than five remain, preloads photos of the
                // card at index 5 so its images are ready before it reaches the top. With 8 cards
                // left, that is the sixth card.
                groupsAdapter.remove(0);

                final int PRELOAD_LIMIT = 5;
                if (groupsAdapter.getCount() > PRELOAD_LIMIT) {
                    Utilities.preloadGroupPhotos(groupsAdapter.getItem(PRELOAD_LIMIT));
                }
            }

            @Override
            public void onLeftCardExit(final Object dataObject) {
                // An empty current group means the onboarding deck. No like is sent, and once that
                // deck is exhausted the ThatsIt screen opens and the empty-group views replace the
                // cards.
                if(SettingsManager.getInstance().getCurrentGroup().isEmpty()){
                    if(groupsAdapter.getCount()==0){
                        Intent i = new Intent(getActivity(),ThatsItActivity.class);
                        i.putExtra("onboard_status",Constants.ONBOARD_STATUS_THATS_IT);
                        startActivity(i);
                        hideLocationLocked();
                        hideCardLayout();
                        rootView.findViewById(R.id.group_list_empty).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.create_group).setVisibility(View.VISIBLE);
                    }
                    return;
                }
                // Fetching only at exactly five cards left, rather than at five or fewer, starts
                // one appending fetch each time the deck reaches that count.
                if(groupsAdapter.getCount()==5) {
                    setupBrowse(false);
                }
                // The false flag marks this left exit, and onRightCardExit sends true.
                APICall.like(mContext, new SimpleResponseListener(), false, dataObject.toString());
                // The explanation popup appears only on the first dislike.
                if(SettingsManager.getInstance().isFirstDislike()){
                    SettingsManager.getInstance().setFirstDislike();
                    popUp(getString(R.string.first_dislike_header), getString(R.string.first_dislike_body));
                }
            }

            @Override
            public void onRightCardExit(final Object dataObject) {
                // On the onboarding deck, each right exit opens the ThatsIt screen in its whoops
                // state and sends nothing.
                if(SettingsManager.getInstance().getCurrentGroup().isEmpty()){
                    Intent i = new Intent(getActivity(),ThatsItActivity.class);
                    i.putExtra("onboard_status",Constants.ONBOARD_STATUS_WHOOPS);
                    startActivity(i);
                    return;
                }
                if(groupsAdapter.getCount()==5) {
                    setupBrowse(false);
                }

                APICall.like(mContext, new SimpleResponseListener() {
                    @Override
                    public void onRequestSucceeded(Pair<Integer, String> result) {
                        // A reply with status match and a match object stores the group locally
                        // and opens the match screen. The channel id drops the chatroom_ prefix,
                        // so chatroom_42 becomes 42.
                        GroupLike groupLike = new Gson().fromJson(result.second, GroupLike.class);
                        if (groupLike.status.equalsIgnoreCase("match") && (groupLike.match != null)) {
                            DatabaseHelper.getInstance(mContext).insertGroup((Group) dataObject);
                            Intent i = new Intent(mContext, NewMatchActivity.class);
                            i.putExtra("group_id", SettingsManager.getInstance().getCurrentGroup());
                            i.putExtra("matched_group_id", dataObject.toString());
                            i.putExtra("channel_id", groupLike.match.channel.replace("chatroom_", ""));
                            startActivity(i);

                            // Track the Match Event
                            try {
                                JSONObject properties = new JSONObject();
                                properties.put("matched_group", dataObject.toString());
                                properties.put("own_group", SettingsManager.getInstance().getCurrentGroup());
                                Tracker.getInstance(mContext).track("Match", properties);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    // Failed likes are ignored.
                    @Override
                    public void onRequestFailed(Pair<Integer, String> result) {

                    }
                }, true, dataObject.toString());
                if(SettingsManager.getInstance().isFirstLike()){
                    SettingsManager.getInstance().setFirstLike();
                    popUp(getString(R.string.first_like_header), getString(R.string.first_like_body));
                }
            }

            @Override
            public void onAdapterAboutToEmpty(int itemsInAdapter) {
                // The loader appears only when the deck is empty and a real group is browsing. An
                // empty onboarding deck is handled in onLeftCardExit.
                if(itemsInAdapter <= 0 && !SettingsManager.getInstance().getCurrentGroup().isEmpty()){
                    showLoading();
                }
            }

            @Override
            public void onScroll(float scrollProgressPercent) {
                View view = flingContainer.getSelectedView();
                if(view != null) {
                    // Progress is negative toward the left: -0.4 sets the left indicator to 0.4
                    // and the right one to 0.
                    view.findViewById(R.id.item_swipe_left_indicator).setAlpha(scrollProgressPercent < 0 ? -scrollProgressPercent : 0);
                    view.findViewById(R.id.item_swipe_right_indicator).setAlpha(scrollProgressPercent > 0 ? scrollProgressPercent : 0);
                }
            }
        };

        try {
            // The host activity must implement OnFragmentInteractionListener. Otherwise attaching
            // fails with a message naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    /**
     * Plays the zoom between the two hello buttons on the card currently on top.
     */
    private void startHelloAnimation(){
        View v = flingContainer.getSelectedView();
        TouchHighlightImageButton smallHello = (TouchHighlightImageButton)v.findViewById(R.id.hello_symbol_small);
        TouchHighlightImageButton largeHello = (TouchHighlightImageButton)v.findViewById(R.id.hello_symbol_large);
        zoomImageAnimation(smallHello,largeHello,v);
    }

    @Override
    public void onDetach() {
        // Listeners are dropped, the receiver from onCreate is unregistered, and a pending
        // PROCESSING retry or delayed reveal is cancelled.
        super.onDetach();
        mListener = null;
        onDismissedListener = null;
        onClickListener = null;
        getActivity().unregisterReceiver(receiver);
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.create_group:
                mListener.onFragmentInteraction(Constants.CREATE_GROUP_FRAGMENT,null);
                break;
            case R.id.button_dislike:
                // The buttons fling the top card, so the same listener path as a swipe sends the
                // like or pass.
                flingContainer.getTopCardListener().selectLeft();
                break;
            case R.id.button_like:
                flingContainer.getTopCardListener().selectRight();
                break;
            case R.id.discover_invite_friends:
                Intent i = new Intent(mContext, InviteActivity.class);
                startActivity(i);
                break;
        }
    }

    /**
     * Single-button dialog closed by its gotit button.
     */
    public void popUp(String header, String body){
        final CustomDialog dialog = new CustomDialog(getActivity(),header,body);
        dialog.setType(CustomDialog.Type.single);
        dialog.gotit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /***
     * Runs once after the root view has been laid out, to size the cards
     */
    @Override
    public void onGlobalLayout() {
        // The listener removes itself so the sizing and first fetch run once. The removal method
        // has a different name before Jelly Bean.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
        Display display = ((Activity)mContext).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = cardsRoot.getMeasuredHeight();
        int loaderHeight = loaderLayout.getMeasuredHeight();
        // The cast applies to the density alone, so its fraction is dropped before multiplying:
        // density 1.5 gives 44, and 2.0 gives 88.
        int PHOTO_HEIGHT_OFFSET = (int) Utilities.getDensity(mContext) * 44;
        int cardMargin = getResources().getDimensionPixelOffset(R.dimen.two_x);

        // Cards span the screen width less a margin on each side: 1080 px with a 32 px margin
        // gives 1016 px.
        int cardWidth = screenWidth - (cardMargin * 2);
        // Height is the cards area less the buttons row, one two_x spacing and one margin: 1500 −
        // (200 + 32) − 32 = 1236 px.
        int cardHeight = screenHeight - (buttonsRoot.getMeasuredHeight() +
                getResources().getDimensionPixelOffset(R.dimen.two_x)) - cardMargin;

        groupsAdapter.setViewSize(cardWidth, cardHeight, cardMargin, PHOTO_HEIGHT_OFFSET);
        // The first fetch comes only now, after the card size has been given to the adapter.
        showLoading();
        setupBrowse(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After 500 ms the top card is swiped right for "like", animated and then swiped right
        // 500 ms later for "hello", or swiped left otherwise.
        if(requestCode==13 && resultCode==Activity.RESULT_OK){
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (data.getBooleanExtra("like", false)) {
                        flingContainer.getTopCardListener().selectRight();
                    }else if(data.getBooleanExtra("hello", false)){
                        startHelloAnimation();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                flingContainer.getTopCardListener().selectRight();
                            }
                        }, 500);
                    }
                    else {
                        flingContainer.getTopCardListener().selectLeft();
                    }
                }
            }, 500);
        }
    }

    /**
     * Moves the large hello button onto the small one and shrinks it to the small one's size, then
     * hides it and restores the small one. Only one animation runs at a time, because a running
     * one is cancelled first.
     */
    private void zoomImageAnimation(final View thumbView, View finalView, View v){
        Log.d("Animation Start","start");

        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }
        final TouchHighlightImageButton expandedImageView = (TouchHighlightImageButton) finalView;

        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();

        thumbView.getGlobalVisibleRect(startBounds);
        v.getGlobalVisibleRect(finalBounds, globalOffset);
        startBounds.offset(-globalOffset.x, -globalOffset.y);

        // finalBounds is overwritten with the large button's own visible rectangle. The card's
        // call above is still needed for globalOffset.
        finalView.getGlobalVisibleRect(finalBounds);

        Log.d("Globaloffset",globalOffset.x + ":" + globalOffset.y + ":" + finalView.getX() + ":" + finalView.getY());

        float startScale = (float) startBounds.height() / finalBounds.height();
        // Scale is small over large on each axis: a 40 px small button and a 120 px large one give
        // 0.333.
        final float scale_x = (float) startBounds.width() / finalBounds.width();
        final float scale_y = (float) (startBounds.height()) / (finalBounds.height());

        // The small button is transparent during the animation, and both end and cancel restore it
        // to full opacity.
        thumbView.setAlpha(0f);
        thumbView.setVisibility(View.VISIBLE);
        expandedImageView.setVisibility(View.VISIBLE);

        // Scaling is about a pivot 10 px in from the large button's top-left corner.
        expandedImageView.setPivotX(10);
        expandedImageView.setPivotY(10);

        Log.d("finalview",finalView.getX() + "::" + finalView.getY() + ":" + scale_x + ":" + scale_y + "thumb view " + thumbView.getX() + ":" + thumbView.getY());

        AnimatorSet set = new AnimatorSet();
        // Targets the small button's position less 4 px on each axis.
        set
                .play(ObjectAnimator.ofFloat(expandedImageView, View.X, thumbView.getX()-4))
                .with(ObjectAnimator.ofFloat(expandedImageView, View.Y, thumbView.getY()-4))
                .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_X, scale_x))
                .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_Y, scale_y));
        set.setDuration(mShortAnimationDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                thumbView.setAlpha(1f);
                expandedImageView.setVisibility(View.INVISIBLE);
                mCurrentAnimator = null;
                return;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                thumbView.setAlpha(1f);
                expandedImageView.setVisibility(View.INVISIBLE);
                mCurrentAnimator = null;
            }
        });
        set.start();
        mCurrentAnimator = set;
        Log.d("Animation End","End");
    }
}
