/*
 * A Glide module that leaves registerComponents empty and acts only in applyOptions.
 */
package com.mivorio.dev349673.app607991;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide configuration that prefers 32-bit ARGB_8888 decoding.
 */
public class GlideConfiguration implements GlideModule {

    @Override
    public void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {
    }

    @Override
    public final void applyOptions(android.content.Context context, GlideBuilder builder) {
        // "Prefer" makes this a preference, not a guarantee. ARGB_8888 uses four bytes per pixel.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }
}
