/*
 * Keeps one Singleton in Holder.instance, created when Holder is first initialized.
 */
package com.mivorio.dev710560.app759813;

public final class Singleton
{
  private Singleton() {}

  Singleton(byte b)
  {
    this();
  }

  static final class Holder
  {
    public static final Singleton instance = new Singleton((byte) 0);
  }
}
