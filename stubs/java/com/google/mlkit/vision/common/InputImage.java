// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage (com.google.mlkit:text-recognition),
// which runs only with Google Play services on a device. Holds the bitmap for TextRecognizer.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) { this.bitmap = bitmap; }

    /** The app passes upright bitmaps (rotation 0). */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap);
    }

    public Bitmap getBitmapInternal() { return bitmap; }
}
