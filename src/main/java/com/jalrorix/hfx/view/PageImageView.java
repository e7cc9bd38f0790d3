package com.jalrorix.hfx.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * A picture book's page: its picture, shown whole.
 */
public class PageImageView extends AppCompatImageView {

    public PageImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
