/*
 * Shows the group chooser; a true show_group_create extra makes it start group creation on the
 * layout's fragment at once.
 */
package com.privelia.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.privelia.android.fragments.ChooseGroupFragment;

public class ChooseGroupActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_group);

        ChooseGroupFragment chooseGroupFragment = (ChooseGroupFragment) getSupportFragmentManager().findFragmentByTag("ChooseGroupFragment");
	    if (getIntent().getBooleanExtra("show_group_create", false)) {
		    chooseGroupFragment.createGroup();
	    }
    }

	@Override
	public void onBackPressed() {
		// Back is ignored only when the launch flags equal exactly FLAG_ACTIVITY_CLEAR_TOP; any
		// extra flag lets back close the screen.
		if (getIntent().getFlags() != Intent.FLAG_ACTIVITY_CLEAR_TOP) {
			super.onBackPressed();
		}
	}
}
