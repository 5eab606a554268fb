/*
 * Shows the splash layout for three seconds, then opens PhotoPicker and finishes, so back does not
 * return here.
 */
package com.zalbetra.resizer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;

public class SplashScreen extends Activity {

    CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        // The interval equals the total time, so onTick does no useful work and only onFinish
        // matters.
        timer = new CountDownTimer(3000, 3000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                Intent intent = new Intent(SplashScreen.this,PhotoPicker.class);
                startActivity(intent);
                finish();
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash left or rotated within the three seconds must not open the picker.
        timer.cancel();
    }
}
