package com.mikepenz.materialdrawer.d.a;

/** Stand-in for MaterialDrawer's drawer item type, under the shrunk name the app calls. */
public interface a_2 {

    /** The item's identifier. */
    long c();
}
