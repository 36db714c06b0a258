/*
 * Stand-in for CameraKit's com.camerakit.CameraKitView (a camera view). These machines have no camera: this is a
 * plain view with the listeners and lifecycle calls the app makes. A capture hands over the bytes of the image file
 * named by the system property "camera.image" (the run's setting), so a scan decodes real pixels.
 */
package com.camerakit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class CameraKitView extends FrameLayout {

    public interface CameraListener {
        void onOpened();

        void onClosed();
    }

    public interface PreviewListener {
        void onStart();

        void onStop();
    }

    public interface ErrorListener {
        void onError(CameraKitView view, CameraException error);
    }

    public interface ImageCallback {
        void onImage(CameraKitView view, byte[] jpeg);
    }

    public static class CameraException extends RuntimeException {
        public CameraException(String message) {
            super(message);
        }
    }

    private int facing;
    private int focus;
    private int sensorPreset;
    private float imageMegaPixels;
    private CameraListener cameraListener;
    private PreviewListener previewListener;
    private ErrorListener errorListener;

    public CameraKitView(Context context) {
        super(context);
    }

    public CameraKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getFacing() { return facing; }

    public void setFacing(int facing) { this.facing = facing; }

    public int getFocus() { return focus; }

    public void setFocus(int focus) { this.focus = focus; }

    public int getSensorPreset() { return sensorPreset; }

    public void setSensorPreset(int sensorPreset) { this.sensorPreset = sensorPreset; }

    public float getImageMegaPixels() { return imageMegaPixels; }

    public void setImageMegaPixels(float imageMegaPixels) { this.imageMegaPixels = imageMegaPixels; }

    public void setCameraListener(CameraListener cameraListener) { this.cameraListener = cameraListener; }

    public PreviewListener getPreviewListener() { return previewListener; }

    public void setPreviewListener(PreviewListener previewListener) { this.previewListener = previewListener; }

    public void setErrorListener(ErrorListener errorListener) { this.errorListener = errorListener; }

    /** Opens the camera. */
    public void onStart() {
        // Only the camera listener is called in this stub, unlike CameraKit, where onStart also
        // opens the device camera.
        if (cameraListener != null) {
            cameraListener.onOpened();
        }
    }

    /** Starts the preview. */
    public void onResume() {
        if (previewListener != null) {
            previewListener.onStart();
        }
    }

    /** Stops the preview. */
    public void onPause() {
        if (previewListener != null) {
            previewListener.onStop();
        }
    }

    /** Closes the camera. */
    public void onStop() {
        if (cameraListener != null) {
            cameraListener.onClosed();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Hands the bytes of the file named by "camera.image" to the callback on the calling thread; without a readable
     * file the error listener hears of it and the callback is not called.
     */
    public void captureImage(ImageCallback callback) {
        // The bytes come from the file this property names, unlike CameraKit, which captures them
        // from the camera sensor, so a callback here gets whatever that file holds.
        String path = System.getProperty("camera.image");
        byte[] bytes;
        try {
            if (path == null) {
                throw new IOException("no camera.image set");
            }
            bytes = Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            if (errorListener != null) {
                errorListener.onError(this, new CameraException("Capture failed: " + e.getMessage()));
            }
            return;
        }
        callback.onImage(this, bytes);
    }
}
