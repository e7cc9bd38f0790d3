/*
 * Works out each cell's offsets from its column, so that every column keeps the same width once
 * the gaps are taken out.
 */
package com.valletix.student.view;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even gaps between the cells of a grid: space between columns, space times rowRatio between
 * rows, and the same gaps around the outer cells when includeEdge is set.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;
    private final int rowRatio;
    private final boolean includeEdge;

    public SpaceItemDecoration(int space, int rowRatio, boolean includeEdge) {
        this.space = space;
        this.rowRatio = rowRatio;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        // Any layout manager other than GridLayoutManager counts as a single column.
        int spanCount = manager instanceof GridLayoutManager ? ((GridLayoutManager) manager).getSpanCount() : 1;
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;
        int rowSpace = space * rowRatio;
        if (includeEdge) {
            // With edges, every cell gets space + space / spanCount in total. For space 30 and 3
            // columns, the left and right offsets are 30/10, 20/20 and 10/30, so each gap between
            // neighbours is 30.
            outRect.left = space - column * space / spanCount;
            outRect.right = (column + 1) * space / spanCount;
            outRect.top = position < spanCount ? rowSpace : 0;
        } else {
            // Without edges, the outer sides get nothing. For space 30 and 3 columns, the offsets
            // are 0/20, 10/10 and 20/0: still 30 between neighbours, and 20 per cell.
            outRect.left = column * space / spanCount;
            outRect.right = space - (column + 1) * space / spanCount;
            outRect.top = position >= spanCount ? rowSpace : 0;
        }
        outRect.bottom = includeEdge ? rowSpace : 0;
    }
}
