// Stand-in for uCrop's crop screen (com.yalantis.ucrop.UCropActivity): crops without user adjustment.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the source upright by its EXIF orientation, keeps the largest centred part with the
 * asked aspect ratio, scales it down to fit the max size and writes it to the output uri in the
 * asked format and quality (JPEG 90 unless set). Answers RESULT_OK with the output uri, or
 * RESULT_CANCELED when the source cannot be read or the output cannot be written.
 */
public class UCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey(UCrop.Options.EXTRA_STATUS_BAR_COLOR)) {
            getWindow().setStatusBarColor(extras.getInt(UCrop.Options.EXTRA_STATUS_BAR_COLOR));
        }
        if (extras.containsKey(UCrop.Options.EXTRA_ROOT_VIEW_BACKGROUND_COLOR)) {
            getWindow().setBackgroundDrawable(new ColorDrawable(extras.getInt(UCrop.Options.EXTRA_ROOT_VIEW_BACKGROUND_COLOR)));
        }
        Uri output = extras.getParcelable(UCrop.EXTRA_OUTPUT_URI);
        try {
            crop(extras, extras.getParcelable(UCrop.EXTRA_INPUT_URI), output);
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private void crop(Bundle extras, Uri input, Uri output) throws IOException {
        int maxWidth = extras.getInt(UCrop.EXTRA_MAX_SIZE_X, 0);
        int maxHeight = extras.getInt(UCrop.EXTRA_MAX_SIZE_Y, 0);
        // Decoded with a power-of-two sample size that keeps both sides at least twice the max
        // size, so a large photo is not loaded whole.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(input)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        int sample = 1;
        while (maxWidth > 0 && maxHeight > 0 && bounds.outWidth / (sample * 2) >= maxWidth * 2
                && bounds.outHeight / (sample * 2) >= maxHeight * 2) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap source;
        int degrees;
        try (InputStream in = getContentResolver().openInputStream(input)) {
            source = BitmapFactory.decodeStream(in, null, options);
        }
        try (InputStream in = getContentResolver().openInputStream(input)) {
            degrees = new ExifInterface(in).getRotationDegrees();
        }
        if (source == null) {
            throw new IOException("cannot decode " + input);
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        source = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

        int width = source.getWidth();
        int height = source.getHeight();
        float ratioX = extras.getFloat(UCrop.EXTRA_ASPECT_RATIO_X, 0);
        float ratioY = extras.getFloat(UCrop.EXTRA_ASPECT_RATIO_Y, 0);
        if (ratioX > 0 && ratioY > 0) {
            if (width * ratioY > height * ratioX) {
                width = Math.round(height * ratioX / ratioY);
            } else {
                height = Math.round(width * ratioY / ratioX);
            }
        }
        float scale = 1f;
        if (maxWidth > 0 && maxHeight > 0) {
            scale = Math.min(1f, Math.min((float) maxWidth / width, (float) maxHeight / height));
        }
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(scale, scale);
        Bitmap result = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
                (source.getHeight() - height) / 2, width, height, scaleMatrix, true);

        Bitmap.CompressFormat format = Bitmap.CompressFormat.valueOf(
                extras.getString(UCrop.Options.EXTRA_COMPRESSION_FORMAT_NAME, Bitmap.CompressFormat.JPEG.name()));
        int quality = extras.getInt(UCrop.Options.EXTRA_COMPRESSION_QUALITY, 90);
        try (OutputStream out = getContentResolver().openOutputStream(output)) {
            if (out == null || !result.compress(format, quality, out)) {
                throw new IOException("cannot write " + output);
            }
        }
    }
}
