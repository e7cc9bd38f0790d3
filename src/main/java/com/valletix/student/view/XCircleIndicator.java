/*
 * Draws pageCount dots whose diameter is the view's height, two diameters apart centre to centre
 * and centred across the width. The dot at currentPage is white and the rest are translucent.
 */
package com.valletix.student.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page, the current one filled white.
 */
public class XCircleIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int pageCount;
    private int currentPage;

    public XCircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        invalidate();
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        float step = radius * 4;
        // This is the first dot's centre: for a view 100 px wide and 10 px high with 3 pages, step
        // is 20 and left is (100 - 40) / 2 = 30, giving centres at 30, 50 and 70.
        float left = (getWidth() - step * (pageCount - 1)) / 2f;
        for (int i = 0; i < pageCount; i++) {
            paint.setColor(i == currentPage ? Color.WHITE : 0x66ffffff);
            canvas.drawCircle(left + step * i, radius, radius, paint);
        }
    }
}
