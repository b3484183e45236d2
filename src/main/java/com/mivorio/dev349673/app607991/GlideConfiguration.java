package com.mivorio.dev349673.app607991;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide configuration that prefers 32-bit ARGB_8888 decoding.
 */
public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // PREFER_ARGB_8888 is a preference, and decoding is not guaranteed to use that format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
