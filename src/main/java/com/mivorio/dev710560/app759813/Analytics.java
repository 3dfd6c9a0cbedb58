/*
 * Builds event parameter maps tagged with the package name and hands them to static methods of a,
 * but only while a.a() returns true; isEnabled performs that check and each other method here
 * calls it first.
 */
package com.mivorio.dev710560.app759813;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class Analytics
{
  public static void trackPageView(String activityType)
  {
    if (isEnabled())
    {
      Map<String, String> params = new HashMap<>();
      params.put("package_name", "com.mivorio.dev710560.app759813");
      // A null or empty activity type is left out, so the map then holds only package_name.
      if ((activityType != null) && (!activityType.equals(""))) {
        params.put("activity_type", activityType);
      }
      a.a("page_view", params);
    }
  }

  public static boolean isEnabled()
  {
    return a.a();
  }

  public static void endSession() { if (isEnabled())
      a.b();  } 
  public static void trackBannerAd() { if (isEnabled()) {
      Map<String, String> params = new HashMap<>();
      params.put("package_name", "com.mivorio.dev710560.app759813");
      a.a("banner_ad", params);
    }
  }
}
