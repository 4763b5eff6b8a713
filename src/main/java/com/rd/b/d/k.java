package com.rd.b.d;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.util.Iterator;

/**
 * Moves two edges one after the other, each taking half the duration.
 */
public class k extends com.rd.b.d.b_2<AnimatorSet> {
    private com.rd.b.c.b.h j_3;
    int d;
    int e;
    int f;
    boolean g;
    int h;
    int i;

    /**
     * Fields a and b are the first animator's from and to values; c and d are the second's.
     */
    class b_2 {
        final int a;
        final int b;
        final int c;
        final int d;

        b_2(int i, int i2, int i3, int i4) {
            this.a = i;
            this.b = i2;
            this.c = i3;
            this.d = i4;
        }
    }

    public k(com.rd.b.b.b_2.a_2 listener) {
        super(listener);
        j_3 = new com.rd.b.c.b.h();
    }

    /**
     * Field a tracks the start+radius edge and b the start-radius edge. Forward, the first
     * animator writes a; backward, it writes b.
     */
    private void a(com.rd.b.c.b.h value, ValueAnimator valueAnimator, boolean isSecond) {
        int intValue = ((Integer) valueAnimator.getAnimatedValue()).intValue();
        if (!(this.g ? isSecond : !isSecond)) {
            value.a(intValue);
        } else {
            value.b(intValue);
        }
        if (this.b_4 != null) {
            this.b_4.a(value);
        }
    }

    public AnimatorSet a() {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        return animatorSet;
    }

    ValueAnimator a(int i, int i2, long j, boolean isSecond, com.rd.b.c.b.h value) {
        ValueAnimator animator = ValueAnimator.ofInt(new int[]{i, i2});
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(j);
        final com.rd.b.c.b.h animationValue = value;
        final boolean second = isSecond;
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                k.this.a(animationValue, valueAnimator, second);
            }
        });
        return animator;
    }

    public com.rd.b.d.b_2 a(float f) {
        return a_6(f);
    }

    /**
     * The leading edge moves first. Example: d=10, e=40, f=5 forward gives a first move of 15→45
     * and a second of 5→35.
     */
    b_2 a(boolean forward) {
        int i;
        int i2;
        int i3;
        int i4;
        if (forward) {
            i = this.d + this.f;
            i2 = this.e + this.f;
            i3 = this.d - this.f;
            i4 = this.e - this.f;
        } else {
            i = this.d - this.f;
            i2 = this.e - this.f;
            i3 = this.d + this.f;
            i4 = this.e + this.f;
        }
        return new b_2(i, i2, i3, i4);
    }

    /**
     * Spends the time across children in order: each takes min(time, duration) and passes on the
     * rest. Example: two 500 ms children at time 700 get 500 and 200.
     */
    public k a_6(float f) {
        if (c == null) {
            return this;
        }
        long time = (long) (f * ((float) a));
        Iterator it = ((AnimatorSet) c).getChildAnimations().iterator();
        while (it.hasNext()) {
            ValueAnimator valueAnimator = (ValueAnimator) it.next();
            long duration = valueAnimator.getDuration();
            if (time <= duration) {
                duration = time;
            }
            valueAnimator.setCurrentPlayTime(duration);
            time -= duration;
        }
        return this;
    }

    public k a_7(long j) {
        super.a(j);
        return this;
    }

    /**
     * True if anything differs from the last build. On a fresh instance, 0, 0, 0, false matches
     * the field defaults, so nothing is built and c stays null.
     */
    boolean a(int start, int end, int radius, boolean forward) {
        if (this.d != start) {
            return true;
        }
        if (this.e != end) {
            return true;
        }
        if (this.f != radius) {
            return true;
        }
        if (this.g != forward) {
            return true;
        }
        return false;
    }

    public k b(int start, int end, int radius, boolean forward) {
        if (!a(start, end, radius, forward)) {
            return this;
        }
        // A new set replaces c on every rebuild.
        this.c = a();
        this.d = start;
        this.e = end;
        this.f = radius;
        this.g = forward;
        this.h = start - radius;
        this.i = start + radius;
        // Sets both edges around start before the first frame.
        this.j_3.b(this.h);
        this.j_3.a(this.i);
        b_2 values = a(forward);
        // Integer halves: a=301 gives 150 per animator.
        long duration = this.a / 2;
        ValueAnimator firstAnimator = a(values.a, values.b, duration, false, this.j_3);
        ValueAnimator secondAnimator = a(values.c, values.d, duration, true, this.j_3);
        this.c.playSequentially(new Animator[]{firstAnimator, secondAnimator});
        return this;
    }
}
