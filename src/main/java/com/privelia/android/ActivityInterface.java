/*
 * Lets content ask the host activity to change its menu and dropdown icons.
 */
package com.privelia.android;

public interface ActivityInterface {
    void setMenuIconVisible(int visibility);

    void setDropdownIconToggled(int drawable);
}
