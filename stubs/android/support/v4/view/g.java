// Stand-in for the support library's obfuscated MenuItemCompat (android.support.v4.view.g);
// hands on to the real android.support.v4.view.MenuItemCompat.
package android.support.v4.view;

import android.view.MenuItem;

public class g {
    /** Expands the item's action view. */
    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }

    /** Collapses the item's action view. */
    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }
}
