/*
 * Checks the views built on CameraPreview through their child views and the shadow camera:
 * CommonCameraPreview's placement of the focus indicator, and DynamicCameraView's conversion on
 * its own thread, with buffer return, frame dropping and the thread's lifecycle. It also checks
 * GraphicOverlay's scaling of its objects to the canvas. Bitmaps come back on the view's thread,
 * so the tests collect them in blocking queues and poll with timeouts, where null means no frame
 * was delivered.
 */
package com.fenrorex.cemera.core.impl;

import static android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import com.fenrorex.cemera.core.CameraPreview;
import com.fenrorex.cemera.core.Host;
import com.fenrorex.cemera.core.graphic.GraphicOverlay;
import com.fenrorex.cemera.core.graphic.OverlayObject;

import fenrorex.CameraCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * CommonCameraPreview, DynamicCameraView and GraphicOverlay on Robolectric's 320x470 portrait screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void tapShowsTheFocusViewCentredAndOnScreenUntilFocusingEnds() {
        Host.addCamera(0, CAMERA_FACING_BACK);
        CommonCameraPreview view = new CommonCameraPreview(context);
        view.measure(exactly(320), exactly(470));
        // Measured and laid out at the screen's 320x470, so the indicator is positioned inside
        // these bounds.
        view.layout(0, 0, 320, 470);
        CameraPreview preview = (CameraPreview) view.getChildAt(0);
        View focusView = view.getChildAt(1);
        Host.startSurface(preview);
        List<Boolean> states = new ArrayList<>();
        view.setCameraCallback(new CameraCallback() {
            @Override
            public void onStateChanged(boolean result) {
                states.add(result);
            }

            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
            }
        });
        preview.onAutoFocusMoving(true, preview.camera);
        // Focus-moving events pass straight through to the host's callback.
        assertEquals(Arrays.asList(true), states);

        // The indicator is 80 px square, a quarter of the screen width.
        Host.tap(preview, 160, 200);
        assertEquals(View.VISIBLE, focusView.getVisibility());
        assertEquals(80, focusView.getWidth());
        // Centred on the tap: 160 - 80/2 = 120 and 200 - 40 = 160.
        assertEquals(120f, focusView.getX(), 0f);
        assertEquals(160f, focusView.getY(), 0f);
        shadowOf(preview.camera).invokeAutoFocusCallback(true, preview.camera);
        // The autofocus result hides the indicator with GONE, not INVISIBLE.
        assertEquals(View.GONE, focusView.getVisibility());

        Host.tap(preview, 318, 5);
        // Near the right edge the centred box would run to 318 + 40 = 358, so it is pushed back to
        // 320 - 80 = 240; at the top, 5 - 40 is raised to 0.
        assertEquals(240f, focusView.getX(), 0f);
        assertEquals(0f, focusView.getY(), 0f);
    }

    @Test
    public void framesBecomeTurnedBitmapsAndTheirBuffersGoBack() throws InterruptedException {
        Host.addCamera(0, CAMERA_FACING_BACK);
        DynamicCameraView view = new DynamicCameraView(context);
        BlockingQueue<int[]> bitmaps = new LinkedBlockingQueue<>();
        view.setDynamicCameraCallback(frame -> bitmaps.add(new int[]{frame.getWidth(), frame.getHeight(),
                frame.getPixel(0, 0), frame.getPixel(239, 0)}));
        Host.startSurface(view.cameraPreview);
        ShadowCamera camera = shadowOf(view.cameraPreview.camera);
        byte[] buffer = camera.getAddedCallbackBuffers().get(0);

        // Grey chroma; one white pixel at the frame's top left, which the 90 degree turn puts top right.
        Arrays.fill(buffer, (byte) 128);
        // The luma region is the first 320*240 bytes.
        Arrays.fill(buffer, 0, 320 * 240, (byte) 0);
        buffer[0] = (byte) 255;
        camera.invokePreviewCallback(buffer);
        // The bitmap is 240x320 because the portrait display turns frames by 90.
        assertArrayEquals(new int[]{240, 320, Color.BLACK, Color.WHITE}, bitmaps.poll(5, SECONDS));

        // Luma 100 with V 50 above grey: red 170, green 64, blue 100.
        Arrays.fill(buffer, 0, 320 * 240, (byte) 100);
        for (int i = 320 * 240; i < buffer.length; i += 2) {
            // In NV21 the even offsets of the chroma area are V, so V = 178 - 128 = 50 while U
            // stays 0.
            buffer[i] = (byte) 178;
        }
        camera.invokePreviewCallback(buffer);
        int[] second = bitmaps.poll(5, SECONDS);
        assertEquals(Color.rgb(170, 64, 100), second[2]);
        // Each converted frame hands its buffer back: 1 at start plus 2 frames gives 3.
        assertEquals(3, camera.getAddedCallbackBuffers().size());

        // Detached, the view's thread ends; attached again, a new one converts.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(view);
        ((ViewGroup) view.getParent()).removeView(view);
        camera.invokePreviewCallback(buffer);
        assertNull(bitmaps.poll(300, MILLISECONDS));
        // Reattaching starts a new thread, which converts the next frame.
        activity.setContentView(view);
        camera.invokePreviewCallback(buffer);
        assertTrue(bitmaps.poll(5, SECONDS) != null);
    }

    @Test
    public void waitingFramesAreDroppedUnknownArraysSkippedAndFocusEndReturnsABuffer()
            throws InterruptedException {
        Host.addCamera(0, CAMERA_FACING_BACK);
        DynamicCameraView view = new DynamicCameraView(context);
        // The callback blocks on this latch, keeping the conversion thread busy so that later
        // frames have to wait.
        CountDownLatch release = new CountDownLatch(1);
        BlockingQueue<Bitmap> bitmaps = new LinkedBlockingQueue<>();
        view.setDynamicCameraCallback(frame -> {
            bitmaps.add(frame);
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        CameraPreview preview = view.cameraPreview;
        Host.startSurface(preview);
        ShadowCamera camera = shadowOf(preview.camera);
        byte[] buffer = camera.getAddedCallbackBuffers().get(0);
        camera.invokePreviewCallback(buffer);
        assertTrue(bitmaps.poll(5, SECONDS) != null);
        // While the first converts, a second waits and a third replaces it: the second is dropped.
        camera.invokePreviewCallback(buffer);
        camera.invokePreviewCallback(buffer);
        // Counted so far: 1 at start, 1 from the first conversion and 1 from the dropped frame,
        // whose buffer goes back at once.
        assertEquals(3, camera.getAddedCallbackBuffers().size());
        release.countDown();
        assertTrue(bitmaps.poll(5, SECONDS) != null);
        // Only the replacing frame converts, and nothing more follows it.
        assertNull(bitmaps.poll(300, MILLISECONDS));
        assertEquals(4, camera.getAddedCallbackBuffers().size());

        // An array the camera never handed out is skipped: no bitmap is made and no buffer is
        // returned.
        camera.invokePreviewCallback(new byte[buffer.length]);
        assertNull(bitmaps.poll(300, MILLISECONDS));
        assertEquals(4, camera.getAddedCallbackBuffers().size());

        view.graphicOverlay.setVisibility(View.VISIBLE);
        preview.onAutoFocusMoving(true, preview.camera);
        assertEquals(View.VISIBLE, view.graphicOverlay.getVisibility());
        preview.onAutoFocusMoving(false, preview.camera);
        // Focus starting to move leaves the overlay as it is, while focus settling hides it and
        // returns one buffer to the camera, from 4 to 5.
        assertEquals(View.GONE, view.graphicOverlay.getVisibility());
        assertEquals(5, camera.getAddedCallbackBuffers().size());
    }

    @Test
    public void overlayDrawsItsObjectsScaledFromThePreviewToTheCanvas() {
        // A detached overlay drawn directly onto a 640x960 canvas.
        GraphicOverlay overlay = new GraphicOverlay(context);
        List<Canvas> drawn = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            overlay.overlayObjects.add(new OverlayObject() {
                @Override
                public void draw(Canvas canvas) {
                    drawn.add(canvas);
                }
            });
        }
        Canvas canvas = new Canvas(Bitmap.createBitmap(640, 960, Bitmap.Config.ARGB_8888));
        overlay.draw(canvas);
        assertEquals(Arrays.asList(canvas, canvas), drawn);
        assertEquals(1f, overlay.getWidthScaleFactor(), 0f);
        // Without a preview size, both factors stay 1.
        assertEquals(1f, overlay.getHeightScaleFactor(), 0f);

        overlay.setPreviewSize(320, 240);
        overlay.draw(canvas);
        assertEquals(4, drawn.size());
        assertEquals(2f, overlay.getWidthScaleFactor(), 0f);
        // Each factor is the canvas side over the preview side: 640/320 = 2 and 960/240 = 4.
        assertEquals(4f, overlay.getHeightScaleFactor(), 0f);
    }

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }
}
