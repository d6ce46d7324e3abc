/*
 * Turns a camera-style frame into an opaque ARGB bitmap and draws it, with automatic brightness.
 * onDraw snapshots modeType and effectLevel, then picks renderGrayscale for mode 1 or one of the
 * colour renderers for mode 2. It copies the filled pixel array into bitmap and draws it, rotated
 * by 90 degrees when rotate is set. Each renderer reads a luma plane of width*height bytes, and
 * the colour ones also read the interleaved chroma pairs after it. Each renderer scales luma by
 * gain, counts a 64-bin histogram, and moves gain toward a value that stretches the brightest part
 * of the frame to full range. Because setEffectMode and onDraw are synchronized, a mode change
 * cannot land mid-frame.
 */
package app.flashlight;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import app.util.LutCache;
import common.math.MathUtils;

public class EffectPreviewView extends View {
    /**
     * Effect family, set by setEffectMode: 1 renders luma only through renderGrayscale, and 2
     * renders colour from luma and chroma.
     */
    public int modeType;
    /**
     * Output tables indexed 0 to 255 and read only by renderYuvLut; setEffectMode swaps in tables
     * from LutCache for colour levels 4 and up.
     */
    public int[] lutRed;
    public int[] lutGreen;
    public int[] lutBlue;
    /**
     * Level within modeType; onDraw copies it into drawLevel before rendering.
     */
    public int effectLevel;
    /**
     * Luma multiplier, split into a whole part and sixteenths at the start of each render and
     * adapted at the end for the next frame.
     */
    public float gain;
    /**
     * Counts rendered frames up to 2; gain stays unchanged until this reaches 2.
     */
    public int warmupFrames;
    /**
     * Weight kept from the old gain in each adaptation: 0.6 keeps 60 percent and moves 40 percent
     * toward the new target.
     */
    public float adaptRate;
    /**
     * When positive, the fraction of brightest pixels used to pick the gain target. When negative,
     * the threshold fraction is fixed at 0.01 and gain passes through MathUtils.blend.
     */
    public float sensitivity;
    public Paint paint;
    public Bitmap bitmap;
    public Bitmap rotatedBitmap;
    public byte[] yuvData;
    public int[] pixels;
    public int width;
    public int height;
    public Matrix rotateMatrix;
    public Rect srcRect;
    public Rect dstRect;
    /**
     * When set, onDraw draws a 90-degree rotated copy, and getBitmap returns from that copy.
     */
    public boolean rotate = false;
    /**
     * Frame-time copies of effectLevel and modeType, taken at the start of onDraw.
     */
    public int drawLevel;
    public int drawMode;

    public EffectPreviewView(Context context) {
        super(context);
        lutRed = new int[256];
        lutGreen = new int[256];
        lutBlue = new int[256];
        bitmap = null;
        yuvData = null;
        pixels = null;
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextSize(25);

        // Gain starts neutral at 1, and setSensitivity(50) yields a sensitivity of 0.08.
        gain = 1f;
        warmupFrames = 0;
        adaptRate = 0.6f;
        setSensitivity(50);
        rotateMatrix = new Matrix();
        rotateMatrix.postRotate(90);
    }

