/*
 * Checks that Glide decodes a JPEG to an ARGB_8888 bitmap. The JPEG is made from an RGB_565
 * bitmap, which has no alpha channel. A RequestManager is built directly on the application, with
 * a lifecycle that starts at once and an empty set of child request managers. It loads the bytes
 * into a 16 by 16 target. The main looper is then pumped until the bitmap arrives or 20 seconds
 * pass.
 */
package com.mivorio.dev230101.app308462;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideDecodesAnOpaqueJpegAsArgb8888() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(16, 16, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Bitmap[] loaded = new Bitmap[1];
        // What Glide.with(application) gives; with() needs the support library to compile.
        new RequestManager(RuntimeEnvironment.getApplication(), listener -> listener.onStart(), Collections::emptySet)
                .load(jpeg.toByteArray()).asBitmap().into(new SimpleTarget<Bitmap>(16, 16) {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                        loaded[0] = bitmap;
                    }
                });
        // Glide hands the decoded bitmap over on the main thread, so that looper has to be run
        // repeatedly until onResourceReady fires.
        long deadline = System.currentTimeMillis() + 20000;
        while (loaded[0] == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Assert.assertNotNull("not loaded", loaded[0]);
        // The source is opaque, yet the expected config is ARGB_8888.
        Assert.assertEquals(Bitmap.Config.ARGB_8888, loaded[0].getConfig());
    }
}
