/*
 * Shows a live preview from the legacy Camera API in a SurfaceView, with tap-to-focus, pinch zoom
 * and a running brightness estimate. openCamera picks a camera by facing, and startPreview opens
 * it. The first call only sizes the view and registers the surface callback. The preview really
 * starts when surfaceChanged releases and reopens the camera, because releaseCamera clears
 * previewing. Each frame is sampled by updateLightLevel and then handed to the CameraCallback,
 * while touch, zoom and focus all work through the shared camera field and do nothing unless
 * isPreviewActive holds.
 */
package com.fenrorex.cemera.core;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import fenrorex.CameraCallback;
import fenrorex.FocusCallback;
import fenrorex.Logger;
import fenrorex.PreviewConfig;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * 原理步骤分为：
 * 1.focusCallback接口回调 onFocus(focusX, focusY, true)
 * X和Y坐标取得是onTouchEvent方法里面这两个点
 * 2.根据 1.的坐标设置对应的focusArea和meteringArea
 * （这里不要理解为焦点设置只用设置focusArea就可以了，meteringArea是测光区域，对焦区域之外,1.5f倍范围，镜头会按照环境调整曝光之类）
 * 3.camera.autoFocus自动对焦
 * 4.camera.AutoFocusCallback 对焦完成之后
 * 5.focusCallback接口回调 onFocus(focusX, focusY, false)
 * X和Y坐标和第1点是一样的
 */

