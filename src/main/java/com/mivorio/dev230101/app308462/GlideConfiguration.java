package com.mivorio.dev230101.app308462;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 *	Configuration options for Glide.
 */
public class GlideConfiguration implements GlideModule
{
	@Override
	public final void applyOptions(Context context, GlideBuilder builder)
	{
		// Sets the decode format to PREFER_ARGB_8888 and leaves everything else unchanged.
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	} // applyOptions

	@Override
	public void registerComponents(Context context, Glide glide)
	{
	} // registerComponents
} // GlideConfiguration
