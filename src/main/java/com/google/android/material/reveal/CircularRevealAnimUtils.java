/*
 * Builds animators that grow a circular reveal on a CircularRevealWidget to a given center and
 * radius, and a listener that tells the widget when the reveal starts and ends. The returned
 * animator always drives the widget's RevealInfo property. On API 21 and up it is paired with the
 * platform circular-reveal clip, whose start radius is read from the widget's current RevealInfo,
 * so callers must set one first.
 */
package com.google.android.material.reveal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;

public final class CircularRevealAnimUtils {
    public static Animator createRevealAnimator(CircularRevealWidget target, float centerX, float centerY, float maxRadius) {
        // Animates the widget's RevealInfo from its current value to the target center and radius,
        // using the widget's own evaluator.
        ObjectAnimator objectAnimator = ObjectAnimator.ofObject(target, CircularRevealWidget.RevealInfoProperty.REVEAL_INFO, CircularRevealWidget.RevealInfoEvaluator.EVALUATOR, new CircularRevealWidget.RevealInfo(centerX, centerY, maxRadius));
        AnimatorSet animatorSet;
        if (Build.VERSION.SDK_INT >= 21) {
            CircularRevealWidget.RevealInfo revealInfo = target.getRevealInfo();
            if (revealInfo != null) {
                float startRadius = revealInfo.radius;
                // The platform call takes int pixel coordinates, so the center is truncated; for
                // example 10.7 becomes 10.
                Animator circularReveal = ViewAnimationUtils.createCircularReveal((View) target, (int) centerX, (int) centerY, startRadius, maxRadius);
                animatorSet = new AnimatorSet();
                // Both animators run in one set so the clip and the property change move together.
                animatorSet.playTogether(objectAnimator, circularReveal);
                return animatorSet;
            }
            // On API 21 and up, a missing RevealInfo is an error, since there would be no start
            // radius.
            throw new IllegalStateException("Caller must set a non-null RevealInfo before calling this.");
        } else {
            // Below API 21 only the property animator is returned.
            return objectAnimator;
        }
    }

    /**
     * The returned listener forwards animation start and end to onRevealStart and onRevealEnd on
     * the widget.
     */
    public static Animator.AnimatorListener createRevealListener(CircularRevealWidget view) {
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.onRevealEnd();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                view.onRevealStart();
            }
        };
    }
}
