/*
 * Stand-in for DiscreteScrollView 1.4.x's Pivot (not served by the registry): the point of a view
 * that scaling keeps in place.
 */
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public class Pivot {
    private final boolean horizontal;

    private Pivot(boolean horizontal) {
        this.horizontal = horizontal;
    }

    public void setOn(View view) {
        if (horizontal) {
            view.setPivotX(view.getWidth() / 2f);
        } else {
            view.setPivotY(view.getHeight() / 2f);
        }
    }

    public enum X {
        CENTER;

        public Pivot create() {
            return new Pivot(true);
        }
    }

    public enum Y {
        CENTER;

        public Pivot create() {
            return new Pivot(false);
        }
    }
}