    /**
     * Mode 1 renderer: ignores chroma, scales each luma byte by gain, writes an opaque pixel
     * tinted according to drawLevel, and then adapts gain.
     */
    public final void renderGrayscale(int[] pixels, byte[] yuvData, int width, int height) {
        if (width == 0 || height == 0) return;
        int y, r, g, b, i, offset1, luma;
        // 64 bins of four luma levels each, counted before gain is applied.
        int[] hist = new int[64];

        float gainVal = gain;
        // For negative sensitivity, only this frame's gain value goes through MathUtils.blend; the
        // stored gain is not changed here.
        if (sensitivity < 0f)
            gainVal = MathUtils.blend(gainVal, 0.75f, 1f + sensitivity, 0.75f);

        // Integer multiply plus sixteenths: gain 1.5 gives gainMul 1 and gainFrac 8, so luma 100
        // becomes 100 + (800 >> 4) = 150.
        int gainMul = (int)gainVal;
        int gainFrac = (int)((gainVal - gainMul) * 16.0f);

        offset1 = 0;
        int size = width * height;

        // A drawLevel outside 1 to 5 writes no pixels and fills no histogram bins.
        switch (drawLevel) {
            case 1: // full R and G, 75% B
                for (i = 0; i < size; i++, offset1++) {
                    luma = yuvData[offset1] & 0xFF;
                    hist[luma >> 2]++;
                    y = luma * gainMul + (luma * gainFrac >> 4);
                    // The clamp keeps the scaled luma within one byte, since a gain above 1 can
                    // push it past 255.
                    if (y > 255) y = 255;
                    r = y;
                    g = y;
                    b = y - (y >> 2);
                    pixels[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
                }
                break;
            case 2: // neutral gray
                for (i = 0; i < size; i++, offset1++) {
                    luma = yuvData[offset1] & 0xFF;
                    hist[luma >> 2]++;
                    y = luma * gainMul + (luma * gainFrac >> 4);
                    if (y > 255) y = 255;
                    r = y;
                    g = y;
                    b = y;
                    pixels[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
                }
                break;
            case 3: // 50% R, full G, about 31% B
                for (i = 0; i < size; i++, offset1++) {
                    luma = yuvData[offset1] & 0xFF;
                    hist[luma >> 2]++;
                    y = luma * gainMul + (luma * gainFrac >> 4);
                    if (y > 255) y = 255;
                    r = y >> 1;  // 50% red
                    g = y;
                    // y/4 + y/16 is 5/16 of y, about 31 percent.
                    b = (y >> 2) + (y >> 4);
                    pixels[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
                }
                break;
            case 4: // red raised by 72, green by 36
                for (i = 0; i < size; i++, offset1++) {
                    luma = yuvData[offset1] & 0xFF;
                    hist[luma >> 2]++;
                    y = luma * gainMul + (luma * gainFrac >> 4);
                    if (y > 255) y = 255;
                    r = y + 72;
                    g = y + 36;
                    b = y;
                    // Example: y = 200 gives r = 272 clamped to 255, g = 236 and b = 200.
                    if (r > 255) r = 255;
                    if (g > 255) g = 255;
                    pixels[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
                }
                break;
            case 5: // 50% R, full G, 75% B
                for (i = 0; i < size; i++, offset1++) {
                    luma = yuvData[offset1] & 0xFF;
                    hist[luma >> 2]++;
                    y = luma * gainMul + (luma * gainFrac >> 4);
                    if (y > 255) y = 255;
                    r = y >> 1;
                    g = y;
                    b = y - (y >> 2);
                    pixels[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
                }
                break;
        }

        // Negative sensitivity uses a fixed 1 percent of pixels as the bright threshold.
        float sensThresh = sensitivity >= 0f ? sensitivity : 0.01f;
        int thresh = (int)(size * sensThresh);
        // Scans from the brightest bin downward, adding counts until more than thresh pixels are
        // covered; i is left on that bin.
        for (i = 63, offset1 = 0; i >= 0; i--) {
            offset1 += hist[i];
            if (offset1 > thresh) break;
        }

        // The first two calls return here, so gain is adapted only from the third frame onward.
        if (warmupFrames < 2) {
            warmupFrames++;
            return;
        }

        // The top luma of bin i is 4(i+1) - 1, so the target maps it to 255. Example: bin 31 tops
        // out at 127, giving a target of 255/127 ≈ 2.01; from gain 1 with adaptRate 0.6, the
        // result is 0.6 + 0.4 × 2.01 ≈ 1.40.
        gain = gain * adaptRate + 255.0f * (1.0f - adaptRate) / (4 * (i + 1) - 1);
    }

    /**
     * Mode 2 renderer for level 4 and above: converts luma and chroma into three channel values
     * and maps each one through the per-channel tables.
     */
    public final void renderYuvLut(int[] pixels, byte[] yuvData, int width, int height) {
        if (width == 0 || height == 0) return;
        int y, u, v, r, g, b, i, j, offset1, offset2;
        int[] hist = new int[64];

        float gainVal = gain;
        if (sensitivity < 0f)
            gainVal = MathUtils.blend(gainVal, 0.75f, 1f + sensitivity, 0.75f);

        int gainMul = (int)gainVal;
        int gainFrac = (int)((gainVal - gainMul) * 16.0f);

        offset1 = 0;
        int size = width * height;

        for (i = 0; i < height; i++) {
            // Chroma rows follow the luma plane at half height, so rows 2k and 2k+1 both start at
            // size + k*width. Example: width 4 and height 4 give size 16, so rows 2 and 3 read
            // chroma from offset 20.
            offset2 = size + (i >> 1) * width;
            v = u = 0;
            for (j = 0; j < width; j++, offset1++) {
                y = yuvData[offset1] & 0xFF;
                hist[y >> 2]++;
                y = y * gainMul + (y * gainFrac >> 4);
                if (y > 255) y = 255;
                // Each chroma pair, with u first and then v, is centred on 128. It is read at even
                // columns and reused by the following odd column.
                if ((j & 1) == 0) {
                    u = (yuvData[offset2++] & 0xFF) - 128;
                    v = (yuvData[offset2++] & 0xFF) - 128;
                }
                // Fixed-point conversion scaled by 1024: 1192 multiplies luma, and the other
                // constants weight the centred chroma values.
                int y1192 = 1192 * y;
                r = y1192 + 2066 * v;
                b = y1192 + 1634 * u;
                g = y1192 - 833 * u - 400 * v;
                // 261120 is 255 × 1024, so after the clamp each value >> 10 is an index from 0 to
                // 255.
                if (b < 0) b = 0;      else if (b > 261120) b = 261120;
                if (g < 0) g = 0;      else if (g > 261120) g = 261120;
                if (r < 0) r = 0;      else if (r > 261120) r = 261120;
                // The value named b (luma plus 1634 times u) indexes lutRed for the red byte, and
                // the one named r (luma plus 2066 times v) indexes lutBlue for the blue byte.
                y = 0xFF000000          | (lutRed[b >> 10] << 16)
                        | (lutGreen[g >> 10] << 8) | lutBlue[r >> 10];
                pixels[offset1] = y;
            }
        }

        float sensThresh = sensitivity >= 0f ? sensitivity : 0.01f;
        int thresh = (int)(size * sensThresh);
        // Every pixel lands in hist, and setSensitivity keeps the threshold fraction at or below
        // 0.26, so with its values the scan stops at a real bin.
        for (i = 63, offset1 = 0; i >= 0; i--) {
            offset1 += hist[i];
            if (offset1 > thresh) break;
        }

        if (warmupFrames < 2) {
            warmupFrames++;
            return;
        }

        gain = gain * adaptRate + 255.0f * (1.0f - adaptRate) / (4 * (i + 1) - 1);
    }

    // Level 3: red and blue averaged with green, then green mixed with both
    public final void renderYuvMode3(int[] pixels, byte[] yuvData, int width, int height) {
        // Uses the same frame walk, gain step and histogram as renderYuvLut, but blends the
        // channels arithmetically instead of using lookup tables.
        if (width == 0 || height == 0) return;
        int y, u, v, r, g, b, i, j, offset1, offset2;
        int[] hist = new int[64];

        float gainVal = gain;
        if (sensitivity < 0f)
            gainVal = MathUtils.blend(gainVal, 0.75f, 1f + sensitivity, 0.75f);

        int gainMul = (int)gainVal;
        int gainFrac = (int)((gainVal - gainMul) * 16.0f);

        offset1 = 0;
        int size = width * height;

        for (i = 0; i < height; i++) {
            offset2 = size + (i >> 1) * width;
            v = u = 0;
            for (j = 0; j < width; j++, offset1++) {
                y = yuvData[offset1] & 0xFF;
                hist[y >> 2]++;
                y = y * gainMul + (y * gainFrac >> 4);
                if (y > 255) y = 255;
                if ((j & 1) == 0) {
                    u = (yuvData[offset2++] & 0xFF) - 128;
                    v = (yuvData[offset2++] & 0xFF) - 128;
                }
                int y1192 = 1192 * y;
                g = y1192 - 833 * u - 400 * v;
                // The shift binds more loosely than +, so the whole sum is halved: b and r are
                // each averaged with the unclamped g.
                b = y1192 + 2066 * v + g >> 1;
                r = y1192 + 1634 * u + g >> 1;
                int mixedGreen = g * 2 + b + r >> 2;
                int mixedRed = r + b >> 1;
                // The mixes are built from unclamped values and clamped only afterwards; r itself
                // is never written out.
                if (mixedRed < 0) mixedRed = 0;      else if (mixedRed > 261120) mixedRed = 261120;
                if (mixedGreen < 0) mixedGreen = 0;  else if (mixedGreen > 261120) mixedGreen = 261120;
                if (b < 0) b = 0;      else if (b > 261120) b = 261120;
                // For a value clamped to 0..261120, (x << 6) & 0xFF0000 equals (x >> 10) << 16,
                // and (x >> 2) & 0xFF00 equals (x >> 10) << 8, so each 8-bit channel is placed
                // directly.
                y = 0xFF000000          | ((mixedRed << 6) & 0xFF0000)
                        | ((mixedGreen >> 2) & 0xFF00) | ((b >> 10) & 0xFF);
                pixels[offset1] = y;
            }
        }

        float sensThresh = sensitivity >= 0f ? sensitivity : 0.01f;
        int thresh = (int)(size * sensThresh);
        for (i = 63, offset1 = 0; i >= 0; i--) {
            offset1 += hist[i];
            if (offset1 > thresh) break;
        }

        if (warmupFrames < 2) {
            warmupFrames++;
            return;
        }

        gain = gain * adaptRate + 255.0f * (1.0f - adaptRate) / (4 * (i + 1) - 1);
    }

    // Level 2: green averaged with red
    public final void renderYuvMode2(int[] pixels, byte[] yuvData, int width, int height) {
        if (width == 0 || height == 0) return;
        int y, u, v, r, g, b, i, j, offset1, offset2;
        int[] hist = new int[64];

        float gainVal = gain;
        if (sensitivity < 0f)
            gainVal = MathUtils.blend(gainVal, 0.75f, 1f + sensitivity, 0.75f);

        int gainMul = (int)gainVal;
        int gainFrac = (int)((gainVal - gainMul) * 16.0f);

        offset1 = 0;
        int size = width * height;

        for (i = 0; i < height; i++) {
            offset2 = size + (i >> 1) * width;
            v = 0;
            u = 0;
            for (j = 0; j < width; j++, offset1++) {
                y = yuvData[offset1] & 0xFF;
                hist[y >> 2]++;
                y = y * gainMul + (y * gainFrac >> 4);
                if (y > 255) y = 255;
                if ((j & 1) == 0) {
                    u = (yuvData[offset2++] & 0xFF) - 128;
                    v = (yuvData[offset2++] & 0xFF) - 128;
                }
                y *= 1192;
                b = y + 1634 * u;
                // Because >> binds more loosely than +, green becomes the average of its own
                // formula and b, the luma-plus-1634u value, before clamping.
                g = y - 833 * u - 400 * v + b >> 1;
                r = y + 2066 * v;
                if (b < 0) b = 0;
                else if (b > 261120) b = 261120;
                if (g < 0) g = 0;
                else if (g > 261120) g = 261120;
                if (r < 0) r = 0;
                else if (r > 261120) r = 261120;
                // Uses the same placement as renderYuvMode3: b feeds the red byte, g the green
                // byte and r the blue byte, each taken from bits 10 to 17.
                y = 0xFF000000 | ((b << 6) & 0xFF0000) | ((g >> 2) & 0xFF00) | ((r >> 10) & 0xFF);
                pixels[offset1] = y;
            }
        }

        float sensThresh = sensitivity >= 0f ? sensitivity : 0.01f;
        int thresh = (int)(size * sensThresh);
        for (i = 63, offset1 = 0; i >= 0; i--) {
            offset1 += hist[i];
            if (offset1 > thresh) break;
        }

        if (warmupFrames < 2) {
            warmupFrames++;
            return;
        }

        gain = gain * adaptRate + 255.0f * (1.0f - adaptRate) / (4 * (i + 1) - 1);
    }

    // Level 1: blue averaged with green
    public final void renderYuvMode1(int[] pixels, byte[] yuvData, int width, int height) {
        if (width == 0 || height == 0) return;
        int y, u, v, r, g, b, i, j, offset1, offset2;
        int[] hist = new int[64];

        float gainVal = gain;
        if (sensitivity < 0f)
            gainVal = MathUtils.blend(gainVal, 0.75f, 1f + sensitivity, 0.75f);

        int gainMul = (int)gainVal;
        int gainFrac = (int)((gainVal - gainMul) * 16.0f);

        offset1 = 0;
        int size = width * height;

        for (i = 0; i < height; i++) {
            offset2 = size + (i >> 1) * width;
            v = 0;
            u = 0;
            for (j = 0; j < width; j++, offset1++) {
                y = yuvData[offset1] & 0xFF;
                hist[y >> 2]++;
                y = y * gainMul + (y * gainFrac >> 4);
                if (y > 255) y = 255;
                if ((j & 1) == 0) {
                    u = (yuvData[offset2++] & 0xFF) - 128;
                    v = (yuvData[offset2++] & 0xFF) - 128;
                }
                y *= 1192;
                b = y + 1634 * u;
                g = y - 833 * u - 400 * v;
                // Only r is averaged, with the already computed green value g before clamping; b
                // and g keep their plain formulas.
                r = y + 2066 * v + g >> 1;
                if (b < 0) b = 0;
                else if (b > 261120) b = 261120;
                if (g < 0) g = 0;
                else if (g > 261120) g = 261120;
                if (r < 0) r = 0;
                else if (r > 261120) r = 261120;
                y = 0xFF000000 | ((b << 6) & 0xFF0000) | ((g >> 2) & 0xFF00) | ((r >> 10) & 0xFF);
                pixels[offset1] = y;
            }
        }

        float sensThresh = sensitivity >= 0f ? sensitivity : 0.01f;
        int thresh = (int)(size * sensThresh);
        for (i = 63, offset1 = 0; i >= 0; i--) {
            offset1 += hist[i];
            if (offset1 > thresh) break;
        }

        if (warmupFrames < 2) {
            warmupFrames++;
            return;
        }

        gain = gain * adaptRate + 255.0f * (1.0f - adaptRate) / (4 * (i + 1) - 1);
    }

    /**
     * Type 1 takes levels 1 to 5 for renderGrayscale. Type 2 takes any level from 1, where 1 to 3
     * select the arithmetic renderers and 4 or more selects renderYuvLut. Any other type changes
     * nothing.
     */
    public synchronized void setEffectMode(int effectType, int level) {
        if (effectType == 1) {
            if (level < 1) level = 1;
            // Levels above 5 wrap to 1 rather than clamping to 5; for example, 6 becomes 1.
            if (level > 5) level = 1;
            modeType = 1;
            effectLevel = level;
        } else if (effectType == 2) {
            if (level < 1) level = 1;
            // Tables come from LutCache for level 4 and above; if it returns null, the tables
            // already held stay in use with the new level.
            if (level >= 4) {
                Object[] tables = LutCache.getTables(level);
                if (tables != null) {
                    lutRed = (int[])tables[0];
                    lutGreen = (int[])tables[1];
                    lutBlue = (int[])tables[2];
                }
            }
            modeType = 2;
            effectLevel = level;
        }
    }

    /**
     * Null until a bitmap is assigned; with rotate set it returns from the frame rotated in the
     * last onDraw, and null until a rotated draw has run.
     */
    public Bitmap getBitmap() {
        if (bitmap == null) return null;
        if (!rotate) return Bitmap.createBitmap(bitmap);
        if (rotatedBitmap == null) return null;
        return Bitmap.createBitmap(rotatedBitmap);
    }

    @Override
    @SuppressLint("DrawAllocation")
    public synchronized void onDraw(Canvas c) {
        // Until a bitmap is assigned, nothing is rendered and only the superclass draw runs.
        if (bitmap != null) {
            // Snapshots the mode while holding this method's lock, so the switch and the renderers
            // see one consistent level for the whole frame.
            drawLevel = effectLevel;
            drawMode = modeType;
            if (drawMode == 2) {
                switch (drawLevel) {
                    case 1:
                        renderYuvMode1(pixels, yuvData, width, height);
                        break;
                    case 2:
                        renderYuvMode2(pixels, yuvData, width, height);
                        break;
                    case 3:
                        renderYuvMode3(pixels, yuvData, width, height);
                        break;
                    default:
                        renderYuvLut(pixels, yuvData, width, height);
                        break;
                }
            } else {
                renderGrayscale(pixels, yuvData, width, height);
            }
            // The row stride equals width, so pixels must hold at least width*height entries, the
            // same count the renderers write.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            if (rotate) {
                // A new rotated copy is made each frame and kept in rotatedBitmap for getBitmap;
                // srcRect and dstRect then apply to the rotated image.
                rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, rotateMatrix, false);
                c.drawBitmap(rotatedBitmap, srcRect, dstRect, paint);
            } else {
                c.drawBitmap(bitmap, srcRect, dstRect, paint);
            }
        }
        super.onDraw(c);
    }

    /**
     * Maps a choice from 0 to 100 in three pieces: 50 to 100 gives 0.08 to 0.26, 37 to 49 gives 0
     * to 0.064, and below 37 gives -1 at 0 up to about -0.027 at 36.
     */
    public void setSensitivity(int choice) {
        if (choice >= 50) {
            sensitivity = 0.08f + 0.18f * ((choice - 50) / 50.0f);
        } else if (choice >= 37) {
            sensitivity = 0.08f * ((choice - 37) / 15.0f);
        } else {
            sensitivity = -1.0f + choice / 37.0f;
        }
    }
}
