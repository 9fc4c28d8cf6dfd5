/*
 * Shows a waiting layout and finishes itself on the first broadcast whose action is
 * PickLocationHelper.LOCATION_UPDATED, ignoring the intent's contents. The receiver is registered
 * in onCreate and unregistered in onDestroy, so it is live for exactly the activity's lifetime.
 */
package com.privelia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.privelia.android.fragments.group.edit.PickLocationHelper;

/**
 * Waits in front of EditActivity until its PickLocationHelper broadcasts a location.
 */
public class DeterminingLocationActivity extends AppCompatActivity {

    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_determining_location);
        registerReceiver(locationReceiver, new IntentFilter(PickLocationHelper.LOCATION_UPDATED));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(locationReceiver);
        super.onDestroy();
    }
}
