// Stand-in for the support library's obfuscated ContextCompat (android.support.v4.content.a_2);
// hands on to the real android.support.v4.content.ContextCompat.
package android.support.v4.content;

import android.content.Context;

public class a_2 {
    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
