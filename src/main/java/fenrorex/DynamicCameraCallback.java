/*
 * Single-method listener, so a lambda can receive each converted frame bitmap.
 */
package fenrorex;

import android.graphics.Bitmap;

/**
 * Receives each preview frame of a DynamicCameraView, converted to a bitmap on its processing thread.
 */
public interface DynamicCameraCallback {

    void onFrame(Bitmap frame);
}
