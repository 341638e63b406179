/*
 * Builds a black full-screen layout that opens the camera through a CameraPreview child and stacks
 * a hidden FoucsView on top of it. Tap-focus results come back through TapFocusListener, which
 * centres the indicator on the tapped point, keeps it inside the screen edges and plays a
 * shrink-then-blink animation. A failed focus hides the indicator again. Camera callbacks set on
 * this view are passed straight to the preview.
 */
package com.fenrorex.cemera.core.impl;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.fenrorex.cemera.core.CameraPreview;
import com.fenrorex.cemera.core.widget.FoucsView;

import fenrorex.CameraCallback;
import fenrorex.FocusCallback;

/**
 * 将Camera Preview显示在屏幕上
 */
public class CommonCameraPreview extends RelativeLayout {

    private final String tag = this.getClass().getSimpleName();

    private Context context;
    private CameraPreview cameraPreview;
    private FoucsView focusView;
    //自动对焦的范围
    private int focusViewSize;
    //屏幕的长宽
    private int screenWidth;
    private int screenHeight;

    public CommonCameraPreview(Context context) {
        this(context, null);
    }

    public CommonCameraPreview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonCameraPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;
        // The indicator side is a quarter of the screen width; for example, a 1080 px screen gives
        // a 270 px square.
        focusViewSize = screenWidth / 4;
        // RelativeLayout skips its own drawing by default, and this turns it back on.
        setWillNotDraw(false);
        setBackgroundColor(Color.BLACK);
        cameraPreview = new CameraPreview(this.context);
        // The camera is opened as soon as the view is built, before it is attached or laid out.
        cameraPreview.openCamera();
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        cameraPreview.setLayoutParams(lp);
        cameraPreview.setFocusCallback(new TapFocusListener());
        focusView = new FoucsView(this.context, focusViewSize);
        LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        focusView.setLayoutParams(lp2);
        focusView.setVisibility(View.INVISIBLE);
        addView(cameraPreview);
        // The indicator is added after the preview so that it is drawn over it.
        addView(focusView);
    }

    public void setCameraCallback(CameraCallback cb) {
        cameraPreview.setCameraCallback(cb);
    }

    /**
     * Focus Tap Listener
     */
    final class TapFocusListener implements FocusCallback {

        private TapFocusListener() {
        }

        @Override
        public final void onFocus(float x, float y, boolean result) {
            if (result) {
                focusView.setVisibility(VISIBLE);
                // The centre is clamped so the square stays on screen. With a 270 px indicator on
                // a 1080 px screen, x = 50 becomes 135, x = 1000 becomes 945, and y is raised to
                // at least 135. The widths come from the last layout pass, so they are 0 until the
                // indicator has been laid out once.
                if (x < focusView.getWidth() / 2) {
                    x = focusView.getWidth() >> 1;
                }
                if (x > screenWidth - focusView.getWidth() / 2) {
                    x = screenWidth - (focusView.getWidth() >> 1);
                }
                if (y < focusView.getWidth() / 2) {
                    y = focusView.getWidth() >> 1;
                }
                // The clamped centre is turned into the top-left corner; for example, x = 945 puts
                // the left edge at 810.
                focusView.setX(x - (focusView.getWidth() >> 1));
                focusView.setY(y - (focusView.getHeight() >> 1));
                //focus animator
                ObjectAnimator animatorX = ObjectAnimator.ofFloat(focusView, "scaleX", 1.0f, 0.6f);
                ObjectAnimator animatorY = ObjectAnimator.ofFloat(focusView, "scaleY", 1.0f, 0.6f);
                ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(focusView,
                        "alpha", 1.0f, 0.3f, 1.0f, 0.3f, 1.0f, 0.3f, 1.0f);
                AnimatorSet set = new AnimatorSet();
                set.play(animatorX).with(animatorY).before(alphaAnimator);
                // The duration applies to each child animator. The scale runs for 400 ms, and then
                // the alpha blink, with its three dips to 0.3, runs for another 400 ms.
                set.setDuration(400);
                set.start();
            } else {
                focusView.setVisibility(GONE);
            }
        }
    }
}
