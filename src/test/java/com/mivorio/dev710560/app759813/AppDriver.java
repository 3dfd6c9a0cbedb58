/*
 * Drives the app under Robolectric in place of the system. Each service class is built once and
 * then reused. The two bindable services are registered at construction, so binds return their
 * real binders. until delivers started intents to the services by start command. Tests make a
 * driver, open screens with screen, and call until with a condition; it repeatedly drains started
 * services and idles the main looper until the condition holds. The first driver starts the
 * LocalServer on port 8765 and keeps it in a static field, so later drivers in the same JVM share
 * it.
 */
package com.mivorio.dev710560.app759813;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import local.LocalServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the tests: creates each service once, as the system does, hands the
 * started intents to it, serves the bound services, and runs the main looper. The local server
 * of stubs/ answers the app's URLs.
 */
final class AppDriver {
    static final String[] SCREENS = Activity000.SCREENS;
    static LocalServer server;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    AppDriver() throws Exception {
        if (server == null) {
            server = LocalServer.start(8765);
        }
        // Every media source reports a 3000 ms duration. This is why the playback tests expect
        // 0:03 and wait 3500 ms for a track to end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Assets are told apart by their place in the APK.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        bindable(AudioService.class, "com.mivorio.dev710560.app759813.audio.action.START");
        bindable(AudioCacheService.class, "com.mivorio.dev710560.app759813.AudioCache.action.START");
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    private void bindable(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        // onBind runs once here, on the shared instance. Later binds for this intent therefore
        // reach the same service object that until feeds with start commands.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(type).onBind(intent));
    }

    /** Runs the app until the condition holds; false if it still does not after 10 s. */
    boolean until(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Intent intent;
            // Start ids grow by one across all services, the way onStartCommand sees them from the
            // system.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type).onStartCommand(intent, 0, ++startId);
            }
            // Idling after the starts lets the callbacks, broadcasts and UI updates they posted
            // run before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The sleep gives worker threads, such as downloads, real time to make progress
            // between rounds.
            Thread.sleep(20);
        }
    }

    /** Runs the app for a while, for things that must not happen. */
    void settle() throws Exception {
        long end = System.currentTimeMillis() + 300;
        // The condition only turns true after 300 ms, so this always runs about that long; the
        // boolean result is dropped.
        until(() -> System.currentTimeMillis() > end);
    }

    ActivityController<? extends Activity> screen(int index) throws Exception {
        Class<? extends Activity> type = Class.forName(app.getPackageName() + "." + SCREENS[index]).asSubclass(Activity.class);
        return Robolectric.buildActivity(type).setup();
    }

    static List<String> rows(Activity screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        if (recycler.getAdapter() != null) {
            // A RecyclerView only has child views after measure and layout. The 1000 by 5000 px
            // box gives it room to bind the rows that fit as children so their text can be read.
            recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
            recycler.layout(0, 0, 1000, 5000);
            for (int i = 0; i < recycler.getChildCount(); i++) {
                rows.add(((TextView) recycler.getChildAt(i)).getText().toString());
            }
        }
        return rows;
    }

    static boolean expandable(int index) {
        return index % 2 == 0;
    }
}
