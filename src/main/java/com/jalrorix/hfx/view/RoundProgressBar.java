/*
 * Draws progress as a ring sized to the view; setMax and setProgress clamp their values and
 * redraw.
 */
package com.jalrorix.hfx.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A progress drawn as a ring: the part done in colour over a grey ring.
 */
public class RoundProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int max = 100;
    private int progress;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setMax(int max) {
        // At least 1, so the sweep never divides by zero. Progress is clamped against the max in
        // force when it is set, so set the max first.
        this.max = Math.max(1, max);
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        paint.setStrokeWidth(stroke);
        // The stroke is a tenth of the shorter side, and the oval is inset by it so the centred
        // stroke stays inside the view.
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(0xFF2BA3F5);
        // The sweep starts at the top: 25 of 100 draws 90 degrees clockwise.
        canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
    }
}
