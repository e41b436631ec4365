/*
 * Lets the user draw on a white DrawView in a chosen color, then either save the picture and stay,
 * or send it back to the caller. Both the save menu item and the send button grab the view's
 * drawing cache and hand the bitmap to SaveImageTask with this activity as callback. onImageSaved
 * tells the two apart by drawingSaveClickProcessing, which only the save path sets. Menu items are
 * captured in onPrepareOptionsMenu, and refreshSendAndUndoMenuItem ties the undo item and the send
 * button to whether DrawView has undo data, rechecking after each finished line and each undo.
 */
package com.zalleria.ui.magicwords;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.os.AsyncTaskCompat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalleria.R;
import com.zalleria.tasks.SaveImageTask;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.widget.ColorPickerView;
import com.zalleria.ui.widget.DrawView;

public class DrawActivity extends BaseProximityActionBarActivity implements SaveImageTask.ImageSavedCallback, ColorPickerView.OnColorChangedListener {
    private ColorPickerView mColorPickerView;
    private DrawView mDrawView;
    private MenuItem saveMenuItem;
    private MenuItem undoMenuItem;
    private Bitmap savedBitmap;
    private FrameLayout drawContainer;
    private ImageView mColorPickerButton;
    private TextView sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawactivity);

        // Restrict on landscape and portrait mode only
        Resources res = getResources();
        // Locks the screen to the orientation it was created in, while the sensor variants still
        // allow turning it upside down within that orientation.
        if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        LinearLayout.LayoutParams drawViewParams;
        mDrawView = new DrawView(this);
        drawViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mDrawView.setBackgroundColor(Color.WHITE);
        mDrawView.setOnDrawingStateChangeListener(new DrawView.OnDrawingStateChangeListener() {
            @Override
            public void onLineStarted() {
            }

            @Override
            public void onLineFinished() {
                refreshSendAndUndoMenuItem();
            }
        });

        drawContainer = (FrameLayout) findViewById(R.id.draw_container);
        // Index 0 puts the drawing beneath the container's other children.
        drawContainer.addView(mDrawView, 0, drawViewParams);

        mColorPickerButton = (ImageView) findViewById(R.id.color_picker_button);
        mColorPickerButton.setOnClickListener(this.colorPickerButtonClickListener);

        mColorPickerView = new ColorPickerView(this);
        mColorPickerView.setColorPickerButton(mColorPickerButton);
        mColorPickerView.setOnColorChangedListener(this);
        mColorPickerView.setBackgroundResource(R.drawable.colorpickeroutline);
        mColorPickerView.setVisibility(LinearLayout.GONE);
        // Added as the last child so the picker, hidden until the button toggles it, is drawn
        // above the drawing.
        drawContainer.addView(mColorPickerView, drawContainer.getChildCount());

        mColorPickerView.setAnchor(mColorPickerButton);

        sendButton = (TextView) findViewById(R.id.draw_send_button);
        sendButton.setOnClickListener(sendButtonClickListener);

        removeToolbarElevation();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle("Draw");
        }
    }

    private OnClickListener sendButtonClickListener = new OnClickListener() {
        public void onClick(View v) {
            mDrawView.setDrawingCacheEnabled(true);
            // The cache must be enabled before getDrawingCache returns the rendered picture; on
            // this send path drawingSaveClickProcessing stays false, so onImageSaved returns the
            // path and finishes.
            savedBitmap = mDrawView.getDrawingCache();
            AsyncTaskCompat.executeParallel(new SaveImageTask(DrawActivity.this, savedBitmap, DrawActivity.this));
        }
    };
    /**
     * True from a save menu click until its onImageSaved arrives; it routes that callback to the
     * stay-on-screen branch.
     */
    private boolean drawingSaveClickProcessing = false;
    /**
     * Set once the save menu has been used and never cleared; sent as delete_local_image with the
     * result.
     */
    private boolean drawingSaved = false;

    public void colorChanged(int color) {
        mDrawView.colorChanged(color);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.draw_view_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Stored here because refreshSendAndUndoMenuItem and the save handlers need the items,
        // which exist only once the menu has been prepared.
        undoMenuItem = menu.findItem(R.id.undo_line);
        saveMenuItem = menu.findItem(R.id.save_drawing);

        refreshSendAndUndoMenuItem();

        return true;
    }

    @Override
    public void onImageSaved(String imagePath) {
        if (drawingSaveClickProcessing) {
            // Turning the cache off drops the captured bitmap, so the next save or send captures
            // the drawing afresh.
            mDrawView.setDrawingCacheEnabled(false);
            mDrawView.postInvalidate();
            drawingSaveClickProcessing = false;
            // The menu, button and toast changes are posted with runOnUiThread, so they run on the
            // UI thread whatever thread delivers the callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    saveMenuItem.setEnabled(true);
                    saveMenuItem.getIcon().setAlpha(255);
                    sendButton.setClickable(true);
                    View defaultToastView = getLayoutInflater().inflate(R.layout.defaulttoast, null);
                    TextView message = (TextView) defaultToastView.findViewById(R.id.message);
                    message.setText(getString(R.string.drawing_saved));
                    Toast toast = new Toast(getApplicationContext());
                    // The vertical offset is two bottom margins plus the send button height,
                    // placing the toast above the send button.
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, Math.round(2 * getResources().getDimension(R.dimen.draw_send_button_bottom_margin) + getResources().getDimension(R.dimen.draw_send_button_height)));
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setView(defaultToastView);
                    toast.show();
                }
            });
        } else {
            Intent data = new Intent();
            data.putExtra("local_uri_string", imagePath);
            data.putExtra("delete_local_image", drawingSaved);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.save_drawing:
                mDrawView.setDrawingCacheEnabled(true);
                savedBitmap = mDrawView.getDrawingCache();
                drawingSaveClickProcessing = true;
                drawingSaved = true;
                // Save and send stay disabled until onImageSaved re-enables them, so a second
                // capture cannot start while the first is being written.
                saveMenuItem.setEnabled(false);
                sendButton.setClickable(false);
                saveMenuItem.getIcon().setAlpha(127);
                AsyncTaskCompat.executeParallel(new SaveImageTask(this, savedBitmap, this));
                mDrawView.invalidate();
                break;
            case R.id.undo_line:
                mDrawView.undo();
                // Undo may remove the last line, so the undo item and send button are rechecked.
                refreshSendAndUndoMenuItem();
                break;
            case android.R.id.home:
                finish();
                break;
        }

        return true;
    }

    private void refreshSendAndUndoMenuItem() {
        // Does nothing until onPrepareOptionsMenu has stored the undo item; the send button is
        // enabled only while there is something to undo, so an empty canvas cannot be sent.
        if (undoMenuItem != null && sendButton != null) {
            if (mDrawView != null && mDrawView.isUndoDataExists()) {
                undoMenuItem.getIcon().setAlpha(255);
                undoMenuItem.setEnabled(true);
                sendButton.setEnabled(true);
            } else {
                undoMenuItem.getIcon().setAlpha(127);
                undoMenuItem.setEnabled(false);
                sendButton.setEnabled(false);
            }
        }
    }

    private OnClickListener colorPickerButtonClickListener = new OnClickListener() {
        public void onClick(View v) {
            // Each click toggles the picker between visible and gone.
            if (mColorPickerView.getVisibility() == LinearLayout.VISIBLE) {
                mColorPickerView.setVisibility(LinearLayout.GONE);
            } else {
                mColorPickerView.setVisibility(LinearLayout.VISIBLE);
            }
        }
    };

    @Override
    public String getScreenName() {
        return "Draw View";
    }
}
