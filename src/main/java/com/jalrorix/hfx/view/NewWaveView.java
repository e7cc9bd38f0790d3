/*
 * Draws a playback bar: a thin grey track across the middle, the played part over it in blue, and
 * a full-height marker at the play position. It redraws on each setPosition.
 */
package com.jalrorix.hfx.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A recording played back: its length as a line, the part played in colour.
 */
public class NewWaveView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float position;

    public NewWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The play position, 0-1 of the length. */
    public void setPosition(float position) {
        this.position = Math.max(0f, Math.min(1f, position));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float middle = getHeight() / 2f;
        paint.setColor(0xFFCCCCCC);
        canvas.drawRect(0, middle - 2, getWidth(), middle + 2, paint);
        paint.setColor(0xFF2BA3F5);
        canvas.drawRect(0, middle - 2, getWidth() * position, middle + 2, paint);
        // The marker is 4 px wide and centred on the position: width 400 and position 0.25 put it
        // at 98–102.
        canvas.drawRect(getWidth() * position - 2, 0, getWidth() * position + 2, getHeight(), paint);
    }
}
