package com.zalleria.utils;

import android.graphics.Bitmap;

/**
 * Stack blur in plain Java: every pixel becomes the average of its neighbours within radius,
 * weighted by radius + 1 - distance (a triangle), done on rows and then on columns. Each line is
 * swept once with running sums, so the cost does not grow with the radius. Edges repeat the
 * border pixel.
 */
public class FastBlur {

    /**
     * @param canReuseInBitmap when true and the bitmap is mutable, the result is written into it
     *                         and it is returned; otherwise a copy is blurred
     * @return the blurred bitmap, or null for a null bitmap; a radius below 1 returns the bitmap
     *         (or its copy) unchanged
     */
    public static Bitmap blur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        if (sentBitmap == null) {
            return null;
        }
        Bitmap bitmap;
        if (canReuseInBitmap && sentBitmap.isMutable()) {
            bitmap = sentBitmap;
        } else {
            Bitmap.Config config = sentBitmap.getConfig() != null ? sentBitmap.getConfig() : Bitmap.Config.ARGB_8888;
            bitmap = sentBitmap.copy(config, true);
        }
        if (radius < 1) {
            return bitmap;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        int[] line = new int[Math.max(w, h)];
        int[] out = new int[Math.max(w, h)];

        for (int y = 0; y < h; y++) {
            System.arraycopy(pixels, y * w, line, 0, w);
            blurLine(line, out, w, radius);
            System.arraycopy(out, 0, pixels, y * w, w);
        }
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                line[y] = pixels[y * w + x];
            }
            blurLine(line, out, h, radius);
            for (int y = 0; y < h; y++) {
                pixels[y * w + x] = out[y];
            }
        }

        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Blurs n ARGB values of src into dst, each channel on its own.
     * With S(x) the weighted sum at x, outSum the r + 1 values from x - r to x and inSum the r + 1
     * values from x + 1 to x + r + 1, the next sum is S(x) - outSum + inSum.
     */
    private static void blurLine(int[] src, int[] dst, int n, int radius) {
        int div = (radius + 1) * (radius + 1);
        long[] sum = new long[4];
        long[] outSum = new long[4];
        long[] inSum = new long[4];

        for (int i = -radius; i <= radius; i++) {
            int p = src[clamp(i, n)];
            int weight = radius + 1 - Math.abs(i);
            for (int c = 0; c < 4; c++) {
                sum[c] += (long) weight * channel(p, c);
            }
        }
        int first = src[0];
        for (int c = 0; c < 4; c++) {
            outSum[c] = (long) (radius + 1) * channel(first, c);
        }
        for (int i = 1; i <= radius + 1; i++) {
            int p = src[clamp(i, n)];
            for (int c = 0; c < 4; c++) {
                inSum[c] += channel(p, c);
            }
        }

        for (int x = 0; x < n; x++) {
            int a = (int) (sum[3] / div);
            int r = (int) (sum[2] / div);
            int g = (int) (sum[1] / div);
            int b = (int) (sum[0] / div);
            dst[x] = (a << 24) | (r << 16) | (g << 8) | b;

            int leaving = src[clamp(x - radius, n)];
            int entering = src[clamp(x + 1, n)];
            int farEntering = src[clamp(x + radius + 2, n)];
            for (int c = 0; c < 4; c++) {
                sum[c] += inSum[c] - outSum[c];
                outSum[c] += channel(entering, c) - channel(leaving, c);
                inSum[c] += channel(farEntering, c) - channel(entering, c);
            }
        }
    }

    private static int clamp(int i, int n) {
        return i < 0 ? 0 : (i >= n ? n - 1 : i);
    }

    /** Channel 0 is blue, 1 green, 2 red and 3 alpha. */
    private static int channel(int argb, int c) {
        return (argb >>> (c * 8)) & 0xff;
    }
}
