package com.zalleria.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalleria.ui.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import io.lanbevio.sdk.av.Broadcaster;

/**
 * Finger drawing canvas. Each touch from down to up is one line in the current colour; lines can
 * be undone one at a time, last first. Drawing it onto another canvas (draw(Canvas)) renders the
 * lines over whatever is there.
 */
public class DrawView extends View {

    public interface OnDrawingStateChangeListener {
        void onLineStarted();

        void onLineFinished();
    }

    private static final float STROKE_WIDTH_DP = 6f;

    private final List<Line> lines = new ArrayList<>();
    private Line currentLine;
    private int color = Color.BLACK;
    private float strokeWidth;
    private float lastX, lastY;

    /**
     * When set, a line belongs to the drawing from its first touch, not only once the finger
     * lifts, so whoever renders the drawing while it is being made sees it too.
     */
    private boolean drawToCanvasWithoutTouchUp = false;

    private OnDrawingStateChangeListener onDrawingStateChangeListener;

    /**
     * The broadcast the drawing is made over, while live video is recorded.
     */
    private Broadcaster avRecorder;

    public DrawView(Context context) {
        this(context, null);
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = ViewUtils.getPxFromDP(context, STROKE_WIDTH_DP);
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Colour picker callback: the next lines are drawn in this colour.
     */
    public void colorChanged(int color) {
        setColor(color);
    }

    public void setDrawToCanvasWithoutTouchUp(boolean drawToCanvasWithoutTouchUp) {
        this.drawToCanvasWithoutTouchUp = drawToCanvasWithoutTouchUp;
    }

    public void setOnDrawingStateChangeListener(OnDrawingStateChangeListener listener) {
        onDrawingStateChangeListener = listener;
    }

    public void setAVRecorder(Broadcaster recorder) {
        avRecorder = recorder;
    }

    public boolean isUndoDataExists() {
        return !lines.isEmpty();
    }

    /**
     * Removes the last line.
     */
    public void undo() {
        if (!lines.isEmpty()) {
            lines.remove(lines.size() - 1);
            invalidate();
        }
    }

    /**
     * Removes every line, and a line being drawn.
     */
    public void clear() {
        lines.clear();
        currentLine = null;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentLine = new Line(color, strokeWidth);
                currentLine.path.moveTo(x, y);
                // A tap with no move still leaves a dot.
                currentLine.path.lineTo(x + 0.1f, y);
                lastX = x;
                lastY = y;
                if (drawToCanvasWithoutTouchUp) {
                    lines.add(currentLine);
                }
                if (onDrawingStateChangeListener != null) {
                    onDrawingStateChangeListener.onLineStarted();
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (currentLine != null) {
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    lineTo(x, y);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (currentLine != null) {
                    currentLine.path.lineTo(x, y);
                    if (!drawToCanvasWithoutTouchUp) {
                        lines.add(currentLine);
                    }
                    currentLine = null;
                    invalidate();
                    if (onDrawingStateChangeListener != null) {
                        onDrawingStateChangeListener.onLineFinished();
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Smooths the line with a curve through the midpoints of the touch points.
     */
    private void lineTo(float x, float y) {
        currentLine.path.quadTo(lastX, lastY, (x + lastX) / 2f, (y + lastY) / 2f);
        lastX = x;
        lastY = y;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Line line : lines) {
            canvas.drawPath(line.path, line.paint);
        }
        if (currentLine != null && !lines.contains(currentLine)) {
            canvas.drawPath(currentLine.path, currentLine.paint);
        }
    }

    private static class Line {
        final Path path = new Path();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Line(int color, float width) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(width);
        }
    }
}
