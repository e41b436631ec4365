package com.zalleria.ui.utils;

import android.view.animation.Interpolator;

/**
 * Timing curve given by a cubic Bezier from (0,0) to (1,1) with two control points, as in CSS
 * transitions. The default curve eases in and out.
 */
public class BezierInterpolator implements Interpolator {

    private final float x1, y1, x2, y2;

    public BezierInterpolator() {
        this(0.42f, 0f, 0.58f, 1f);
    }

    public BezierInterpolator(float x1, float y1, float x2, float y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    @Override
    public float getInterpolation(float input) {
        if (input <= 0f) {
            return 0f;
        }
        if (input >= 1f) {
            return 1f;
        }
        return bezier(solveT(input), y1, y2);
    }

    /**
     * One coordinate of the curve at parameter t, for control values p1 and p2.
     */
    private static float bezier(float t, float p1, float p2) {
        float u = 1f - t;
        return 3f * u * u * t * p1 + 3f * u * t * t * p2 + t * t * t;
    }

    private static float bezierSlope(float t, float p1, float p2) {
        float u = 1f - t;
        return 3f * u * u * p1 + 6f * u * t * (p2 - p1) + 3f * t * t * (1f - p2);
    }

    /**
     * Finds t with x(t) = x: a few Newton steps, then bisection if the slope is too flat.
     */
    private float solveT(float x) {
        float t = x;
        for (int i = 0; i < 8; i++) {
            float error = bezier(t, x1, x2) - x;
            if (Math.abs(error) < 1e-5f) {
                return t;
            }
            float slope = bezierSlope(t, x1, x2);
            if (Math.abs(slope) < 1e-6f) {
                break;
            }
            t -= error / slope;
        }

        float low = 0f, high = 1f;
        t = x;
        for (int i = 0; i < 30; i++) {
            float value = bezier(t, x1, x2);
            if (Math.abs(value - x) < 1e-5f) {
                break;
            }
            if (value < x) {
                low = t;
            } else {
                high = t;
            }
            t = (low + high) / 2f;
        }
        return t;
    }
}
