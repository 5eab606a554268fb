/*
 * Opens store listings for fixed app packages and checks for an active network, working through
 * the Context given at construction. selectAppPackage tries the market scheme first and falls back
 * to the web store page when no app handles it.
 */
package com.zalbetra.resizer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

public class AdScreen {

    Context context;

    public AdScreen(Context context) {
        this.context = context;
    }

    /**
     * True when any network is active; it does not test whether that network reaches the internet.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Index 0 and 1 each pick a fixed package; any other index does nothing.
     */
    public void openPlayStore(int index) {
        switch(index){
            case 0:
                selectAppPackage("com.quiz.quizmania");
                break;
            case 1:
                selectAppPackage("com.techamongus.photocollage");
                break;
        }
    }

    public  void selectAppPackage(String packagename) {

        Uri uri = Uri.parse("market://details?id="+packagename);

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // NO_HISTORY drops the store screen from the back stack once it is left; the other two
        // flags open it as its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no market app installed, fall back to the web store page
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="+packagename)));
        }
    }
}
