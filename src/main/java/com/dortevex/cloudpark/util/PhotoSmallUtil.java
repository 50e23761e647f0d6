package com.dortevex.cloudpark.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Shrinks photos before they are shown and uploaded: the picture is decoded at a power-of-two
 * scale that still covers the given size, then encoded as JPEG at the given quality.
 */
public class PhotoSmallUtil {

    /**
     * The compressed photo as a Bitmap, as it will be uploaded; null when the file cannot be
     * decoded.
     */
    public static Bitmap compressBySize(String path, int width, int height, int quality) {
        byte[] data = compressSize(path, width, height, quality);
        if (data == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * The compressed photo as JPEG bytes; null when the file cannot be decoded.
     */
    public static byte[] compressSize(String path, int width, int height, int quality) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width
                && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        bitmap.recycle();
        return out.toByteArray();
    }
}
