/*
 * Stand-in for 7heaven's SegmentControl (com.7heaven.widgets:segmentcontrol, not served) with the
 * maker's setNumbers: a row of segments, one selected, each with its title and, when it has one,
 * its unread number.
 */
package com.sevenheaven.segmentcontrol;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SegmentControl extends LinearLayout {
    private static final int SELECTED_COLOR = 0xff0085ff;
    private static final int NORMAL_COLOR = 0xffffffff;

    public interface OnSegmentControlClickListener {
        void onSegmentControlClick(int index);
    }

    private String[] texts = new String[0];
    private int[] numbers = new int[0];
    private int selectedIndex;
    private OnSegmentControlClickListener listener;

    /**
     * XML attributes other than the platform's are ignored in this stub, unlike the library, which
     * takes segment titles and colors from its own attributes (texts, colors); here titles come
     * only from setText and the two colors are fixed.
     */
    public SegmentControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setText(String... texts) {
        this.texts = texts;
        removeAllViews();
        for (int i = 0; i < texts.length; i++) {
            TextView segment = new TextView(getContext());
            segment.setGravity(Gravity.CENTER);
            segment.setPadding(24, 8, 24, 8);
            final int index = i;
            segment.setOnClickListener(v -> {
                setSelectedIndex(index);
                if (listener != null) {
                    listener.onSegmentControlClick(index);
                }
            });
            addView(segment, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        refresh();
    }

    public void setOnSegmentControlClickListener(OnSegmentControlClickListener listener) {
        this.listener = listener;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        refresh();
    }

    public void setNumbers(int[] numbers) {
        this.numbers = numbers;
        refresh();
    }

    private void refresh() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView segment = (TextView) getChildAt(i);
            int number = i < numbers.length ? numbers[i] : 0;
            segment.setText(number > 0 ? texts[i] + " " + number : texts[i]);
            segment.setSelected(i == selectedIndex);
            segment.setBackgroundColor(i == selectedIndex ? SELECTED_COLOR : NORMAL_COLOR);
            segment.setTextColor(i == selectedIndex ? NORMAL_COLOR : SELECTED_COLOR);
        }
    }
}
