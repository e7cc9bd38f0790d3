/*
 * Draws one cell for each entry of the done array, coloured by its flag, and frames the cell at
 * current; setSections replaces both and redraws.
 */
package com.jalrorix.hfx.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bar of one section a page: recorded pages green, the others grey, the current one framed.
 */
public class SectionProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean[] done = new boolean[0];
    private int current;

    public SectionProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSections(boolean[] done, int current) {
        // Cloned, so later changes to the caller's array don't show until setSections is called
        // again; a current outside the array leaves no cell framed.
        this.done = done.clone();
        this.current = current;
        invalidate();
    }

    public int getSectionCount() {
        return done.length;
    }

    public int getCurrentSection() {
        return current;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (done.length == 0) {
            return;
        }
        // Cells share the width equally, each inset 2 px on each side: width 300 with 3 sections
        // gives cells of 100, the second drawn from 102 to 198.
        float width = (float) getWidth() / done.length;
        for (int i = 0; i < done.length; i++) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(done[i] ? 0xFF4CAF50 : Color.LTGRAY);
            canvas.drawRect(i * width + 2, 0, (i + 1) * width - 2, getHeight(), paint);
            if (i == current) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xFF2BA3F5);
                canvas.drawRect(i * width + 2, 0, (i + 1) * width - 2, getHeight(), paint);
            }
        }
    }
}
