/*
 * Scales each item of a scrolling list by its distance from the centre, from 1.0 at the centre
 * down to 0.85 one position away, pivoting on the item's centre, and can also lift items with
 * elevation.
 */
package com.valletix.student.ui.student;

import android.content.Context;
import android.os.Build;
import android.view.View;

import com.jalrorix.util.Utils;
import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer;
import com.yarolegovich.discretescrollview.transform.Pivot;

class ScaleTransformer implements DiscreteScrollItemTransformer {

    private Pivot pivotX;
    private Pivot pivotY;
    private float minScale;
    private float scaleRange;
    private float maxScale;
    private float maxElevation;
    private boolean enableElevation;

    ScaleTransformer(Context context, boolean enableElevation) {
        pivotX = Pivot.X.CENTER.create();
        pivotY = Pivot.Y.CENTER.create();
        minScale = 0.85f;
        maxScale = 1.0f;
        scaleRange = maxScale - minScale;
        maxElevation = Utils.dp2px(context, 8.0f);
        this.enableElevation = enableElevation;
    }

    @Override
    public void transformItem(View view, float position) {
        pivotX.setOn(view);
        pivotY.setOn(view);

        // Position 0 gives scale 1 and factor 1.0; position 0.5 gives 0.5 and 0.925; position 1
        // gives 0 and 0.85; beyond one position the factor keeps falling, for example 0.775 at
        // 1.5.
        float scale = 1 - Math.abs(position);
        float factor = minScale + scaleRange * scale;
        view.setScaleX(factor);
        view.setScaleY(factor);

        // Elevation needs API 21; it runs from 8 dp at the centre down to 0 one position away.
        if (enableElevation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setElevation(maxElevation * scale);
        }
    }
}
