package com.jalrorix.tools;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

public class ViewUtil {

    /**
     * Lets a small view take touches up to size pixels around it, through a TouchDelegate on its
     * parent, once the parent is laid out.
     */
    public static void expandTouchArea(View view, int size) {
        View parent = (View) view.getParent();
        if (parent == null) {
            return;
        }
        parent.post(() -> {
            Rect rect = new Rect();
            view.getHitRect(rect);
            rect.inset(-size, -size);
            parent.setTouchDelegate(new TouchDelegate(rect, view));
        });
    }
}
