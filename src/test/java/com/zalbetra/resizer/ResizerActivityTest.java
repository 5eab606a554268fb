/*
 * Drives ResizerActivity through Robolectric as a user would, starting every test from a photo
 * picked through Screens.resizer, and checks the size labels, the quality bar, the preset and
 * custom size dialogs, cropping through uCrop, the exit dialog and the hand-off to ResultActivity.
 * The screens share state through statics (PhotoPicker.photo, ResizerActivity.tempBitmap,
 * ResizerActivity.qualityValue), so each test calls Screens.resizer first, which resets
 * qualityValue to 100 and sets photo afresh. Assertions read tempBitmap for the working image.
 * Dialogs and uCrop answer through the main looper, so tests idle it through Screens.dialog,
 * Screens.tap or waitFor before they read results.
 */
package com.zalbetra.resizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.view.UCropView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ResizerActivityTest {

    /**
     * Reads a TextView's text as a String; a NullPointerException follows if the layout has no
     * view with that id, and a ClassCastException if the view is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void originalSizeLabelInKbOrMb() throws Exception {
        ResizerActivity resizer = Screens.resizer(400, 300);
        Bitmap shown = ((BitmapDrawable) ((ImageView) resizer.findViewById(R.id.preview)).getDrawable()).getBitmap();
        // assertSame rather than assertEquals: the preview must show the very Bitmap object that
        // PhotoPicker decoded.
        assertSame(PhotoPicker.photo, shown);
        // 400 x 300 x 4 bytes = 468.75 KB, cut to whole KB
        assertEquals("Orginal Size (400x300) :468.0 KB(100%)", text(resizer, R.id.original));

        // 1024 x 768 x 4 bytes = 3072 KB = 3 MB
        assertEquals("Orginal Size (1024x768) :3.0 MB(100%)", text(Screens.resizer(1024, 768), R.id.original));
    }

    @Test
    public void qualityBarSetsQualityAndLabel() throws Exception {
        ResizerActivity resizer = Screens.resizer(400, 300);
        SeekBar bar = (SeekBar) resizer.findViewById(R.id.quality);
        long now = SystemClock.uptimeMillis();
        float x = bar.getWidth() / 3f, y = bar.getHeight() / 2f;
        // A down and an up at one point, a third of the way along the bar, go through the
        // SeekBar's own touch handling as a user's tap does.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));

        // This only proves the tap moved the thumb off 100; the exact value depends on the bar's
        // measured width, so the next asserts compare against getProgress instead of a fixed
        // number.
        assertTrue(bar.getProgress() < 100);
        assertEquals(bar.getProgress(), ResizerActivity.qualityValue);
        // The size part stays 400x300 while the percentage echoes the bar, and the changed quality
        // relabels the save button as Done.
        assertEquals("Resize (400x300) ,Quality :(" + bar.getProgress() + "%)", text(resizer, R.id.result));
        assertEquals("Done", text(resizer, R.id.save));
    }

    @Test
    public void presetScalesByRatio() throws Exception {
        ResizerActivity resizer = Screens.resizer(400, 300);
        // The compress button opens a list dialog; Screens.dialog idles the main looper first, so
        // the dialog that the click posted is showing when it is read.
        resizer.findViewById(R.id.compress).performClick();
        AlertDialog dialog = Screens.dialog();
        ListView list = dialog.getListView();

        // The thirteen fixed sizes sit at indexes 0 to 12, and Custom is last at index 13.
        assertEquals(14, list.getAdapter().getCount());
        assertEquals("3264X2448", list.getAdapter().getItem(0));
        assertEquals("320X240", list.getAdapter().getItem(12));
        assertEquals("Custom", list.getAdapter().getItem(13));

        // Picking 320X240 on a 400x300 photo keeps the same 4:3 shape, so the result is exactly
        // 320x240. Quality stays at the 100 that Screens.resizer set.
        list.performItemClick(null, 12, 12);
        assertEquals(320, ResizerActivity.tempBitmap.getWidth());
        assertEquals(240, ResizerActivity.tempBitmap.getHeight());
        assertEquals("Resize (320x240) ,Quality :(100%)", text(resizer, R.id.result));
        assertEquals("Done", text(resizer, R.id.save));
    }

    /**
     * Picks Custom (index 13) in the size dialog, fills the second dialog's width and height
     * fields and confirms. Both dialogs are found as ShadowDialog's latest one, so the Custom
     * click has to open the second dialog before it is read; Screens.tap idles the looper, so the
     * positive listener has run on return.
     */
    private static void custom(ResizerActivity resizer, String width, String height) {
        resizer.findViewById(R.id.compress).performClick();
        Screens.dialog().getListView().performItemClick(null, 13, 13);
        AlertDialog dialog = Screens.dialog();
        ((EditText) dialog.findViewById(R.id.width)).setText(width);
        ((EditText) dialog.findViewById(R.id.height)).setText(height);
        Screens.tap(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void customSizeWidthWinsHeightFollowsEmptyKeepsLast() throws Exception {
        ResizerActivity resizer = Screens.resizer(400, 300);

        // The width wins when both fields are given: 200 on a 400x300 photo gives a height of 200
        // x 300 / 400 = 150, and the typed 999 is ignored.
        custom(resizer, "200", "999");
        assertEquals("Resize (200x150) ,Quality :(100%)", text(resizer, R.id.result));
        assertEquals(200, ResizerActivity.tempBitmap.getWidth());
        assertEquals(150, ResizerActivity.tempBitmap.getHeight());

        // With the width empty the height drives: 60 x 400 / 300 = 80, so the result is 80x60.
        custom(resizer, "", "60");
        assertEquals("Resize (80x60) ,Quality :(100%)", text(resizer, R.id.result));

        // Both fields empty leave the previous 80x60 in place instead of going back to 400x300.
        custom(resizer, "", "");
        assertEquals("Resize (80x60) ,Quality :(100%)", text(resizer, R.id.result));
        assertEquals(80, ResizerActivity.tempBitmap.getWidth());
    }

    @Test
    public void cropThroughUCropReplacesImageRatioAndLabel() throws Exception {
        ResizerActivity resizer = Screens.resizer(400, 300);
        resizer.findViewById(R.id.crop_resize).performClick();
        ShadowActivity.IntentForResult request = shadowOf(resizer).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, request.requestCode);
        // EXTRA_INPUT_URI is a file Uri, so getPath is the path on disk; a decoded width of 400
        // shows the resizer wrote the current image out for uCrop before starting it.
        File temp = new File(request.intent.<Uri>getParcelableExtra(UCrop.EXTRA_INPUT_URI).getPath());
        assertEquals(400, BitmapFactory.decodeFile(temp.getPath()).getWidth());

        // Runs the real UCropActivity with the same intent the resizer sent, so the request is
        // checked as uCrop itself parses it.
        final UCropActivity crop = Robolectric.buildActivity(UCropActivity.class, request.intent).setup().get();
        final UCropView view = (UCropView) crop.findViewById(com.yalantis.ucrop.R.id.ucrop);
        // The crop view gets its drawable only after uCrop has decoded the input off the main
        // thread.
        waitFor(() -> view.getCropImageView().getDrawable() != null);
        // the user picks the first aspect ratio tab, 1:1, then taps crop
        ((ViewGroup) crop.findViewById(com.yalantis.ucrop.R.id.layout_aspect_ratio)).getChildAt(0).performClick();
        // This has the same effect as tapping the toolbar's crop item. uCrop then saves the crop
        // in the background and finishes afterwards, hence the second wait.
        crop.onOptionsItemSelected(new RoboMenuItem(com.yalantis.ucrop.R.id.menu_crop));
        waitFor(crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());

        // Hands uCrop's result code and intent back to the resizer, as Android would deliver them
        // to onActivityResult.
        shadowOf(resizer).receiveResult(request.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        Bitmap cropped = ResizerActivity.tempBitmap;
        assertEquals(cropped.getWidth(), cropped.getHeight());
        // The ratio follows the new shape: a square gives exactly 1.
        assertEquals(1f, resizer.ratio, 0f);
        assertEquals("Resize (" + cropped.getWidth() + "x" + cropped.getWidth() + ") ,Quality :(100%)", text(resizer, R.id.result));
    }

    /** uCrop loads and crops on a background thread, then answers on the main one. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 250 times, 20 ms apart (about 5 s). Each round idles the main looper so that
        // answers posted from uCrop's background work get delivered; the final assert fails the
        // test if the condition never came true.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void cropErrorKeepsImage() throws Exception {
        ResizerActivity resizer = Screens.resizer(400, 300);
        Bitmap before = ResizerActivity.tempBitmap;
        resizer.findViewById(R.id.crop_resize).performClick();
        ShadowActivity.IntentForResult request = shadowOf(resizer).getNextStartedActivityForResult();
        // Answers the crop request with UCrop.RESULT_ERROR and an error extra without running
        // uCrop at all.
        shadowOf(resizer).receiveResult(request.intent, UCrop.RESULT_ERROR,
                new Intent().putExtra(UCrop.EXTRA_ERROR, new IllegalStateException("crop failed")));
        // On error the resizer keeps the very same Bitmap object and stays open.
        assertSame(before, ResizerActivity.tempBitmap);
        assertFalse(resizer.isFinishing());
    }

    @Test
    public void exitDialogYesFinishesNoStays() throws Exception {
        ResizerActivity resizer = Screens.resizer(400, 300);
        resizer.findViewById(R.id.back).performClick();
        AlertDialog dialog = Screens.dialog();
        // No dismisses the exit dialog and leaves the activity running.
        Screens.tap(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(resizer.isFinishing());

        // The back key asks as well; a fresh Screens.dialog call fetches the newest dialog before
        // Yes is tapped, which finishes the activity.
        resizer.onBackPressed();
        Screens.tap(Screens.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(resizer.isFinishing());
    }

    @Test
    public void saveOpensResultWithImageAndQuality() throws Exception {
        ResizerActivity resizer = Screens.resizer(400, 300);
        ((SeekBar) resizer.findViewById(R.id.quality)).setProgress(40);
        // Screens.result taps save and builds ResultActivity from the intent the resizer started,
        // so a quality set from code still arrives there as 40.
        ResultActivity result = Screens.result(resizer);
        // The result screen shows the resizer's tempBitmap object itself.
        assertSame(ResizerActivity.tempBitmap, ((BitmapDrawable) ((ImageView) result.findViewById(R.id.resultimage)).getDrawable()).getBitmap());
        assertEquals(40, result.qualityValue);
        // The label only has to contain (40%); its size part is checked in ResultActivityTest.
        assertNotEquals(-1, text(result, R.id.resulttext).indexOf("(40%)"));
    }
}
