// Stand-in for the Flurry analytics SDK's obfuscated session listener (com.flurry.android.b).
package com.flurry.android;

public interface b {
    /** Called when a session starts. */
    void a();
}
