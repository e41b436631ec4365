/*
 * Draws a vertical A–Z strip and scrolls an attached ListView to the section under the finger.
 * onMeasure splits the measured height into 26 equal slots and reads the text colour. onDraw puts
 * each letter's baseline at the bottom of its slot, and onTouchEvent turns a touch y into a slot
 * index. setListView must be called before the first touch, and that list's adapter must implement
 * SectionIndexer, because the touch handler casts it without a check.
 */
package com.zalleria.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.zalleria.R;

public class ContactPickerSeekbar extends View {
	private char[] mIndexLetters;
	private Paint mLetterPaint;
	private ListView mList;
	private int mTextColor;
	private int mIndexLetterHeight;
	private int mActionbarHeight = 0;

	public ContactPickerSeekbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ContactPickerSeekbar(Context context) {
		super(context);
		init();
	}

	public ContactPickerSeekbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Integer division: a 520 px tall view gives 20 px per letter, and any leftover pixels
		// below the last slot hold no letter.
		mIndexLetterHeight = getMeasuredHeight() / mIndexLetters.length;
		mTextColor = getResources().getColor(R.color.chat_outgoing_background);
	}

	private void init() {
		mIndexLetters = new char[] { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z' };
		mLetterPaint = new Paint();
		if (getContext() instanceof ActionBarActivity) {
			ActionBar ab = ((ActionBarActivity) getContext()).getSupportActionBar();
			if (ab != null)
				mActionbarHeight = ab.getHeight();
		}
	}

	public void setListView(ListView listView) {
		mList = listView;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);

		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {

			// onDraw lays the letters from y = 0 over the whole height, so the view-local touch y
			// maps directly.
			float y = event.getY();

			// With a height of 520 each slot is 20 px, so y = 105 gives floor(5.25) = 5, the
			// letter F; the letter's index in mIndexLetters is what is passed on as the section.
			int currentPosition = (int) Math.floor(y / (getHeight() / mIndexLetters.length));
			// Dragging above or below the view gives a y outside the strip, and clamping keeps the
			// index within 0..25.
			currentPosition = Math.max(0, currentPosition);

			currentPosition = Math.min(mIndexLetters.length - 1, currentPosition);

			int position = ((SectionIndexer) mList.getAdapter()).getPositionForSection(currentPosition);

			// A negative position from the indexer means it has no row for that section, so the
			// list is left where it is.
			if (position > -1) {
				mList.setSelection(position);
			}

		}

		// Returning true for every action keeps ACTION_MOVE events arriving after ACTION_DOWN, so
		// dragging keeps updating the selection.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mLetterPaint.reset();
		mLetterPaint.setColor(mTextColor);
		mLetterPaint.setTextSize(40.0f);
		mLetterPaint.setTextAlign(Paint.Align.CENTER);

		float widthCenter = getMeasuredWidth() / 2;

		for (int i = 0; i < mIndexLetters.length; i++) {
			// drawText's y is the baseline, so letter i sits at (i + 1) slot heights, e.g. 20, 40,
			// ... 520 px for a 520 px view.
			canvas.drawText(String.valueOf(mIndexLetters[i]), widthCenter, mIndexLetterHeight + (mIndexLetterHeight * i), mLetterPaint);
		}

		super.onDraw(canvas);
	}
}
