package com.privelia.android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.privelia.android.fragments.group.edit.PickFriendsFragment;
import com.privelia.android.utils.listeners.OnChangeTitleListener;
import com.privelia.android.utils.listeners.OnFragmentInteractionListener;
import com.privelia.android.utils.listeners.OnFragmentSendDataListener;

/**
 * Find and invite friends: PickFriendsFragment in edit mode (any arguments) lists the suggested
 * friends and sends Facebook app invitations; each pick is added to the current group.
 */
public class InviteActivity extends AppCompatActivity implements OnFragmentInteractionListener,
        OnFragmentSendDataListener, OnChangeTitleListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        setSupportActionBar((Toolbar) findViewById(R.id.invite_toolbar));
        if (savedInstanceState == null) {
            // The fragment reports with its tag parsed as an int.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.invite_container, PickFriendsFragment.newInstance(new Bundle()), "0").commit();
        }
    }

    @Override
    public void onChageTitleListener(String title) {
        setTitle(title);
    }

    /**
     * The fragment has added the picked friend to the group: the screen is done.
     */
    @Override
    public void onFragmentSendData(int code, Bundle bundle) {
        finish();
    }

    @Override
    public void onFragmentChangeActionBar(boolean show) {
    }

    @Override
    public void onFragmentInteraction(int code, Bundle bundle) {
    }
}
