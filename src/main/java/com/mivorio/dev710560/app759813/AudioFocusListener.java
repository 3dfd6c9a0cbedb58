package com.mivorio.dev710560.app759813;

/** Told by AudioFocusHelper when audio focus is gained or lost. */
public interface AudioFocusListener {
    void onFocusGained();

    /** canDuck is true when playback may go on at a lower volume. */
    void onFocusLoss(boolean canDuck);
}
