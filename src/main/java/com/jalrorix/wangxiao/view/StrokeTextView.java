/*
 * Draws the text twice. First it draws the layout with the paint switched to a stroke in the
 * outline colour and width. Then the normal TextView pass draws on top, so the fill covers the
 * stroke's inner half and only an outline shows around the glyphs. The paint's style and colour
 * are restored before the second pass.
 */
package com.jalrorix.wangxiao.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;

/**
 * A TextView whose text has an outline in the stroke colour, drawn under the text.
 */
public class StrokeTextView extends AppCompatTextView {
    private int strokeColor = 0xff0085ff;
    /**
     * Three density-independent pixels converted to pixels, e.g. 9 px on a screen of density 3.
     */
    private final float strokeWidth;

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = 3 * getResources().getDisplayMetrics().density;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (layout != null) {
            TextPaint paint = getPaint();
            // Kept so the normal pass draws with the original text colour.
            int textColor = paint.getColor();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(strokeColor);
            canvas.save();
            // Moves to where TextView's own draw places the layout, so the outline lines up with
            // the text drawn after it.
            canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
            layout.draw(canvas);
            canvas.restore();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(textColor);
        }
        // Runs even when there is no layout yet, so plain drawing still happens.
        super.onDraw(canvas);
    }
}
