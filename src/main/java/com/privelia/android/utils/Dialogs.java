/*
 * Shows and dismisses progress dialogs, with each helper returning the value the caller should
 * store, so a single field tracks at most one visible dialog.
 */
package com.privelia.android.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.privelia.android.R;

public class Dialogs {
    /**
     * Always returns null so the caller clears its field in one assignment; an exception from
     * dismiss is swallowed.
     */
    public static <T extends Dialog> T dismiss(T dialogToDismiss) {
        try {
            if (dialogToDismiss != null) {
                dialogToDismiss.dismiss();
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static ProgressDialog showNewProgressDialog(Context context, ProgressDialog previousDialogToDismiss) {
        dismiss(previousDialogToDismiss);
        ProgressDialog progressDialog = null;
        // A null context produces no dialog, and null is returned.
        if (context != null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.loading_message));
            progressDialog.show();
        }
        return progressDialog;
    }
}
