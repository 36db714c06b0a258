/*
 * Replacement for Firebase ML Kit's FirebaseVisionBarcodeDetectorOptions (not served): the barcode formats to look
 * for.
 */
package com.google.firebase.ml.vision.barcode;

/**
 * Builder ORs the given format flags into one mask; each call replaces the last.
 */
public class FirebaseVisionBarcodeDetectorOptions {
    private final int formats;

    private FirebaseVisionBarcodeDetectorOptions(int formats) {
        this.formats = formats;
    }

    int getFormats() {
        return formats;
    }

    public static class Builder {
        private int formats = 0;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            formats = format;
            for (int f : moreFormats) {
                formats |= f;
            }
            return this;
        }

        public FirebaseVisionBarcodeDetectorOptions build() {
            return new FirebaseVisionBarcodeDetectorOptions(formats);
        }
    }
}
