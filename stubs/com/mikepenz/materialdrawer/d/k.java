package com.mikepenz.materialdrawer.d;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;

/**
 * Stand-in for MaterialDrawer's primary drawer item, under the shrunk name the app calls: a name
 * from a string id and an identifier. The icon and its colour are not drawn.
 */
public class k implements com.mikepenz.materialdrawer.d.a.a_2 {
    private int name;
    private long identifier = -1;

    /** The name's string id. */
    public k a(int name) {
        this.name = name;
        return this;
    }

    /** The icon's colour. */
    public k b(int color) {
        return this;
    }

    /** The icon. */
    public k a(FontAwesome.a_2 icon) {
        return this;
    }

    /** The identifier. */
    public k a(long identifier) {
        this.identifier = identifier;
        return this;
    }

    public int name() {
        return name;
    }

    @Override
    public long c() {
        return identifier;
    }
}
