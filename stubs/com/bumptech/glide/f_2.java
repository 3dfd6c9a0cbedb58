// Stand-in for Glide's obfuscated GlideBuilder (com.bumptech.glide.f_2), which no served package
// names: it holds the decode format that a module sets, for the real
// com.bumptech.glide.GlideBuilder.setDecodeFormat.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g;
}
