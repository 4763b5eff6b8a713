package com.rd.b.d;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Moves two edges like k, and also animates a third value that shrinks from diameter to radius and
 * grows back, all within one duration.
 */
public class j extends k {

    private com.rd.b.c.b.g k;

    public j(com.rd.b.b.b_2.a_2 listener) {
        super(listener);
        k = new com.rd.b.c.b.g();
    }

    private ValueAnimator a(int i, int i2, long j) {
        ValueAnimator animator = ValueAnimator.ofInt(i, i2);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(j);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                j.this.a(valueAnimator);
            }
        });
        return animator;
    }

    /**
     * Every frame writes into the same reused k object, so the listener always receives one shared
     * instance.
     */
    private void a(ValueAnimator valueAnimator) {
        int intValue = ((Integer) valueAnimator.getAnimatedValue()).intValue();
        k.c(intValue);
        if (this.b_4 != null) {
            com.rd.b.b.b_2.a_2 listener = this.b_4;
            com.rd.b.c.b.g value = k;
            listener.a(value);
        }
    }

    public com.rd.b.d.b_2 a(float f) {
        return a_8(f);
    }

    /**
     * Each child is seeked to the overall time minus its own start delay, clamped to 0..duration.
     * Example: a=1000, f=0.5 gives 500; the child delayed 200 gets 300.
     */
    public j a_8(float f) {
        if (c != null) {
            long time = (long) (f * a);
            int size = ((AnimatorSet) c).getChildAnimations().size();
            for (int i = 0; i < size; i++) {
                ValueAnimator valueAnimator = (ValueAnimator) ((AnimatorSet) c).getChildAnimations().get(i);
                long startDelay = time - valueAnimator.getStartDelay();
                long duration = valueAnimator.getDuration();
                if (startDelay > duration) {
                    startDelay = duration;
                } else if (startDelay < 0) {
                    startDelay = 0;
                }
                // The last child is the grow animator. At clamped time 0 it is skipped, because it
                // updates last and would overwrite the shrink value with radius.
                if ((i != size - 1 || startDelay > 0) && valueAnimator.getValues() != null && valueAnimator.getValues().length > 0) {
                    valueAnimator.setCurrentPlayTime(startDelay);
                }
            }
        }
        return this;
    }

    public j a_9(long j) {
        super.a_7(j);
        return this;
    }

    public k a_6(float f) {
        return a_8(f);
    }

    public k a_7(long j) {
        return a_9(j);
    }

    /**
     * Rebuilds only when an argument changed. The edges rest at start minus and plus radius.
     */
    public k b(int start, int end, int radius, boolean forward) {
        if (!a(start, end, radius, forward)) {
            return this;
        }
        int diameter = radius * 2;
        this.c = a();
        this.d = start;
        this.e = end;
        this.f = radius;
        this.g = forward;
        this.h = start - radius;
        this.i = start + radius;
        this.k.b(this.h);
        this.k.a(this.i);
        this.k.c(diameter);
        b_2 values = a(forward);
        long duration = this.a;
        int fromValue = values.a;
        int toValue = values.b;
        // Both moves last 0.8 of the duration and the second is delayed 0.2, so both end together.
        // With a=1000, the second runs from 200 to 1000.
        long moveDuration = (long) (((double) duration) * 0.8d);
        com.rd.b.c.b.g value = this.k;
        ValueAnimator firstAnimator = a(fromValue, toValue, moveDuration, false, value);
        ValueAnimator secondAnimator = a(values.c, values.d, moveDuration, true, this.k);
        secondAnimator.setStartDelay((long) (((double) duration) * 0.2d));
        // Shrink fills the first half and grow the second half, so the size dips to radius at the
        // midpoint.
        long halfDuration = (long) (((double) duration) * 0.5d);
        ValueAnimator shrinkAnimator = a(diameter, radius, halfDuration);
        ValueAnimator growAnimator = a(radius, diameter, halfDuration);
        growAnimator.setStartDelay((long) (((double) duration) * 0.5d));
        this.c.playTogether(new Animator[]{firstAnimator, secondAnimator, shrinkAnimator, growAnimator});
        return this;
    }
}
