/*
 * Static helpers that start view animations. Rotation and alpha fades use the older view Animation
 * framework; the scale bounce and the scale-to or scale-from-zero effects run as AnimatorSets that
 * pair scaleX and scaleY ObjectAnimators. The shared static set fadeAnimationInProgress holds
 * views whose fade-out has started but not ended, and a second fade-out request on such a view is
 * ignored. Both fades are driven by the nested FadeAnimation, which writes the view's alpha on
 * each frame and cancels itself once the view is no longer visible. Visibility changes are placed
 * around the animations: fade-out hides the view only when it ends, while fade-in and both scale
 * methods make it visible first.
 */
package com.zalleria.ui.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import java.util.HashSet;

public class AnimationHelper {
	/**
	 * Holds a view from its fade-out's first frame until that fade-out ends; being static, it
	 * keeps a reference to each such view until then.
	 */
	private static HashSet<View> fadeAnimationInProgress = new HashSet<View>();
	public static final int ROTATE_ANIMATION_DURATION = 500;
	public static final int DEFAULT_ANIMATION_DURATION = 500;  //for animations like fade in/out
	public static final int FAST_FADE_ANIMATION_DURATION = 300;
	public static final int SCALE_ANIMATION_DURATION = 500; 
	public static final int JOLTING_ANIMATION_DURATION = 350;

	public static void startRotate(View view, float fromDegrees, float toDegrees) {
		// The pivot is 0.5 of the view's own width and height, its center. Because fillAfter keeps
		// the final angle, a later call should pass that angle as fromDegrees to avoid a jump.
		RotateAnimation rotate = new RotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);

