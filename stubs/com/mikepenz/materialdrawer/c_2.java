/*
 * Builds every view in the constructor as a dimmed full-screen layer added over the activity's
 * content, and open, close and the open check only switch that layer's visibility. Unlike
 * MaterialDrawer's DrawerLayout panel, nothing slides, animates or answers a swipe.
 */
package com.mikepenz.materialdrawer;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toolbar;

import com.mikepenz.materialdrawer.d.k;

import java.util.List;

/**
 * Stand-in for MaterialDrawer's drawer, under the shrunk name the app calls: the toolbar's
 * navigation button opens a panel with the header image and the items' names over the screen;
 * tapping an item calls the item-click listener, and the drawer closes unless it returns true.
 */
public class c_2 {
    static final String OPEN = "drawer_open";

    /** Navigation listener. */
    public interface d {
        boolean a(View view);
    }

    /** Item-click listener. */
    public interface a_2 {
        boolean a(View view, int position, com.mikepenz.materialdrawer.d.a.a_2 item);
    }

    private final FrameLayout overlay;

    c_2(Activity activity, Toolbar toolbar, com.mikepenz.materialdrawer.a_2 header,
        final List<com.mikepenz.materialdrawer.d.a.a_2> items, final a_2 listener) {
        overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(0x99000000);
        overlay.setVisibility(View.GONE);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                b();
            }
        });
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.setClickable(true);
        ImageView image = new ImageView(activity);
        image.setImageResource(header.image);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        panel.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 240));
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            final com.mikepenz.materialdrawer.d.a.a_2 item = items.get(i);
            if (item instanceof k) {
                TextView row = new TextView(activity);
                row.setText(((k) item).name());
                row.setTextColor(Color.BLACK);
                row.setTextSize(16);
                row.setPadding(48, 32, 48, 32);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener == null || !listener.a(view, position, item)) b();
                    }
                });
                panel.addView(row);
            } else {
                View divider = new View(activity);
                divider.setBackgroundColor(Color.LTGRAY);
                panel.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
            }
        }
        overlay.addView(panel, new FrameLayout.LayoutParams(
                (int) (280 * activity.getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.MATCH_PARENT));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(overlay,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        toolbar.setNavigationIcon(android.R.drawable.ic_menu_sort_by_size);
        toolbar.setNavigationContentDescription("Menú");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open();
            }
        });
    }

    void open() {
        overlay.setVisibility(View.VISIBLE);
        overlay.bringToFront();
    }

    /** Whether the drawer is open. */
    public boolean c() {
        return overlay.getVisibility() == View.VISIBLE;
    }

    /** Closes the drawer. */
    public void b() {
        overlay.setVisibility(View.GONE);
    }

    /** The bundle with the drawer's state. */
    public Bundle a(Bundle bundle) {
        // Only the open flag goes in, under OPEN, which the builder reads back; MaterialDrawer
        // itself saves the item selection.
        bundle.putBoolean(OPEN, c());
        return bundle;
    }
}
