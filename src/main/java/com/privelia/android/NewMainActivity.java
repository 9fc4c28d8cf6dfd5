package com.privelia.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privelia.android.fragments.DropdownFragment;
import com.privelia.android.fragments.group.GroupsFragment;
import com.privelia.android.fragments.group.edit.DropdownTouchListener;
import com.privelia.android.fragments.home.HomeFragment;
import com.privelia.android.model.Group;
import com.privelia.android.utils.Constants;
import com.privelia.android.utils.listeners.OnChangeTitleListener;
import com.privelia.android.utils.listeners.OnFragmentInteractionListener;
import com.privelia.android.utils.listeners.OnGroupRetrievedListener;

/**
 * The main screen: a toolbar over HomeFragment's tabs, and the current group's dropdown panel
 * (DropdownFragment above the "dropdown" GroupsFragment) that slides down from the toolbar.
 */
public class NewMainActivity extends AppCompatActivity implements OnFragmentInteractionListener,
        OnGroupRetrievedListener, OnChangeTitleListener, ActivityInterface, View.OnClickListener {

    /** The dropdown panel of the activity in front; DropdownTouchListener moves it statically. */
    private static View sDropdown;

    private Toolbar mToolbar;
    private TextView mTitle;
    private String mGroupTitle = "";
    private ImageView mDropdownIcon;
    private View mMenuIcon;
    private View mActiveDot;
    private View mPublicEvents;
    private TextView mPublicEventsCount;

    /**
     * Opens (true) or closes (false) the dropdown panel, sliding it from or up behind the toolbar.
     */
    public static void moveDropdown(final boolean open) {
        final View panel = sDropdown;
        if (open) panel.setVisibility(View.VISIBLE);
        panel.animate().y(open ? 0 : -panel.getHeight()).setDuration(200).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (!open) panel.setVisibility(View.GONE);
                // The move has ended, so later clicks are no longer the end of a drag.
                DropdownTouchListener.sliding = false;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_main);
        mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mTitle = (TextView) findViewById(R.id.main_title);
        mDropdownIcon = (ImageView) findViewById(R.id.main_dropdown_icon);
        mMenuIcon = findViewById(R.id.main_menu_icon);
        mActiveDot = findViewById(R.id.main_active_dot);
        mPublicEvents = findViewById(R.id.main_public_events);
        mPublicEventsCount = (TextView) findViewById(R.id.main_public_events_count);
        sDropdown = findViewById(R.id.main_dropdown);
        sDropdown.setOnTouchListener(new DropdownTouchListener(sDropdown));
        mTitle.setOnClickListener(this);
        mDropdownIcon.setOnClickListener(this);
        mMenuIcon.setOnClickListener(this);
        mPublicEvents.setOnClickListener(this);

        if (savedInstanceState == null) {
            // HomeFragment reads "show_fragment" and "group_id"; the latter comes inside "bundle".
            Bundle args = new Bundle();
            Bundle extras = getIntent().getBundleExtra(Constants.BUNDLE);
            if (extras != null) args.putAll(extras);
            args.putInt(Constants.SHOW_FRAGMENT, getIntent().getIntExtra(Constants.SHOW_FRAGMENT, -1));
            // Added in this order so that on every resume HomeFragment's "dropdown" title comes
            // after the dropdown GroupsFragment's own title.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_dropdown_group, new DropdownFragment())
                    .add(R.id.main_dropdown_groups, GroupsFragment.newInstance(), "dropdown")
                    .add(R.id.main_container, HomeFragment.newInstance(args))
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The dropdown's Create bar takes its own touches, so a drag on it moves the panel too.
        GroupsFragment.addButton.setOnTouchListener(new DropdownTouchListener(sDropdown));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_menu_icon:
                // The group chooser starts a new main screen when a group is picked.
                startActivity(new Intent(this, ChooseGroupActivity.class));
                finish();
                break;
            case R.id.main_public_events:
                startActivity(new Intent(this, PublicEventsActivity.class));
                break;
            default:
                moveDropdown(sDropdown.getVisibility() != View.VISIBLE);
        }
    }

    @Override
    public void onFragmentInteraction(int code, Bundle bundle) {
        switch (code) {
            case Constants.CREATE_GROUP_FRAGMENT:
                startActivity(new Intent(this, EditActivity.class));
                break;
            case Constants.GROUPS_FRAGMENT:
                // The current group was deleted or left, as GroupEdit handles it.
                Intent i = new Intent(this, ChooseGroupActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                break;
        }
    }

    @Override
    public void onGroupRetrieved(Group group, boolean success) {
        mGroupTitle = group.getGroupTitle();
        mTitle.setText(mGroupTitle);
        if (group.periodActive) setOn(); else setOff();
    }

    /**
     * "dropdown" asks for the current group's title, the dropdown's toggle; anything else is shown
     * as it is.
     */
    @Override
    public void onChageTitleListener(String title) {
        mTitle.setText("dropdown".equals(title) ? mGroupTitle : title);
    }

    @Override
    public void setMenuIconVisible(int visibility) {
        mMenuIcon.setVisibility(visibility);
    }

    @Override
    public void setDropdownIconToggled(int drawable) {
        mDropdownIcon.setImageResource(drawable);
    }

    /** Shows the current group's active-period indicator. */
    public void setOn() {
        mActiveDot.setVisibility(View.VISIBLE);
    }

    public void setOff() {
        mActiveDot.setVisibility(View.GONE);
    }

    public void setToolbarColor(int color) {
        mToolbar.setBackgroundColor(color);
    }

    public void setPublicEventIconVisible(int visibility, int count) {
        mPublicEvents.setVisibility(visibility);
        mPublicEventsCount.setText(String.valueOf(count));
    }

    /** Reloads the dropdown's groups list, whose notification counts follow the unseen count. */
    public void loadData() {
        GroupsFragment groups = (GroupsFragment) getSupportFragmentManager().findFragmentByTag("dropdown");
        if (groups != null) groups.updateGroups();
    }
}
