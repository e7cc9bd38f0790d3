/*
 * MultiType binder that renders each Integer item as a plain divider row inflated from
 * item_info_divider; creation and binding go through protected methods that subclasses can
 * override.
 */
package com.valletix.student.ui.info;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valletix.student.R;

import me.drakeet.multitype.ItemViewBinder;

public class DividerAdapter extends ItemViewBinder<Integer, DividerAdapter.DividerHolder> {

    @Override
    protected void onBindViewHolder(@NonNull DividerHolder holder, @NonNull Integer item) {
        bindDivider(holder, item);
    }

    @NonNull
    @Override
    protected DividerHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        return createDividerHolder(inflater, parent);
    }

    @NonNull
    protected DividerHolder createDividerHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View root = inflater.inflate(R.layout.item_info_divider, parent, false);
        return new DividerHolder(root);
    }

    /**
     * The Integer value is not shown; the divider's look comes only from its layout.
     */
    protected void bindDivider(@NonNull DividerHolder holder, @NonNull Integer item) {

    }

    /**
     * Holds no view references because the divider has nothing to bind.
     */
    static class DividerHolder extends RecyclerView.ViewHolder {
        DividerHolder(View itemView) {
            super(itemView);
        }
    }
}
