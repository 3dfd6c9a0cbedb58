// Stand-in for Glide's obfuscated module interface (com.bumptech.glide.d.a, the real
// com.bumptech.glide.module.GlideModule without its Context parameters).
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    /** Applies options to the builder. */
    void a(f_2 builder);
}
