package com.zalbetra.resizer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lets the user pick a photo from the gallery. photo and imageUri are static so ResizerActivity
 * can read the picked image without passing it in an Intent.
 */
public class PhotoPicker extends AppCompatActivity {

    static final int PICK_IMAGE = 1;
    static Bitmap photo;
    static Uri imageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_picker);

        findViewById(R.id.pick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_IMAGE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick comes back without RESULT_OK and opens nothing.
        if (resultCode == RESULT_OK && requestCode == PICK_IMAGE) {
            try {
                imageUri = data.getData();
                InputStream in = getContentResolver().openInputStream(imageUri);
                photo = BitmapFactory.decodeStream(in);
                in.close();
                startActivity(new Intent(PhotoPicker.this, ResizerActivity.class));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
