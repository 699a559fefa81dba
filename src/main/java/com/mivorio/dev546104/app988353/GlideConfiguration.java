package com.mivorio.dev546104.app988353;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
  @Override
  public final void a(final GlideBuilder builder) {
    // Prefers 32-bit ARGB decoding, keeping alpha and full colour depth at more memory per pixel.
    builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
  }
}
