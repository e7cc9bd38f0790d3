package com.jalrorix.hfx.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * How much of a recording's longest length is recorded: a bar that grows as it is recorded.
 */
public class RecordWaveView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float recorded;

    public RecordWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFFF7043);
    }

    /** The part recorded, 0-1. */
    public void setRecorded(float recorded) {
        this.recorded = Math.max(0f, Math.min(1f, recorded));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, getHeight() / 3f, getWidth() * recorded, getHeight() * 2 / 3f, paint);
    }
}
