package com.fenrorex.cemera.core.graphic;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view layered over a camera preview. It holds overlay objects and keeps the scale factors
 * from the preview size to the size of the canvas it is drawn on.
 */
public class GraphicOverlay extends View {
    /**
     * Lock保护这里在多线程修改后操作以及他管理的对象
     */
    public final Object lock = new Object();
    /**
     * 高和宽
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * 缩放比例
     */
    private float widthScaleFactor = 1f;
    private float heightScaleFactor = 1f;

    /**
     * 管理多个对象
     */
    public final List<OverlayObject> overlayObjects = new ArrayList<>();

    public GraphicOverlay(Context context) {
        this(context, null);
    }

    public GraphicOverlay(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GraphicOverlay(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Holding the lock keeps the scale factors and the overlay list consistent with threads
        // that change them.
        synchronized (lock) {
            // Scale factors are only recomputed once both preview dimensions are known; until then
            // they keep their last value, 1 at start, which also avoids dividing by zero.
            if ((previewWidth != 0) && (previewHeight != 0)) {
                // Example: a 1080 px wide canvas over a 720 px wide preview gives a factor of 1.5.
                widthScaleFactor = (float) canvas.getWidth() / previewWidth;
                heightScaleFactor = (float) canvas.getHeight() / previewHeight;
            }
            for (OverlayObject overlayObject : overlayObjects) {
                overlayObject.draw(canvas);
            }
        }
    }

    /**
     * Sets the size of the preview the overlay lies over, then redraws.
     */
    public void setPreviewSize(int previewWidth, int previewHeight) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
        }
        postInvalidate();
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public float getWidthScaleFactor() {
        return widthScaleFactor;
    }

    public float getHeightScaleFactor() {
        return heightScaleFactor;
    }
}
