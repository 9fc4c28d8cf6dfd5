/*
 * Shows the first active public event stored locally and lets the current group attend or leave
 * it. The attend button's tag holds its state: "0" means not attending and "1" means attending,
 * while a view tagged "2" closes the screen. Each toggle updates the button, the done button and
 * the toolbar colour at once, then calls the server and records the change in the database only on
 * success. An "attend" or "leave" broadcast is sent right away, whatever the server replies. With
 * no active events it shows a toast and finishes.
 */
package com.privelia.android;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.privelia.android.database.DatabaseHelper;
import com.privelia.android.model.PublicEvent;
import com.privelia.android.utils.APICall;
import com.privelia.android.utils.SettingsManager;
import com.privelia.android.utils.listeners.SimpleResponseListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class PublicEventsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * This is the only event the screen acts on: the first active one found in onCreate.
     */
    private PublicEvent activeEvent;
    /**
     * Holds only the events whose isActive() returned true.
     */
    private ArrayList<PublicEvent> publicEvents = new ArrayList<PublicEvent>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_public_events);

        Button attendButton = (Button) findViewById(R.id.attend_button);

        setSupportActionBar((Toolbar) findViewById(R.id.edit_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ArrayList<PublicEvent> allPE = DatabaseHelper.getInstance(this).getPublicEvents();

        for (PublicEvent e: allPE ) {
            if (e.isActive()) {
                publicEvents.add(e);
            }
        }

        // finish() does not stop onCreate, so the else branch is what keeps an empty list from
        // reaching get(0).
        if (publicEvents.size() == 0) {
            Toast.makeText(this,R.string.no_public_events,Toast.LENGTH_LONG).show();
            this.finish();
        } else {
            // Which event comes first depends on the order getPublicEvents returns.
            activeEvent = publicEvents.get(0);

            // The group id comes from SettingsManager, the same id used later for the attend and
            // leave calls.
            ArrayList<PublicEvent> groupPublicEvents = DatabaseHelper.getInstance(this).getPublicEventsByGroupId(SettingsManager.getInstance().getCurrentGroup());
            // Attending means the current group has activeEvent among its stored events.
            if (groupPublicEvents.contains(activeEvent)) {
                attendButton.setText(R.string.leave);
                attendButton.setBackgroundResource(R.drawable.events_leave);
                // onClick reads this tag, and "1" sends the next tap down the leave branch.
                attendButton.setTag("1");
                findViewById(R.id.done_button).setVisibility(View.VISIBLE);
                // colorScheme holds hex digits without the '#', so "FF5722" becomes "#FF5722";
                // Color.parseColor throws IllegalArgumentException for text it cannot parse.
                findViewById(R.id.edit_toolbar).setBackgroundColor(Color.parseColor("#" + activeEvent.colorScheme));
            } else {
                findViewById(R.id.edit_toolbar).setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            }

            attendButton.setOnClickListener(this);
            // The done button shares this listener; onClick tells it apart by its tag.
            findViewById(R.id.done_button).setOnClickListener(this);


            ((TextView) findViewById(R.id.event_title)).setText(activeEvent.title);
            ((TextView) findViewById(R.id.event_dates)).setText(activeEvent.getDatesString());

            // Rounded corners with a 15 px radius.
            DisplayImageOptions options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(15)).build();
            ImageLoader.getInstance().displayImage(activeEvent.promoImageURL,(ImageView)findViewById(R.id.event_image), options);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        // Hides the Next item that menu_edit contains but this screen doesn't use.
        menu.findItem(R.id.action_next).setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean stateHandled = false;

        switch (item.getItemId()) {
            // The toolbar's Up arrow closes the screen.
            case android.R.id.home:
                this.finish();
                stateHandled = true;
                break;

            default:
                stateHandled = super.onOptionsItemSelected(item);
                break;
        }

        return stateHandled;
    }

    @Override
    public void onClick(View sender) {
        // Any tag other than "2" is treated as the attend button, which is why the sender is cast
        // to Button below.
        if (sender.getTag().toString().equalsIgnoreCase("2")) {
            this.finish();
        } else {
            // The intent has no target component; it gets an action in either branch and is
            // broadcast at the end.
            Intent tmpIntent = new Intent();
            // "0" goes to attend; every other tag, including "1", goes to leave.
            if (sender.getTag().toString().equalsIgnoreCase("0")) {
                ((Button)sender).setText(R.string.leave);
                sender.setBackgroundResource(R.drawable.events_leave);
                sender.setTag("1");
                findViewById(R.id.done_button).setVisibility(View.VISIBLE);
                findViewById(R.id.edit_toolbar).setBackgroundColor(Color.parseColor("#" + activeEvent.colorScheme));


                tmpIntent.setAction("attend");
                // The event's spinner, background and colour travel as extras, so receivers can
                // restyle without reading the database.
                tmpIntent.putExtra("spinner", activeEvent.spinnerImageURL);
                tmpIntent.putExtra("background", activeEvent.backgroundImageURL);
                tmpIntent.putExtra("color",activeEvent.colorScheme);

                //Attend
                APICall.attendPublicEvent(this, new SimpleResponseListener() {
                    // On success the event is stored for the current group and added to the
                    // in-memory current group. Failure does nothing, and the UI change made above
                    // stays in place.
                    @Override
                    public void onRequestSucceeded(Pair<Integer, String> response) {

                        //save the public events
                        DatabaseHelper.getInstance(PublicEventsActivity.this).attendPublicEvent(activeEvent, SettingsManager.getInstance().getCurrentGroup(),null);
                        DatabaseHelper.getInstance(PublicEventsActivity.this).getCurrentGroup().addPublicEvent(activeEvent);
                    }

                    @Override
                    public void onRequestFailed(Pair<Integer, String> response) {

                    }
                }, SettingsManager.getInstance().getCurrentGroup(),activeEvent.id);

            } else {
                // The leave branch returns the button, done button and toolbar to the
                // not-attending look.
                tmpIntent.setAction("leave");
                ((Button)sender).setText(R.string.attend);
                sender.setBackgroundResource(R.drawable.events_attend);
                sender.setTag("0");
                findViewById(R.id.done_button).setVisibility(View.GONE);
                findViewById(R.id.edit_toolbar).setBackgroundColor(getResources().getColor(R.color.colorPrimary));


                //leave
                APICall.leavePublicEvent(this, new SimpleResponseListener() {
                    // On success the event is removed from the current group's stored events;
                    // failure does nothing.
                    @Override
                    public void onRequestSucceeded(Pair<Integer, String> response) {

                        //save the public events

                        DatabaseHelper.getInstance(PublicEventsActivity.this).leavePublicEvent(activeEvent.id, SettingsManager.getInstance().getCurrentGroup(),null);

                    }

                    @Override
                    public void onRequestFailed(Pair<Integer, String> response) {

                    }
                }, SettingsManager.getInstance().getCurrentGroup(),activeEvent.id);
            }
            // Sent before either server call answers, so receivers react to the tap and not to the
            // result.
            sendBroadcast(tmpIntent);
        }
    }
}
