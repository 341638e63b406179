/*
 * Chooses a camera preview size that matches the screen's shape, and records the rotation given to
 * the camera's display, keeping both next to the screen size for a preview to read.
 * findBestPreviewSize is static and depends only on its arguments. applyDisplayOrientation reads
 * the current display rotation, and getDisplayOrientation returns 0 until that method has run.
 * previewSize and screenSize are public and are assigned by the caller.
 */
package fenrorex;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

/**
 * The preview size a CameraPreview picked, the screen size it lays out to, and the display
 * orientation it gave the camera.
 */
public class PreviewConfig {

    /**
     * The largest difference of aspect ratio between a supported size and the screen that still fits.
     */
    private static final float MAX_ASPECT_DISTORTION = 0.15f;

    public final Context context;
    /**
     * Public and mutable; it is null until a caller assigns it.
     */
    public Point previewSize;
    public Point screenSize;
    /**
     * Zero until applyDisplayOrientation runs.
     */
    private int displayOrientation;

    public PreviewConfig(Context context) {
        this.context = context;
    }

    /**
     * Returns the supported size whose aspect ratio fits the resolution's and whose sides are nearest
     * to it, or null when no size fits.
     */
    public static Point findBestPreviewSize(List<Camera.Size> sizes, Point resolution) {
        if (sizes == null) {
            return null;
        }
        // The cast comes first, because integer sides would divide to a whole number and lose the
        // ratio.
        float screenAspect = (float) resolution.x / resolution.y;
        Point best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // Raw width/height ratios are compared, so the resolution must be given in the same
            // orientation as the sizes; against 470x320 (1.469), both 320x240 and 640x480 (1.333)
            // lie within 0.15.
            if (Math.abs((float) size.width / size.height - screenAspect) > MAX_ASPECT_DISTORTION) {
                continue;
            }
            // The sum of side differences picks the nearest: against 470x320, 320x240 scores 150 +
            // 80 = 230 and 640x480 scores 170 + 160 = 330, so 320x240 wins.
            int distance = Math.abs(size.width - resolution.x) + Math.abs(size.height - resolution.y);
            // Strict less-than keeps the earlier of two equally near sizes.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = new Point(size.width, size.height);
            }
        }
        return best;
    }

    /**
     * Turns the camera's display so that a sensor mounted at 90 degrees shows upright at the
     * display's rotation.
     */
    public void applyDisplayOrientation(Camera camera) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees;
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }
        // This counter-rotates for a sensor at 90: display rotation 0 gives 90, 90 gives 0 and 270
        // gives 180, because -180 + 360 = 180; the added 360 keeps the value non-negative before
        // the modulo.
        displayOrientation = (90 - degrees + 360) % 360;
        camera.setDisplayOrientation(displayOrientation);
    }

    public int getDisplayOrientation() {
        return displayOrientation;
    }
}
