/*
 * Stand-in for ML Kit's InputImage (the real recogniser needs a device's native code): a bitmap
 * to recognise, already upright.
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public final class InputImage {
    public final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap);
    }
}
