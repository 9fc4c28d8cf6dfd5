/*
 * Settings screen. Its views are injected by ButterKnife, and its toolbar takes its colour from
 * the current group's active public event. The group switches, the vibration switch and the age
 * range are read from SettingsManager on every resume and written back when the user changes them.
 * Link rows open LegalPageActivity, contact opens a mail composer that prefers Gmail, and find
 * friends opens InviteActivity. Sign out and delete account share one confirmation dialog; on
 * server success both wipe local data and restart from SplashActivity.
 */
package com.privelia.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.Menu;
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
import com.privelia.android.custom.CustomDialog;
import com.privelia.android.custom.RangeSeekBar;
import com.privelia.android.database.DatabaseHelper;
import com.privelia.android.database.GreenDao;
import com.privelia.android.model.Group;
import com.privelia.android.utils.ConnectionManager;
import com.privelia.android.utils.Constants;
import com.privelia.android.utils.SettingsManager;
import com.privelia.android.utils.listeners.SimpleResponseListener;

import java.util.List;

public class SettingsActivity extends AppCompatActivity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Set to this in onCreate and used by the click and request listeners, which run only after
     * onCreate.
     */
    private Context mContext;

    /**
     * The injected fields are package-private so the generated SettingsActivity$$ViewInjector in
     * this package can assign them.
     */
    @InjectView(R.id.switch_femaleGroup)
    Switch switch_femaleGroup;

    @InjectView(R.id.switch_inappVibrations)
    Switch switch_inappVibrations;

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

    @InjectView(R.id.Page_title)
    TextView pagetitle;

    @InjectView(R.id.settings_toolbar_title)
    TextView title;

    @InjectView(R.id.Page_title_sub)
    TextView pagesubtitle;

    @InjectView(R.id.check_white)
    ImageView check_white;

    @InjectView(R.id.discover_settings_panel)
    LinearLayout discoverpanel;

    @InjectView(R.id.findfriends)
    TextView findfriends;

    @InjectView(R.id.copyrightpanel)
    LinearLayout copyrightpanel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_settings);
        // Must follow setContentView, since the views are found in the inflated layout, and must
        // precede setSupportActionBar, since toolbar is one of the injected fields.
        ButterKnife.inject(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);


        Group currentGroup = GreenDao.loadCurrentGroup();

        // The colour string gets a '#' prefix; without a group or active event the primary colour
        // is used.
        if (currentGroup!=null && currentGroup.getActivePublicEvent()!=null)
            toolbar.setBackgroundColor(Color.parseColor("#"+currentGroup.getActivePublicEvent().colorScheme));
        else
            toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

        discoverpanel.setVisibility(View.GONE);
        copyrightpanel.setVisibility(View.VISIBLE);
        title.setText("Settings");
        pagetitle.setText("Notifications");
        pagesubtitle.setText(R.string.let_us_know_when);
        findfriends.setOnClickListener(this);

        mContext = this;

        // Listeners are attached here, before onResume calls initSwitchers. So a setChecked that
        // changes a switch fires onCheckedChanged and writes the same value back. For example,
        // stored true against an unchecked switch fires setCanSeeFemaleGroups(true).
        setListenersToViews();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        // Hides the Next item from the shared menu_edit resource.
        menu.findItem(R.id.action_next).setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean stateHandled = false;

        switch (item.getItemId()) {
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
    public void onResume() {
        super.onResume();
        // Re-reading on every resume picks up values changed while this screen was in the
        // background.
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
        switch_inappVibrations.setChecked(SettingsManager.getInstance().isCanTakeInAppVibrations());
    }

    private void setListenersToViews() {
        switch_femaleGroup.setOnCheckedChangeListener(this);
        switch_inappVibrations.setOnCheckedChangeListener(this);
        switch_maleGroup.setOnCheckedChangeListener(this);
        switch_mixedGroup.setOnCheckedChangeListener(this);
        notificationButton.setOnClickListener(this);
        termsButton.setOnClickListener(this);
        privacyButton.setOnClickListener(this);
        signoutButton.setOnClickListener(this);
        contactButton.setOnClickListener(this);
        deleteaccButton.setOnClickListener(this);
        check_white.setOnClickListener(this);

        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, int minValue, int maxValue) {
            }

            @Override
            public void onScrollFinished(RangeSeekBar bar, int minValue, int maxValue) {
                // Both ends are saved together, so the stored min and max always come from the
                // same gesture.
                SettingsManager.getInstance().setMinYears(minValue);
                SettingsManager.getInstance().setMaxYears(maxValue);
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each switch maps to its own SettingsManager flag; any other id is ignored.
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
            case R.id.switch_inappVibrations:
                SettingsManager.getInstance().setCanTakeInAppVibrations(isChecked);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.findfriends:
                // The variable declared here is shared by the later cases because all cases of a
                // switch share one scope.
                Intent i = new Intent(mContext, InviteActivity.class);
                startActivity(i);
                break;
            case R.id.check_white:
                finish();
                break;
            case R.id.termsButton:
                i = new Intent(this, LegalPageActivity.class);
                // The "link" extra carries the text of the string resource, not its id.
                i.putExtra("link", getString(R.string.termsLink));
               startActivity(i);
                break;
            case R.id.privacyButton:
                i = new Intent(this, LegalPageActivity.class);
                i.putExtra("link", getString(R.string.privacyLink));
                startActivity(i);
               break;
            case R.id.contactusButton:
                // Opens a mail composer addressed to the app's contact address, with the given
                // subject and an empty body.
                shareToGMail(new String[]{getString(R.string.email)}, getString(R.string.email_subject), "");
                break;
            case R.id.signoutButton:
                // Sign out and delete account both go through showAlert; the string id decides
                // which request is sent.
                showAlert(R.string.sign_out);
                break;
            case R.id.deleteaccButton:
                showAlert(R.string.delete_account);
                break;
            default:
                break;
        }
    }

    /**
     * Asks for confirmation, using stringId as both the title and the OK label. On OK it deletes
     * the user on the server (DELETE /private/me) for delete_account, or calls the sign-out
     * endpoint otherwise, and on success it wipes local state.
     */
    private void showAlert(final int stringId) {


        //show alert here
        final CustomDialog dialog = new CustomDialog(SettingsActivity.this, mContext.getString(stringId), mContext.getString(R.string.are_you_sure));
        // The OK button takes the action's own label, such as the sign-out text.
        dialog.setOkString(getString(stringId));
        dialog.setType(CustomDialog.Type.multiple);

        dialog.ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Delete account sends DELETE to Constants.USER; every other id sends POST to
                // Constants.SIGNOUT.
                ConnectionManager.getInstance().asyncConnect(mContext, new SimpleResponseListener() {
                    @Override
                    public void onRequestSucceeded(Pair<Integer, String> response) {
                        // Local state is wiped in this order: Facebook session, database, current
                        // group, current user, then every setting. SplashActivity is then told
                        // that the session needs closing.
                        closeFacebookSession();
                        DatabaseHelper.getInstance(SettingsActivity.this).clearDatabase();
                        SettingsManager.getInstance().clearCurrentGroup();
                        SettingsManager.getInstance().clearCurrentUser();
                        SettingsManager.getInstance().clear();
                        Intent i = new Intent(mContext, SplashActivity.class);
                        i.putExtra("need_close_session", true);
                        startActivity(i);
                    }

                    @Override
                    public void onRequestFailed(Pair<Integer, String> response) {
                        Toast.makeText(mContext, getString(R.string.sign_out_failed), Toast.LENGTH_SHORT).show();
                    }
                }, stringId == R.string.delete_account ? Constants.USER : Constants.SIGNOUT, "", true,
                        stringId == R.string.delete_account ? "DELETE" : "POST");
            }
        });
        dialog.setCancelString(getString(R.string.cancel));
        dialog.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only dismisses the dialog; no request is made.
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Does nothing when no Facebook session is active.
     */
    private void closeFacebookSession() {
        Session session = Session.getActiveSession();
        if (session != null) {
            // Clears the stored token as well as closing the session, so the next start does not
            // reuse the login.
            session.closeAndClearTokenInformation();
            //clears the token
            Session.setActiveSession(null);
        }
    }


    /**
     * Builds a plain-text ACTION_SEND with recipients, subject and body, and points it at a Gmail
     * activity when one is installed.
     */
    private void shareToGMail(String[] email, String subject, String content) {

        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, email);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_TEXT, content);

        // find and set the gmail components
        final PackageManager pm = mContext.getPackageManager();
        // Lists every installed activity that can handle this text/plain send intent.
        final List<ResolveInfo> matches = pm.queryIntentActivities(emailIntent, 0);

        ResolveInfo best = null;
        // The loop keeps the last match, so if two activities qualify the later one in the list
        // wins. A match needs a package ending in ".gm" or an activity name containing "gmail" in
        // any case.
        for (final ResolveInfo info : matches)
            if (info.activityInfo.packageName.endsWith(".gm")
                    || info.activityInfo.name.toLowerCase().contains("gmail"))
                best = info;
        // Without a match the intent stays implicit, so any mail app that handles it can take it;
        // with no handler at all startActivity throws ActivityNotFoundException.
        if (best != null)
            emailIntent.setClassName(best.activityInfo.packageName,
                    best.activityInfo.name);

        mContext.startActivity(emailIntent);
    }

}
