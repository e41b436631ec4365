package com.zalleria;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * A ViewAnimator (TextSwitcher and the like) runs its own code, as on the device. Robolectric's
 * shadow keeps the shown child in a field of its own while getNextView reads the view's, so a
 * second TextSwitcher.setText wrote onto the shown child and showed the other one (a chat row's
 * status went from "Delivered" back to "Sent" instead of to "Seen").
 */
@Implements(ViewAnimator.class)
public class ShadowViewAnimatorAsOnDevice extends ShadowViewGroup {
}
