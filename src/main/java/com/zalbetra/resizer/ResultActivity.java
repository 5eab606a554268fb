/*
 * Shows the final image from ResizerActivity's static fields, saves it as a JPEG in the app-named
 * folder on external storage, and shares the saved file. On each resume it writes a temp JPEG at
 * the chosen quality, deletes the previous one, and shows a size label; back and destroy remove
 * the temp file and try to remove its folder. The screen also loads an interstitial ad that shows
 * as soon as it arrives, and offers two store links and a games page. Each of those links posts a
 * counter request through a Volley queue that onDestroy stops.
 */
package com.zalbetra.resizer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

public class ResultActivity extends AppCompatActivity {

    /**
     * Set by saveBitmap; share hands it to the FileProvider, so a save has to come first.
     */
    File file = null;
    Bitmap tempBitmap;
    TextView textView;
    /**
     * Set once saveBitmap has finished writing; it keeps the same image from being saved twice.
     */
    boolean isSave = false;
    ImageView resultImage,selfie,photoEditor;
    /**
     * Picks one of three target packages in setPackage.
     */
    int action = 0;
    String filename;
    /**
     * Temp folder path; it stays null until the first saveTempFile, which lets onResume,
     * onBackPressed and onDestroy tell whether a temp file exists.
     */
    String localPath;
    int qualityValue;
    AdScreen adScreen;
    LinearLayout appAdLayout;
    private InterstitialAd mInterstitialAd;
    RelativeLayout adLoading;
    RequestQueue queue;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        queue = Volley.newRequestQueue(this);
        // Copied once at creation, so later seek bar changes in ResizerActivity reach this screen
        // only when it is opened again.
        qualityValue = ResizerActivity.qualityValue;
        tempBitmap = ResizerActivity.tempBitmap;
        // A process restarted on this screen has no image; the screen closes instead of crashing.
        if (tempBitmap == null) {
            finish();
            return;
        }
        textView = findViewById(R.id.resulttext);
        resultImage = findViewById(R.id.resultimage);
        resultImage.setImageBitmap(tempBitmap);

