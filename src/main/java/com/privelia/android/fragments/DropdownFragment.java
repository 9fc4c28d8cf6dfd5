/*
 * Drives a dropdown panel for the current group: up to four member photos with a "+N" overflow
 * label, an editable status line, and a spinner that picks the group's period (inactive, today,
 * this week or chosen dates). On each start loadData sends three independent server requests whose
 * callbacks fill the photos, the status text and the period; the period is also written to
 * SettingsManager, which updatedateUI reads back to rebuild the spinner. Spinner choices and
 * date-picker results change the shared period object and are sent back through
 * postPeriodToServer. The opencal flag lets the fragment swallow the selection callback that its
 * own spinner refresh causes, so a refresh is not taken as a user choice.
 */
package com.privelia.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.privelia.android.EditActivity;
import com.privelia.android.GroupEdit;
import com.privelia.android.Heaps;
import com.privelia.android.NewMainActivity;
import com.privelia.android.R;
import com.privelia.android.database.DatabaseHelper;
import com.privelia.android.model.Group;
import com.privelia.android.model.Period;
import com.privelia.android.model.Status;
import com.privelia.android.utils.APICall;
import com.privelia.android.utils.SettingsManager;
import com.privelia.android.utils.Tracker;
import com.privelia.android.utils.Views;
import com.privelia.android.utils.adapters.WhenAdapter;
import com.privelia.android.utils.data.DatabaseUpdatesListener;
import com.privelia.android.utils.listeners.PeriodResponseListener;
import com.privelia.android.utils.listeners.ResponseListener;
import com.privelia.android.utils.listeners.SimpleResponseListener;
import com.privelia.android.utils.listeners.StatusResponseListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Dropdown menu with group editing and settings.
 */

public class DropdownFragment extends Fragment implements DatabaseUpdatesListener {

    /**
     * Group fetched from the server; null until the first getGroup reply parses, and updateUi
     * draws nothing while it is null.
     */
    private Group mGroup;
    /**
     * Four avatar slots bound in onCreateView; null before the view exists, which updateUi also
     * checks. Member i is drawn into photos[i].
     */
    private ImageView[] photos;
    private Spinner groupDates;

    private EditText groupStatus;
    private ImageView editGroup;
    private TextView photoText;
    /**
     * Container for the fourth photo; hidden whenever the group has three members or fewer.
     */
    private View photo4Frame;
    /**
     * Period shown by the spinner and posted to the server; the spinner listener, the date-picker
     * result, the server load and setPeriodThisWeek all edit this one object in place.
     */
    private Period period = new Period();
    private boolean skipUpdateEvent = false;
    /**
     * When false, the next spinner selection callback does nothing except set it back to true;
     * updatedateUI and updateDates clear it before changing the spinner from code.
     */
    boolean opencal = true;

    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("recieve", "ok");
            Bundle extras = intent.getExtras();


        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Changes the text on screen only; the server gets the status when hideSoftkeyboard runs.
     */
    public void updateStatus(String string) {
        groupStatus.setText(string);
    }

    /**
     * updatedateUI replaces both period fields with the values SettingsManager holds, so the
     * spinner shows the stored period rather than this list unless the caller stored it there too.
     */
    public void updateDates(List<String> list, String periodName) {
        Log.d("updating dates Selected", "ok" + list.size() + " - " + period);
        opencal = false;
        period.dates = list;
        period.period = periodName;
        updatedateUI();
        updateUi();


    }

    @Override
    public void onStart() {
        super.onStart();
        // Refetches group, status and period each time the fragment starts, then registers for
        // database-update callbacks that rerun loadData.
        loadData();
        Heaps.subscribe(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the subscription made in onStart, so onReloadDataFromDatabase is not called while
        // paused.
        Heaps.unsubscribe(this);
    }

    /**
     * Besides closing the keyboard, sends the status text for the current group; within this class
     * it is the only place the status is posted, and it is skipped while mGroup is still null.
     */
    public void hideSoftkeyboard() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getActivity().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus is null when no view holds focus, and hiding the keyboard needs a window
        // token from a focused view.
        if (getActivity().getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    getActivity().getCurrentFocus().getWindowToken(), 0);
        }

