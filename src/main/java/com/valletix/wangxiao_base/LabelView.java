package com.valletix.wangxiao_base;

import android.content.Context;
import android.util.AttributeSet;

import com.jalrorix.wangxiao.view.StrokeTextView;

/**
 * A label: text with an outline in the stroke colour.
 */
public class LabelView extends StrokeTextView {

    public LabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