        findViewById(R.id.resultback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.resultsave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isSave) {
                    saveBitmap(tempBitmap);
                } else
                    Toast.makeText(ResultActivity.this, "Image is Already Saved", Toast.LENGTH_LONG).show();
            }
        });
        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An unsaved image is saved first, and sharing goes ahead only if that save
                // succeeded, because share needs the file field that the save sets.
                if (!isSave) {
                    saveBitmap(tempBitmap);
                    if (isSave)
                        share();
                }else
                    share();

            }
        });
        final ImageView gameResult = findViewById(R.id.game_result);
        gameResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPortal();
            }
        });
        Animation fade_in = AnimationUtils.loadAnimation(ResultActivity.this,R.anim.fade_in);
        gameResult.startAnimation(fade_in);

        adScreen = new AdScreen(ResultActivity.this);
        appAdLayout = findViewById(R.id.appAdLayout);
        selfie = findViewById(R.id.selfie);
        selfie.setOnClickListener(clicklistener);
        photoEditor = findViewById(R.id.photoeditor);
        photoEditor.setOnClickListener(clicklistener);
        // The store links are made visible only when a network is active; otherwise they are left
        // as they are.
        if(adScreen.isNetworkConnected())
            appAdLayout.setVisibility(View.VISIBLE);

        adLoading = findViewById(R.id.watch_ad);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_full_screen));
        requestNewInterstitial();
    }

    /**
     * Shows the loading overlay, starts the load and attaches the listener. The overlay is hidden
     * on load or on failure, and a loaded ad is shown at once.
     */
    private void requestNewInterstitial() {
        adLoading.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                adLoading.setVisibility(View.GONE);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adLoading.setVisibility(View.GONE);
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }
        });
    }

    /**
     * Each store link opens its listing through AdScreen and then posts the counter request.
     */
    View.OnClickListener clicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId())
            {
                case R.id.photoeditor:
                    adScreen.openPlayStore(0);
                    sendCounter();
                    break;
                case R.id.selfie:
                    adScreen.openPlayStore(1);
                    sendCounter();
                    break;
            }
        }
    };

    public void sendCounter(){
        // The screen's one request queue is used; the response is only logged and errors are
        // ignored.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://bit.ly/PLACEHOLDER_COUNTER_LINK", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Response",response);
            }
        },new Response.ErrorListener(){

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        queue.add(stringRequest);
    }

    /**
     * Writes the image as a JPEG at the copied quality under a millisecond-stamped name, then asks
     * the media scanner to index it. mkdir creates only the app folder, one level below the
     * storage root.
     */
    public void saveBitmap(Bitmap bitmap) {
        String folderpath = Environment.getExternalStorageDirectory().toString()+"/"+getResources().getString(R.string.app_name)+"/";
        File dir = new File(folderpath);
        if (!dir.exists()) {
            dir.mkdir();
        }
        String filename;
        try {
            filename = System.currentTimeMillis() + ".jpeg";
            file = new File(folderpath + filename);
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, qualityValue, out);
            out.flush();
            out.close();
            // make the saved image visible in the gallery
            Intent intent =  new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(file));
            sendBroadcast(intent);
            // isSave is set only after a full write, so a failed save can be retried.
            isSave = true;
            Toast.makeText(ResultActivity.this, "Image saved to "+file.getAbsolutePath(), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            // isSave stays false here, so the next save tap tries again with a new name.
            Toast.makeText(ResultActivity.this, "Image is not saved", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Writes a temp JPEG at the chosen quality and reads its length, but the label shows the
     * in-memory size, and the file length only goes to the log. The in-memory size is bytes
     * divided by 1024 with integer division: a 1024x768 image at four bytes per pixel gives 3072
     * KB, shown as 3 MB.
     */
    public void calculateSize(){
        File file = saveTempFile(tempBitmap);
        long size = file.length();
        DecimalFormat df = new DecimalFormat(".##");
        double kb = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            kb = tempBitmap.getRowBytes() * tempBitmap.getHeight() / 1024;
        } else {
            kb = tempBitmap.getByteCount() / 1024;
        }
        String s;
        if (kb > 1024) {
            double mb = kb / 1024;
            s = df.format(mb)+" MB";
        }
        else{
            s =  df.format(kb)+" KB";
        }
        textView.setText("Resize("+tempBitmap.getWidth()+"x"+tempBitmap.getHeight()+") :"+s+"("+qualityValue+"%)");
        Log.d("Tag","Size "+kb+" "+size);
    }

    /**
     * The name and path go into fields, so only the most recent temp file can be found and deleted
     * later.
     */
    public File saveTempFile(Bitmap photo) {

        filename = null;
        localPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+getResources().getString(R.string.app_name)+"/.temp/";
        File checkFile = new File(localPath);
        if(!checkFile.exists())
            checkFile.mkdirs();

        File file = null;
        try {
            filename =System.currentTimeMillis() + ".jpeg";
            file = new File(localPath + filename);
            FileOutputStream out = new FileOutputStream(file);
            photo.compress(Bitmap.CompressFormat.JPEG, qualityValue, out);
            out.flush();
            out.close();
        } catch (IOException e) {

        }
        return file;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume writes another temp file and deletes the one before; only the latest is kept.
        if (localPath != null)
            new File(localPath + filename).delete();
        calculateSize();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back also removes the current temp file; super finishes the activity first, but its
        // fields can still be read here.
        if(localPath != null){
            File file = new File(localPath+filename);
            if(file.exists())
                file.delete();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue ends dispatch of counter requests as the screen goes away.
        queue.stop();
        if (localPath != null)
            new File(localPath + filename).delete();
        // The temp folder is removed too, but File.delete removes a directory only when it is
        // empty, so it stays while other files remain, such as the ones ResizerActivity writes for
        // cropping.
        String folderpath = Environment.getExternalStorageDirectory().toString()+"/"+getResources().getString(R.string.app_name)+"/.temp//";
        File dir = new File(folderpath);
        if (dir.exists()) {
            dir.delete();
            }


    }

    public void share(){
        Intent intentForShare = new Intent(Intent.ACTION_SEND);
        intentForShare.setType("image/*");
        // The authority string must match the provider declared for the app; the saved file is
        // exposed as a content URI rather than a file URI.
        Uri imageUri = FileProvider.getUriForFile(this,"com.zalbetra.resizer.provider",file);
        intentForShare.putExtra(Intent.EXTRA_STREAM, imageUri);

        try {
            // The user picks the target from a chooser; the catch shows a toast if no activity can
            // take it.
            startActivity(Intent.createChooser(intentForShare, "Share Image Using"));
        }catch (ActivityNotFoundException e){
            Toast.makeText(this,"App is not install",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pins the intent to one of three fixed packages for action 0, 1 or 2; any other value leaves
     * it unpinned.
     */
    public void setPackage(Intent intent){
        switch(action){
            case 0:
                intent.setPackage("com.whatsapp");
                break;
            case 1:
                intent.setPackage("com.facebook.katana");
                break;
            case 2:
                intent.setPackage("com.instagram.android");
                break;
        }
    }

/**
 * Opens the games page in a custom tab pinned to one browser package, then posts a counter request
 * through the shared queue, with errors ignored.
 */
private void openPortal(){
    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
    builder.setToolbarColor(ContextCompat.getColor(ResultActivity.this,R.color.colorPrimary));
    CustomTabsIntent customTabsIntent = builder.build();
    customTabsIntent.intent.setPackage("com.android.chrome");
    customTabsIntent.launchUrl(ResultActivity.this, Uri.parse("https://games.gamezop.com/?id=YOUR_GAMEZOP_ID"));
    StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://bit.ly/PLACEHOLDER_PORTAL_LINK", new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Log.d("Response",response);
        }
    },new Response.ErrorListener(){

        @Override
        public void onErrorResponse(VolleyError error) {

        }
    });
    queue.add(stringRequest);
}

}
