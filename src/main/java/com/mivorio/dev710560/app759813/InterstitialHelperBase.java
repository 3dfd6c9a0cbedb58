/*
 * Base for interstitial ad helpers: a subclass loads and shows the ad and tells, through
 * getState(), when the caller's pending action should run. show() stores that action and runs it
 * before the ad, right after showAd, on close, or on close or failure; runPendingAction clears it,
 * so it runs at most once per show. The static fields and a single static receiver are shared by
 * every helper, and the receiver records the current audio item from STATE_CHANGED broadcasts.
 */
package com.mivorio.dev710560.app759813;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    static boolean audioPlaying;
    /**
     * When set, the next Paused state broadcast stores its CURRENT_ITEM in currentItem and clears
     * this flag.
     */
    static boolean awaitingItem;
    static AudioItem currentItem;
    static Context appContext;

    boolean enabled = true;
    private Runnable pendingAction;
    private static AudioServiceReceiver stateReceiver;

    /**
     * Registers at most one receiver; further calls do nothing until unregisterStateReceiver
     * clears the field.
     */
    static void registerStateReceiver(Context context) {

        if (stateReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.mivorio.dev710560.app759813.broadcast.STATE_CHANGED");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, stateFilter);
        }
    }

    static void unregisterStateReceiver(Context context) {

        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException iae) {
                // Thrown if the receiver was not registered with this context
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(iae.getMessage());
                iae.printStackTrace();
            }
            // Cleared even when unregistering failed, so a later register call creates a new
            // receiver.
            stateReceiver = null;
        }
    }

    protected abstract boolean isLoading();
    protected abstract void load();
    protected abstract int getState();
    protected abstract boolean isReadyToShow(Activity activity);
    protected abstract boolean showAd(Activity activity);

    protected void onHidden() { }

    public final boolean show(Activity activity, Runnable pendingAction) {

        this.pendingAction = pendingAction;
        // In BEFORE_SHOW the action runs before the ad appears, and the later call below then
        // finds it null.
        if (getState() == InterstitialState.BEFORE_SHOW) {
            runPendingAction();
            AdHelper.refresh();
        }

        boolean showing = showAd(activity);

        // A failed show runs the action at once in any state, so the caller is not left waiting
        // for a close callback.
        if (!showing || getState() == InterstitialState.AFTER_SHOW) {
            runPendingAction();
            AdHelper.refresh();
        }

        return showing;
    }

    private void runPendingAction() {

        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Subclasses report the ad's end here; the ad refresh always happens, the action only in the
     * matching state.
     */
    protected final void onAdClosed() {

        if (getState() == InterstitialState.ON_CLOSE || getState() == InterstitialState.ON_CLOSE_OR_FAILURE) {
            runPendingAction();
        }

        AdHelper.refresh();
    }

    protected final void onAdFailed() {

        if (getState() == InterstitialState.ON_CLOSE_OR_FAILURE) {
            runPendingAction();
        }

        AdHelper.refresh();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null)
                return;

            String intentAction = intent.getAction();
            if ("com.mivorio.dev710560.app759813.broadcast.STATE_CHANGED".equals(intentAction)) {

                String stateString = intent.getStringExtra("com.mivorio.dev710560.app759813.extra.STATE");
                // The STATE extra must be the exact name of a PlaybackState constant, since
                // valueOf throws on null or an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Paused:
                        if (awaitingItem) {
                            currentItem = intent.getParcelableExtra("com.mivorio.dev710560.app759813.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
