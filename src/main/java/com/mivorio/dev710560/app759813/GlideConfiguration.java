package com.mivorio.dev710560.app759813;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // PREFER_ARGB_8888 requests four bytes per pixel rather than a lower-memory format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
