package com.mivorio.dev516013.app667950;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide configuration class
 * <p/>
 * Uses applyOptions(Context context, GlideBuilder builder) to change default image decoding options.
 */

public class GlideConfiguration implements GlideModule {
    /**
     * Apply options.
     *
     * @param builder the options builder
     */
    @Override
    public final void applyOptions(android.content.Context context, GlideBuilder builder) {
        // prefer ARGB_8888 decoding
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {
    }
}
