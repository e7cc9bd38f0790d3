/*
 * Draws a faint full ring and a white arc from the top whose sweep follows progress out of 10000.
 * Each setProgressAnimated call animates progress from its current value to the clamped target
 * over 300 ms and redraws on every frame.
 */
package com.valletix.student.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A progress ring on a scale of 0 to 10000, moving to each new value.
 */
public class RoundProgressView extends View {
    private static final int MAX = 10000;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;
    private ValueAnimator animator;

    public RoundProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setProgressAnimated(int target) {
        // Cancelling the running animation keeps two animators from writing progress at once; the
        // new one starts from wherever the old one stopped.
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofInt(progress, Math.max(0, Math.min(MAX, target)));
        animator.setDuration(300);
        animator.addUpdateListener(animation -> {
            progress = (int) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        paint.setStrokeWidth(stroke);
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setColor(0x33ffffff);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.WHITE);
        // The sweep is 360 * progress / 10000, so 2500 draws a quarter ring; the float multiply
        // keeps small values like 10 from rounding down to zero.
        canvas.drawArc(oval, -90, 360f * progress / MAX, false, paint);
    }
}
