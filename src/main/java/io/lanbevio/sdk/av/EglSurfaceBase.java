package io.lanbevio.sdk.av;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Stand-in for the EGL surface the camera frames are drawn on: GL rendering is a device here, so
 * this is a plain pixel buffer. A frame is a gradient in the colour of the selected filter that
 * moves with the frame number. saveFrame writes the last frame drawn as a JPEG (the thumbnail),
 * saveGIF as a GIF (the preview).
 */
public class EglSurfaceBase {

    public interface GIFCreationCallback {
        void onGIFCreated(String gifPath);
    }

    private static final int[] FILTER_COLORS = {0xffffffff, 0xffffd9a0, 0xffa0c8ff, 0xffffa0c8, 0xffc8ffa0, 0xffd0d0d0};

    private final int mWidth;
    private final int mHeight;
    private final int[] mPixels;

    EglSurfaceBase(int width, int height) {
        mWidth = width;
        mHeight = height;
        mPixels = new int[width * height];
    }

    void drawFrame(long frameNumber, int filter) {
        int color = FILTER_COLORS[Math.abs(filter) % FILTER_COLORS.length];
        for (int y = 0; y < mHeight; y++) {
            int shade = (int) ((y + frameNumber * 4) % mHeight) * 255 / mHeight;
            int row = Color.rgb(Color.red(color) * shade / 255, Color.green(color) * shade / 255, Color.blue(color) * shade / 255);
            Arrays.fill(mPixels, y * mWidth, (y + 1) * mWidth, row);
        }
    }

    /**
     * The last frame as a JPEG, 1/scale of the surface's size.
     */
    void saveFrame(File file, int scale) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(mPixels, mWidth, mHeight, Bitmap.Config.ARGB_8888);
        if (scale > 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, mWidth / scale, mHeight / scale, true);
        }
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }

    /**
     * The last frame as a GIF, 1/scale of the surface's size, in a 128-colour palette (2 bits red,
     * 3 green, 2 blue).
     */
    void saveGIF(File file, int scale) throws IOException {
        int width = mWidth / scale;
        int height = mHeight / scale;
        // LZW codes with minimum code size 7: clear is 128, end 129. A clear code every 100 pixels
        // keeps the table from growing past 8-bit codes, so each code is one byte.
        ByteArrayOutputStream codes = new ByteArrayOutputStream();
        for (int i = 0; i < width * height; i++) {
            if (i % 100 == 0) {
                codes.write(128);
            }
            int pixel = mPixels[(i / width) * scale * mWidth + (i % width) * scale];
            codes.write((Color.red(pixel) >> 6) << 5 | (Color.green(pixel) >> 5) << 2 | Color.blue(pixel) >> 6);
        }
        codes.write(129);
        byte[] data = codes.toByteArray();

        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try {
            out.write("GIF89a".getBytes("US-ASCII"));
            writeShort(out, width);
            writeShort(out, height);
            out.write(0xF6);    // global colour table of 128 entries
            out.write(0);
            out.write(0);
            for (int i = 0; i < 128; i++) {
                out.write((i >> 5) * 85);
                out.write((i >> 2 & 7) * 255 / 7);
                out.write((i & 3) * 85);
            }
            out.write(0x2C);
            writeShort(out, 0);
            writeShort(out, 0);
            writeShort(out, width);
            writeShort(out, height);
            out.write(0);
            out.write(7);
            for (int offset = 0; offset < data.length; offset += 255) {
                int length = Math.min(255, data.length - offset);
                out.write(length);
                out.write(data, offset, length);
            }
            out.write(0);
            out.write(0x3B);
        } finally {
            out.close();
        }
    }

    private static void writeShort(OutputStream out, int value) throws IOException {
        out.write(value & 0xff);
        out.write(value >> 8 & 0xff);
    }
}
