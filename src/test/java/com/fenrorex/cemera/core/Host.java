/*
 * Static helpers that play the device and its user against real views: camera registration in the
 * shadow camera, surface lifecycle calls, and synthetic touch events sent straight to
 * onTouchEvent. Nothing is kept between calls, and every event is recycled after it is dispatched.
 * startSurface calls surfaceCreated before surfaceChanged, in the order a real surface would.
 */
package com.fenrorex.cemera.core;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Proxy;

/**
 * The host's part, as a device and its user would play it: a registered camera, a surface for a
 * preview, a tap and a pinch.
 */
public final class Host {

    private Host() {
    }

    public static void addCamera(int cameraId, int facing) {
        // Only facing is set; the other CameraInfo fields keep their defaults.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(cameraId, info);
    }

    /**
     * Creates and sizes the preview's surface. Robolectric's own holder has no Surface, so the
     * preview is handed one that has.
     */
    public static void startSurface(CameraPreview preview) {
        SurfaceHolder own = preview.getHolder();
        Surface surface = new Surface();
        // The proxy answers getSurface with the new Surface and forwards every other call to the
        // view's own holder, so sizes and callbacks still come from it.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> "getSurface".equals(method.getName()) ? surface : method.invoke(own, args));
        preview.surfaceCreated(holder);
        // Sized to the view's current width and height, which are zero if the view was never laid
        // out.
        preview.surfaceChanged(holder, PixelFormat.RGBA_8888, preview.getWidth(), preview.getHeight());
    }

    /**
     * One finger lifted at (x, y).
     */
    public static void tap(View view, float x, float y) {
        // A lone ACTION_UP with no earlier DOWN; the tests rely on the preview taking it as a tap.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    /**
     * Two fingers on a line, distance apart.
     */
    public static void pinch(View view, int action, float distance) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Both fingers sit at y 100, at x 100 and 100 + distance, so the gap between them is
            // exactly distance.
            coords[i].x = 100 + i * distance;
            coords[i].y = 100;
        }
        // Two pointers carrying no meta state, buttons, device, edges, source or flags.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.onTouchEvent(event);
        event.recycle();
    }
}
