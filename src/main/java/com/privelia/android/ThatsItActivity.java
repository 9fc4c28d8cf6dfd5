package com.privelia.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.privelia.android.utils.Constants;

/**
 * Onboarding notice for a user without a group: "whoops" after a like, "that's it" when the
 * sample groups run out. Either leads to group creation.
 */
public class ThatsItActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thats_it);
        boolean whoops = getIntent().getIntExtra(Constants.ONBOARD_STATUS, Constants.ONBOARD_STATUS_THATS_IT)
                == Constants.ONBOARD_STATUS_WHOOPS;
        ((TextView) findViewById(R.id.thats_it_header)).setText(whoops ? R.string.whoops_header : R.string.thats_it_header);
        ((TextView) findViewById(R.id.thats_it_body)).setText(whoops ? R.string.whoops_body : R.string.thats_it_body);
        findViewById(R.id.thats_it_create_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ThatsItActivity.this, EditActivity.class));
                finish();
            }
        });
    }
}
