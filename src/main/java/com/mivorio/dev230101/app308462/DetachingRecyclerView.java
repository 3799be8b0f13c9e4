package com.mivorio.dev230101.app308462;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 *	A RecyclerView that clears its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView(Context context)
	{
		super(context);
	} // DetachingRecyclerView

	public DetachingRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	} // DetachingRecyclerView

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	} // DetachingRecyclerView

	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Passing true also recycles the current item views, so the adapter and its views are
		// released on detach; a reattached view stays empty until an adapter is set again.
		swapAdapter(null, true);
	} // onDetachedFromWindow
} // DetachingRecyclerView
