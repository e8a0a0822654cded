// Stand-in for the support library's ContextCompat (android.support.v4.content), served only as an
// AAR: it hands the permission check to the framework's own API-23 method.
package android.support.v4.content;

import android.content.Context;

/**
 * Permission check of a Context.
 */
public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
