/*
 * Hosts a CameraPreview inside a RelativeLayout: the constructor creates the preview, calls
 * openCamera on it and adds it as a child, and detaching from the window cancels the animator if
 * one is set.
 */
package com.fenrorex.cemera.core;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class QRCodeView extends RelativeLayout {

  protected CameraPreview preview;
  protected int mode = 0;

  public QRCodeView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public QRCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    preview = new CameraPreview(context);
    preview.openCamera();
    addView(preview);
  }

  @Override protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (animator != null) {
      animator.cancel();
    }
  }

  private ValueAnimator animator;

  private long lastUpdateTime = 0;
}
