/*
 * Draws a fixed-size square focus indicator. onMeasure always reports size by size whatever the
 * parent allows. onDraw strokes an inset square and four short ticks pointing inward from the
 * middle of each edge, all with one antialiased 3 px stroke.
 */
package com.fenrorex.cemera.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Square focus indicator with short tick marks on each side.
 */
public class FoucsView extends View {

    private int size;
    private int radius;
    private int centerX;
    private int centerY;

    private Paint paint;

    public FoucsView(Context context, int focusSize) {
        this(context);
        this.size = focusSize;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(0xff00cc00);
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * The constructor is private, so every instance gets its size and paint through the public
     * constructor.
     */
    private FoucsView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        centerX = (int) (size / 2.0);
        centerY = (int) (size / 2.0);
        // The square is inset by 2 px so its 3 px stroke is not clipped; for example, size 270
        // gives centre 135, radius 133, and a square from 2 to 268.
        radius = (int) (size / 2.0) - 2;
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(centerX - radius, centerY - radius,
                centerX + radius, centerY + radius, paint);
        // Each tick starts 2 px in from the view edge and ends a tenth of size from that edge, for
        // example 27 px for size 270.
        canvas.drawLine(2, getHeight() / 2, size / 10, getHeight() / 2, paint);
        canvas.drawLine(getWidth() - 2, getHeight() / 2, getWidth() - size / 10, getHeight() / 2, paint);
        canvas.drawLine(getWidth() / 2, 2, getWidth() / 2, size / 10, paint);
        canvas.drawLine(getWidth() / 2, getHeight() - 2, getWidth() / 2, getHeight() - size / 10, paint);
    }

}
