/*
 * Stand-in for Material's SideSheetBehavior: the served class does not expose the int field d (the
 * sheet's state) that RunnableDispatcher reads and resets, so only that field is here.
 */
package com.google.android.material.sidesheet;

public class SideSheetBehavior {
    public int d;
}
