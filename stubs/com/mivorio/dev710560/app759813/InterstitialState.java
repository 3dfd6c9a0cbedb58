// Stand-in for the ad network SDK's interstitial states: when a pending action runs around an
// interstitial ad (see InterstitialHelperBase). No ad network is used.
package com.mivorio.dev710560.app759813;

public final class InterstitialState {
    /** The action runs before the ad is shown. */
    public static final int BEFORE_SHOW = 0;
    /** The action runs right after the ad is shown. */
    public static final int AFTER_SHOW = 1;
    /** The action runs when the ad is closed. */
    public static final int ON_CLOSE = 2;
    /** The action runs when the ad is closed or fails. */
    public static final int ON_CLOSE_OR_FAILURE = 3;

    private InterstitialState() {
    }
}
