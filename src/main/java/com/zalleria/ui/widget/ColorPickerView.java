/*
 * Draws a rounded vertical rainbow strip and turns touches into a color. Touches with x below half
 * the display width pick a hue by interpolating between the seven gradient stops. Touches at or
 * past it set the saturation of the last picked hue by x and, lower down, its brightness by y.
 * init() precomputes the gradient paint, the strip rectangle and both zone limits from dimension
 * resources and the display width. During a gesture onTouchEvent tints the button given to
 * setColorPickerButton, and on release it reports the color to the OnColorChangedListener;
 * setAnchor sizes and places the view once, after an anchor view is laid out.
 */
package com.zalleria.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalleria.R;
import com.zalleria.ui.utils.ViewUtils;

public class ColorPickerView extends View {

    private OnColorChangedListener onColorChangedListener;

    public interface OnColorChangedListener{
        void colorChanged(final int newColor);
    }

    private Paint mPaint;
    private int[] mColors;
    private RectF boundingRectangle;
    private float cornerRadius;
    /**
     * Height of one of the six equal sections between the seven stops; getTouchedColor divides y
     * by it to find the pair of neighbouring stops.
     */
    private float gradientSectionSize;
    private ImageView mColorPickerButton;
    private boolean withoutBackground;
    /**
     * Saturation zone runs from half the display width to 64dp short of its right edge, in display
     * pixels; e.g. 1080px wide with 64dp = 168px gives start 540 and width 372.
     */
    private int saturationZoneStartX;
    private float saturationZoneWidth;
    /**
     * Brightness zone starts at the strip's padded bottom edge, and its height is the vertical
     * space for the margin and send button below it.
     */
    private float brightnessZoneHeight;
    private int brightnessZoneStartY;
    private @ColorInt
    int currentColor = Color.BLACK;
    /**
     * Last hue interpolated from the strip as red, green, blue; the saturation/brightness branch
     * starts from it, so it gives black until a touch lands inside a strip section.
     */
    private int[] currentColorRGB = {0,0,0};

