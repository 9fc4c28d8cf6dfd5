package com.privelia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.Pair;

import com.privelia.android.database.DatabaseHelper;
import com.privelia.android.model.Group;
import com.privelia.android.utils.APICall;
import com.privelia.android.utils.ConnectionManager;
import com.privelia.android.utils.Constants;
import com.privelia.android.utils.SettingsManager;
import com.privelia.android.utils.listeners.GetGroupsResponseListener;

import java.util.ArrayList;

/**
 * Shown when the current group was deleted. It moves on to ChooseGroupActivity only after the user
 * has acknowledged the dialog and the group count is known.
 */
public class YourGroupHasBeenDeletedActivity extends FragmentActivity {

    private static final boolean NO_VALUE_PROCEED = false;
    private static final int NO_VALUE_FRAGMENT = -1;
    private static final String KEY_PROCEED = "proceed";
    private static final String KEY_FRAGMENT = "fragment";

    private boolean proceed = NO_VALUE_PROCEED;
    private int fragment = NO_VALUE_FRAGMENT;

    /**
     * Records the id in the interceptor's deletedGroups and removes the group locally. This screen
     * opens only if the group was the current one. NEW_TASK is needed because the start comes from
     * the application context.
     */
    public static void handleDeletedGroup(String groupId) {
        ConnectionManager.getInstance().groupRequestInterceptor.deletedGroups.add(groupId);
        Context context = Heaps.getAppContext();
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        databaseHelper.deleteGroup(groupId);
        if (groupId.equals(SettingsManager.getInstance().getCurrentGroup())) {
            Intent intent = new Intent(context, YourGroupHasBeenDeletedActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation, a known fragment value skips the server call. proceed is restored so
        // the dialog is not shown again.
        if (savedInstanceState != null) {
            fragment = savedInstanceState.getInt(KEY_FRAGMENT, fragment);
            proceed = savedInstanceState.getBoolean(KEY_PROCEED, proceed);
        }
        // the target fragment is not known yet, ask the server for the groups
        if (fragment == NO_VALUE_FRAGMENT) {
            APICall.getGroups(this, new GetGroupsResponseListener() {
                @Override
                public void onRequestSucceeded(Pair<Integer, ArrayList<Group>> result) {
                    handleGroupCount(result.second.size());
                }

                @Override
                public void onRequestFailed(Pair<Integer, ArrayList<Group>> result) {
                    // A failed request counts as zero groups, so the flow still reaches a
                    // destination.
                    handleGroupCount(0);
                }
            });
        }
    }

    /**
     * GROUPS_FRAGMENT when any group remains, ON_BOARD_FRAGMENT when none do; with the latter the
     * chooser opens group creation.
     */
    private void handleGroupCount(int groupCount) {
        if (groupCount > 0) {
            fragment = Constants.GROUPS_FRAGMENT;
        } else {
            fragment = Constants.ON_BOARD_FRAGMENT;
        }
        // The reply alone never leaves this screen. It completes the move only if the user has
        // already acknowledged.
        bringUserToGroupListOrToGroupCreation(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // show the dialog as long as the user has not proceeded
        if (!proceed) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment alertDialogFragment = fragmentManager.findFragmentByTag(AlertDialogFragment.TAG);
            // Looking up the tag avoids a second dialog when the first was restored with the
            // activity.
            if (alertDialogFragment == null) {
                new AlertDialogFragment().show(fragmentManager, AlertDialogFragment.TAG);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_FRAGMENT, fragment);
        outState.putBoolean(KEY_PROCEED, proceed);
    }

    private void bringUserToGroupListOrToGroupCreation(boolean userInteracted) {
        // Acknowledgement and a known fragment can arrive in either order. Whichever comes second
        // triggers navigation, and proceed never resets to false.
        proceed |= userInteracted; // if there is an interaction flag will turn to TRUE
        if (proceed && fragment != NO_VALUE_FRAGMENT) {
            SettingsManager.getInstance().clearCurrentGroup();
            Intent chooseGroupIntent = new Intent(this, ChooseGroupActivity.class);
            // CLEAR_TASK with NEW_TASK removes this activity and everything beneath it from the
            // task.
            chooseGroupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            chooseGroupIntent.putExtra("show_group_create", fragment == Constants.ON_BOARD_FRAGMENT);
            startActivity(chooseGroupIntent);
        }
    }

    public static class AlertDialogFragment extends DialogFragment {
        public static final String TAG = AlertDialogFragment.class.getSimpleName();

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.users_group_has_been_deleted)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            bringUserToGroupListOrToGroupCreation();
                        }
                    }).create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            bringUserToGroupListOrToGroupCreation();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // The dialog is also dismissed when the activity is torn down (a rotation, say); the
            // dismissal then reaches here once the fragment is no longer resumed, and is no answer.
            if (isResumed()) {
                bringUserToGroupListOrToGroupCreation();
            }
        }

        /**
         * OK, cancel and a dismissal while the dialog is in front each count as acknowledgement.
         * Cancel and dismiss can both fire for one dialog, so the activity method may be called
         * more than once.
         */
        private void bringUserToGroupListOrToGroupCreation() {
            Log.d("zxc", "getActivity()==null?" + (getActivity() == null));
            ((YourGroupHasBeenDeletedActivity) getActivity()).bringUserToGroupListOrToGroupCreation(true);
        }
    }
}
