package com.mivorio.dev516013.app667950;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide configuration class
 * <p/>
 * Uses applyOptions(GlideBuilder builder) to change default image decoding options.
 */

public class GlideConfiguration implements GlideModule {
    /**
     * Apply options.
     *
     * @param builder the options builder
     */
    @Override
    public final void applyOptions(GlideBuilder builder) {
        // prefer ARGB_8888 decoding
        builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
