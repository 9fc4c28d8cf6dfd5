/*
 * Binds GroupFragment's widget fields to views for ButterKnife and clears them again. inject looks
 * up each required view by resource id in the given source and casts it into the matching field.
 * reset nulls exactly the same 23 fields, so a field added to one method needs the same change in
 * the other.
 */
package com.privelia.android.fragments.group;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.privelia.android.R;

public class GroupFragment$$ViewInjector {
  /**
   * source is the object the finder searches, such as the fragment's inflated root view.
   * findRequiredView throws when an id is absent, and the quoted field description goes into its
   * message, so a layout missing any of these ids stops injection at that field.
   */
  public static void inject(ButterKnife.Finder finder, final GroupFragment target, Object source) {
    // One local is reused to hold each looked-up view until it is cast into its field.
    View view;
    view = finder.findRequiredView(source, R.id.group_dates, "field 'groupDates'");
    // The cast is not checked against the layout, so a view of another class under this id throws
    // ClassCastException here.
    target.groupDates = (Spinner) view;
    view = finder.findRequiredView(source, R.id.discover_invite_friends, "field 'discover_friends'");
    target.discover_friends = (TextView) view;
    view = finder.findRequiredView(source, R.id.groupdistance, "field 'groupdistance'");
    target.groupdistance = (TextView) view;
    view = finder.findRequiredView(source, R.id.main_layout, "field 'main_layout'");
    target.main_layout = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.dates_section, "field 'dates_section'");
    target.dates_section = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.average_age_section, "field 'averageAgeSection'");
    target.averageAgeSection = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.hellopanel, "field 'helloPanel'");
    target.helloPanel = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.groupstatuspanel, "field 'groupstatuspanel'");
    target.groupstatuspanel = (LinearLayout) view;
    // imageContainer is later cleared and refilled with inflated photo layouts by the fragment.
    view = finder.findRequiredView(source, R.id.groupview_images_container, "field 'imageContainer'");
    target.imageContainer = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.groupview_avarage_age, "field 'avarageAge'");
    target.avarageAge = (TextView) view;
    view = finder.findRequiredView(source, R.id.groupview_sharedfriends, "field 'sharedFriendsText'");
    target.sharedFriendsText = (TextView) view;
    view = finder.findRequiredView(source, R.id.groupview_sharedfriends_extra, "field 'sharedFriendsTextExtra'");
    target.sharedFriendsTextExtra = (TextView) view;
    view = finder.findRequiredView(source, R.id.say_hello, "field 'sayHello'");
    target.sayHello = (TextView) view;
    view = finder.findRequiredView(source, R.id.senthellotag, "field 'sendHello'");
    target.sendHello = (TextView) view;
    view = finder.findRequiredView(source, R.id.groupview_shared_friends_container, "field 'sharedFriendsPicturesContainer'");
    target.sharedFriendsPicturesContainer = (LinearLayout) view;
    // description, groupstatus and title are the EditText fields the fragment reads back when it
    // saves changes to its own group.
    view = finder.findRequiredView(source, R.id.group_edittext_description, "field 'description'");
    target.description = (EditText) view;
    view = finder.findRequiredView(source, R.id.group_edittext_status, "field 'groupstatus'");
    target.groupstatus = (EditText) view;
    view = finder.findRequiredView(source, R.id.group_title_edittext, "field 'title'");
    target.title = (EditText) view;
    view = finder.findRequiredView(source, R.id.grouptitletext, "field 'groupTitle'");
    target.groupTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.groupstatustext, "field 'groupstatustext'");
    target.groupstatustext = (TextView) view;
    view = finder.findRequiredView(source, R.id.dates, "field 'datestext'");
    target.datestext = (TextView) view;
    view = finder.findRequiredView(source, R.id.group_description_text, "field 'descriptiontext'");
    target.descriptiontext = (TextView) view;
    view = finder.findRequiredView(source, R.id.groupview_delete_group, "field 'deleteGroup'");
    target.deleteGroup = (TextView) view;
  }

  /**
   * Drops every injected reference once the fragment's views are gone. Any code that touches these
   * fields afterwards sees null until inject runs again.
   */
  public static void reset(GroupFragment target) {
    target.groupDates = null;
    target.discover_friends = null;
    target.groupdistance = null;
    target.main_layout = null;
    target.dates_section = null;
    target.averageAgeSection = null;
    target.helloPanel = null;
    target.groupstatuspanel = null;
    target.imageContainer = null;
    target.avarageAge = null;
    target.sharedFriendsText = null;
    target.sharedFriendsTextExtra = null;
    target.sayHello = null;
    target.sendHello = null;
    target.sharedFriendsPicturesContainer = null;
    target.description = null;
    target.groupstatus = null;
    target.title = null;
    target.groupTitle = null;
    target.groupstatustext = null;
    target.datestext = null;
    target.descriptiontext = null;
    target.deleteGroup = null;
  }
}
