package com.mivorio.dev230101.app308462;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 *	Configuration options for Glide.
 */
public class GlideConfiguration implements a
{
	@Override
	public final void a(f_2 builder)
	{
		// Sets the builder's g to PREFER_ARGB_8888 and leaves everything else unchanged.
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	} // a
} // GlideConfiguration
