/*
 * MultiType binder for LessonMenu.MenuItem rows: each row shows the item's drawable resource as
 * its icon and its text as the label, with creation and binding delegated to protected methods
 * that subclasses can override.
 */
package com.valletix.student.ui.info;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletix.student.R;
import com.valletix.student.model.LessonMenu.MenuItem;

import me.drakeet.multitype.ItemViewBinder;

public class MenuAdapter extends ItemViewBinder<MenuItem, MenuAdapter.MenuHolder> {

    @Override
    protected void onBindViewHolder(@NonNull MenuHolder holder, @NonNull MenuItem item) {
        bindMenu(holder, item);
    }

    @NonNull
    @Override
    protected MenuHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        return createMenuHolder(inflater, parent);
    }

    @NonNull
    protected MenuHolder createMenuHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View root = inflater.inflate(R.layout.item_info_menu, parent, false);
        return new MenuHolder(root);
    }

    protected void bindMenu(@NonNull MenuHolder holder, @NonNull MenuItem item) {
        // res goes straight to setImageResource, so it must be a drawable resource id, not a url;
        // icons from urls are loaded by ContentAdapter instead.
        holder.iconView.setImageResource(item.res);
        holder.menuView.setText(item.text);
    }

    @SuppressWarnings("WeakerAccess")
    static class MenuHolder extends RecyclerView.ViewHolder {
        private final ImageView iconView;
        private final TextView menuView;

        /**
         * Views are found once per holder, so each bind only sets values.
         */
        MenuHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iv_icon);
            menuView = itemView.findViewById(R.id.tv_menu);
        }
    }
}
