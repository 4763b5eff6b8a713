// Stand-in for PageIndicatorView: draws one dot per page, the selected one in another colour.
package com.rd;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.rd.animation.type.AnimationType;

/**
 * Has no setViewPager, so the selected dot moves only through setSelection calls, unlike the
 * library, which can bind to a ViewPager and follow its paging.
 */
public class PageIndicatorView extends View {

    private static final int RADIUS_DP = 6;
    private static final int SPACING_DP = 8;
    private static final long ANIMATION_DURATION_MS = 250;

    private final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int radius;
    private final int spacing;

    private int count;
    private int selection;
    private int previousSelection;
    private AnimationType animationType = AnimationType.NONE;
    private ValueAnimator animator;
    /** 0 at the previous selection, 1 at the current one. */
    private float fraction = 1f;

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    /**
     * Passes attrs to View but reads none of the library's piv_ XML attributes (count, radius,
     * colours, animation type), so here the radius is fixed at 6 dp, the spacing at 8 dp and the
     * colours at two greys, where the library lets the layout set them.
     */
    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        radius = Math.round(RADIUS_DP * density);
        spacing = Math.round(SPACING_DP * density);
        unselectedPaint.setColor(Color.rgb(0xBD, 0xBD, 0xBD));
        selectedPaint.setColor(Color.rgb(0x42, 0x42, 0x42));
    }

    public void setAnimationType(AnimationType type) {
        animationType = type == null ? AnimationType.NONE : type;
    }

    /** Sets the number of dots; a negative count counts as zero and the selection is kept in range. */
    public void setCount(int count) {
        this.count = Math.max(0, count);
        int clamped = clamp(selection);
        cancelAnimation();
        selection = clamped;
        previousSelection = clamped;
        requestLayout();
        invalidate();
    }

    public int getCount() {
        return count;
    }

    /** Selects the dot at the given index, kept within 0..count-1. */
    public void setSelection(int position) {
        int target = clamp(position);
        if (target == selection) {
            return;
        }
        cancelAnimation();
        previousSelection = selection;
        selection = target;
        if (animationType == AnimationType.NONE || getWidth() == 0) {
            fraction = 1f;
            invalidate();
            return;
        }
        fraction = 0f;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIMATION_DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public int getSelection() {
        return selection;
    }

    private int clamp(int position) {
        if (count == 0 || position < 0) {
            return 0;
        }
        return Math.min(position, count - 1);
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        fraction = 1f;
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dotsWidth = count == 0 ? 0 : count * 2 * radius + (count - 1) * spacing;
        int width = getPaddingLeft() + getPaddingRight() + dotsWidth;
        // Twice the dot height leaves room for the drop.
        int height = getPaddingTop() + getPaddingBottom() + 4 * radius;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    private float dotCenterX(int index) {
        int dotsWidth = count * 2 * radius + (count - 1) * spacing;
        int available = getWidth() - getPaddingLeft() - getPaddingRight();
        float start = getPaddingLeft() + (available - dotsWidth) / 2f;
        return start + radius + index * (2 * radius + spacing);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count == 0) {
            return;
        }
        int available = getHeight() - getPaddingTop() - getPaddingBottom();
        float centerY = getPaddingTop() + available / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(dotCenterX(i), centerY, radius, unselectedPaint);
        }
        float fromX = dotCenterX(previousSelection);
        float x = fromX + (dotCenterX(selection) - fromX) * fraction;
        float y = centerY;
        if (animationType == AnimationType.DROP) {
            // Starts one dot above its row and falls into place.
            y = centerY - 2 * radius * (1f - fraction);
        }
        canvas.drawCircle(x, y, radius, selectedPaint);
    }
}
