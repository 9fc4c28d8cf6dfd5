/*
 * Gives subclass fragments one progress dialog to show and dismiss, keeping whatever instance
 * Dialogs returns each time, and dismisses it in onDestroyView so no dialog stays up after the
 * fragment's view is torn down.
 */
package com.privelia.android.fragments;

import android.app.ProgressDialog;
import android.support.v4.app.Fragment;

import com.privelia.android.utils.Dialogs;

public class BaseFragment extends Fragment {
    private ProgressDialog progressDialog;

    protected void showLoadingDialog() {
        progressDialog = Dialogs.showNewProgressDialog(getActivity(), progressDialog);
    }

    protected void dismissLoadingDialog() {
        progressDialog = Dialogs.dismiss(progressDialog);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismissLoadingDialog();
    }

}
