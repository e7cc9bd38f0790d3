/*
 * Stand-in for DiscreteScrollView 1.4.x (com.yarolegovich:discrete-scrollview, not served by the
 * registry): a horizontal RecyclerView that settles one item in the middle, reports the item
 * that settles there and hands each item's distance from the middle to a transformer.
 */
package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer;

import java.util.ArrayList;
import java.util.List;

public class DiscreteScrollView extends RecyclerView {
    private final List<OnItemChangedListener<ViewHolder>> itemChangedListeners = new ArrayList<>();
    private DiscreteScrollItemTransformer transformer;
    private int current = NO_POSITION;

    public DiscreteScrollView(Context context) {
        this(context, null);
    }

    public DiscreteScrollView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        new LinearSnapHelper().attachToRecyclerView(this);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                transformItems();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == SCROLL_STATE_IDLE) {
                    notifyCurrent();
                }
            }
        });
        addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            transformItems();
            notifyCurrent();
        });
    }

    /** The snap keeps RecyclerView's own timing. */
    public void setItemTransitionTimeMillis(int millis) {
    }

    public void setItemTransformer(DiscreteScrollItemTransformer transformer) {
        this.transformer = transformer;
    }

    /** Items laid out beyond each side of the visible ones. */
    public void setOffscreenItems(int items) {
        setItemViewCacheSize(items);
    }

    public void addOnItemChangedListener(OnItemChangedListener<ViewHolder> listener) {
        itemChangedListeners.add(listener);
    }

    /** The adapter position of the item in the middle, or NO_POSITION. */
    private int getCurrentItem() {
        View middle = middleChild();
        return middle == null ? NO_POSITION : getChildAdapterPosition(middle);
    }

    private View middleChild() {
        View best = null;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float distance = Math.abs(offset(child));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = child;
            }
        }
        return best;
    }

    /** The child's distance from the middle in item widths: 0 in the middle, ±1 one item away. */
    private float offset(View child) {
        float middle = getWidth() / 2f;
        float childMiddle = (child.getLeft() + child.getRight()) / 2f;
        return child.getWidth() == 0 ? 0 : (childMiddle - middle) / child.getWidth();
    }

    private void transformItems() {
        if (transformer == null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            transformer.transformItem(child, Math.max(-1f, Math.min(1f, offset(child))));
        }
    }

    private void notifyCurrent() {
        int position = getCurrentItem();
        if (position != NO_POSITION && position != current) {
            current = position;
            ViewHolder holder = findViewHolderForAdapterPosition(position);
            for (OnItemChangedListener<ViewHolder> listener : itemChangedListeners) {
                listener.onCurrentItemChanged(holder, position);
            }
        }
    }

    public interface OnItemChangedListener<T extends ViewHolder> {
        void onCurrentItemChanged(@Nullable T viewHolder, int adapterPosition);
    }
}
