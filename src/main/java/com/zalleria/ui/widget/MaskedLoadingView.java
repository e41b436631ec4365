/*
 * Shows a spinning loader by rotating one bitmap and keeping only the part of it that falls inside
 * a second bitmap. A timer task runs every 20 ms off the UI thread, turns elapsed time into an
 * angle through the interpolator, and posts an invalidate. Each onDraw redraws the rotated image
 * into a reused off-screen buffer, cuts it with DST_IN against the mask, and centers the result in
 * the view. The timer is created when the view is attached and cancelled when it is detached, so
 * animation runs only while the view is in a window.
 */
package com.zalleria.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

import com.zalleria.R;
import com.zalleria.ui.utils.BezierInterpolator;

import java.util.Timer;
import java.util.TimerTask;

public class MaskedLoadingView extends AppCompatImageView {
    private Paint maskPaint;
    private Paint imagePaint;
    private Bitmap mask;

    private Bitmap image;
    private Bitmap maskedBitmap;
    /**
     * Angle in degrees, written by the timer thread and read by onDraw on the UI thread; it is 360
     * times the interpolated fraction, truncated to int.
     */
    private int rotation;
    private Interpolator interpolator = new BezierInterpolator();
    /**
     * Non-null only while attached; the null check on attach keeps a second timer from starting.
     */
    private Timer timer;

    public MaskedLoadingView(Context context) {
        super(context);
        init(context);
    }

    public MaskedLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MaskedLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Init paints.
        maskPaint = new Paint();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        imagePaint = new Paint();
        imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

        // Prepare image and mask.
        image = BitmapFactory.decodeResource(getResources(), R.drawable.reg_loader_triangles);
        mask = BitmapFactory.decodeResource(getResources(), R.drawable.reg_loader_mask);
    }

    private void startTimer() {
        TimerTask tasknew = new TimerTask() {
            // Captured on the first tick, so elapsed time counts from when the task first runs,
            // not from when it was created.
            long start = 0;

            public void run() {
                if (start == 0) {
                    start = System.currentTimeMillis();
                }

                int fullCirclePeriod = 1000;
                // Takes the position inside a one-second cycle, e.g. 2350 ms elapsed gives 350 %
                // 1000 = 350, so koef is 0.35.
                float koef = (float) ((System.currentTimeMillis() - start) % fullCirclePeriod) / fullCirclePeriod;

                rotation = (int)(360 * interpolator.getInterpolation(koef));
                // This runs on the Timer thread, and invalidate must be called on the UI thread,
                // so it is posted to the view.
                MaskedLoadingView.this.post(new Runnable() {
                    @Override
                    public void run() {
                        invalidate();
                    }
                });
            }
        };
        timer = new Timer();
        // First run is immediate, then every 20 ms, about 50 frames a second.
        timer.scheduleAtFixedRate(tasknew, 0, 20);
        invalidate();
    }

    private Bitmap prepareMaskedBitmap()
    {
        if (maskedBitmap == null) {
            // One ARGB_8888 buffer the size of the mask is allocated once and cleared on later
            // frames, so the previous angle does not show through.
            maskedBitmap = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(),
                    Bitmap.Config.ARGB_8888);
        } else {
            clearBitmap(maskedBitmap);
        }

        Canvas mCanvas = new Canvas(maskedBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // Half the width difference, used for both axes, e.g. image 200 wide and mask 160 wide
        // gives dx 20, shifting the image by -20,-20 so its center sits over the mask's center.
        int dx = (image.getWidth() - mask.getWidth())/2;

        Matrix matrix = new Matrix();
        mCanvas.translate(-dx, -dx);
        // Rotating about the image's own center keeps it centered while it spins.
        matrix.setRotate(rotation, image.getWidth() / 2, image.getHeight() / 2);
        mCanvas.drawBitmap(image, matrix, null);
        // Undoes the shift so the mask lands at the buffer origin; DST_IN then keeps buffer pixels
        // only where the mask has alpha.
        mCanvas.translate(dx, dx);
        mCanvas.drawBitmap(mask, 0, 0, paint);

        paint.setXfermode(null);
        return maskedBitmap;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (timer == null) {
            startTimer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (timer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is cleared and the next
            // attach builds a new one.
            timer.cancel();
            timer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Render to the off-screen canvas.
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        Bitmap bitmap = prepareMaskedBitmap();
        // Centers the buffer, e.g. view 300 wide and bitmap 160 wide gives left 70.
        int left = (getWidth() - bitmap.getWidth())/2;
        int top = (getHeight() - bitmap.getHeight())/2;
        canvas.drawBitmap(bitmap, left, top, new Paint());
        canvas.restore();
    }

    private void clearBitmap(Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);
        // CLEAR sets every pixel, alpha included, to zero.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }
}
