package com.dortevex.cloudpark.host;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * What the phone's picture apps answer a screen that asks for a picture (the camera, the gallery, a
 * crop app), and the frame a camera's preview gives of a QR code. Used by {@link AppHost}.
 */
final class Pictures {

    private Pictures() {
    }

    /**
     * The result an outside app gives the request, from a picture file: the camera writes the
     * picture where the request asks (EXTRA_OUTPUT); the gallery keeps it among the phone's images
     * (the media store) and answers its media uri; a crop app crops the picture it was handed to the
     * middle square, scales it to outputX by outputY and writes it where the request asks (it needs no file).
     */
    static Intent answer(Context context, Intent request, File picture) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if ("com.android.camera.action.CROP".equals(request.getAction())) {
            Bitmap in;
            try (InputStream stream = resolver.openInputStream(request.getData())) {
                in = BitmapFactory.decodeStream(stream);
            }
            int side = Math.min(in.getWidth(), in.getHeight());
            Bitmap square = Bitmap.createBitmap(in, (in.getWidth() - side) / 2, (in.getHeight() - side) / 2, side, side);
            Bitmap out = Bitmap.createScaledBitmap(square, request.getIntExtra("outputX", side), request.getIntExtra("outputY", side), true);
            try (OutputStream stream = resolver.openOutputStream(output)) {
                out.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            }
            return new Intent().setData(output);
        }
        if (!MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction()) && !Intent.ACTION_PICK.equals(request.getAction())) {
            throw new IllegalStateException("the outside app does not ask for a picture: " + request);
        }
        if (picture == null || !picture.isFile()) {
            throw new IllegalArgumentException("name a picture file (" + picture + ")");
        }
        if (Intent.ACTION_PICK.equals(request.getAction())) { // the picture is one of the phone's images
            ContentValues image = new ContentValues();
            image.put(MediaStore.Images.Media.DISPLAY_NAME, picture.getName());
            output = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        }
        try (OutputStream stream = resolver.openOutputStream(output)) {
            Files.copy(picture.toPath(), stream);
        }
        return Intent.ACTION_PICK.equals(request.getAction()) ? new Intent().setData(output) : null; // a camera given EXTRA_OUTPUT answers no data
    }

    /** A camera's preview frame (NV21, width by height) showing a QR code of the text, dark on light, in the middle. */
    static byte[] qrFrame(String text, int width, int height) throws WriterException {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, Math.min(width, height) * 3 / 4, Math.min(width, height) * 3 / 4);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128); // grey: no colour
        int left = (width - code.getWidth()) / 2;
        int top = (height - code.getHeight()) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean dark = x >= left && y >= top && x - left < code.getWidth() && y - top < code.getHeight() && code.get(x - left, y - top);
                frame[y * width + x] = (byte) (dark ? 16 : 235); // luminance
            }
        }
        return frame;
    }
}
