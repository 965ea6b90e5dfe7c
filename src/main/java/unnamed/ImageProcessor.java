package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Photo steps before an upload: read the EXIF rotation, turn upright, decode within a size,
 * draw a text watermark and write a JPEG under a size limit.
 */
public class ImageProcessor {

    /**
     * The clockwise degrees (0, 90, 180 or 270) the file's EXIF orientation asks for; 0 when the
     * file has none or cannot be read.
     */
    public static int readRotation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            return exif.getRotationDegrees();
        } catch (IOException e) {
            return 0;
        }
    }

    public static Bitmap rotateBitmap(int degree, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Decodes with the largest power-of-two sample size that still keeps both sides at least
     * maxWidth by maxHeight (or the whole image when it is smaller). Null when the uri cannot be
     * read or decoded.
     */
    public static Bitmap decodeBitmap(Context context, Uri uri, int maxWidth, int maxHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int sampleSize = 1;
            while (options.outWidth / (sampleSize * 2) >= maxWidth && options.outHeight / (sampleSize * 2) >= maxHeight) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    /**
     * Writes the bitmap as a JPEG into a new capture file, lowering the quality in steps of 10
     * until it fits in maxKb kilobytes (or quality 10 is reached).
     */
    public static File compressToFile(Context context, Bitmap bitmap, int maxKb) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() > maxKb * 1024 && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        File file = FileUtil.createCaptureFile(context);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            out.writeTo(fos);
        }
        return file;
    }

    /**
     * Draws the lines, first line on top, in white with a dark shadow at the bottom-left corner
     * of a mutable copy, marginDp away from the edges. The text size is textSizeDp scaled to the
     * photo as if it were 360 dp wide, so the mark looks the same on any resolution.
     */
    public static Bitmap addWatermark(Bitmap bitmap, List<String> lines, int textSizeDp, int marginDp) {
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        float unit = result.getWidth() / 360f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(textSizeDp * unit);
        paint.setShadowLayer(2 * unit, unit, unit, Color.argb(160, 0, 0, 0));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent;
        float x = marginDp * unit;
        float y = result.getHeight() - marginDp * unit - metrics.descent - lineHeight * (lines.size() - 1);
        for (String line : lines) {
            canvas.drawText(line, x, y, paint);
            y += lineHeight;
        }
        return result;
    }
}
