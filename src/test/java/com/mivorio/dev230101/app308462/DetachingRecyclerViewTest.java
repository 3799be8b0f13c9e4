/*
 * Checks that DetachingRecyclerView drops its adapter once it leaves the window. The check is made
 * for both of its constructors: the plain one, and one given an attribute set that names a
 * LinearLayoutManager. Each view gets a three-item adapter and is added to the activity's content
 * view. The test confirms it is attached and holds the adapter, then removes it and expects a null
 * adapter.
 */
package com.mivorio.dev230101.app308462;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {
    @Test
    public void detachingFromTheWindowDropsTheAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The second view takes its layout manager from XML attributes, so the attribute-set
        // constructor path is also covered.
        RecyclerView[] views = {new DetachingRecyclerView(activity), new DetachingRecyclerView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.layoutManager,
                        "android.support.v7.widget.LinearLayoutManager").build())};
        FrameLayout parent = activity.findViewById(android.R.id.content);
        for (RecyclerView view : views) {
            view.setAdapter(new RecyclerView.Adapter<ViewHolder>() {
                @Override
                public ViewHolder onCreateViewHolder(ViewGroup group, int type) {
                    return new ViewHolder(new View(group.getContext())) {};
                }

                @Override
                public void onBindViewHolder(ViewHolder holder, int position) {
                }

                @Override
                public int getItemCount() {
                    return 3;
                }
            });
            parent.addView(view);
            Assert.assertTrue(view.isAttachedToWindow());
            Assert.assertNotNull(view.getAdapter());
            // Removing the view from its parent detaches it from the window, which is what must
            // clear the adapter.
            parent.removeView(view);
            Assert.assertNull(view.getAdapter());
        }
    }
}