        if(mGroup!=null){
            APICall.postGroupStatus(Heaps.getAppContext(),
                    new SimpleResponseListener() {
                        @Override
                        public void onRequestSucceeded(Pair<Integer, String> response) {
                            Tracker.getInstance(getActivity()).track("Updated status");
                        }
                    }, SettingsManager.getInstance().getCurrentGroup(), new Status(groupStatus.getText().toString()));

        }
    }

    public void loadData() {

        // Three separate requests; no callback reads another's result, so their replies can be
        // handled in any order.
        APICall.getGroup(getActivity(), new ResponseListener<Group>() {
            @Override
            public Pair convert(Pair<Integer, String> response) {
                // A non-200 reply becomes a null group; if that pair reaches onRequestSucceeded it
                // is ignored and the previous mGroup stays.
                if (response.first != HttpURLConnection.HTTP_OK) {
                    return new Pair<Integer, Group>(response.first, null);
                }

                Gson gson = new Gson();
                Group curGroup = gson.fromJson(response.second, Group.class);

                return new Pair<>(response.first, curGroup);
            }

            @Override
            public void onRequestSucceeded(Pair<Integer, Group> response) {
                if (response.second != null) {
                    mGroup = response.second;
                    updateUi();
                    // The parsed group is also cached in the local database after the photos are
                    // drawn.
                    DatabaseHelper.getInstance(getActivity()).insertGroup(mGroup);
                }
            }

            @Override
            public void onRequestFailed(Pair response) {
            }
        }, SettingsManager.getInstance().getCurrentGroup(), "", false);

        APICall.getGroupStatus(Heaps.getAppContext(),
                new StatusResponseListener() {
                    @Override
                    public void onRequestSucceeded(Pair<Integer, Status> response) {
                        groupStatus.setText(response.second.statusText);
                        // Place the cursor at the end of the text
                        groupStatus.setSelection(groupStatus.getText().length());

                    }

                    @Override
                    public void onRequestFailed(Pair<Integer, Status> response) {
                    }
                }, SettingsManager.getInstance().getCurrentGroup());

        APICall.getGroupPeriodSelection(Heaps.getAppContext(), new PeriodResponseListener() {
            @Override
            public void onRequestSucceeded(Pair<Integer, Period> response) {
                period.period = response.second.period;
                period.dates = response.second.dates;
                // Saved before updatedateUI because that method takes the period from
                // SettingsManager, not from this response.
                SettingsManager.getInstance().saveCurrentDates(response.second.dates, period.period);
                updatedateUI();

            }

            @Override
            public void onRequestFailed(Pair<Integer, Period> response) {

            }
        }, SettingsManager.getInstance().getCurrentGroup());

    }

    /**
     * Rebuilds the spinner from the period stored in SettingsManager, first overwriting the
     * in-memory period with it. Clearing opencal makes the listener ignore the callback caused by
     * the new adapter and setSelection. Indexes match the listener's positions: 0 inactive, 1
     * today, 2 this week, 3 dates; if several checks were true, the last one would win.
     */
    public void updatedateUI() {

        period.period = SettingsManager.getInstance().getPeriod();
        period.dates = SettingsManager.getInstance().getCurrentDates();
        Log.d("dates updating dropdown", SettingsManager.getInstance().getPeriod() + "|" + SettingsManager.getInstance().getCurrentDates());
        opencal = false;
        groupDates.setAdapter(new WhenAdapter(groupDates, period));
        skipUpdateEvent = true;
        if (period.isInactive()) {
            groupDates.setSelection(0);
        }

        if (period.isToday()) {
            groupDates.setSelection(1);
        }
        if (period.isThisWeek()) {
            groupDates.setSelection(2);
        }
        if (period.isDates()) {
            groupDates.setSelection(3);
        }
    }

    public void updateUi() {
        // Called after the group loads and again at the end of onCreateView, so whichever of the
        // two happens second does the drawing.
        if (mGroup != null && photos != null) {
            boolean showTint = false;
            // Example: three members show slots 0 to 2 only; six members show all four slots plus
            // the label, and showTint makes the fourth photo use the tinted circle options.
            switch (mGroup.members.size()) {
                case 0: {
                    Views.gone(photos[0], photos[1], photos[2], photo4Frame, photoText);
                    break;
                }
                case 1: {
                    Views.visible(photos[0]);
                    Views.gone(photos[1], photos[2], photo4Frame, photoText);
                    break;
                }
                case 2: {
                    Views.visible(photos[0], photos[1]);
                    Views.gone(photos[2], photo4Frame, photoText);
                    break;
                }
                case 3: {
                    Views.visible(photos[0], photos[1], photos[2]);
                    Views.gone(photo4Frame, photoText);
                    break;
                }
                case 4: {
                    Views.visible(photos[0], photos[1], photos[2], photo4Frame);
                    Views.gone(photoText);
                    break;
                }
                default: {
                    showTint = true;
                    Views.visible(photos[0], photos[1], photos[2], photo4Frame, photoText);
                }
            }
            // Set for every count but visible only above four members; six members give 6 - 3 =
            // "+3", which counts the tinted fourth photo plus the two members not shown.
            photoText.setText("+" + (mGroup.members.size() - 3));
            // Members with no profile image get no image load and no click handler from this loop.
            for (int i = 0; i < Math.min(mGroup.members.size(), 4); i++) {
                if (!mGroup.members.get(i).getProfileImages().isEmpty()) {

                    DisplayImageOptions displayImageOptions;

                    if (showTint && i == 3) {
                        displayImageOptions = Heaps.DISPLAY_IMAGE_OPTIONS_CIRCLE_TINT;
                    } else {
                        displayImageOptions = Heaps.DISPLAY_IMAGE_OPTIONS_CIRCLE;
                    }

                    ImageLoader.getInstance().displayImage(mGroup.members.get(i).getProfileImages().get(0).getURL(), photos[i], displayImageOptions);
                    // Each drawn photo opens GroupEdit for the current group just like the edit
                    // button; the same bundle goes in under both extra keys.
                    photos[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Bundle bundle = new Bundle();
                            bundle.putString("group_id",SettingsManager.getInstance().getCurrentGroup());
                            Intent i = new Intent(getActivity(),GroupEdit.class);
                            i.putExtra("group_id",bundle);
                            i.putExtra("bundle",bundle);
                            startActivity(i);

                        }});
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dropdown, container, false);
        photos = new ImageView[4];
        photos[0] = (ImageView) view.findViewById(R.id.small_photo_1);
        photos[1] = (ImageView) view.findViewById(R.id.small_photo_2);
        photos[2] = (ImageView) view.findViewById(R.id.small_photo_3);
        photos[3] = (ImageView) view.findViewById(R.id.small_photo_4);
        photoText = (TextView) view.findViewById(R.id.small_photo_text);
        photo4Frame = view.findViewById(R.id.small_photo_4_frame);

        groupStatus = (EditText) view.findViewById(R.id.group_status);
        groupDates = (Spinner) view.findViewById(R.id.group_dates);
        editGroup = (ImageView) view.findViewById(R.id.dropdown_edit_group);
        editGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("group_id",SettingsManager.getInstance().getCurrentGroup());
                Intent i = new Intent(getActivity(),GroupEdit.class);
                i.putExtra("group_id",bundle);
                i.putExtra("bundle",bundle);
                startActivity(i);
            }});

        // On Done the keyboard closes, the status is posted and the field stops taking focus;
        // returning false lets the default editor action still run.
        groupStatus.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    hideSoftkeyboard();
                    groupStatus.setFocusable(false);
                }
                return false;
            }
        });

        groupStatus.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Restores the focus that Done removed; returning false passes the touch on so the
                // field starts editing.
                groupStatus.setFocusableInTouchMode(true);
                return false;
            }
        });
        groupStatus.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        groupDates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d("opensatatus", opencal+"-"+skipUpdateEvent);
                // Swallows the callback caused by a refresh from code and rearms the flag, so the
                // next selection counts as the user's.
                if(!opencal){
                    opencal = true;

                }else {
                    if (skipUpdateEvent) {
                        skipUpdateEvent = false;
                    }
                    boolean skipApiCall = false;
                    // The host must be NewMainActivity or this cast fails. setOn runs for every
                    // choice, and position 0 then turns it back off with setOff.
                    NewMainActivity mainActivity = (NewMainActivity) getActivity();
                    mainActivity.setOn();

                    switch (position) {
                        case 0:
                            period.period = "inactive";
                            // Clears the list in place, so period.dates must be a mutable list
                            // here.
                            period.dates.clear();
                            mainActivity.setOff();
                            break;
                        case 1:
                            period.period = "today";
                            period.dates.clear();
                            break;
                        case 2:
                            period.period = "this-week";
                            period.dates.clear();
                            break;
                        case 3:

                            // Nothing is posted yet: the picker's result arrives in
                            // onActivityResult, which posts once at least one date comes back.
                            skipApiCall = true;
                            // Show calendar date range selection
                            EditActivity.startPickDates(DropdownFragment.this, SettingsManager.getInstance().getCurrentDates(), 0);
                            break;
                    }

                    // For the three fixed periods the stored dates reset to an empty list under
                    // the new period name; choosing dates leaves the stored list for the picker to
                    // start from.
                    if (position != 3) {
                        SettingsManager.getInstance().saveCurrentDates(new ArrayList<String>(), period.period);
                    }
                    if (!skipApiCall) {
                        postPeriodToServer();

                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Draws member photos straight away if the group loaded before this view was created.
        updateUi();

        return view;
    }

    @Override
    public void onReloadDataFromDatabase() {
        // Runs only while subscribed, between onStart and onPause, and refetches from the server
        // rather than reading the database.
        loadData();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Constrained time period was selected by the user
        if (data != null) {
            // requestCode and resultCode are not checked: any result carrying a non-empty
            // "parcelable" string list becomes a dates period and is posted.
            List<String> list = data.getStringArrayListExtra("parcelable");

            // At least one date was selected
            if (list != null && list.size() > 0) {
                period.period = "dates";
                // Copied into a new list so period does not share the intent's list.
                period.dates = Lists.newArrayList(list);
                postPeriodToServer();
            }
        }

        // A dates period with no dates falls back to inactive here only; the fallback is neither
        // posted nor saved to SettingsManager.
        if (period.isDates() && period.dates.isEmpty()) {
            period.period = "inactive";
        }

        // Redraws the member photos; the spinner itself is rebuilt only by updatedateUI.
        updateUi();
    }



    /**
     * Posts the whole period object for the current group as it stands at call time; a successful
     * reply is only tracked.
     */
    private void postPeriodToServer() {
        APICall.postGroupPeriodSelection(Heaps.getAppContext(),
                new SimpleResponseListener() {
                    @Override
                    public void onRequestSucceeded(Pair<Integer, String> response) {
                        Tracker.getInstance(getActivity()).track("Updated period");
                    }
                }, SettingsManager.getInstance().getCurrentGroup(), period);
    }

    /**
     * Same period change as choosing spinner position 2, posted right away; unlike that path it
     * does not write SettingsManager or reset the spinner.
     */
    public void setPeriodThisWeek() {
        period.period = "this-week";
        period.dates.clear();
        postPeriodToServer();
        updateUi();
    }
}
