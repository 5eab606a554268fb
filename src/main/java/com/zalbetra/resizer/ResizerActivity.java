/*
 * Lets the user scale and crop the photo handed over by PhotoPicker and set an output quality
 * before moving on to ResultActivity. The working image lives in the static tempBitmap and the
 * quality in the static qualityValue, and ResultActivity reads both when it opens. orgBitmap stays
 * untouched and only feeds the original-size label. Sizes picked from the list or the custom
 * dialog go through resizeBitmap. Cropping writes tempBitmap to a temp file and hands it to UCrop,
 * and onActivityResult reloads the result and resets ratio to the cropped shape.
 */
package com.zalbetra.resizer;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

public class ResizerActivity extends AppCompatActivity {

    SeekBar quality;
    TextView original, result,save;
    /**
     * Shared with ResultActivity, which reads it on creation; it starts at 100 until the seek bar
     * moves.
     */
    static int qualityValue = 100;
    /**
     * Current working image; every resize and crop replaces it, and ResultActivity takes it as the
     * image to save.
     */
    static Bitmap tempBitmap;
    Bitmap orgBitmap;
    EditText editWidth, editHeight;
    TextView back;
    ImageView preview;
    double kb=0.0, mb=0.0;
    Uri uri = null;
    String size;
    int width,height,saveWidth,saveHeight;
    /**
     * Width divided by height, used to derive a height from a chosen width and back; for a
     * 4000x3000 photo it is 1.333, so a width of 1024 gives a height of 768.
     */
    float ratio;
    int initialList;
    /**
     * Candidate widths, largest first; the dialog rows are built from these in the same order, so
     * a row index maps to an entry here.
     */
    int[] sizeArray = {3264, 3072, 3032, 2560, 2240, 2048, 1600, 1536, 1280, 1024, 800, 640, 320};
    int screenHeight,screenWidth;
    ArrayAdapter<String> list;
    ProgressBar progressBar;
    InterstitialAd mInterstitialAd;
    RelativeLayout progressLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resizer);

        findViewById(R.id.crop_resize).setOnClickListener(clicklistener);
        save = findViewById(R.id.save);
        save.setOnClickListener(clicklistener);
        findViewById(R.id.back).setOnClickListener(clicklistener);
        findViewById(R.id.compress).setOnClickListener(clicklistener);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;

        // The photo comes through PhotoPicker's static field, not through the intent.
        orgBitmap = PhotoPicker.photo;
        // A process restarted on this screen has no photo; the screen closes back to the picker.
        if (orgBitmap == null) {
            finish();
            return;
        }
        // Starts from the unscaled photo; orgBitmap is kept for the original-size label while
        // tempBitmap is replaced by each resize or crop.
        tempBitmap = orgBitmap;
        quality = findViewById(R.id.quality);
        original = findViewById(R.id.original);
        result = findViewById(R.id.result);
        progressBar = findViewById(R.id.progress);
        progressLayout = findViewById(R.id.progress_layout);

        width = orgBitmap.getWidth();
        height = orgBitmap.getHeight();
        saveWidth = width;
        saveHeight = height;

        uri = PhotoPicker.imageUri;
        preview = findViewById(R.id.preview);
        preview.setImageBitmap(tempBitmap);
        ratio = (float) width/height;

        quality.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Updating on every progress change keeps the label in step while dragging; the
                // dimensions shown are those of the current tempBitmap.
                qualityValue = seekBar.getProgress();
                result.setText("Resize (" + tempBitmap.getWidth() + "x" + tempBitmap.getHeight() + ") ,Quality :(" + qualityValue + "%)");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The save button's label switches to Done once any edit starts; the back and
                // compress buttons do the same.
                save.setText("Done");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        calculateSize();
        Log.d("TAG", "Camera on Resume ");
    }

    /**
     * Reports the original photo's in-memory size, not its file size. Bytes are divided by 1024
     * with integer division, and the value is shown in MB with up to two decimals once it is above
     * 1024 KB. A 4000x3000 photo at four bytes per pixel is 48,000,000 bytes, which is 46875 KB
     * and is shown as 45.78 MB.
     */
    public void calculateSize() {
        DecimalFormat df = new DecimalFormat(".##");
        // getByteCount exists only from API 12, so older devices compute the same byte count as
        // row bytes times height.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            kb = orgBitmap.getRowBytes() * orgBitmap.getHeight() / 1024;
        } else {
            kb = orgBitmap.getByteCount() / 1024;
        }

        if (kb > 1024) {
            mb = kb / 1024;
            size = df.format(mb) + " MB";
        } else {
            size = df.format(kb) + " KB";
        }

        original.setText("Orginal Size (" + orgBitmap.getWidth() + "x" + orgBitmap.getHeight() + ") :" + size + "(100%)");
    }

    /**
     * Shows one row per sizeArray width with its ratio-derived height, then a Custom row that
     * opens customWidth. A fresh adapter is built on each call, so a ratio changed by a crop is
     * picked up.
     */
    public void resolutionDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(ResizerActivity.this, R.style.MyDialogTheme);
        builder.setTitle("Set Width x Height");

        list = new ArrayAdapter<>(this, R.layout.listview);
        setResolutionList();
        list.add("Custom");

        builder.setAdapter(list, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // the last entry is "Custom"
                if (list.getCount() - 1 == which) {
                    customWidth();
                        dialog.dismiss();
                } else {
                    // The row index plus initialList selects the width, and the height follows
                    // from ratio; for example, width 640 at ratio 1.5 gives 426 after the int
                    // cast.
                    saveWidth = sizeArray[which + initialList];
                    saveHeight = (int)(saveWidth/ratio);
                    // resizeBitmap works on the current tempBitmap, so picking 1024 and then 640
                    // scales the already reduced image again rather than the original.
                    resizeBitmap(saveWidth,saveHeight);
                    result.setText("Resize (" + saveWidth + "x" + saveHeight + ") ,Quality :(" + qualityValue + "%)");

                    dialog.dismiss();
                }
            }
        });

        builder.show();
    }


    /**
     * Scales tempBitmap to exactly newWidth x newHeight; the two factors are independent, so a size
     * off the ratio stretches the image. Filtering is on to smooth the result.
     */
    public void resizeBitmap(int newWidth,int newHeight){
        // These locals are the current bitmap's size and shadow the fields, so the scale is
        // relative to the last result: going from 2048 to 1024 gives 0.5.
        int width = tempBitmap.getWidth();
        int height = tempBitmap.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidth  = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        matrix.postScale(scaleWidth, scaleHeight);
        tempBitmap = Bitmap.createBitmap(tempBitmap,0,0,width,height,matrix,true);
    }

    /**
     * Each row reads width, X, then the truncated height; at ratio 1.5 the first row is 3264X2176.
     */
    public void setResolutionList() {
            for (int i = 0; i < sizeArray.length; i++) {
                list.add(sizeArray[i] + "X" + (int) (sizeArray[i] / ratio));
            }
        }

    /**
     * Every back action, including the on-screen back button, asks first; only Yes finishes the
     * screen.
     */
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ResizerActivity.this,R.style.MyDialogTheme);
        builder.setTitle("Exit");
        builder.setMessage("Do you want to exit");
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.show();
    }

    /**
     * editWidth and editHeight are reassigned on each call, so the Yes handler reads the boxes of
     * the dialog just shown.
     */
    public void customWidth() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(ResizerActivity.this, R.style.MyDialogTheme);
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.resolutiondialog, null);

        editWidth = v.findViewById(R.id.width);
        editHeight = v.findViewById(R.id.height);
        builder.setTitle("Set Custom Resolution");
        builder.setView(v);
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // A typed width wins, and the height is derived from ratio. A height is used only
                // when the width box is empty, and then width is height times ratio. With both
                // boxes empty, the previous saveWidth and saveHeight are kept, so Yes repeats the
                // last size.
                if (!editWidth.getText().toString().equals("")) {
                    saveWidth = Integer.parseInt(editWidth.getText().toString());
                    saveHeight = (int)(saveWidth/ratio);
                }
                else if (!editHeight.getText().toString().equals("")) {
                    saveHeight = Integer.parseInt(editHeight.getText().toString());
                    saveWidth = (int)(saveHeight*ratio);
                }

                resizeBitmap(saveWidth,saveHeight);
                result.setText("Resize (" + saveWidth + "x" + saveHeight + ") ,Quality :(" + qualityValue + "%)");
                dialog.dismiss();

            }
        });
        builder.show();
    }



    //  crop image library
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful crop replaces tempBitmap; a cancelled crop leaves it as it was.
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            final Uri resultUri = UCrop.getOutput(data);
            try {
                InputStream in = getContentResolver().openInputStream(resultUri);
                tempBitmap = BitmapFactory.decodeStream(in);
                in.close();
                width = tempBitmap.getWidth();
                saveWidth = width;
                // Ratio follows the cropped shape, so later list and custom sizes keep its
                // proportions; saveHeight is recomputed from it and matches the cropped height up
                // to rounding.
                ratio = (float) tempBitmap.getWidth()/tempBitmap.getHeight();
                saveHeight = (int)(saveWidth/ratio);
                preview.setImageBitmap(tempBitmap);
                result.setText("Resize (" + saveWidth + "x" + saveHeight + ") ,Quality :(" + qualityValue + "%)");
                        } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (resultCode == UCrop.RESULT_ERROR) {
            UCrop.getError(data);
        }
    }

    View.OnClickListener clicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                // The current image is written to a temp file, and the same URI is given to UCrop
                // as both source and destination, so the crop output overwrites that file.
                case R.id.crop_resize:
                    // start crop activity
                    Uri uri = Uri.fromFile(saveTempFile(tempBitmap));
                    // A failed temp write has finished the screen; no crop starts on the missing file.
                    if (!isFinishing())
                        UCrop.of(uri, uri).start(ResizerActivity.this);
                    break;
                case R.id.back:
                    save.setText("Done");
                    onBackPressed();
                    break;
                case R.id.compress:
                    save.setText("Done");
                    resolutionDialog();
                    break;
                case R.id.save:
                    // ResultActivity picks up tempBitmap and qualityValue from the static fields,
                    // so the intent carries no extras.
                    intent = new Intent(ResizerActivity.this,ResultActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };


    /**
     * Looks up the file-system path behind a content URI through the DATA column of the first row.
     */
    public String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        cursor.moveToFirst();
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

        String path = cursor.getString(column_index);
        cursor.close();
        return path;
    }


    /**
     * Names each temp file by the current time in milliseconds, so files written in separate calls
     * get separate names.
     */
    public File saveTempFile(Bitmap photo) {
        // Temp files go in a hidden ".temp" folder under the app-named directory; mkdirs also
        // creates that directory on a fresh install.
        String folderpath = Environment.getExternalStorageDirectory().toString()+"/"+getResources().getString(R.string.app_name)+"/.temp//";
        File dir = new File(folderpath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = null;
        String filename = null;
        try {
            filename = System.currentTimeMillis() + ".jpeg";
            file = new File(folderpath + filename);
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless and ignores the quality argument, so the crop input keeps full
            // detail.
            photo.compress(Bitmap.CompressFormat.PNG, ResizerActivity.qualityValue, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            finish();
        }


        return file;

    }
}
