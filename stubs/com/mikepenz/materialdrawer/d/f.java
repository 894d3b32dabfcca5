package com.mikepenz.materialdrawer.d;

/** Stand-in for MaterialDrawer's divider item, under the shrunk name the app calls. */
public class f implements com.mikepenz.materialdrawer.d.a.a_2 {

    @Override
    public long c() {
        return -1;
    }
}
