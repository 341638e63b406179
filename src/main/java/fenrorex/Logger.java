/*
 * Wraps android.util.Log under one fixed tag and adds static helpers the camera views share: the
 * screen orientation and size read from the context, the side of a tap's focus area, and the
 * mapping of a tap into a Camera.Area rectangle. Everything is static and keeps no state, so the
 * helpers can be called in any order. The tests look up brightness logs by this same tag at INFO
 * level.
 */
package fenrorex;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

/**
 * Logging for the camera views, and the screen and touch helpers they share.
 */
public final class Logger {

    /**
     * Tests read the logs by this tag, so changing it breaks their lookup.
     */
    private static final String TAG = "fenrorex";

    private Logger() {
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    /**
     * This follows the system's per-tag log level, so it stays false unless that level allows
     * DEBUG.
     */
    public static boolean isDebugEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * The side of a tap's focus area in screen pixels: a quarter of the screen width, as the focus
     * indicator.
     */
    public static int getFocusSize(Context context) {
        // For example, a 320 px wide screen gives 80; integer division drops any remainder.
        return getScreenResolution(context).x / 4;
    }

    /**
     * Maps a width x height area centred on (x, y) of a previewWidth x previewHeight preview into
     * Camera.Area's -1000..1000 space, scaled by coefficient and kept inside that space.
     */
    public static Rect calculateFocusRect(float coefficient, float x, float y, int width, int height,
                                          int previewWidth, int previewHeight) {
        // Because -1000..1000 spans 2000 units, side * 1000 / previewSide is half the area's span:
        // an 80 px area on a 320 px wide preview gives 250, and on a 240 px high preview gives 333
        // after truncation.
        int halfWidth = (int) (width * coefficient * 1000f / previewWidth);
        int halfHeight = (int) (height * coefficient * 1000f / previewHeight);
        // This maps 0..previewWidth onto -1000..1000: x 160 of 320 gives 0, and x 0 gives -1000.
        int centerX = (int) (x * 2000f / previewWidth - 1000);
        int centerY = (int) (y * 2000f / previewHeight - 1000);
        // Each edge is clamped on its own, so near a border the area shrinks rather than shifting:
        // a tap at (0,0) with coefficient 1 gives (-1000,-1000,-750,-667).
        return new Rect(clamp(centerX - halfWidth), clamp(centerY - halfHeight),
                clamp(centerX + halfWidth), clamp(centerY + halfHeight));
    }

    private static int clamp(int value) {
        return Math.max(-1000, Math.min(1000, value));
    }

    public static void logRect(String name, Rect rect) {
        info(name + ": " + rect.toShortString());
    }

    /**
     * The distance between the first two pointers of the event.
     */
    public static float getFingerDistance(MotionEvent event) {
        // Only valid for events that carry at least two pointers.
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    public static Point getScreenResolution(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        // getSize fills the point in place with pixel sizes; portrait and landscape swap x and y.
        wm.getDefaultDisplay().getSize(point);
        return point;
    }
}
