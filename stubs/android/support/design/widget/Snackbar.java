package android.support.design.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the design library's Snackbar, under the names the app calls: a bar with the
 * message (a TextView with the app's id snackbar_text) and an action button at the bottom of the
 * screen. A long bar hides itself after a while, an indefinite one stays, and a new bar replaces
 * the one shown.
 */
public final class Snackbar {
    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_LONG = 0;
    private static final long LONG_MILLIS = 2750;
    private static Snackbar shown;

    private final ViewGroup parent;
    private final LinearLayout bar;
    private final Button action;
    private final int duration;

    private Snackbar(ViewGroup parent, CharSequence text, int duration) {
        Context context = parent.getContext();
        this.parent = parent;
        this.duration = duration;
        bar = new LinearLayout(context);
        bar.setBackgroundColor(0xff323232);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView message = new TextView(context);
        message.setId(context.getResources().getIdentifier("snackbar_text", "id", context.getPackageName()));
        message.setTextColor(Color.WHITE);
        message.setPadding(24, 24, 24, 24);
        message.setText(text);
        bar.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        action = new Button(context);
        action.setBackgroundColor(Color.TRANSPARENT);
        action.setVisibility(View.GONE);
        bar.addView(action);
    }

    /** A bar for the screen that holds the view. */
    public static Snackbar a(View view, CharSequence text, int duration) {
        return new Snackbar((ViewGroup) view.getRootView().findViewById(android.R.id.content), text, duration);
    }

    /** The action button: its listener runs, and the bar hides. */
    public Snackbar a(CharSequence text, final View.OnClickListener listener) {
        action.setText(text);
        action.setVisibility(View.VISIBLE);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClick(view);
                dismiss();
            }
        });
        return this;
    }

    /** The action's text colour. */
    public Snackbar a(int color) {
        action.setTextColor(color);
        return this;
    }

    /** The bar's view. */
    public View a() {
        return bar;
    }

    /** Shows the bar. */
    public void b() {
        if (shown != null) shown.dismiss();
        shown = this;
        parent.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        if (duration != LENGTH_INDEFINITE) {
            bar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, LONG_MILLIS);
        }
    }

    private void dismiss() {
        parent.removeView(bar);
        if (shown == this) shown = null;
    }
}
