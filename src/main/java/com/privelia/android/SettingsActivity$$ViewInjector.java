/*
 * Binds SettingsActivity's view fields for ButterKnife. inject looks up each view by id in source
 * through the Finder and casts it into the matching field of the target. reset sets the same
 * fields back to null. SettingsActivity triggers inject with ButterKnife.inject(this) right after
 * setContentView, so the ids must exist in the layout inflated there.
 */
package com.privelia.android;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.privelia.android.custom.RangeSeekBar;

public class SettingsActivity$$ViewInjector
{
  /**
   * Every lookup is required, so a layout missing any of these ids makes the injection fail. A
   * view whose class differs from the field type throws ClassCastException at its cast.
   */
  public static void inject(ButterKnife.Finder finder, SettingsActivity target, Object source)
  {
    // The quoted text names the target field and is only used to describe a failed lookup.
    View view = finder.findRequiredView(source, R.id.switch_femaleGroup, "field 'switch_femaleGroup'");
    target.switch_femaleGroup = ((Switch)view);
    view = finder.findRequiredView(source, R.id.switch_inappVibrations, "field 'switch_inappVibrations'");
    target.switch_inappVibrations = ((Switch)view);
    view = finder.findRequiredView(source, R.id.switch_maleGroup, "field 'switch_maleGroup'");
    target.switch_maleGroup = ((Switch)view);
    view = finder.findRequiredView(source, R.id.switch_mixedGroup, "field 'switch_mixedGroup'");
    target.switch_mixedGroup = ((Switch)view);
    // Several field names differ from their ids: notificationsButton fills notificationButton,
    // contactusButton fills contactButton, settings_toolbar fills toolbar, Page_title fills
    // pagetitle and settings_toolbar_title fills title.
    view = finder.findRequiredView(source, R.id.notificationsButton, "field 'notificationButton'");
    target.notificationButton = ((RelativeLayout)view);
    view = finder.findRequiredView(source, R.id.termsButton, "field 'termsButton'");
    target.termsButton = ((TextView)view);
    view = finder.findRequiredView(source, R.id.privacyButton, "field 'privacyButton'");
    target.privacyButton = ((TextView)view);
    view = finder.findRequiredView(source, R.id.signoutButton, "field 'signoutButton'");
    target.signoutButton = ((TextView)view);
    view = finder.findRequiredView(source, R.id.contactusButton, "field 'contactButton'");
    target.contactButton = ((TextView)view);
    view = finder.findRequiredView(source, R.id.deleteaccButton, "field 'deleteaccButton'");
    target.deleteaccButton = ((TextView)view);
    view = finder.findRequiredView(source, R.id.rangeSeekBar, "field 'rangeSeekBar'");
    // RangeSeekBar is the app's own widget from the custom package.
    target.rangeSeekBar = ((RangeSeekBar)view);
    view = finder.findRequiredView(source, R.id.settings_toolbar, "field 'toolbar'");
    target.toolbar = ((Toolbar)view);
    view = finder.findRequiredView(source, R.id.Page_title, "field 'pagetitle'");
    target.pagetitle = ((TextView)view);
    view = finder.findRequiredView(source, R.id.settings_toolbar_title, "field 'title'");
    target.title = ((TextView)view);
    view = finder.findRequiredView(source, R.id.Page_title_sub, "field 'pagesubtitle'");
    target.pagesubtitle = ((TextView)view);
    view = finder.findRequiredView(source, R.id.check_white, "field 'check_white'");
    target.check_white = ((ImageView)view);
    view = finder.findRequiredView(source, R.id.discover_settings_panel, "field 'discoverpanel'");
    target.discoverpanel = ((LinearLayout)view);
    view = finder.findRequiredView(source, R.id.findfriends, "field 'findfriends'");
    target.findfriends = ((TextView)view);
    view = finder.findRequiredView(source, R.id.copyrightpanel, "field 'copyrightpanel'");
    target.copyrightpanel = ((LinearLayout)view);
  }

  /**
   * Clears the same 19 fields that inject sets, so the two lists must be kept in step when a
   * binding is added or removed.
   */
  public static void reset(SettingsActivity target)
  {
    target.switch_femaleGroup = null;
    target.switch_inappVibrations = null;
    target.switch_maleGroup = null;
    target.switch_mixedGroup = null;
    target.notificationButton = null;
    target.termsButton = null;
    target.privacyButton = null;
    target.signoutButton = null;
    target.contactButton = null;
    target.deleteaccButton = null;
    target.rangeSeekBar = null;
    target.toolbar = null;
    target.pagetitle = null;
    target.title = null;
    target.pagesubtitle = null;
    target.check_white = null;
    target.discoverpanel = null;
    target.findfriends = null;
    target.copyrightpanel = null;
  }
}
