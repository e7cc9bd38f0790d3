/*
 * Stand-in for DiscreteScrollView 1.4.x's item transformer (not served by the registry).
 */
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public interface DiscreteScrollItemTransformer {
    /** position: the item's distance from the middle, from -1 to 1 (0 in the middle). */
    void transformItem(View item, float position);
}
