/*
 * Binds the views of a GroupDetailsFragment's layout to that fragment's fields by resource id and
 * clears them again. inject looks each id up in the source through Butter Knife's Finder and casts
 * it to the field's type, while imageIndicator stays a plain View. reset nulls every field that
 * inject sets, so the fragment holds no views of a layout it no longer uses. GroupDetailsFragment
 * calls ButterKnife.inject(this, view) right after inflating its layout.
 */
package com.privelia.android.fragments.group;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.privelia.android.R;
import com.viewpagerindicator.CirclePageIndicator;

public class GroupDetailsFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final GroupDetailsFragment target, Object source) {
    View view;
    // The description string names the field and appears in Finder's error when a required view is
    // not found.
    view = finder.findRequiredView(source, R.id.groupdetails_description, "field 'description'");
    target.description = (TextView) view;
    view = finder.findRequiredView(source, R.id.groupdetails_username, "field 'userName'");
    target.userName = (TextView) view;
    view = finder.findRequiredView(source, R.id.groupdetails_count, "field 'usersCount'");
    target.usersCount = (TextView) view;
    view = finder.findRequiredView(source, R.id.imageIndicator, "field 'imageIndicator'");
    target.imageIndicator = view;
    view = finder.findRequiredView(source, R.id.groupdetails_usersContainer, "field 'usersContainer'");
    target.usersContainer = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.groupdetails_viewpager, "field 'viewPager'");
    target.viewPager = (ViewPager) view;
    // The circleIndicator view is stored in the field named titles.
    view = finder.findRequiredView(source, R.id.circleIndicator, "field 'titles'");
    target.titles = (CirclePageIndicator) view;
    view = finder.findRequiredView(source, R.id.groupdetails_topContainer, "field 'topContainer'");
    target.topContainer = (LinearLayout) view;
  }

  public static void reset(GroupDetailsFragment target) {
    target.description = null;
    target.userName = null;
    target.usersCount = null;
    target.imageIndicator = null;
    target.usersContainer = null;
    target.viewPager = null;
    target.titles = null;
    target.topContainer = null;
  }
}
