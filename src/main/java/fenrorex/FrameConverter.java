/*
 * Decodes a camera frame's luma and interleaved chroma into opaque ARGB colours and writes each
 * pixel straight into its turned position, so conversion and rotation take a single pass. It reads
 * the buffer's backing array from index 0, so the buffer must be array-backed and hold the frame
 * from its start. The only state is the int array built on each call.
 */
package fenrorex;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.nio.ByteBuffer;

/**
 * Turns an NV21 preview frame into an ARGB bitmap, pixel by pixel.
 */
public final class FrameConverter {

    private FrameConverter() {
    }

    /**
     * Converts the previewSize.x by previewSize.y NV21 frame and turns it clockwise by
     * displayOrientation degrees (0, 90, 180 or 270).
     */
    public static Bitmap toBitmap(ByteBuffer data, Point previewSize, int displayOrientation) {
        byte[] nv21 = data.array();
        int width = previewSize.x;
        int height = previewSize.y;
        // At 90 or 270 the sides swap: a 320x240 frame becomes a 240x320 bitmap.
        boolean turned = displayOrientation == 90 || displayOrientation == 270;
        int outWidth = turned ? height : width;
        int outHeight = turned ? width : height;
        // The turn only moves pixels, so the output holds as many as the frame.
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int luma = nv21[row * width + col] & 0xFF;
                // The chroma plane follows the luma plane: V then U for each 2x2 block.
                int chroma = width * height + (row >> 1) * width + (col & ~1);
                // Chroma is centred on zero because 128 means no colour, so a frame with 128
                // throughout its chroma gives red = green = blue = luma.
                int v = (nv21[chroma] & 0xFF) - 128;
                int u = (nv21[chroma + 1] & 0xFF) - 128;
                // Worked example: luma 100, V 50 and U 0 give red 100 + 70.1 = 170, green 100 -
                // 35.7 = 64 and blue 100.
                int red = clamp(luma + 1.402f * v);
                int green = clamp(luma - 0.344f * u - 0.714f * v);
                int blue = clamp(luma + 1.772f * u);
                int outCol;
                int outRow;
                switch (displayOrientation) {
                    // This is a clockwise quarter turn: a frame row becomes an output column
                    // counted from the right, so the top-left pixel of a 320x240 frame lands at
                    // output column 239, row 0.
                    case 90:
                        outCol = height - 1 - row;
                        outRow = col;
                        break;
                    case 180:
                        outCol = width - 1 - col;
                        outRow = height - 1 - row;
                        break;
                    case 270:
                        outCol = row;
                        outRow = width - 1 - col;
                        break;
                    default:
                        outCol = col;
                        outRow = row;
                        break;
                }
                // Alpha is forced to opaque, and the channels pack as 0xAARRGGBB without overlap
                // because clamp keeps each one within 0..255.
                pixels[outRow * outWidth + outCol] = 0xFF000000 | (red << 16) | (green << 8) | blue;
            }
        }
        return Bitmap.createBitmap(pixels, outWidth, outHeight, Bitmap.Config.ARGB_8888);
    }

    /**
     * Rounds, then pins the value to 0..255, so an overshoot such as luma 255 plus positive chroma
     * cannot spill into the next channel's bits.
     */
    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
