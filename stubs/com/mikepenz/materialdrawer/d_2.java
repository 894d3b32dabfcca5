package com.mikepenz.materialdrawer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toolbar;

import java.util.Arrays;
import java.util.List;

/** Stand-in for MaterialDrawer's drawer builder, under the shrunk name the app calls. */
public class d_2 {
    private Activity activity;
    private Toolbar toolbar;
    private a_2 header;
    private List<com.mikepenz.materialdrawer.d.a.a_2> items;
    private c_2.a_2 listener;
    private boolean open;

    public d_2 a(Activity activity) {
        this.activity = activity;
        return this;
    }

    /** The toolbar whose navigation button opens the drawer. */
    public d_2 a(Toolbar toolbar) {
        this.toolbar = toolbar;
        return this;
    }

    /** The drawer toggle on the toolbar: it is always shown. */
    public d_2 a(boolean toggle) {
        return this;
    }

    public d_2 a(a_2 header) {
        this.header = header;
        return this;
    }

    public d_2 a(com.mikepenz.materialdrawer.d.a.a_2... items) {
        this.items = Arrays.asList(items);
        return this;
    }

    /** The navigation listener: the toolbar's button always opens the drawer instead. */
    public d_2 a(c_2.d listener) {
        return this;
    }

    public d_2 a(c_2.a_2 listener) {
        this.listener = listener;
        return this;
    }

    /** The saved state: the drawer opens again if it was open. */
    public d_2 a(Bundle savedInstanceState) {
        open = savedInstanceState != null && savedInstanceState.getBoolean(c_2.OPEN);
        return this;
    }

    /** Whether the drawer opens on the first launch: it opens only from the toolbar. */
    public d_2 b(boolean showOnFirstLaunch) {
        return this;
    }

    public c_2 e() {
        c_2 drawer = new c_2(activity, toolbar, header, items, listener);
        if (open) drawer.open();
        return drawer;
    }
}
