/*
 * Implements a() from b by passing a package_name pair to a.a, then an app_launch map carrying the
 * same package name.
 */
package com.mivorio.dev710560.app759813;

import com.flurry.android.a;
import com.flurry.android.b;

import java.util.HashMap;
import java.util.Map;

final class AnalyticsLaunchCallback
  implements b
{
  @Override
  public final void a()
  {
    a.a("package_name", "com.mivorio.dev710560.app759813");
    Map<String, String> eventParams = new HashMap<>();
    eventParams.put("package_name", "com.mivorio.dev710560.app759813");
    a.a("app_launch", eventParams);
  }
}
