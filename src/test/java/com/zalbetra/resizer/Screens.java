package com.zalbetra.resizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Walks the app's screens the way a user does, from the picker on. */
final class Screens {

    /** A real PNG photo of the given size, as the gallery would hand it over. */
    static Uri photo(int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Opens PhotoPicker, taps its button and answers the gallery request with a result. */
    static PhotoPicker pick(int resultCode, Intent data) {
        PhotoPicker picker = Robolectric.buildActivity(PhotoPicker.class).setup().get();
        picker.findViewById(R.id.pick).performClick();
        Intent gallery = shadowOf(picker).getNextStartedActivity();
        shadowOf(picker).receiveResult(gallery, resultCode, data);
        return picker;
    }

    /** The resizer screen as PhotoPicker opens it for a picked photo of the given size. */
    static ResizerActivity resizer(int width, int height) throws IOException {
        // A fresh start of the app begins at full quality.
        ResizerActivity.qualityValue = 100;
        PhotoPicker picker = pick(Activity.RESULT_OK, new Intent().setData(photo(width, height)));
        return Robolectric.buildActivity(ResizerActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
    }

    /** The result screen as the resizer's save button opens it, not yet created. */
    static ActivityController<ResultActivity> opening(ResizerActivity resizer) {
        resizer.findViewById(R.id.save).performClick();
        return Robolectric.buildActivity(ResultActivity.class, shadowOf(resizer).getNextStartedActivity());
    }

    static ResultActivity result(ResizerActivity resizer) {
        return opening(resizer).setup().get();
    }

    /** Taps a dialog button; the dialog runs its listener from a posted message. */
    static void tap(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
