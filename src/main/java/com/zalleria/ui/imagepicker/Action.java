/*
 * Holds the action strings that the image pickers read from an intent's "action" extra.
 */
package com.zalleria.ui.imagepicker;

public class Action {
    public static final String ACTION_MULTIPLE_PICK_IMAGE = "com.zalleria.ACTION_MULTIPLE_PICK";
	public static final String ACTION_PICK_IMAGE = "com.zalleria.ACTION_PICK";
}
