/*
 * Drives CameraPreview through QRCodeView the way a host would: it registers cameras, supplies a
 * surface, and sends taps and pinches, then reads the shadow camera to see what the preview did.
 * The camera is opened when the view is constructed, so Host.addCamera must come first.
 * Host.startSurface must come before anything that needs a previewing camera. Each test builds its
 * own preview, and brightness sampling is observed only through ShadowLog, which is why logged()
 * filters by the logger's tag and level.
 */
package com.fenrorex.cemera.core;

import static android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
import static android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import fenrorex.CameraCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * CameraPreview as QRCodeView holds it, on Robolectric's 320x470 portrait screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private CameraPreview openedPreview() {
        Host.addCamera(0, CAMERA_FACING_BACK);
        // Built with an empty attribute set, as inflation from a layout would pass; other tests
        // pass null, so the view accepts both.
        return new QRCodeView(context, Robolectric.buildAttributeSet().build()).preview;
    }

    private CameraPreview startedPreview() {
        CameraPreview preview = openedPreview();
        Host.startSurface(preview);
        return preview;
    }

    @Test
    public void openedAtConstructionStartedBySurfaceReleasedWithIt() {
        CameraPreview preview = openedPreview();
        assertNotNull(preview.camera);
        // Opening alone does not start the preview; the surface does.
        assertFalse(shadowOf(preview.camera).isPreviewing());
        // The screen's 470x320 fits 320x240 best of the camera's 320x240 and 640x480.
        assertEquals(new Point(320, 240), preview.getPreviewPoint());

        Host.startSurface(preview);
        Camera camera = preview.camera;
        ShadowCamera shadow = shadowOf(camera);
        assertTrue(shadow.isPreviewing());
        assertEquals(preview.getHolder(), shadow.getPreviewDisplay());
        // 90 is the counter-rotation for display rotation 0.
        assertEquals(90, shadow.getDisplayOrientation());
        Camera.Parameters parameters = camera.getParameters();
        assertEquals(320, parameters.getPreviewSize().width);
        assertEquals(240, parameters.getPreviewSize().height);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, parameters.getFocusMode());
        assertEquals(1, shadow.getAddedCallbackBuffers().size());
        // One NV21 buffer of 12 bits per pixel, so 320*240*3/2 = 115200 bytes.
        assertEquals(320 * 240 * 3 / 2, shadow.getAddedCallbackBuffers().get(0).length);

        preview.surfaceDestroyed(preview.getHolder());
        // The camera is released and the field is cleared, so anything that runs after the surface
        // is destroyed must cope with a null camera.
        assertNull(preview.camera);
        assertTrue(shadow.isReleased());
    }

    @Test
    public void opensWantedFacingElseTheOtherElseNothing() {
        // With no camera registered, the view is still built, only without a camera.
        assertNull(new QRCodeView(context, null).preview.camera);
        Host.addCamera(0, CAMERA_FACING_FRONT);
        assertNotNull(new QRCodeView(context, null).preview.camera);
        // Only a front camera exists, so it is opened as the fallback.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Host.addCamera(1, CAMERA_FACING_BACK);
        QRCodeView view = new QRCodeView(context, null);
        // Once a back camera is registered at id 1, it is preferred over the front camera at id 0.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The surface reopens the same back camera.
        Host.startSurface(view.preview);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Config(qualifiers = "w301dp-h701dp-land")
    @Test
    public void noFittingSizeTakesTheScreenInMultiplesOfEight() {
        // Both sides are multiples of 8: 696 = 87*8 and 296 = 37*8.
        assertEquals(new Point(696, 296), openedPreview().getPreviewPoint());
    }

    @Test
    public void measureWidensToThePreviewAspectInPortrait() {
        CameraPreview preview = openedPreview();
        preview.measure(exactly(320), exactly(470));
        // The 320x240 preview's shape at height 470 needs width 470*240/320 = 352.5, measured as
        // 353, so the view grows past the 320 it was given instead of leaving bars.
        assertEquals(353, preview.getMeasuredWidth());
        assertEquals(470, preview.getMeasuredHeight());
    }

    @Config(qualifiers = "land")
    @Test
    public void measureHeightensToThePreviewAspectInLandscape() {
        CameraPreview preview = openedPreview();
        preview.measure(exactly(470), exactly(320));
        assertEquals(470, preview.getMeasuredWidth());
        // Landscape mirrors this: the width of 470 is kept and the height grows to 353.
        assertEquals(353, preview.getMeasuredHeight());
    }

    @Test
    public void framesAndFocusMovesReachTheCallbackAndBrightnessIsSampled() throws InterruptedException {
        CameraPreview preview = startedPreview();
        List<Object> received = new ArrayList<>();
        preview.setCameraCallback(new CameraCallback() {
            @Override
            public void onStateChanged(boolean result) {
                received.add(result);
            }

            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                received.add(data);
            }
        });
        ShadowCamera camera = shadowOf(preview.camera);
        byte[] frame = camera.getAddedCallbackBuffers().get(0);
        Arrays.fill(frame, 0, 320 * 240, (byte) 100);
        // Waits long enough that this first frame falls outside any earlier sampling window and is
        // sampled.
        Thread.sleep(200);
        camera.invokePreviewCallback(frame);
        preview.onAutoFocusMoving(true, preview.camera);
        // The callback receives the very array handed to the camera and then the focus-moving
        // flag, in call order.
        assertEquals(Arrays.asList(frame, true), received);
        // All the luma bytes are 100, and that is the value logged.
        assertTrue(logged("摄像头环境亮度为：100"));

        // Within 150 ms of a sample the next frame is not sampled.
        Arrays.fill(frame, 0, 320 * 240, (byte) 50);
        camera.invokePreviewCallback(frame);
        assertFalse(logged("摄像头环境亮度为：50"));
        Thread.sleep(200);
        camera.invokePreviewCallback(frame);
        assertTrue(logged("摄像头环境亮度为：50"));
    }

    @Test
    public void tapFocusesOneRequestAtATimeThenResumesContinuousFocus() {
        CameraPreview preview = startedPreview();
        List<String> events = new ArrayList<>();
        preview.setFocusCallback((x, y, result) -> events.add(x + "," + y + "," + result));
        Host.tap(preview, 160, 120);
        Host.tap(preview, 160, 120);
        // A second tap while the first focus request is pending is ignored, so only one start is
        // recorded.
        assertEquals(Arrays.asList("160.0,120.0,true"), events);
        Camera.Parameters parameters = preview.camera.getParameters();
        // A focus area 80 px wide (a quarter of the screen) on the 320x240 preview, metering 1.5x.
        assertEquals(new Rect(-250, -333, 250, 333), parameters.getFocusAreas().get(0).rect);
        // 250*1.5 = 375 and 333*1.5 = 500 give the metering half-spans.
        assertEquals(new Rect(-375, -500, 375, 500), parameters.getMeteringAreas().get(0).rect);
        assertTrue(shadowOf(preview.camera).hasRequestedAutoFocus());

        shadowOf(preview.camera).invokeAutoFocusCallback(true, preview.camera);
        // The autofocus result ends focusing: the callback gets false at the same point, and
        // continuous focus is restored.
        assertEquals(Arrays.asList("160.0,120.0,true", "160.0,120.0,false"), events);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, parameters.getFocusMode());

        // Near the top left corner the areas are kept inside -1000..1000.
        Host.tap(preview, 0, 0);
        // Only the clamped edges move; the far edges keep -750 and -667 as computed from the
        // centre.
        assertEquals(new Rect(-1000, -1000, -750, -667), parameters.getFocusAreas().get(0).rect);
        assertEquals(new Rect(-1000, -1000, -625, -500), parameters.getMeteringAreas().get(0).rect);
    }

    @Test
    public void tapOnACameraWithoutFocusOrMeteringAreasDoesNotFocus() {
        CameraPreview preview = startedPreview();
        Camera.Parameters parameters = preview.camera.getParameters();
        // With both counts at zero, the camera reports no support for focus or metering areas.
        shadowOf(parameters).setMaxNumFocusAreas(0);
        shadowOf(parameters).setMaxNumMeteringAreas(0);
        List<Boolean> events = new ArrayList<>();
        preview.setFocusCallback((x, y, result) -> events.add(result));
        Host.tap(preview, 160, 120);
        Host.tap(preview, 160, 120);
        // Without area support, each tap reports a start but leaves no request pending, so the
        // second tap is not blocked and no areas are set.
        assertEquals(Arrays.asList(true, true), events);
        assertFalse(shadowOf(preview.camera).hasRequestedAutoFocus());
        assertNull(parameters.getFocusAreas());
    }

    @Test
    public void pinchZoomsOneStepWithinZeroToMax() {
        CameraPreview preview = startedPreview();
        Camera.Parameters parameters = preview.camera.getParameters();
        // Two fingers going down set the distance that the following moves are compared with.
        Host.pinch(preview, MotionEvent.ACTION_POINTER_DOWN, 100);
        Host.pinch(preview, MotionEvent.ACTION_MOVE, 150);
        assertNull("a camera without zoom is left alone", parameters.get("zoom"));

        // Zoom support is switched on through raw parameter keys, with a maximum of 1 so that one
        // step reaches the top.
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "1");
        Host.pinch(preview, MotionEvent.ACTION_MOVE, 150);
        assertEquals(1, parameters.getZoom());
        Host.pinch(preview, MotionEvent.ACTION_MOVE, 150);
        // Spreading further at the maximum leaves zoom at 1.
        assertEquals(1, parameters.getZoom());
        Host.pinch(preview, MotionEvent.ACTION_MOVE, 50);
        // Narrowing to 50 steps down to 0, and a further narrowing stays there.
        assertEquals(0, parameters.getZoom());
        Host.pinch(preview, MotionEvent.ACTION_MOVE, 50);
        assertEquals(0, parameters.getZoom());
    }

    /**
     * A measure spec forcing an exact size, as a parent with fixed bounds would give.
     */
    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("fenrorex")) {
            // Only INFO entries count; an equal message at another level does not match.
            if (item.type == Log.INFO && item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }
}
