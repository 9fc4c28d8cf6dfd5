package com.privelia.android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.privelia.android.fragments.group.edit.PickFriendsFragment;
import com.privelia.android.utils.listeners.OnChangeTitleListener;
import com.privelia.android.utils.listeners.OnFragmentInteractionListener;
import com.privelia.android.utils.listeners.OnFragmentSendDataListener;

/**
 * Find and invite friends: PickFriendsFragment without arguments (not in edit mode) lists the
 * suggested friends and sends Facebook app invitations. Picks are not added to any group.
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
                    .add(R.id.invite_container, PickFriendsFragment.newInstance(null), "0").commit();
        }
    }

    @Override
    public void onChageTitleListener(String title) {
        setTitle(title);
    }

    /**
     * The picked friends only show as photos on this screen, so there is nothing to act on.
     */
    @Override
    public void onFragmentSendData(int code, Bundle bundle) {
    }

    @Override
    public void onFragmentChangeActionBar(boolean show) {
    }

    @Override
    public void onFragmentInteraction(int code, Bundle bundle) {
    }
}
