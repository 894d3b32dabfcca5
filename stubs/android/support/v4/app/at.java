package android.support.v4.app;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the support library's TaskStackBuilder, under the shrunk name the app calls,
 * handed on to the framework's TaskStackBuilder.
 */
public class at {
    private final TaskStackBuilder builder;

    private at(Context context) {
        builder = TaskStackBuilder.create(context);
    }

    public static at a(Context context) {
        return new at(context);
    }

    /** Adds the parent stack of the activity. */
    public at a(Class<?> activity) {
        builder.addParentStack(activity);
        return this;
    }

    /** Adds the next intent. */
    public at a(Intent intent) {
        builder.addNextIntent(intent);
        return this;
    }

    /** The pending intent that starts the stack. */
    public PendingIntent a(int requestCode, int flags) {
        return builder.getPendingIntent(requestCode, flags);
    }
}
