/*
 * Holds one side-menu entry's label and icon resource; toString yields the label, which the menu's
 * click handler matches on.
 */
package org.norrira.menu;

public class SideMenuItem {
    final String label;
    final int iconResId;

    SideMenuItem(String label, int resId) {
        this.label = label;
        iconResId = resId;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
