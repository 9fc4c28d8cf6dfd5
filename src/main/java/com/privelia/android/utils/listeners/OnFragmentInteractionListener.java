package com.privelia.android.utils.listeners;

import android.os.Bundle;

/**
 * Callback from a fragment to its host. The code decides how the bundle is read.
 */
public interface OnFragmentInteractionListener {
    /**
     * Executed on fragment interaction.
     *
     * @param code   - used to differentiate interactions
     * @param bundle - bundle with onFragmentInteraction related data
     */
    void onFragmentInteraction(int code, Bundle bundle);
}
