/*
 * Binds the description field and the photo container of EditUserProfileFragment's layout to its
 * fields after inflation. findRequiredView fails for a missing id, using the given field name in
 * its message.
 */
package com.privelia.android.fragments.group;

import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.privelia.android.R;

// Generated code from Butter Knife. Do not modify!
public class EditUserProfileFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final EditUserProfileFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.edituser_photosContainer, "field 'photosContainer'");
    target.photosContainer = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.edituser_description, "field 'desciprion'");
    target.desciprion = (EditText) view;
  }

  /**
   * Clears both bindings so the fragment holds no views after they are destroyed.
   */
  public static void reset(EditUserProfileFragment target) {
    target.photosContainer = null;
    target.desciprion = null;
  }
}
