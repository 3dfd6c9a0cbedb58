/*
 * Contract for a named store of CacheItem entries keyed by string, with setters for ints, strings,
 * booleans and CacheItem.CacheState values, lookups for an entry's presence, staleness, state,
 * text, file name and URL, and listeners registered through addListener.
 */
package com.mivorio.dev710560.app759813;

public abstract interface CacheStore
{
  public abstract String getName();

  public abstract void addListener(Listener listener);

  public abstract CacheItem getItem(String key);

  public abstract void putInt(String key, int value);

  public abstract void putIntTyped(String key, int value, CacheItem.CacheState type);

  public abstract void putTyped(String key, CacheItem.CacheState type);

  public abstract void putString(String key, String value);

  public abstract void putBoolean(String key, boolean value);

  public abstract boolean contains(String key);

  public abstract boolean isStale(String key);

  public abstract CacheItem.CacheState getType(String key);

  public abstract String getText(String key);

  public abstract String getFileName(String key);

  public abstract String getUrl(String key);

  /**
   * Callback type accepted by addListener, receiving an entry name together with a CacheState.
   */
  public static abstract interface Listener
  {
    public abstract void onItemChanged(String name, CacheItem.CacheState type);
  }
}