public class CameraPreview extends SurfaceView implements Camera.AutoFocusMoveCallback, Camera.PreviewCallback,
    SurfaceHolder.Callback {

  /**
   * Set at construction, so the first brightness sample waits at least 150 ms after the view is
   * created.
   */
  private long lastFrameTime = System.currentTimeMillis();
  /**
   * Ring of the last four average brightness values, starting at 255; it is static, so every
   * instance writes into the same array.
   */
  private static final long[] lightLevels = new long[]{255, 255, 255, 255};
  private int lightIndex = 0;

  private PreviewConfig previewConfig;

  private CameraCallback cameraCallback;

  private long lastPreviewTime = 0;

  private final int noCameraId = -1;
  protected int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
  public Camera camera;

  /**
   * Starts true so the first startPreview only requests layout; releaseCamera sets it false, and
   * the next startPreview then runs the full preview setup and sets it true again.
   */
  private boolean previewing = true;
  private boolean surfaceReady = false;

  public CameraPreview(Context context) {
    this(context, null);
  }

  public CameraPreview(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CameraPreview(Context context, AttributeSet attrs, int defStyleAttrs) {
    super(context, attrs, defStyleAttrs);
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    surfaceReady = true;
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    if (holder.getSurface() == null) {
      // Surface不存在时返回
      return;
    }
    // Reopening on each surface change makes startPreview run again with previewing cleared, which
    // binds the preview to the current surface.
    releaseCamera();
    openCamera();
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    surfaceReady = false;
    releaseCamera();
  }

  /**
   * Set when a tap focus starts and cleared by resumeContinuousFocus or when no area can be set,
   * so taps during a running focus are swallowed.
   */
  private boolean focusing = false;

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!isPreviewActive())
      return super.onTouchEvent(event);
    // Only a single-finger release starts focusing; a one-finger drag also counts when it ends.
    if (event.getPointerCount() == 1 && (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
      if (focusing) return true;
      focusing = true;
      Logger.info("手指触摸触发对焦测光");
      float focusX = event.getX();
      float focusY = event.getY();
      if (!Logger.isPortrait(getContext())) {
        float temp = focusX;
        focusX = focusY;
        focusY = temp;
      }
      int focusSize = Logger.getFocusSize(getContext());
      int focusWidth = focusSize;
      int focusHeight = focusSize;
      // Copied into finals so the autofocus callback reports the same point as the start
      // notification.
      final float touchX = focusX;
      final float touchY = focusY;
      try {
        if (focusCallback != null) {
          focusCallback.onFocus(focusX, focusY, true);
        }

        // 获取相机参数，很重要
        Camera.Parameters parameters = camera.getParameters();
        // 获取预览尺寸，后面会用到
        Camera.Size previewSize = parameters.getPreviewSize();

        // 对焦区域
        boolean canFocus = false;
        if (parameters.getMaxNumFocusAreas() > 0) {
          Logger.info("支持设置对焦区域");
          canFocus = true;
          // Focus uses scale 1 and metering uses 1.5, both computed from the same touch point and
          // the current preview size, each with the maximum weight of 1000.
          Rect focusRect = Logger.calculateFocusRect(1f, focusX, focusY, focusWidth, focusHeight, previewSize.width, previewSize.height);
          Logger.logRect("对焦区域", focusRect);
          parameters.setFocusAreas(Collections.singletonList(new Camera.Area(focusRect, 1000))); // 生效
          // Macro mode is set along with the area; resumeContinuousFocus later switches back to
          // continuous-picture.
          parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
        } else {
          Logger.info("不支持设置对焦区域");
        }

        // 测光区域
        if (parameters.getMaxNumMeteringAreas() > 0) {
          Logger.info("支持设置测光区域");
          canFocus = true;
          Rect meteringFocus = Logger.calculateFocusRect(1.5f, focusX, focusY, focusWidth, focusHeight, previewSize.width, previewSize.height);
          Logger.logRect("测光区域", meteringFocus);
          parameters.setMeteringAreas(Collections.singletonList(new Camera.Area(meteringFocus, 1000))); // 生效
        } else {
          Logger.info("不支持设置测光区域");
        }

        // canFocus is true when either focus or metering areas are supported; if neither is, no
        // autofocus runs and focusing is cleared right away.
        if (canFocus) {
          // Any running focus is cancelled before the new areas are applied and a one-shot
          // autoFocus starts.
          camera.cancelAutoFocus();
          camera.setParameters(parameters);
          camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override public void onAutoFocus(boolean success, Camera camera) {
              if (focusCallback != null) {
                focusCallback.onFocus(touchX, touchY, false);
              }
              if (success) {
                Logger.info("对焦测光成功");
              } else {
                Logger.error("对焦测光失败");
              }
              resumeContinuousFocus();
            }
          });
        } else {
          focusing = false;
        }

      } catch (Exception e) {
        // Any failure here still goes through resumeContinuousFocus, which clears focusing so
        // later taps work.
        e.printStackTrace();
        Logger.error("对焦测光失败：" + e.getMessage());
        resumeContinuousFocus();
      }
    }
    // POINTER_DOWN stores the finger distance once, and each later MOVE compares against that
    // stored value, not the previous move, so zoom steps one unit per move event while the fingers
    // stay farther apart or closer than at the start.
    if (event.getPointerCount() == 2) {
      switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_MOVE:
          float newDist = Logger.getFingerDistance(event);
          if (newDist > lastPinchDistance) {
            //放大
            adjustZoom(true, camera);
          } else if (newDist < lastPinchDistance) {
            //缩小
            adjustZoom(false, camera);
          }
          break;
        case MotionEvent.ACTION_POINTER_DOWN:
          lastPinchDistance = Logger.getFingerDistance(event);
          break;

        default:
          break;
      }
    }

    return true;
  }

  /**
   * The default of 1 only matters if a two-finger MOVE arrives before any second-finger down.
   */
  private float lastPinchDistance = 1.0f;

  /**
   * Steps zoom by one unit, clamped to 0..getMaxZoom; at a limit the unchanged value is written
   * back, e.g. zoom 30 with max 30 and zoom in stays 30.
   */
  private static void adjustZoom(boolean isZoomIn, Camera camera) {
    Camera.Parameters parameters = camera.getParameters();
    if (!parameters.isZoomSupported()) {
      Logger.info("不支持缩放");
      return;
    }


    int zoomValue = parameters.getZoom();
    if (isZoomIn && zoomValue < parameters.getMaxZoom()) {// 放大
      Logger.info("放大");
      zoomValue++;
    } else if (!isZoomIn && zoomValue > 0) {
      Logger.info("缩小");
      zoomValue--;
    } else {
      Logger.info("既不放大也不缩小");
    }
    parameters.setZoom(zoomValue);
    camera.setParameters(parameters);

  }

  final void resumeContinuousFocus() {
    // Cleared before the null check and the try, so the tap gate reopens even when the camera is
    // gone or setting parameters throws.
    focusing = false;
    if (camera == null) return;
    try {
      Camera.Parameters parameters = camera.getParameters();
      parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
      camera.setParameters(parameters); // 生效
      // Cancelling after the mode switch ends any one-shot focus so continuous-picture focusing
      // takes over.
      camera.cancelAutoFocus();
    } catch (Exception e) {
      Logger.error("连续对焦失败");
    }
  }

  @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int desiredWidth = getSuggestedMinimumWidth();
    int desiredHeight = getSuggestedMinimumHeight();

    int realWidth = getDefaultSize(desiredWidth, widthMeasureSpec);
    int realHeight = getDefaultSize(desiredHeight, heightMeasureSpec);
    // Without a config the view keeps its default size; with one, it grows along one axis to match
    // the preview aspect ratio.
    if (previewConfig != null && previewConfig.screenSize != null) {
      Point point = previewConfig.screenSize;
      int width = point.x;
      int height = point.y;
      float sourceSize = realWidth * 1.0f / realHeight;
      float targetSize = width * 1.0f / height;
      // Example: screenSize 1080x1920 (ratio 0.5625) in a 1080x2340 view gives source 0.4615, so
      // height stays and width becomes 2340/(1920/1080)+0.5, i.e. 1316; a wider view instead keeps
      // its width and recomputes height.
      if (sourceSize < targetSize) {
        //固定住高
        realWidth = (int) (realHeight / (height * 1.0f / width) + 0.5f);
      } else {
        realHeight = (int) (realWidth / (width * 1.0f / height) + 0.5f);//根据预览的宽度和高度计算出自身需要的高度
      }
    }
    // Both dimensions are forced as EXACTLY, so the view may end up larger than its parent on the
    // grown axis.
    super.onMeasure(View.MeasureSpec.makeMeasureSpec(realWidth, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(realHeight, View.MeasureSpec.EXACTLY));
  }

  public final void openCamera() {
    final int facing = cameraFacing;
    // Does nothing while a camera is held, so switching requires a release first; it also returns
    // when the device reports no cameras.
    if (camera != null || Camera.getNumberOfCameras() == 0) {
      return;
    }
    int index = findCameraId(facing);
    if (index != noCameraId) {
      startPreview(index);
      return;
    }
    // If the requested facing is absent, the opposite facing is tried; startPreview stores the
    // facing actually opened in cameraFacing.
    if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      index = findCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
    } else if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
      index = findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }
    if (index != noCameraId) {
      startPreview(index);
    }
  }

  private void releaseCamera() {
    if (camera != null) {
      try {
        // Cleared so the next startPreview performs the full setup instead of only requesting
        // layout.
        previewing = false;
        // Callbacks are detached and the preview stopped before release; camera is nulled only if
        // every step succeeds, and an exception leaves the field set.
        camera.cancelAutoFocus();
        camera.setPreviewCallbackWithBuffer(null);
        camera.setAutoFocusMoveCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private boolean isPreviewActive() {
    return camera != null && previewing && surfaceReady;
  }

  public void setCameraCallback(CameraCallback cameraCallback) {
    this.cameraCallback = cameraCallback;
  }

  @Override
  public void onPreviewFrame(byte[] data, Camera camera) {
    if (Logger.isDebugEnabled()) {
      Logger.info("两次 onPreviewFrame 时间间隔：" + (System.currentTimeMillis() - lastPreviewTime));
      lastPreviewTime = System.currentTimeMillis();
    }
    // Brightness sampling runs before the frame is forwarded, on the same data array.
    updateLightLevel(data, camera);
    if (cameraCallback != null) {
      cameraCallback.onPreviewFrame(data, camera);
    }
  }

  @Override
  public void onAutoFocusMoving(boolean start, Camera camera) {
    Logger.info("onAutoFocusMoving result: " + start);
    if (cameraCallback != null) {
      cameraCallback.onStateChanged(start);
    }
  }

  /**
   * Returns the index of the first camera with the given facing, skipping cameras whose info query
   * throws, or -1 when none match.
   */
  private static int findCameraId(int cameraFacing) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    int cameraId = -1;
    // Search for the first camera with the given facing
    for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
      try {
        Camera.getCameraInfo(i, info);
      } catch (Exception e) {
        e.printStackTrace();
        continue;
      }
      if (info.facing != cameraFacing) {
        continue;
      }
      cameraId = i;
      break;
    }
    return cameraId;
  }

  private void startPreview(int cameraId) {
    try {
      Camera.CameraInfo info = new Camera.CameraInfo();
      Camera.getCameraInfo(cameraId, info);
      this.cameraFacing = info.facing;
      camera = Camera.open(cameraId);

      if (camera != null) {
        previewConfig = new PreviewConfig(getContext());
        // In portrait the screen width and height are swapped, so findBestPreviewSize receives the
        // resolution with x and y in landscape order.
        Point screenResolution = Logger.getScreenResolution(previewConfig.context);
        Point screenResolutionForCamera = new Point();
        screenResolutionForCamera.x = screenResolution.x;
        screenResolutionForCamera.y = screenResolution.y;
        if (Logger.isPortrait(previewConfig.context)) {
          screenResolutionForCamera.x = screenResolution.y;
          screenResolutionForCamera.y = screenResolution.x;
        }
        Camera.Parameters parameters = camera.getParameters();
        Point bestPreviewSize = PreviewConfig.findBestPreviewSize(parameters.getSupportedPreviewSizes(), screenResolutionForCamera);
        // If no supported size fits, the swapped screen size is rounded down to multiples of 8,
        // e.g. 2340 becomes 2336.
        if (bestPreviewSize == null) {
          // 没有合适的预览尺寸时，取屏幕尺寸并对齐到8的倍数
          bestPreviewSize = new Point(screenResolutionForCamera.x >> 3 << 3, screenResolutionForCamera.y >> 3 << 3);
        }
        previewConfig.previewSize = bestPreviewSize;
        // screenSize is previewSize turned upright in portrait; onMeasure uses it for the aspect
        // ratio.
        if (Logger.isPortrait(previewConfig.context)) {
          previewConfig.screenSize = new Point(previewConfig.previewSize.y, previewConfig.previewSize.x);
        } else {
          previewConfig.screenSize = previewConfig.previewSize;
        }
        // Registers this view for surface events; surfaceChanged then drives the release and
        // reopen that starts the preview.
        getHolder().addCallback(this);
        if (previewing) {
          requestLayout();
        } else {
          previewing = true;
          SurfaceHolder holder = getHolder();
          holder.setKeepScreenOn(true);
          camera.setPreviewDisplay(holder);
          // The preview size is set in the parameters before startPreview is called.
          parameters.setPreviewSize(bestPreviewSize.x, bestPreviewSize.y);
          camera.setParameters(parameters);
          previewConfig.applyDisplayOrientation(camera);
          camera.startPreview();
          camera.setPreviewCallbackWithBuffer(this);
          Point cameraResolution = getPreviewPoint();
          Logger.info("camera preview size width: " + cameraResolution.y + " height: " + cameraResolution.x);
          int bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
          // Width times height times the NV21 bits per pixel, then rounded up to whole bytes
          // below.
          long sizeInBits = (long) cameraResolution.x * cameraResolution.y * bitsPerPixel;
          // NV21 uses 12 bits per pixel. For example, 1920x1080 gives 24,883,200 bits, which is
          // 3,110,400 bytes.
          int bufferSize = (int) Math.ceil(sizeInBits / 8.0);
          byte[] array = new byte[bufferSize];
          ByteBuffer buffer = ByteBuffer.wrap(array);
          if (!buffer.hasArray() || buffer.array() != array) {
            throw new IllegalStateException("Failed to create valid buffer for camera source.");
          }
          // The array is registered by identity with its wrapper, so the data array passed to
          // onPreviewFrame can be mapped back to its ByteBuffer through getBytesToByteBuffer.
          byteBuffers.put(array, buffer);
          // With setPreviewCallbackWithBuffer the camera fills only buffers queued by
          // addCallbackBuffer, so this one array receives the frames.
          camera.addCallbackBuffer(array);
          camera.setAutoFocusMoveCallback(this);
          resumeContinuousFocus();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * @param data 传入onPreviewFrame中的data
   */
  private void updateLightLevel(byte[] data, Camera camera) {
    // Samples only while the preview is active and at most once per 150 ms.
    if (!isPreviewActive()) return;
    long time = System.currentTimeMillis();
    if ((time - lastFrameTime) < 150) return;
    lastFrameTime = time;
    int previewWidth = camera.getParameters().getPreviewSize().width;
    int previewHeight = camera.getParameters().getPreviewSize().height;
    long grayTotal = 0;
    long pixelCount = previewWidth * previewHeight;
    // Runs only when the data length equals 1.5 bytes per pixel, the NV21 size, whose first
    // width*height bytes are the luminance plane.
    if (Math.abs(data.length - pixelCount * 1.5f) < 1e-5f) {//只检测YUV数据
      // Every tenth luminance byte is summed, e.g. 1920x1080 has 2,073,600 pixels, giving 207,360
      // samples whose mean lies in 0..255.
      for (int i = 0; i < pixelCount; i += 10) {
        grayTotal += data[i] & 0xFF;
      }
      long averageGray = grayTotal / (pixelCount / 10);
      // The index wraps before writing, so the four slots are overwritten in turn.
      lightIndex %= lightLevels.length;
      lightLevels[lightIndex] = averageGray;
      lightIndex++;
      Logger.info("摄像头环境亮度为：" + averageGray);
    }
  }

  public void setFocusCallback(FocusCallback focusCallback) {
    this.focusCallback = focusCallback;
  }

  FocusCallback focusCallback;

  /**
   * previewConfig is created only in startPreview, so these accessors need a camera that has been
   * opened.
   */
  public Point getPreviewPoint() {
    return previewConfig.previewSize;
  }

  public int getDisplayOrientation() {
    return previewConfig.getDisplayOrientation();
  }

  private final Map<byte[], ByteBuffer> byteBuffers = new IdentityHashMap<>();

  public Map<byte[], ByteBuffer> getBytesToByteBuffer() {
    return byteBuffers;
  }

}
