/*
 * Binds DiscoverSetting's view fields to views found in its layout and later releases them. inject
 * looks up each id through the ButterKnife finder, casts the view to the field's declared type and
 * assigns it; reset sets the same fields back to null. ButterKnife.inject in
 * DiscoverSetting.onCreate calls inject here, so the ids must match that activity's @InjectView
 * annotations.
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

public class DiscoverSetting$$ViewInjector {
  /**
   * findRequiredView fails with the quoted field description if an id is missing from source, so
   * every one of these views must exist in the layout; a view of another type makes its cast throw
   * ClassCastException.
   */
  public static void inject(ButterKnife.Finder finder, final com.privelia.android.DiscoverSetting target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.switch_femaleGroup, "field 'switch_femaleGroup'");
    target.switch_femaleGroup = (Switch) view;
    view = finder.findRequiredView(source, R.id.switch_maleGroup, "field 'switch_maleGroup'");
    target.switch_maleGroup = (Switch) view;
    view = finder.findRequiredView(source, R.id.switch_mixedGroup, "field 'switch_mixedGroup'");
    target.switch_mixedGroup = (Switch) view;
    // The description names the target field, not the id: id notificationsButton fills field
    // notificationButton, and likewise contactusButton fills contactButton.
    view = finder.findRequiredView(source, R.id.notificationsButton, "field 'notificationButton'");
    target.notificationButton = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.termsButton, "field 'termsButton'");
    target.termsButton = (TextView) view;
    view = finder.findRequiredView(source, R.id.privacyButton, "field 'privacyButton'");
    target.privacyButton = (TextView) view;
    view = finder.findRequiredView(source, R.id.signoutButton, "field 'signoutButton'");
    target.signoutButton = (TextView) view;
    view = finder.findRequiredView(source, R.id.contactusButton, "field 'contactButton'");
    target.contactButton = (TextView) view;
    view = finder.findRequiredView(source, R.id.deleteaccButton, "field 'deleteaccButton'");
    target.deleteaccButton = (TextView) view;
    view = finder.findRequiredView(source, R.id.rangeSeekBar, "field 'rangeSeekBar'");
    target.rangeSeekBar = (RangeSeekBar) view;
    view = finder.findRequiredView(source, R.id.settings_toolbar, "field 'toolbar'");
    target.toolbar = (Toolbar) view;
    view = finder.findRequiredView(source, R.id.settings_toolbar_title, "field 'settings_toolbar_title'");
    target.settings_toolbar_title = (TextView) view;
    view = finder.findRequiredView(source, R.id.check_white, "field 'check_white'");
    target.check_white = (ImageView) view;
    view = finder.findRequiredView(source, R.id.notification_settings_panel, "field 'notificationspanel'");
    target.notificationspanel = (LinearLayout) view;
  }

  /**
   * Nulls the same fourteen fields inject sets, so the target stops holding its views; any later
   * access to them meets null.
   */
  public static void reset(com.privelia.android.DiscoverSetting target) {
    target.switch_femaleGroup = null;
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
    target.settings_toolbar_title = null;
    target.check_white = null;
    target.notificationspanel = null;
  }
}
