/*
 * Binds MatchesFragment's five view fields to views found by id in a source view, and clears them
 * again.
 */
package com.privelia.android.fragments.home;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.privelia.android.R;

public class MatchesFragment$$ViewInjector {
  /**
   * Each findRequiredView call fails with an error naming the quoted field when its id is not
   * found; each found view is cast to the field's type and assigned.
   */
  public static void inject(ButterKnife.Finder finder, final MatchesFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.matches_list, "field 'mListView'");
    target.mListView = (ListView) view;
    view = finder.findRequiredView(source, R.id.internal_group_chat, "field 'headerView'");
    target.headerView = view;
    view = finder.findRequiredView(source, R.id.matches_loader, "field 'progressBar'");
    target.progressBar = (ProgressBar) view;
    view = finder.findRequiredView(source, R.id.match_camera_botton, "field 'cameraButton'");
    target.cameraButton = (ImageButton) view;
    view = finder.findRequiredView(source, R.id.matches_empty_list, "field 'emptyList'");
    target.emptyList = (TextView) view;
  }

  /**
   * Sets all five fields to null, so the fragment no longer holds the views bound by inject.
   */
  public static void reset(MatchesFragment target) {
    target.mListView = null;
    target.headerView = null;
    target.progressBar = null;
    target.cameraButton = null;
    target.emptyList = null;
  }
}
