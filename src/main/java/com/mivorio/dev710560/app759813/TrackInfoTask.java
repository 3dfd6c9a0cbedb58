package com.mivorio.dev710560.app759813;

/**
 * A running track info lookup, as the screens keep it so that cancelling the "getting track info"
 * dialog can stop it. AsyncTask's own cancel(boolean) implements it.
 */
public interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