		rotate.setDuration(ROTATE_ANIMATION_DURATION);
		rotate.setFillAfter(true);
		view.startAnimation(rotate);
	}
	
	public static void startFadeOutAnim(final View view) {
		startFadeOutAnim(view, DEFAULT_ANIMATION_DURATION);
	}
	
	//View.GONE is set only after the animation is complete
	public static void startFadeOutAnim(final View view, int duration) {
		// The view joins the set only in onAnimationStart, on the first animated frame, so a call
		// made before that frame still passes this check.
		if(!fadeAnimationInProgress.contains(view)) {
			// A view that is already INVISIBLE or GONE is left alone: no animation, no listener,
			// no visibility change.
			if (view.getVisibility() == View.VISIBLE) {
				final FadeAnimation anim = new FadeAnimation(view, false, duration);
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						fadeAnimationInProgress.add(view);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Hiding waits until the end because FadeAnimation cancels itself on the
						// first frame that finds the view not VISIBLE.
						view.setVisibility(View.GONE);
						fadeAnimationInProgress.remove(view);
					}
				});
				view.startAnimation(anim);
			}
		}
	}

	public static void startFadeInAnim(final View view) {
		startFadeInAnim(view, DEFAULT_ANIMATION_DURATION);
	}
	
	//View.VISIBLE is set before the animation starts
	public static void startFadeInAnim(final View view, int duration) {
		// Must come before the start, since FadeAnimation cancels on any other visibility and the
		// fade would stop on its first frame.
		view.setVisibility(View.VISIBLE);
		
		FadeAnimation anim = new FadeAnimation(view, true, duration);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Clears any fade-out entry for this view, so once the fade-in ends a new fade-out
				// is accepted.
				fadeAnimationInProgress.remove(view);
			}
		});
		view.startAnimation(anim);
	}
	
	public static void startJolting(final View imageView) {
		// The cast selects the listener overload, because a bare null would match both this and
		// the Drawable overload.
		startJolting(imageView, (AnimatorListenerAdapter)null);
	}
	
	public static void startJolting(final View imageView, final Drawable newState) {
		startJolting(imageView, 
				new AnimatorListenerAdapter() {
					@Override
					public void onAnimationStart(Animator arg0) {
						// The drawable is swapped as the scale starts at 0.65: an ImageView gets
						// new image content, and any other view gets a new background.
						if(imageView instanceof ImageView){
							((ImageView)imageView).setImageDrawable(newState);
						} else {
							imageView.setBackgroundDrawable(newState);
						}
					}
				}
				);
	}
	
	//Following animation uses lesser scaling
	public static void startMiniJolting(final View view, AnimatorListenerAdapter listener) {
		AnimatorSet scaleAnim = new AnimatorSet();
		// Both axes go from 1.05 down to 1.0 over 350 ms, a 5% pop that settles at normal size.
		ObjectAnimator scaleUp = ObjectAnimator.ofFloat(view, "scaleX", 1.05f, 1.0f);
		ObjectAnimator scaleDown = ObjectAnimator.ofFloat(view, "scaleY", 1.05f, 1.0f);
		
		scaleAnim.playTogether(scaleUp, scaleDown);
		scaleAnim.setDuration(JOLTING_ANIMATION_DURATION);
		if(listener != null) {
			scaleAnim.addListener(listener);
		}
		scaleAnim.start();
	}
	
	
	
	public static void startJolting(final View view, AnimatorListenerAdapter listener) {
		AnimatorSet scaleAnim = new AnimatorSet();
		// The four keyframes split the 350 ms into three equal fractions, about 117 ms each, so
		// the view shrinks, overshoots, undershoots and settles at 1.0.
		ObjectAnimator scaleUp = ObjectAnimator.ofFloat(view, "scaleX", 0.65f, 1.15f, 0.85f, 1.0f);
		ObjectAnimator scaleDown = ObjectAnimator.ofFloat(view, "scaleY", 0.65f, 1.15f, 0.85f, 1.0f);
		
		scaleAnim.playTogether(scaleUp, scaleDown);
		scaleAnim.setDuration(JOLTING_ANIMATION_DURATION);
		if(listener != null) {
			scaleAnim.addListener(listener);
		}
		scaleAnim.start();
	}
	
	public static void startScaleOut(final View view) {
		startScaleOut(view, SCALE_ANIMATION_DURATION, null);
	}
	
	public static void startScaleOut(final View view, int duration) {
		startScaleOut(view, duration, null);
	}
	
	public static void startScaleOut(final View view, AnimatorListenerAdapter listener) {
		startScaleOut(view, SCALE_ANIMATION_DURATION, listener);
	}
	
	public static void startScaleOut(final View view, int duration, AnimatorListenerAdapter listener) {
		// The view grows on both axes from 0 to full size, so it is made visible first.
		view.setVisibility(View.VISIBLE);
		AnimatorSet scaleAnim = new AnimatorSet();
		ObjectAnimator scaleUp = ObjectAnimator.ofFloat(view, "scaleX", 0.0f, 1.0f);
		ObjectAnimator scaleDown = ObjectAnimator.ofFloat(view, "scaleY", 0.0f, 1.0f);
		
		scaleAnim.playTogether(scaleUp, scaleDown);
		scaleAnim.setDuration(duration);
		if(listener != null) {
			scaleAnim.addListener(listener);
		}
		scaleAnim.start();
	}
	
	public static void startScaleIn(final View view) {
		startScaleIn(view, SCALE_ANIMATION_DURATION, null);
	}
	
	public static void startScaleIn(final View view, int duration) {
		startScaleIn(view, duration, null);
	}
	
	public static void startScaleIn(final View view, AnimatorListenerAdapter listener) {
		startScaleIn(view, SCALE_ANIMATION_DURATION, listener);
	}
	
	public static void startScaleIn(final View view, int duration, AnimatorListenerAdapter listener) {
		// The view shrinks from 1 to 0 but stays VISIBLE at the end; a caller that wants it hidden
		// afterward must do that in the listener.
		view.setVisibility(View.VISIBLE);
		AnimatorSet scaleAnim = new AnimatorSet();
		ObjectAnimator scaleUp = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 0.0f);
		ObjectAnimator scaleDown = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 0.0f);
		scaleAnim.playTogether(scaleUp, scaleDown);
		scaleAnim.setDuration(duration);
		if(listener != null) {
			scaleAnim.addListener(listener);
		}
		scaleAnim.start();
	}

	/**
	 * Sets alpha directly on the view instead of through the Transformation, so the last alpha
	 * written stays on the view after the animation ends.
	 */
	public static class FadeAnimation extends Animation {
		private boolean isFadeIn;
		private View mAnimatedView;

		public FadeAnimation(View v, boolean isFadeIn, int duration) {
			mAnimatedView = v;
			this.isFadeIn = isFadeIn;
			setInterpolator(new DecelerateInterpolator());
			setDuration(duration);
		}

		@Override
		protected void applyTransformation(float in, Transformation t) {
			super.applyTransformation(in, t);
			// Any visibility change during the fade stops it, including GONE set by another
			// caller.
			if (mAnimatedView.getVisibility() != View.VISIBLE) {
				cancel();
			} else {
				// Fade-in uses the decelerated time as alpha; fade-out uses its complement, so 0.3
				// gives an alpha of 0.7.
				float alpha = isFadeIn ? in : 1f - in;
				mAnimatedView.setAlpha(alpha);
			}
		}
	}
}
