/*
 * Stacks a camera preview and a hidden GraphicOverlay in a black full-screen layout and turns each
 * preview frame into a Bitmap on a background thread. Frames arrive through
 * PreviewCallbackHandler, and FrameProcessor.setNextFrame parks them in a single pending slot. The
 * run loop takes each frame, converts it with FrameConverter and hands it to the
 * DynamicCameraCallback set by the caller. Preview byte arrays are reused: each goes back to the
 * camera with addCallbackBuffer once it is dropped or converted. The thread starts in the
 * constructor, stops on detach and is replaced on a later attach.
 */
package com.fenrorex.cemera.core.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.fenrorex.cemera.core.CameraPreview;
import com.fenrorex.cemera.core.graphic.GraphicOverlay;

import fenrorex.CameraCallback;
import fenrorex.DynamicCameraCallback;
import fenrorex.FrameConverter;
import fenrorex.Logger;

import java.nio.ByteBuffer;

/**
 * 动态Camera View
 */
public class DynamicCameraView extends RelativeLayout {
    private int screenWidth;
    private int screenHeight;

    CameraPreview cameraPreview;
    GraphicOverlay graphicOverlay;

    private final Object processLock = new Object();
    /**
     * This holds the latest converted frame, and it is recycled when the next frame is converted.
     * A receiver that needs it after that must copy it.
     */
    private Bitmap processedBitmap;

    private FrameProcessor frameProcessor;
    private Thread processingThread;

    private DynamicCameraCallback dynamicCallback;

    public DynamicCameraView(Context context) {
        this(context, null);
    }

    public DynamicCameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DynamicCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;
        setWillNotDraw(false);
        setBackgroundColor(Color.BLACK);
        cameraPreview = new CameraPreview(getContext());
        cameraPreview.openCamera();
        LayoutParams lp1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        cameraPreview.setLayoutParams(lp1);
        // Frames and state changes go to this view's own handler, which is why the public
        // setCameraCallback does nothing.
        cameraPreview.setCameraCallback(new PreviewCallbackHandler());
        graphicOverlay = new GraphicOverlay(getContext());
        LayoutParams lp2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        graphicOverlay.setLayoutParams(lp2);
        graphicOverlay.setVisibility(GONE);
        addView(cameraPreview);
        addView(graphicOverlay);
        frameProcessor = new FrameProcessor();
        processingThread = new Thread(frameProcessor);
        frameProcessor.setActive(true);
        processingThread.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attached again after a detach, the view gets a new processing thread.
        if (!frameProcessor.active) {
            frameProcessor = new FrameProcessor();
            processingThread = new Thread(frameProcessor);
            processingThread.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends the processing thread, so it does not outlive the view.
        frameProcessor.setActive(false);
    }

    //----------------------------------------------------------------------------------------------
    // CameraCallBack
    //----------------------------------------------------------------------------------------------

    final class PreviewCallbackHandler implements CameraCallback {

        private PreviewCallbackHandler() {
        }

        @Override
        public final synchronized void onStateChanged(boolean result) {
            if (graphicOverlay.getVisibility() == View.VISIBLE && !result) {
                graphicOverlay.setVisibility(GONE);
                if (graphicOverlay.getVisibility() == GONE) {
                    // Hand one preview buffer back to the camera
                    byte[] imageBuffer = cameraPreview.getBytesToByteBuffer().entrySet().iterator().next().getKey();
                    if (cameraPreview.camera != null) {
                        cameraPreview.camera.addCallbackBuffer(imageBuffer);
                    }
                }
            }
        }

        @Override
        public final void onPreviewFrame(byte[] data, Camera camera) {
            // This only parks the frame; conversion is left to processingThread.
            frameProcessor.setNextFrame(data, camera);
        }
    }

    /**
     * Camera callbacks are handled by this view itself, so the given callback is ignored.
     */
    public void setCameraCallback(CameraCallback cameraCallback) {
    }

    /**
     * 添加数据处理的回调
     */
    public void setDynamicCameraCallback(DynamicCameraCallback dynamicCameraCallback) {
        this.dynamicCallback = dynamicCameraCallback;
    }

    //----------------------------------------------------------------------------------------------
    // FrameProcessor
    //----------------------------------------------------------------------------------------------

    /**
     * Converts the camera preview frames to bitmaps on a background thread.
     */
    final class FrameProcessor implements Runnable {
        private FrameProcessor() {
        }

        final Object lock = new Object();
        /**
         * The flag defaults to true so that a processor made in onAttachedToWindow runs without a
         * call to setActive.
         */
        boolean active = true;

        /**
         * The slot holds at most one frame, and a newer frame replaces an unprocessed one.
         */
        ByteBuffer pendingFrame;

        void setActive(boolean active) {
            synchronized (lock) {
                this.active = active;
                // This wakes run so that it sees the new flag; when the flag is false, the loop
                // returns instead of waiting.
                lock.notifyAll();
            }
        }

        void setNextFrame(byte[] data, Camera camera) {
            Logger.debug("receive next frame data: " + data);
            synchronized (lock) {
                if (pendingFrame != null) {
                    // The older frame is dropped and its array goes back to the camera to be
                    // filled again. This keeps processing on the newest frame when conversion
                    // falls behind.
                    camera.addCallbackBuffer(pendingFrame.array());
                    pendingFrame = null;
                }
                // Only arrays that the preview maps to a ByteBuffer can be processed; any other
                // data is logged and ignored.
                if (!cameraPreview.getBytesToByteBuffer().containsKey(data)) {
                    Logger.debug("Skipping frame. "
                            + "Could not find ByteBuffer associated with the image "
                            + "data from the camera.");
                    return;
                }
                pendingFrame = cameraPreview.getBytesToByteBuffer().get(data);
                lock.notifyAll();
            }
        }

        @SuppressLint("InlinedApi")
        @Override
        public final void run() {
            ByteBuffer data;
            while (true) {
                synchronized (lock) {
                    Logger.debug("process next frame data: ");
                    while (active && (pendingFrame == null)) {
                        try {
                            // Wait for the next frame to be received from the camera, since we
                            // don't have it yet.
                            lock.wait();
                        } catch (InterruptedException e) {
                            Logger.debug("Frame processing loop terminated." + e);
                            return;
                        }
                    }
                    // This is reached when setActive(false) wakes the loop, and a frame still
                    // pending is then not converted.
                    if (!active) {
                        return;
                    }
                    // Hold onto the frame data locally and clear pendingFrame so that it can be
                    // filled by the next frame
                    data = pendingFrame;
                    // The slot is cleared under lock, so setNextFrame can store the next frame
                    // while this one is converted outside the lock.
                    pendingFrame = null;
                }
                try {
                    synchronized (processLock) {
                        Logger.debug("Process an image");
                        if (processedBitmap != null) {
                            // The old bitmap is freed first, so this view holds at most one
                            // converted bitmap.
                            processedBitmap.recycle();
                            processedBitmap = null;
                        }
                        processedBitmap = FrameConverter.toBitmap(data,
                                cameraPreview.getPreviewPoint(), cameraPreview.getDisplayOrientation());
                        // The converted frame's buffer goes back to the camera for the next frame.
                        if (cameraPreview.camera != null) {
                            cameraPreview.camera.addCallbackBuffer(data.array());
                        }
                        if (dynamicCallback != null) {
                            dynamicCallback.onFrame(processedBitmap);
                        }
                    }
                } catch (Throwable t) {
                    // An error from conversion or from the receiver is logged, and the loop goes
                    // on to the next frame.
                    Logger.error("Exception thrown from receiver." + t);
                }
            }
        }
    }

}