    public ColorPickerView(Context c){
        super(c); init();
    }
    public ColorPickerView(Context context, AttributeSet attrs){
        super(context, attrs); init();
    }
    public ColorPickerView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle); init();
    }

    private void init(){
        Resources res = getResources();
        // Unpadded strip height: the gradient and the section size use it, while the rectangle
        // below adds the padding.
        float bottomYCoord = res.getDimension(R.dimen.color_picker_height);
        float boundingRectangleOutlinePadding = res.getDimension(R.dimen.color_picker_outline_padding);

        //first save the colors to a reference variable (that way it can be used later on: dragging/touching):
        mColors = new int[]{Color.RED, Color.MAGENTA, Color.BLUE,
                Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED};

        //now create a matching Shader:
        Shader s = new LinearGradient(
                0, boundingRectangleOutlinePadding, 0, bottomYCoord,//starting point x0, y0 - end point x1, y1
                mColors, //color array
                null,//stops = null for uniformly distributed colors
                Shader.TileMode.CLAMP);//do not repeat the array during gradient creation
        // With seven stops there are six sections, e.g. a 300px height gives 50px per section.
        gradientSectionSize = bottomYCoord/(mColors.length-1);

        //create a Paint object and set its properties
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setShader(s);//use the shader we created
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(32f);//adjust appearance

        //setup top left, bottom right for rect:
        //left, top, right and bottom coords - add some padding
        bottomYCoord = res.getDimension(R.dimen.color_picker_height) + boundingRectangleOutlinePadding;
        boundingRectangle = new RectF(boundingRectangleOutlinePadding, boundingRectangleOutlinePadding,
                res.getDimension(R.dimen.color_picker_width)+boundingRectangleOutlinePadding, bottomYCoord);

        cornerRadius = res.getDimension(R.dimen.color_picker_padding_corner_radius) - boundingRectangleOutlinePadding;

        DisplayMetrics metrics = new DisplayMetrics();
        final WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        saturationZoneStartX = Math.round(metrics.widthPixels * (1f/2f));
        int saturationRightMargin = ViewUtils.getPxFromDP(getContext(), 64);
        int saturationZoneEndX = Math.round(metrics.widthPixels - saturationRightMargin);
        saturationZoneWidth = saturationZoneEndX - saturationZoneStartX;

        brightnessZoneStartY = Math.round(bottomYCoord);
        int brightnessZoneEndY = brightnessZoneStartY + Math.round(res.getDimension(R.dimen.color_picker_top_bottom_margin) +
                res.getDimension(R.dimen.draw_send_button_height) + (res.getDimension(R.dimen.draw_send_button_bottom_margin)/2));
        brightnessZoneHeight = brightnessZoneEndY - brightnessZoneStartY;
    }

    /**
     * Registers a layout listener on anchorView that sizes this view to the strip plus padding on
     * both sides and sets right and bottom margins from the anchor's position; requires
     * MarginLayoutParams on this view.
     */
    public void setAnchor(final View anchorView) {

        anchorView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Resources res = getResources();
                float boundingRectangleOutlinePadding = res.getDimension(R.dimen.color_picker_outline_padding);
                int colorPickerWithPaddingWidth = Math.round(res.getDimension(R.dimen.color_picker_width)+2*boundingRectangleOutlinePadding);
                int colorPickerWithPaddingHeight = Math.round(res.getDimension(R.dimen.color_picker_height)+2*boundingRectangleOutlinePadding);
                // Gap between the anchor's right edge and its parent's right edge, plus half of
                // the anchor width minus the strip width; e.g. parent 1000, anchor right 900,
                // width 100, strip 40, padding 4 gives 100 + 60/2 = 130.
                int colorPickerRightMargin = (((View) anchorView.getParent()).getWidth() - anchorView.getRight()) + (int)(anchorView.getWidth() - colorPickerWithPaddingWidth + 2*boundingRectangleOutlinePadding)/2;
                ViewGroup.MarginLayoutParams colorPickerViewParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
                colorPickerViewParams.width = colorPickerWithPaddingWidth;
                colorPickerViewParams.height = colorPickerWithPaddingHeight;
                int colorPickerBottomMargin = ViewUtils.getPxFromDP(getContext(), 22);
                colorPickerViewParams.setMargins(0,0,colorPickerRightMargin, colorPickerBottomMargin);

                // -1 is FrameLayout's unspecified gravity; only then is the view pinned to
                // bottom-right, so a gravity set in layout XML is kept.
                if(colorPickerViewParams instanceof FrameLayout.LayoutParams &&
                        ((FrameLayout.LayoutParams) colorPickerViewParams).gravity == -1) {
                        ((FrameLayout.LayoutParams) colorPickerViewParams).gravity = (Gravity.RIGHT | Gravity.BOTTOM);
                }
                setLayoutParams(colorPickerViewParams);
                // Removing itself makes the placement run only on the anchor's next layout pass.
                anchorView.removeOnLayoutChangeListener(this);
            }
        });
    }

    public void setOnColorChangedListener(OnColorChangedListener onColorChangedListener){
        this.onColorChangedListener = onColorChangedListener;
    }

    public void setColorPickerButton(final ImageView mColorPickerButton) {
        this.mColorPickerButton = mColorPickerButton;
    }

    public void setWithoutBackground(boolean withoutBackground) {
        this.withoutBackground = withoutBackground;
    }

    //Don't draw the outline - just fill. This means we only need an onDraw() method:
    @Override
    protected void onDraw(Canvas canvas) {
        //Parameters: the rectangle, corner radiusX, radiusY, the paint object
        canvas.drawRoundRect(boundingRectangle, cornerRadius, cornerRadius, mPaint);
    }

    /**
     * Linear interpolation of one channel, ratio 0 giving colorA and 1 giving colorB; e.g. 0 to
     * 255 at 0.25 gives round(63.75) = 64.
     */
    private int averageUsingRatio(int colorA, int colorB, float ratio){
        return Math.round((colorB - colorA) * ratio) + colorA;
    }

    /**
     * x and y are view coordinates from the touch event; the x test chooses between the hue strip
     * and the saturation/brightness zone.
     */
    private int getTouchedColor(float x, float y) {

        int newTouchedColor;
        if(x >= saturationZoneStartX) {
            float[] currentColorHSV = new float[3];
            Color.RGBToHSV(currentColorRGB[0],currentColorRGB[1],currentColorRGB[2],currentColorHSV);
            // Saturation falls from 1 at the zone start to 0 at its end and stays 0 beyond; e.g.
            // width 372 and x 93px past start gives 0.75.
            currentColorHSV[1] = 1 - Math.min((x - saturationZoneStartX) / saturationZoneWidth, 1);
            // Above the brightness zone, value keeps what RGBToHSV produced; for any interpolated
            // strip hue one channel is 255, so it is 1.
            if(y >= brightnessZoneStartY){
                currentColorHSV[2] = 1 - Math.min((y - brightnessZoneStartY) / brightnessZoneHeight, 1);
            }

            newTouchedColor = Color.HSVToColor(currentColorHSV);
        } else {
            // Above the strip the first stop is returned directly and currentColorRGB is left
            // unchanged.
            if (y < 0){
                newTouchedColor = mColors[0];
            } else {
                int colorAIndex = (int) Math.floor(y / gradientSectionSize);

                // At or below the last stop's y the last stop is returned, again without updating
                // currentColorRGB.
                if (colorAIndex + 1 >= mColors.length){
                    newTouchedColor = mColors[mColors.length - 1];
                } else {
                    int colorA = mColors[colorAIndex];
                    int colorB = mColors[colorAIndex + 1];

                    // E.g. 50px sections and y 75 give index 1 (magenta to blue) and ratio 0.5, so
                    // red is round(-127.5) + 255 = 128 and the result is (128, 0, 255).
                    float ratio =  (y - (gradientSectionSize * colorAIndex)) / gradientSectionSize;

                    currentColorRGB[0] = averageUsingRatio(Color.red(colorA), Color.red(colorB), ratio);
                    currentColorRGB[1] = averageUsingRatio(Color.green(colorA), Color.green(colorB), ratio);
                    currentColorRGB[2] = averageUsingRatio(Color.blue(colorA), Color.blue(colorB), ratio);

                    newTouchedColor = Color.rgb(currentColorRGB[0], currentColorRGB[1], currentColorRGB[2]);
                }
            }
        }
        return newTouchedColor;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Down and move recompute the color and refresh the button; up reports the color last
        // computed; mColorPickerButton must be set before any touch, since it is used without a
        // check.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                currentColor = getTouchedColor(ev.getX(), ev.getY());
                mColorPickerButton.setColorFilter(currentColor);
                refreshColorPickerBackground();
                break;

            case MotionEvent.ACTION_UP:
                mColorPickerButton.setColorFilter(currentColor);
                if (onColorChangedListener != null) {
                    onColorChangedListener.colorChanged(currentColor);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                currentColor = getTouchedColor(ev.getX(), ev.getY());
                mColorPickerButton.setColorFilter(currentColor);
                refreshColorPickerBackground();
                break;
        }
        // Returning true for every event keeps this view receiving the move and up events of the
        // gesture.
        return true;
    }

    private void refreshColorPickerBackground() {
        // With a background in use, only an exact Color.WHITE gets the light gray drawable; every
        // other color gets the gray-stroke one.
        if(!withoutBackground) {
            if (currentColor == Color.WHITE) {
                mColorPickerButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_light_gray_button));
            } else {
                mColorPickerButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_gray_stroke_button));
            }
        }
    }

    /**
     * Changes only the reported color; it neither tints the button nor updates currentColorRGB, so
     * saturation touches still start from the last strip hue.
     */
    public void setCurrentColor(@ColorInt int mPaintColor) {
        this.currentColor = mPaintColor;
    }

    public int getCurrentColor() {
        return currentColor;
    }
}
