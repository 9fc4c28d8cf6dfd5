/*
 * Callback through which a new title string reaches the implementer.
 */
package com.privelia.android.utils.listeners;

public interface OnChangeTitleListener {
    void onChageTitleListener(final String title);
}
