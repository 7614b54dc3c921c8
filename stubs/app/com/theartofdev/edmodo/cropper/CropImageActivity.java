// Stand-in for Android-Image-Cropper's CropImageActivity (library not served): without showing a
// crop window, it takes the crop the user would accept as first offered: the image decoded from
// the source Uri (content or file) and turned upright by its EXIF orientation, less the initial
// padding on each side, centre-cropped to the requested aspect ratio when that ratio is fixed. It
// writes the crop as a JPEG into the cache dir and finishes with RESULT_OK and the file's Uri, or
// with CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE and the exception.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Intent result = new Intent();
        try {
            Uri output = crop((Uri) intent.getParcelableExtra(CropImage.EXTRA_SOURCE),
                    intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 1),
                    intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 1),
                    intent.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false),
                    intent.getFloatExtra(CropImage.EXTRA_PADDING_RATIO, 0f));
            result.putExtra(CropImage.EXTRA_RESULT_URI, output);
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            result.putExtra(CropImage.EXTRA_RESULT_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }

    private Uri crop(Uri source, int aspectX, int aspectY, boolean fixAspectRatio, float paddingRatio) throws IOException {
        Bitmap image;
        InputStream in = getContentResolver().openInputStream(source);
        try {
            image = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        if (image == null) {
            throw new IOException("Failed to decode image: " + source);
        }

        int degrees = 0;
        in = getContentResolver().openInputStream(source);
        try {
            int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            }
        } catch (IOException e) {
            // No readable EXIF block: the image is taken as it is stored.
        } finally {
            in.close();
        }
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
        }

        int width = image.getWidth();
        int height = image.getHeight();
        int left = Math.round(width * paddingRatio);
        int top = Math.round(height * paddingRatio);
        int cropWidth = width - 2 * left;
        int cropHeight = height - 2 * top;
        if (fixAspectRatio) {
            // The widest window of ratio aspectX:aspectY that fits, centred.
            if ((long) cropWidth * aspectY > (long) cropHeight * aspectX) {
                int fitted = (int) ((long) cropHeight * aspectX / aspectY);
                left += (cropWidth - fitted) / 2;
                cropWidth = fitted;
            } else {
                int fitted = (int) ((long) cropWidth * aspectY / aspectX);
                top += (cropHeight - fitted) / 2;
                cropHeight = fitted;
            }
        }
        Bitmap cropped = Bitmap.createBitmap(image, left, top, Math.max(1, cropWidth), Math.max(1, cropHeight));

        File file = File.createTempFile("cropped", ".jpg", getCacheDir());
        OutputStream out = new FileOutputStream(file);
        try {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return Uri.fromFile(file);
    }
}
