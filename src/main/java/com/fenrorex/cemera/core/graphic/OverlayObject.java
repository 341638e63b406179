/*
 * Subclasses paint themselves onto the canvas the overlay passes to draw.
 */
package com.fenrorex.cemera.core.graphic;

import android.graphics.Canvas;

/**
 * An object drawn by a GraphicOverlay over the camera preview.
 */
public abstract class OverlayObject {

    public abstract void draw(Canvas canvas);
}
