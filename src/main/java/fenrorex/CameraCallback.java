/*
 * Two hooks a preview calls: focus-moving changes and each raw frame with its camera.
 */
package fenrorex;

import android.hardware.Camera;

/**
 * Receives what a CameraPreview hands on: its preview frames and whether continuous focus is moving.
 */
public interface CameraCallback {

    void onStateChanged(boolean result);

    void onPreviewFrame(byte[] data, Camera camera);
}
