/*
 * Provides show and hide effects for views. These are XML fades that set visibility at start and
 * end, height and width tweens that resize a view through its layout params on each frame,
 * property-animator fades that also toggle the enabled state, and a one-shot rotation. The tween
 * methods start their animation on the view, while fadeIn and fadeOut only build an Animation for
 * the caller to start. The one-argument expand and collapse pass no-op listeners to the
 * two-argument forms.
 */
package com.obromex.ubi.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;

public class ViewAnimations {

    /**
     * Setting VISIBLE at start lets a fade-in show a view that was GONE. hideOnEnd chooses whether
     * the view ends GONE or VISIBLE.
     */
    private static class VisibilityListener implements Animation.AnimationListener {
        final View view;
        final boolean hideOnEnd;

        public VisibilityListener(View v, boolean hideOnEnd) {
            view = v;
            this.hideOnEnd = hideOnEnd;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (hideOnEnd) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    public static Animation fadeIn(Context ctx, View view) {
        Animation a = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_in);
        a.setAnimationListener(new VisibilityListener(view, false));
        return a;
    }

    public static Animation fadeOut(Context ctx, View view) {
        Animation a = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_out);
        a.setAnimationListener(new VisibilityListener(view, true));
        return a;
    }

    public static void expand(final View v) {

        ViewAnimations.expand(v, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public static void expand(final View v, final Animation.AnimationListener listener) {
        // Measures the view's natural height before it is shown, then zeroes the height param so
        // the tween grows from nothing.
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the height becomes WRAP_CONTENT instead of the measured pixel
                // value, so later content changes can still resize the view.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        if (listener != null) {
            a.setAnimationListener(listener);
        }
        // Duration is one millisecond per dp of height: 300 px at density 2 gives 150 ms.
        a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    public static void collapse(final View v) {
        ViewAnimations.collapse(v, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public static void collapse( final View v, final Animation.AnimationListener listener) {
        // Starts from the last measured height, so the view should already have been laid out. On
        // the final frame the view is set GONE instead of being shrunk to zero.
        final int initialHeight = v.getMeasuredHeight();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    // Height shrinks linearly: 200 px halfway through is 200 - 100 = 100 px.
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        if (listener != null) {
            a.setAnimationListener(listener);
        }
        v.startAnimation(a);
    }

    public static void collapseWidth(final View v, final Animation.AnimationListener listener) {
        final int initialWidth = v.getMeasuredWidth();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    // Ends INVISIBLE, unlike collapse, which ends GONE. The duration is a fixed
                    // 300 ms instead of depending on size.
                    v.setVisibility(View.INVISIBLE);
                } else {
                    v.getLayoutParams().width = initialWidth - (int) (initialWidth * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(300);
        a.setAnimationListener(listener);
        v.startAnimation(a);
    }

    public static void fadeOutAndHide(final View v) {
        // Cancelling first stops any running fade from either method. The view is disabled at once
        // so it takes no input while fading.
        v.animate().cancel();
        v.animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                v.setVisibility(View.INVISIBLE);
            }
        });
        v.setEnabled(false);
    }

    public static void fadeInAndShow(final View v) {
        v.animate().cancel();
        v.setAlpha(0);
        v.setVisibility(View.VISIBLE);
        v.setEnabled(true);
        // Clearing the listener drops the one fadeOutAndHide set on the view's shared animator.
        // Without this, the view would turn INVISIBLE when the fade-in ends.
        v.animate().alpha(1).setDuration(300).setListener(null);
    }

    public static void rotate(View arrow, int degrees) {
        // Pivots on the view's centre and always starts from 0 degrees. Fill-after keeps the final
        // angle once the 500 ms run ends.
        RotateAnimation rotate = new RotateAnimation(0, degrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(500);
        rotate.setRepeatCount(0);

        rotate.setFillAfter(true);
        rotate.setFillEnabled(true);

        arrow.startAnimation(rotate);
    }
}
