/*
 * Runs the three views one after another in a single test, each in its own activity, all sharing
 * the back camera registered at the start. For each view it starts the preview surface through
 * Host, installs printing callbacks, then feeds a frame, a tap or a focus result through the
 * shadow camera and prints what the view reports. The dynamic view's bitmap arrives on another
 * thread, so the test waits on a latch before it ends.
 */
package com.fenrorex.cemera.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.fenrorex.cemera.core.impl.CommonCameraPreview;
import com.fenrorex.cemera.core.impl.DynamicCameraView;

import fenrorex.CameraCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The library's example: its three views, each an Activity's content as an app shows them, on the
 * device and camera that Robolectric stands in for. It does the host's part (a back camera, each
 * preview's surface, a frame, a tap and a pinch) and prints what came back; it asserts nothing.
 * Run it with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws InterruptedException {
        // Registered before any view is built, because each view opens a camera when it is
        // constructed and finds none otherwise.
        Host.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);

        Activity qrActivity = Robolectric.buildActivity(Activity.class).setup().get();
        QRCodeView qrCodeView = new QRCodeView(qrActivity, null);
        qrActivity.setContentView(qrCodeView);
        CameraPreview qrPreview = qrCodeView.preview;
        Host.startSurface(qrPreview);
        System.out.println("QRCodeView: preview size " + qrPreview.getPreviewPoint());
        qrPreview.setCameraCallback(printingCallback("QRCodeView"));
        qrPreview.setFocusCallback((x, y, focusing) ->
                System.out.println("QRCodeView: focus at " + x + "," + y + (focusing ? " starts" : " ends")));
        // The one buffer the preview queued for frames; passing it back triggers onPreviewFrame.
        byte[] buffer = shadowOf(qrPreview.camera).getAddedCallbackBuffers().get(0);
        shadowOf(qrPreview.camera).invokePreviewCallback(buffer);
        Host.tap(qrPreview, 160, 200);
        // This ends the tap's focus request, so the focus callback prints its end.
        shadowOf(qrPreview.camera).invokeAutoFocusCallback(true, qrPreview.camera);
        // This device's camera zooms from 0 to 10.
        Camera.Parameters parameters = qrPreview.camera.getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "10");
        Host.pinch(qrPreview, MotionEvent.ACTION_POINTER_DOWN, 100);
        // The distance doubles from 100 to 200, a pinch out.
        Host.pinch(qrPreview, MotionEvent.ACTION_MOVE, 200);
        System.out.println("QRCodeView: zoom after a pinch out " + parameters.getZoom());

        Activity commonActivity = Robolectric.buildActivity(Activity.class).setup().get();
        CommonCameraPreview commonView = new CommonCameraPreview(commonActivity);
        commonActivity.setContentView(commonView);
        // Lets queued main-thread work, such as layout, finish before the children are read and
        // measured.
        shadowOf(Looper.getMainLooper()).idle();
        // Child 0 is the preview and child 1 is the focus indicator, as CameraViewsTest also
        // relies on.
        CameraPreview commonPreview = (CameraPreview) commonView.getChildAt(0);
        Host.startSurface(commonPreview);
        commonView.setCameraCallback(printingCallback("CommonCameraPreview"));
        shadowOf(commonPreview.camera).invokePreviewCallback(shadowOf(commonPreview.camera).getAddedCallbackBuffers().get(0));
        commonPreview.onAutoFocusMoving(true, commonPreview.camera);
        View focusView = commonView.getChildAt(1);
        // With the activity having laid the view out, the indicator is placed around the tap and
        // its position printed.
        Host.tap(commonPreview, 160, 200);
        System.out.println("CommonCameraPreview: focus view " + focusView.getWidth() + " px at " + focusView.getX()
                + "," + focusView.getY() + (focusView.getVisibility() == View.VISIBLE ? " shown" : " hidden"));
        shadowOf(commonPreview.camera).invokeAutoFocusCallback(true, commonPreview.camera);
        System.out.println("CommonCameraPreview: focus view "
                + (focusView.getVisibility() == View.VISIBLE ? "shown" : "hidden") + " when focusing ends");

        Activity dynamicActivity = Robolectric.buildActivity(Activity.class).setup().get();
        DynamicCameraView dynamicView = new DynamicCameraView(dynamicActivity);
        dynamicActivity.setContentView(dynamicView);
        CountDownLatch converted = new CountDownLatch(1);
        dynamicView.setDynamicCameraCallback((Bitmap frame) -> {
            System.out.println("DynamicCameraView: bitmap " + frame.getWidth() + "x" + frame.getHeight()
                    + ", pixel (0,0) #" + Integer.toHexString(frame.getPixel(0, 0)));
            converted.countDown();
        });
        CameraPreview dynamicPreview = (CameraPreview) dynamicView.getChildAt(0);
        Host.startSurface(dynamicPreview);
        byte[] frame = shadowOf(dynamicPreview.camera).getAddedCallbackBuffers().get(0);
        // A frame of even grey: luma 200, neutral chroma.
        Arrays.fill(frame, (byte) 128);
        // In an NV21 buffer the first two thirds are luma and the last third is chroma, so 200
        // fills the luma and 128 stays in the chroma.
        Arrays.fill(frame, 0, frame.length * 2 / 3, (byte) 200);
        shadowOf(dynamicPreview.camera).invokePreviewCallback(frame);
        // Conversion runs on the view's own thread; waiting up to 5 seconds lets its line print
        // before the test ends, and the await result is ignored because nothing is asserted.
        converted.await(5, TimeUnit.SECONDS);
    }

    /**
     * Prefixes each callback with the view's name so the three views' output can be told apart.
     */
    private static CameraCallback printingCallback(String view) {
        return new CameraCallback() {
            @Override
            public void onStateChanged(boolean result) {
                System.out.println(view + ": focus moving " + result);
            }

            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                System.out.println(view + ": frame of " + data.length + " bytes");
            }
        };
    }
}
