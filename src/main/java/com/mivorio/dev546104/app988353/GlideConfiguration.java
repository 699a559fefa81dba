/*
 * A Glide module that makes Glide prefer 32-bit ARGB_8888 bitmaps when it decodes images.
 */
package com.mivorio.dev546104.app988353;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
  @Override
  public final void applyOptions(final Context context, final GlideBuilder builder) {
    builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
  }

  @Override
  public void registerComponents(final Context context, final Glide glide) {
  }
}
