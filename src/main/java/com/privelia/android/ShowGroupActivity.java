package com.privelia.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.privelia.android.fragments.group.GroupFragment;
import com.privelia.android.model.Group;
import com.privelia.android.utils.Constants;
import com.privelia.android.utils.listeners.OnChangeTitleListener;
import com.privelia.android.utils.listeners.OnFragmentInteractionListener;
import com.privelia.android.utils.listeners.OnGroupRetrievedListener;

/**
 * Another group's page (GroupFragment with the "bundle" extra as its arguments). Started for a
 * result from the discover deck, it offers like and pass: RESULT_OK with "like" = true, or
 * RESULT_OK without extras. GroupFragment's Hello returns "hello" = true itself.
 */
public class ShowGroupActivity extends AppCompatActivity implements OnFragmentInteractionListener,
        OnGroupRetrievedListener, OnChangeTitleListener, View.OnClickListener {

    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_group);
        mToolbar = (Toolbar) findViewById(R.id.show_group_toolbar);
        setSupportActionBar(mToolbar);
        // Like and pass answer the caller; a plain view (from a chat) has no caller waiting.
        findViewById(R.id.show_group_buttons).setVisibility(getCallingActivity() != null ? View.VISIBLE : View.GONE);
        findViewById(R.id.show_group_like).setOnClickListener(this);
        findViewById(R.id.show_group_pass).setOnClickListener(this);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.show_group_container, GroupFragment.newInstance(getIntent().getBundleExtra(Constants.BUNDLE)))
                    .commit();
        }
    }

    @Override
    public void onClick(View v) {
        Intent result = new Intent();
        if (v.getId() == R.id.show_group_like) result.putExtra("like", true);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    public void onFragmentInteraction(int code, Bundle bundle) {
        // Only the user's own group can be deleted or left, as GroupEdit handles it.
        if (code == Constants.GROUPS_FRAGMENT) {
            Intent i = new Intent(this, ChooseGroupActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    @Override
    public void onGroupRetrieved(Group group, boolean success) {
        mToolbar.setTitle(group.getGroupTitle());
    }

    @Override
    public void onChageTitleListener(String title) {
        mToolbar.setTitle(title);
    }
}
