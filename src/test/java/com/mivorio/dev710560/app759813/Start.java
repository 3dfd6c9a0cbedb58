/*
 * Starts the launcher activity under Robolectric and prints a text dump of its visible views, and
 * when -Dopen is set, also dumps the screen that home entry opens. launch resolves the launcher
 * activity and start builds it through its lifecycle. show and print walk the window's view tree
 * into one StringBuilder.
 */
package com.mivorio.dev710560.app759813;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android's launcher would, under Robolectric, and prints what the screen
 * shows. -Dopen=N taps entry N of the home screen and prints the screen it opens, with the
 * services and the local server of stubs/ running (AppDriver).
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    static Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first activity that answers the launcher intent is used; with none, get(0) throws
        // IndexOutOfBoundsException.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return start(main);
    }

    static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through creation up to resumed and visible, so its views exist
        // when the dump runs.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    static void print(View view, String indent, StringBuilder out) {
        // A view that is not visible is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append(((TextView) view).getText()).append('\n');
        }
        // AdapterView is tested before ViewGroup, so a ListView prints its adapter items by index
        // using their toString instead of its child views. A null adapter prints no items.
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                out.append(indent).append("  ").append(i).append(": ").append(adapter.getItem(i)).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level of nesting adds two spaces of indent.
                print(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }

    static String show(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle() + "\n");
        print(activity.getWindow().getDecorView(), "", out);
        return out.toString();
    }

    @Test
    public void run() throws Exception {
        AppDriver driver = new AppDriver();
        Activity home = launch();
        System.out.print(show(home));
        String open = System.getProperty("open");
        if (open != null) {
            ListView list = home.findViewById(R.id.list);
            // The value is a position in the home list, and a non-numeric value throws
            // NumberFormatException. The click passes no view and an id of 0.
            list.performItemClick(null, Integer.parseInt(open), 0);
            Intent next = shadowOf(home).getNextStartedActivity();
            // An intent with no component, such as one that opens a URI, is reported by its data
            // instead of being started.
            if (next.getComponent() != null) {
                Activity screen = start(next);
                // Waits for the opened screen to show rows before dumping it.
                driver.until(() -> AppDriver.rows(screen).size() > 0);
                System.out.print(show(screen));
            } else {
                System.out.println("== opened " + next.getData());
            }
        }
    }
}
