/*
 * Covers the first two screens. SplashScreen starts PhotoPicker after a three-second delay on the
 * main looper. PhotoPicker asks for any image, decodes the pick into its statics and starts
 * ResizerActivity. The tests advance the main looper's clock in chosen steps with idleFor, so the
 * delay can be checked just before and at its end.
 */
package com.zalbetra.resizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashAndPickerTest {

    @Test
    public void splashOpensPhotoPickerAfterThreeSeconds() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertTrue(shadowOf(splash).getContentView().isShown());

        // At 2900 ms nothing has started and the splash is still open. 100 ms more reaches 3000
        // ms, when it starts PhotoPicker and finishes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(PhotoPicker.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashLeftOrRotatedOpensPickerOnlyOnce() {
        // Three splash instances are created: this one is left with back and torn down, and the
        // next is recreated as a rotation does, which destroys its first instance.
        ActivityController<SplashScreen> left = Robolectric.buildActivity(SplashScreen.class).setup();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        ActivityController<SplashScreen> rotated = Robolectric.buildActivity(SplashScreen.class).setup().recreate();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(PhotoPicker.class.getName(), shadowOf(rotated.get()).getNextStartedActivity().getComponent().getClassName());
        // After 3 s the recreated instance has started PhotoPicker exactly once: the second
        // getNextStartedActivity finds nothing more.
        assertNull(shadowOf(rotated.get()).getNextStartedActivity());
    }

    @Test
    public void pickedImageSetsPhotoAndOpensResizer() throws Exception {
        // Screens.photo writes a real PNG, so PhotoPicker decodes actual pixels through the
        // content resolver, here from a file Uri.
        Uri picked = Screens.photo(400, 300);
        PhotoPicker picker = Screens.pick(Activity.RESULT_OK, new Intent().setData(picked));

        // The picked Uri and the decoded bitmap stay in PhotoPicker's statics for ResizerActivity,
        // which is started next.
        assertEquals(picked, PhotoPicker.imageUri);
        assertEquals(400, PhotoPicker.photo.getWidth());
        assertEquals(300, PhotoPicker.photo.getHeight());
        assertEquals(ResizerActivity.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void galleryAsksForAnImageAndCancelledPickOpensNothing() {
        PhotoPicker picker = Robolectric.buildActivity(PhotoPicker.class).setup().get();
        picker.findViewById(R.id.pick).performClick();
        assertEquals("image/*", shadowOf(picker).getNextStartedActivity().getType());

        // resultCode is checked before data is read, so a cancel with null data throws nothing and
        // starts no ResizerActivity.
        picker = Screens.pick(Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(picker).getNextStartedActivity());
    }
}
