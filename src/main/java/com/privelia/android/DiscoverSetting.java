/*
 * Runs the discover settings screen: three switches choose which group kinds (female, male, mixed)
 * are shown and a range seek bar picks a span of years, each written straight to SettingsManager.
 * onCreate binds views, colors the toolbar and attaches listeners once; onResume reloads the
 * controls from SettingsManager on every return. Buttons open the terms or privacy page, compose a
 * contact email, or confirm sign-out or account deletion, whose server success wipes local data
 * and restarts at SplashActivity.
 */
package com.privelia.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.facebook.Session;
import com.privelia.android.custom.RangeSeekBar;
import com.privelia.android.database.DatabaseHelper;
import com.privelia.android.database.GreenDao;
import com.privelia.android.model.Group;
import com.privelia.android.utils.ConnectionManager;
import com.privelia.android.utils.Constants;
import com.privelia.android.utils.SettingsManager;
import com.privelia.android.utils.listeners.SimpleResponseListener;

import java.util.List;

public class DiscoverSetting extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * ButterKnife.inject in onCreate fills each annotated field from the view with that id; they
     * stay null until then.
     */
    @InjectView(R.id.switch_femaleGroup)
    Switch switch_femaleGroup;

    @InjectView(R.id.switch_maleGroup)
    Switch switch_maleGroup;

    @InjectView(R.id.switch_mixedGroup)
    Switch switch_mixedGroup;

    @InjectView(R.id.notificationsButton)
    RelativeLayout notificationButton;

    @InjectView(R.id.termsButton)
    TextView termsButton;

    @InjectView(R.id.privacyButton)
    TextView privacyButton;

    @InjectView(R.id.signoutButton)
    TextView signoutButton;

    @InjectView(R.id.contactusButton)
    TextView contactButton;

    @InjectView(R.id.deleteaccButton)
    TextView deleteaccButton;

    @InjectView(R.id.rangeSeekBar)
    RangeSeekBar rangeSeekBar;

    @InjectView(R.id.settings_toolbar)
    Toolbar toolbar;

    @InjectView(R.id.settings_toolbar_title)
    TextView settings_toolbar_title;

    @InjectView(R.id.check_white)
    ImageView check_white;

    @InjectView(R.id.notification_settings_panel)
    LinearLayout notificationspanel;

    /**
     * Set to this activity in onCreate and used by the dialog, request callbacks and email intent,
     * which all run later.
     */
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // fragment_settings must contain every injected id, or inject fails before any listener is
        // set.
        setContentView(R.layout.fragment_settings);
        ButterKnife.inject(this);

        // Must precede the getSupportActionBar calls so they act on the bar backed by this
        // toolbar.
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

	    Group currentGroup = GreenDao.loadCurrentGroup();
	    // An active public event's colorScheme is a hex string without the leading '#', e.g.
	    // 3F51B5 becomes #3F51B5; Color.parseColor throws on text it cannot parse. Without a group
	    // or an event the app's primary color is used.
	    if (currentGroup != null && currentGroup.getActivePublicEvent() != null) {
		    toolbar.setBackgroundColor(Color.parseColor("#" + currentGroup.getActivePublicEvent().colorScheme));
	    } else {
		    toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
	    }

        notificationspanel.setVisibility(View.GONE);
        settings_toolbar_title.setText("Discover Settings");

        // Assigned before setListenersToViews so every handler sees a non-null context.
        mContext = this;
        setListenersToViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_edit, menu);
        // menu_edit is shared; only its next action is hidden for this screen.
        menu.findItem(R.id.action_next).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;
        switch (item.getItemId()) {
            // Home closes the screen and reports the item handled; all other items get the default
            // handling.
            case android.R.id.home:
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Refreshes from SettingsManager on each resume, so changes made elsewhere show up. Because
     * listeners are already attached, setChecked on a switch whose state changes fires
     * onCheckedChanged and writes the same value back.
     */
    @Override
    public void onResume() {
        super.onResume();
        initSwitchers();
        initRangeSeekBar();
    }

    private void initRangeSeekBar() {
        rangeSeekBar.setSelectedMinValue(SettingsManager.getInstance().getMinYears());
        rangeSeekBar.setSelectedMaxValue(SettingsManager.getInstance().getMaxYears());
    }

    private void initSwitchers() {
        switch_femaleGroup.setChecked(SettingsManager.getInstance().isCanSeeFemaleGroups());
        switch_maleGroup.setChecked(SettingsManager.getInstance().isCanSeeMaleGroups());
        switch_mixedGroup.setChecked(SettingsManager.getInstance().isCanSeeMixedGroups());
    }

    private void setListenersToViews() {
        switch_femaleGroup.setOnCheckedChangeListener(this);
        switch_maleGroup.setOnCheckedChangeListener(this);
        switch_mixedGroup.setOnCheckedChangeListener(this);
        notificationButton.setOnClickListener(this);
        termsButton.setOnClickListener(this);
        privacyButton.setOnClickListener(this);
        signoutButton.setOnClickListener(this);
        contactButton.setOnClickListener(this);
        deleteaccButton.setOnClickListener(this);
        check_white.setOnClickListener(this);
        // Only onScrollFinished persists the range, so dragging writes nothing and only the values
        // at release are saved; e.g. dragging from 18 to 30 over to 21 to 35 stores 21 and 35
        // once.
        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, int minValue, int maxValue) {

            }

            @Override
            public void onScrollFinished(RangeSeekBar bar, int minValue, int maxValue) {
                SettingsManager.getInstance().setMinYears(minValue);
                SettingsManager.getInstance().setMaxYears(maxValue);
            }
        });
    }

    /**
     * Maps each switch id to its SettingsManager flag, passing the new checked state; events from
     * any other button are ignored.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        switch (buttonView.getId()) {

            case R.id.switch_femaleGroup:
                SettingsManager.getInstance().setCanSeeFemaleGroups(isChecked);
                break;

            case R.id.switch_maleGroup:
                SettingsManager.getInstance().setCanSeeMaleGroups(isChecked);
                break;

            case R.id.switch_mixedGroup:
                SettingsManager.getInstance().setCanSeeMixedGroups(isChecked);
                break;

            default:
                break;
        }
    }

    /**
     * Dispatches clicks by view id; ids without a case fall through and do nothing.
     */
    @Override
    public void onClick(View v) {

        Intent i;
        switch (v.getId()) {

            case R.id.check_white:
                finish();
                break;

            case R.id.termsButton:
                i = new Intent(this, LegalPageActivity.class);
                // LegalPageActivity receives the page address from a string resource under the key
                // link; terms and privacy differ only in that resource.
                i.putExtra("link", getString(R.string.termsLink));
                startActivity(i);
                break;

            case R.id.privacyButton:
                i = new Intent(this, LegalPageActivity.class);
                i.putExtra("link", getString(R.string.privacyLink));
                startActivity(i);
                break;

            case R.id.contactusButton:
                // Contact opens an email addressed to R.string.email with the preset subject and
                // an empty body.
                shareToGMail(new String[]{getString(R.string.email)}, getString(R.string.email_subject), "");
                break;

            case R.id.signoutButton:
                showAlert(R.string.sign_out);
                break;

            case R.id.deleteaccButton:
                showAlert(R.string.delete_account);
                break;
        }
    }

    /**
     * Asks for confirmation using stringId as both the title and the positive button label.
     * Confirming deletes the user on the server (DELETE /private/me) for delete_account, and signs
     * out (POST /private/signout) otherwise.
     */
    private void showAlert(int stringId) {

        new AlertDialog.Builder(mContext).setTitle(mContext.getString(stringId))
                .setMessage(mContext.getString(R.string.are_you_sure))
                .setPositiveButton(stringId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Runs only after the user confirms; one listener serves both actions, and
                        // the same stringId comparison picks the endpoint and method together:
                        // delete_account gives Constants.USER with DELETE, any other id gives
                        // Constants.SIGNOUT with POST.
                        ConnectionManager.getInstance().asyncConnect(mContext, new SimpleResponseListener() {
                            @Override
                            public void onRequestSucceeded(Pair<Integer, String> response) {
                                // Local cleanup happens only after the server accepts: the
                                // Facebook session first, then the database, then the stored
                                // group, user and remaining settings, so the splash starts without
                                // the old account's stored data.
                                closeFacebookSession();
                                DatabaseHelper.getInstance(DiscoverSetting.this).clearDatabase();
                                SettingsManager.getInstance().clearCurrentGroup();
                                SettingsManager.getInstance().clearCurrentUser();
                                SettingsManager.getInstance().clear();
                                Intent i = new Intent(mContext, SplashActivity.class);
                                // The need_close_session extra marks this launch as following a
                                // completed sign-out or deletion.
                                i.putExtra("need_close_session", true);
                                startActivity(i);
                            }

                            @Override
                            public void onRequestFailed(Pair<Integer, String> response) {
                                // Failure leaves all local data untouched and shows the sign-out
                                // failure text, even when a deletion failed.
                                Toast.makeText(mContext, getString(R.string.sign_out_failed),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }, stringId == R.string.delete_account ? Constants.USER : Constants.SIGNOUT, "", true,
                                stringId == R.string.delete_account ? "DELETE" : "POST");
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
                .show();
    }

    /**
     * Closes the active session and clears its cached token, then unsets it so later
     * getActiveSession calls return null; with no active session nothing happens.
     */
    private void closeFacebookSession() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
            Session.setActiveSession(null);
        }
    }

    /**
     * Builds a plain-text ACTION_SEND with recipients, subject and body, then prefers a Gmail
     * activity when one is installed.
     */
    private void shareToGMail(String[] email, String subject, String message) {

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, email);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);

        // Gmail likes to install itself as com.google.android.gm, but
        // that isn't guaranteed
        List<ResolveInfo> matches = mContext.getPackageManager().queryIntentActivities(emailIntent, 0);
        ResolveInfo gmail = null;
        for (ResolveInfo info : matches) {
            // A match is a package ending in .gm or an activity name containing gmail in any
            // letter case; the loop does not stop, so the last match in the list wins.
            if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail")) {
                gmail = info;
            }
        }

        // With no match the intent stays implicit and the system picks the handler; if no app
        // handles text/plain sends, startActivity throws ActivityNotFoundException.
        if (gmail != null) {
            emailIntent.setClassName(gmail.activityInfo.packageName, gmail.activityInfo.name);
        }

        mContext.startActivity(emailIntent);
    }
}
