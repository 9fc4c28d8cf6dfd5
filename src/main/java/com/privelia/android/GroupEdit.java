/*
 * Hosts a GroupFragment built from the "group_id" bundle extra under a custom toolbar, whose title
 * follows the retrieved group and whose check icon closes the screen. Fragment requests either
 * open ChooseGroupActivity or swap in a new GroupFragment, and back navigation closes the activity
 * once the first fragment is popped.
 */
package com.privelia.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.privelia.android.fragments.group.GroupFragment;
import com.privelia.android.model.Group;
import com.privelia.android.utils.Constants;
import com.privelia.android.utils.listeners.OnFragmentInteractionListener;
import com.privelia.android.utils.listeners.OnGroupRetrievedListener;

import java.util.List;

public class GroupEdit extends AppCompatActivity implements OnFragmentInteractionListener, OnGroupRetrievedListener {


    public static final int PICK_DATE_FRAGMENT = 1;
    private ImageView checkwhite;
    private TextView title;
    /**
     * Launches EditActivity at its date step for a result, with the given dates in the "bundle"
     * extra; unlike EditActivity.startPickDates, it does not replace null dates or keep the
     * calling fragment.
     */
    public static void startPickDates(Fragment fragment, List<String> dates, int requestKey) {
        Intent intent = new Intent(fragment.getActivity(), EditActivity.class);
        intent.putExtra("fragment", PICK_DATE_FRAGMENT);


        Bundle bundle = new Bundle();

        bundle.putStringArrayList("dates", Lists.<String>newArrayList(dates));
        intent.putExtra("bundle", bundle);
        fragment.startActivityForResult(intent, requestKey);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_edit);
        // Initialize the Toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.edit_toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        title = (TextView) findViewById(R.id.group_toolbar_title);
        checkwhite = (ImageView) findViewById(R.id.check_white);
        checkwhite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupEdit.this.finish();
            }
        });
        Bundle args = getIntent().getBundleExtra("group_id");
        // The first fragment goes on the back stack, which is why onBackPressed must close the
        // activity once that entry is popped. After recreation the fragment manager has restored
        // both, so none is added again.
        if (savedInstanceState == null) {
            showFragment(GroupFragment.newInstance(args), true);
        }


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no options menu; the check icon closes the screen instead.
        return false;
    }

    private void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.container, fragment);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed with no action, and other items go to the default
        // handling.
        return id == R.id.action_settings || super.onOptionsItemSelected(item);
    }


    @Override
    public void onFragmentInteraction(int sentCode, Bundle bundle) {
        Fragment fragment = null;
        switch (sentCode) {
            case Constants.GROUPS_FRAGMENT:
                // CLEAR_TOP brings back a ChooseGroupActivity that is already on the stack and
                // closes the activities above it.
                Intent i=new Intent(this,ChooseGroupActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                break;
            default:
                // Any other code swaps in a GroupFragment for the passed bundle, without adding a
                // back stack entry.
                fragment = GroupFragment.newInstance(bundle);


        }

        if (fragment != null)
        {
            showFragment(fragment, false);
        }

    }

    @Override
    public void onGroupRetrieved(Group group, boolean success) {
        // The title is updated even when success is false.
        title.setText(group.getGroupTitle());
    }

    @Override
    public void onBackPressed() {
        // The count is taken before popping; if it was one, the recursive call sees an empty stack
        // and finishes the activity.
        int stackCount = getSupportFragmentManager().getBackStackEntryCount();
        super.onBackPressed();
        if (stackCount == 1) {
            onBackPressed();
        }
    }
}
