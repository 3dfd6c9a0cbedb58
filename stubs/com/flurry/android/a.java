// Stand-in for the Flurry analytics SDK's obfuscated agent (com.flurry.android.a). It sends
// nothing anywhere: it keeps the session properties and the events it is given, in order, so that
// the app's calls can be seen.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class a {
    /** One logged event with its parameters. */
    public static final class Event {
        public final String name;
        public final Map<String, String> params;

        Event(String name, Map<String, String> params) {
            this.name = name;
            this.params = params;
        }
    }

    private static boolean sessionActive;
    private static final List<Event> events = new ArrayList<>();
    private static final Map<String, String> properties = new HashMap<>();

    /** Starts a session and tells the listener, as the SDK's init does. */
    public static synchronized void a(Context context, b listener) {
        sessionActive = true;
        if (listener != null) {
            listener.a();
        }
    }

    /** Whether a session is active. */
    public static synchronized boolean a() {
        return sessionActive;
    }

    /** Ends the session. */
    public static synchronized void b() {
        sessionActive = false;
    }

    /** Logs an event. */
    public static synchronized void a(String name, Map<String, String> params) {
        events.add(new Event(name, params == null ? new HashMap<String, String>() : new HashMap<>(params)));
    }

    /** Sets a session property. */
    public static synchronized void a(String key, String value) {
        properties.put(key, value);
    }

    public static synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }

    public static synchronized Map<String, String> getProperties() {
        return new HashMap<>(properties);
    }
}
