/*
 * Copies the views of an inflated discover layout into the matching fields of a DiscoverFragment,
 * and clears those fields again. inject looks up each of eighteen layout ids through the
 * ButterKnife finder and casts each result to its field's widget type, and reset sets the same
 * eighteen fields to null. DiscoverFragment reaches inject through ButterKnife.inject in its
 * onCreateView, so the fields hold nothing before that call.
 */
package com.privelia.android.fragments.home;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.privelia.android.R;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

public class DiscoverFragment$$ViewInjector {
  /**
   * source is the root view passed to ButterKnife.inject. findRequiredView raises an exception
   * naming the quoted field when an id is absent, so the layout must contain all eighteen ids. A
   * view of another widget type fails at the cast instead.
   */
  public static void inject(ButterKnife.Finder finder, final DiscoverFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.card_view, "field 'flingContainer'");
    target.flingContainer = (SwipeFlingAdapterView) view;
    view = finder.findRequiredView(source, R.id.spinner, "field 'spinner'");
    target.spinner = (ImageView) view;
    view = finder.findRequiredView(source, R.id.button_dislike, "field 'dislike'");
    target.dislike = (ImageButton) view;
    view = finder.findRequiredView(source, R.id.button_like, "field 'like'");
    target.like = (ImageButton) view;
    view = finder.findRequiredView(source, R.id.button_settings, "field 'settings'");
    target.settings = (ImageButton) view;
    view = finder.findRequiredView(source, R.id.buttonsRoot, "field 'buttonsRoot'");
    target.buttonsRoot = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.cardsRoot, "field 'cardsRoot'");
    target.cardsRoot = (FrameLayout) view;
    // letsContinueLayout is bound to the location-locked container, which DiscoverFragment shows
    // for a LOCKED response.
    view = finder.findRequiredView(source, R.id.location_locked_layout, "field 'letsContinueLayout'");
    target.letsContinueLayout = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.location_locked_header, "field 'locationLockedHeader'");
    target.locationLockedHeader = (TextView) view;
    view = finder.findRequiredView(source, R.id.location_locked_body, "field 'locationLockedBody'");
    target.locationLockedBody = (TextView) view;
    view = finder.findRequiredView(source, R.id.location_locked_count_down, "field 'locationLockedCountDown'");
    target.locationLockedCountDown = (TextView) view;
    view = finder.findRequiredView(source, R.id.discover_card_layout, "field 'discoverCardLayout'");
    target.discoverCardLayout = (FrameLayout) view;
    view = finder.findRequiredView(source, R.id.discover_loader_layout, "field 'loaderLayout'");
    target.loaderLayout = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.discover_loader_body, "field 'loaderBody'");
    target.loaderBody = (TextView) view;
    view = finder.findRequiredView(source, R.id.discover_loader_header, "field 'loaderHeader'");
    target.loaderHeader = (TextView) view;
    view = finder.findRequiredView(source, R.id.discover_loader_imageContainer, "field 'loader_imageContainer'");
    target.loader_imageContainer = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.discover_invite_friends, "field 'inviteFriends'");
    target.inviteFriends = (TextView) view;
    view = finder.findRequiredView(source, R.id.somebody_liked_you_label, "field 'somebodyLikedYouLabel'");
    target.somebodyLikedYouLabel = (TextView) view;
  }

  /**
   * Nulls each injected field so the views can be released. After this, the fragment's null checks
   * on spinner, discoverCardLayout and letsContinueLayout skip their updates.
   */
  public static void reset(DiscoverFragment target) {
    target.flingContainer = null;
    target.spinner = null;
    target.dislike = null;
    target.like = null;
    target.settings = null;
    target.buttonsRoot = null;
    target.cardsRoot = null;
    target.letsContinueLayout = null;
    target.locationLockedHeader = null;
    target.locationLockedBody = null;
    target.locationLockedCountDown = null;
    target.discoverCardLayout = null;
    target.loaderLayout = null;
    target.loaderBody = null;
    target.loaderHeader = null;
    target.loader_imageContainer = null;
    target.inviteFriends = null;
    target.somebodyLikedYouLabel = null;
  }
}
