package com.privelia.android.utils.listeners;

import android.os.Bundle;

public interface OnFragmentSendDataListener {
    /**
     * Executed when necessary.
     *
     * @param code   - used to differentiate interactions
     * @param bundle - bundle with onFragmentSendData related data
     */
    void onFragmentSendData(int code, Bundle bundle);

    /**
     * Passes a show flag for the action bar to the implementer.
     */
    void onFragmentChangeActionBar(boolean show);
}
