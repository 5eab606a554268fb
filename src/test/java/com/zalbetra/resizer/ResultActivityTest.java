/*
 * Checks ResultActivity as it is opened from a resizer on a 400x300 photo. The tests cover its
 * label, the temporary JPEG it writes, saving to the app folder with a media scan, sharing through
 * the app's file provider, failure when the folder can't be made, closing when restored without an
 * image, both back paths, and the promo and ad views. Every screen comes from Screens, so each
 * test walks picker, resizer and save in that order and inherits the statics those screens set.
 * Files go under external storage in a Resizer folder, and the temporary image goes in its .temp
 * subfolder.
 */
package com.zalbetra.resizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    /**
     * The folder saved images go to; the temporary JPEG sits in its .temp child.
     */
    private static File appFolder() {
        return new File(Environment.getExternalStorageDirectory(), "Resizer");
    }

    /**
     * Builds a fresh picker, resizer and result on each call, so a test that calls it twice gets
     * two separate result screens.
     */
    private static ResultActivity result() throws Exception {
        return Screens.result(Screens.resizer(400, 300));
    }

    @Test
    public void resultLabelAndTempJpeg() throws Exception {
        ResultActivity result = result();
        // With no resizing and quality 100, the label reports the bitmap's raw size, 468.0 KB, as
        // the resizer's original label does.
        assertEquals("Resize(400x300) :468.0 KB(100%)", ((TextView) result.findViewById(R.id.resulttext)).getText().toString());
        // localPath must end with a separator, because it is joined to the bare filename by plain
        // concatenation.
        File temp = new File(result.localPath + result.filename);
        assertEquals(new File(appFolder(), ".temp"), temp.getParentFile());
        BitmapFactory.Options options = new BitmapFactory.Options();
        BitmapFactory.decodeFile(temp.getPath(), options);
        // Decoding fills in options, so outMimeType shows the file was written as JPEG although
        // the picked photo was PNG; the width shows it was not scaled.
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(400, options.outWidth);
    }

    @Test
    public void saveWritesJpegOnceAndTellsTheGallery() throws Exception {
        ResultActivity result = result();
        // Save writes into the app folder itself, not into .temp, under a .jpeg name.
        result.findViewById(R.id.resultsave).performClick();

        File[] saved = appFolder().listFiles((dir, name) -> name.endsWith(".jpeg"));
        assertEquals(1, saved.length);
        Bitmap image = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(300, image.getHeight());
        // The first broadcast asks the media scanner to index the saved file by its file Uri, so
        // the gallery can list it.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
        assertEquals("Image saved to " + saved[0].getAbsolutePath(), ShadowToast.getTextOfLatestToast());

        // A second save is refused with a toast and writes no second file, because the screen
        // remembers that it has already saved.
        result.findViewById(R.id.resultsave).performClick();
        assertEquals("Image is Already Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(1, appFolder().listFiles((dir, name) -> name.endsWith(".jpeg")).length);
    }

    @Test
    public void shareSavesThenSendsProviderUri() throws Exception {
        ResultActivity result = result();
        // Share saves first, which sets isSave, then wraps an ACTION_SEND in a chooser.
        result.findViewById(R.id.share).performClick();

        assertTrue(result.isSave);
        Intent chooser = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content Uri under the app's provider authority, not a file Uri, and its
        // path ends with the saved file's name.
        assertEquals("content", stream.getScheme());
        assertEquals("com.zalbetra.resizer.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith(result.file.getName()));
    }

    @Test
    public void failedSaveSaysSoAndSharesNothing() throws Exception {
        // the storage has a plain file where the app folder should be, so no image can be written
        assertTrue(appFolder().createNewFile());
        ResultActivity result = result();
        // With a file blocking the folder, the save inside share fails: isSave stays false, a
        // toast says so and no chooser is started.
        result.findViewById(R.id.share).performClick();

        assertFalse(result.isSave);
        assertEquals("Image is not saved", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(result).getNextStartedActivity());
    }

    @Test
    public void restoredAfterProcessDeathWithoutImageCloses() {
        // a new process has none of the statics that the picker and the resizer set; Android
        // starts and resumes no activity that finished in onCreate
        PhotoPicker.photo = null;
        ResizerActivity.tempBitmap = null;
        // With both statics null, each activity finishes from onCreate when it is given a
        // saved-state Bundle.
        assertTrue(Robolectric.buildActivity(ResultActivity.class).create(new Bundle()).get().isFinishing());
        assertTrue(Robolectric.buildActivity(ResizerActivity.class).create(new Bundle()).get().isFinishing());
    }

    @Test
    public void backButtonFinishesAndBackKeyDeletesTemp() throws Exception {
        ResultActivity result = result();
        result.findViewById(R.id.resultback).performClick();
        // The on-screen back button finishes the screen.
        assertTrue(result.isFinishing());

        // A second result screen writes its own temporary file; the back key then finishes the
        // screen and deletes that file.
        result = result();
        File temp = new File(result.localPath + result.filename);
        assertTrue(temp.exists());
        result.onBackPressed();
        assertTrue(result.isFinishing());
        assertFalse(temp.exists());
    }

    @Test
    public void gameImageFadesInAndOpensCustomTab() throws Exception {
        // Only create() runs here, so the fade-in animation found on the view was set up during
        // onCreate.
        ResultActivity result = Screens.opening(Screens.resizer(400, 300)).create().get();
        View game = result.findViewById(R.id.game_result);
        assertTrue(game.getAnimation() instanceof AlphaAnimation);

        // Tapping the game image opens the page in a custom tab: an ACTION_VIEW intent pinned to
        // one browser package, with the toolbar tinted in the app's colorPrimary.
        game.performClick();
        Intent tab = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("games.gamezop.com", tab.getData().getHost());
        assertEquals("com.android.chrome", tab.getPackage());
        assertEquals(ContextCompat.getColor(result, R.color.colorPrimary), tab.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));
    }

    @Test
    public void promoRowWithNetworkOpensStorePages() throws Exception {
        ResultActivity result = result();
        // The promo row shows while an active network is reported, which is what Robolectric
        // reports unless told otherwise.
        assertEquals(View.VISIBLE, result.findViewById(R.id.appAdLayout).getVisibility());

        result.findViewById(R.id.photoeditor).performClick();
        assertEquals(Uri.parse("market://details?id=com.quiz.quizmania"), shadowOf(result).getNextStartedActivity().getData());
        result.findViewById(R.id.selfie).performClick();
        assertEquals(Uri.parse("market://details?id=com.techamongus.photocollage"), shadowOf(result).getNextStartedActivity().getData());
    }

    @Test
    public void promoHiddenOfflineAndFallsBackToWebPage() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network the promo row is GONE.
        shadowOf(cm).setActiveNetworkInfo(null);
        ResultActivity result = result();
        assertEquals(View.GONE, result.findViewById(R.id.appAdLayout).getVisibility());

        // no store app answers market://, a browser answers the web page
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.quiz.quizmania"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        result.findViewById(R.id.photoeditor).performClick();
        assertEquals(web.getData(), shadowOf(result).getNextStartedActivity().getData());
    }

    @Test
    public void adOverlayShowsWhileLoadingAndHidesOnFailure() throws Exception {
        ResultActivity result = Screens.opening(Screens.resizer(400, 300)).create().get();
        View overlay = result.findViewById(R.id.watch_ad);
        // Right after onCreate the watch_ad overlay is visible while the interstitial loads.
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // Idling runs the onAdFailedToLoad callback that InterstitialAd.loadAd posted to the main
        // looper, and that callback hides the overlay.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, overlay.getVisibility());
    }
}
