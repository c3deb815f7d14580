/*
 * Lets the user pick a photo from the gallery or take one with the camera, crop and rotate it, and
 * save the result as a JPEG before returning to MainActivity. onCreate reads the mode extra and
 * launches the matching picker, and onActivityResult loads the returned image into the
 * CropImageView. The submit button writes the cropped bitmap to the app's external files folder.
 * Cancelling either the picker or the crop screen backs out without saving.
 */
package com.galteto.rayanbook.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.galteto.rayanbook.Activities.MainActivity;
import com.galteto.rayanbook.R;
import com.theartofdev.edmodo.cropper.CropImageView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropActivity extends AppCompatActivity {
    public CropImageView cropImageView;
    public Uri cameraImageUri;
    /**
     * Request codes that let onActivityResult tell a gallery result from a camera result.
     */
    public int galleryRequestCode = 11;
    public int cameraRequestCode = 2121;

    @Override
    public void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == galleryRequestCode && resultCode == RESULT_OK) {
            // The gallery result carries the picked image's URI in the returned intent; loading is
            // asynchronous, so the crop view stays empty until it finishes.
            cropImageView.setImageUriAsync(data.getData());
        } else if (requestCode == cameraRequestCode && resultCode == RESULT_OK) {
            // The camera returns no data here because it wrote to cameraImageUri, which was set in
            // onCreate; notifyChange tells observers that the content behind that URI has changed.
            if (cameraImageUri != null) {
                getContentResolver().notifyChange(cameraImageUri, null);
                cropImageView.setImageUriAsync(cameraImageUri);
            }
        } else if (resultCode == RESULT_CANCELED) {
            onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String mode = getIntent().getStringExtra("mode");

        if (mode.equals("gallery")) {
            Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentIntent.setType("image/*");

            Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            galleryIntent.setType("image/*");

            Intent chooserIntent = Intent.createChooser(contentIntent, getString(R.string.choose_pic));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{galleryIntent});
            startActivityForResult(chooserIntent, galleryRequestCode);
        } else if (mode.equals("camera")) {
            // The photo goes to temp.jpeg in the external files folder and is shared with the
            // camera app through a FileProvider URI; its authority is the package name plus a
            // fixed suffix and has to match the app's declared provider.
            final File file = new File(getExternalFilesDir(null), "temp.jpeg");
            cameraImageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".com.galteto.rayanbook.provider", file);
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            startActivityForResult(cameraIntent, cameraRequestCode);
        } else {
            startActivity(new Intent(CropActivity.this, MainActivity.class));
        }
        // The layout is set after the picker is launched; the picker's result arrives later, by
        // which time cropImageView has been assigned.
        setContentView(R.layout.activity_crop);
        cropImageView = findViewById(R.id.cropImageView);
        cropImageView.setMultiTouchEnabled(true);
        findViewById(R.id.submitTxt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to save until an image has loaded.
                Bitmap cropped = getCropView(CropActivity.this).getCroppedImage();
                // A null crop leaves the screen open and writes nothing.
                if (cropped == null) return;
                try {
                    File file = new File(getExternalFilesDir(""), "profile_pic.jpg");
                    FileOutputStream out = new FileOutputStream(file);
                    // The image is compressed at JPEG quality 60 into profile_pic.jpg, and each
                    // save overwrites the previous file.
                    cropped.compress(Bitmap.CompressFormat.JPEG, 60, out);
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                startActivity(new Intent(CropActivity.this, MainActivity.class).putExtra("newImage", true));
                // Finishing removes the crop screen, so Back from MainActivity does not return to
                // it.
                finish();
            }
        });
        findViewById(R.id.rotateIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap rotates the image a further 90 degrees.
                getCropView(CropActivity.this).rotateImage(90);
            }
        });
        findViewById(R.id.cancelTxt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public static CropImageView getCropView(final CropActivity activity) {
        return activity.cropImageView;
    }
}
