/*
 * Glide module that asks Glide to prefer 32-bit ARGB_8888 bitmaps when decoding images and
 * registers no extra components.
 */
package com.bradavik.straykids.bayam;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(android.content.Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {
    }
}
