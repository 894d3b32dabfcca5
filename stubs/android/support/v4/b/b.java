package android.support.v4.b;

import android.content.Context;

/** Stand-in for the support library's ContextCompat, under the shrunk name the app calls. */
public class b {

    /** The result of the permission check for this process. */
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }
}
