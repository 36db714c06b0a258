/*
 * Replacement for Firebase ML Kit's com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode (not served): one
 * decoded barcode.
 */
package com.google.firebase.ml.vision.barcode;

/**
 * Holds one decoded barcode's display value, which toString also shows.
 */
public class FirebaseVisionBarcode {
    public static final int FORMAT_QR_CODE = 256;

    private final String displayValue;

    public FirebaseVisionBarcode(String displayValue) {
        this.displayValue = displayValue;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    @Override
    public String toString() {
        return "FirebaseVisionBarcode(" + displayValue + ")";
    }
}
