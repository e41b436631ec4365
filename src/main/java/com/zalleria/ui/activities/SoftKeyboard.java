/*
 * Tracks whether the soft keyboard is shown for a view tree, and opens or closes it through an
 * InputMethodManager. The constructor walks the given layout, registers itself as the focus
 * listener on every EditText and hides their cursors. A boolean flag guards the toggle calls, and
 * setKeyboardShown lets the caller report the actual state and fire the optional show or hide
 * callback.
 */
package com.zalleria.ui.activities;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class SoftKeyboard implements View.OnFocusChangeListener {

    public static final String TAG = "SoftKeyboard";
    private List<EditText> editTextList;
    private InputMethodManager im;
    private boolean isKeyboardShow;
    private SoftKeyboardChangedCallback softKeyboardChangedCallback;

    /**
     * Constructor.
     *
     * @param layout The ViewGroup
     * @param im     The InputMethodManager
     */
    public SoftKeyboard(ViewGroup layout, InputMethodManager im) {
        initEditTexts(layout);
        this.im = im;
        isKeyboardShow = false;
    }

    public void openSoftKeyboard() {
        // Guarded by the flag because toggleSoftInput flips the keyboard, so a call while it is
        // already shown could hide it.
        if (!isKeyboardShow) {
            im.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
            isKeyboardShow = true;
        }
    }

    /**
     * Unlike open and close, this fires the callback, and it does so even when the state passed
     * equals the current one.
     */
    public void setKeyboardShown(boolean state) {
        isKeyboardShow = state;
        if (softKeyboardChangedCallback != null) {
            if (isKeyboardShow) {
                softKeyboardChangedCallback.onSoftKeyboardShow();
            } else {
                softKeyboardChangedCallback.onSoftKeyboardHide();
            }
        }
    }

    public void closeSoftKeyboard() {
        if (isKeyboardShow) {
            im.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
            isKeyboardShow = false;
        }
    }

    public void setSoftKeyboardCallback(SoftKeyboardChangedCallback mCallback) {

        this.softKeyboardChangedCallback = mCallback;
    }

    public void unRegisterSoftKeyboardCallback() {

        this.softKeyboardChangedCallback = null;
    }

    public interface SoftKeyboardChangedCallback {

        void onSoftKeyboardShow();

        void onSoftKeyboardHide();
    }

    /**
     * Recurses depth first through nested groups. The list is created only on the first call, so
     * the recursive calls all add to the same list.
     */
    private void initEditTexts(ViewGroup viewGroup) {
        if (editTextList == null) {
            editTextList = new ArrayList<>();
        }
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i <= childCount - 1; i++) {
            View v = viewGroup.getChildAt(i);
            if (v instanceof ViewGroup) {
                initEditTexts((ViewGroup) v);
            }
            if (v instanceof EditText) {
                EditText editText = (EditText) v;
                editText.setOnFocusChangeListener(this);
                editText.setCursorVisible(false);
                editTextList.add(editText);
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus only sets the flag; it neither opens the keyboard nor calls the callback.
        // Losing focus leaves the flag unchanged.
        if (hasFocus && !isKeyboardShow) {
            isKeyboardShow = true;
        }
    }
}
