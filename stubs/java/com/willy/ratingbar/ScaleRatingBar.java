/*
 * Stand-in for SimpleRatingBar's ScaleRatingBar (com.github.ome450901:SimpleRatingBar, not served):
 * a row of stars showing a rating, here the platform's RatingBar.
 */
package com.willy.ratingbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

public class ScaleRatingBar extends RatingBar {
    public ScaleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
