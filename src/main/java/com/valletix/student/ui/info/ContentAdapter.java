/*
 * MultiType binder that shows each LessonMenu as a row with its icon loaded through GlideUtil and
 * its name, and opens the entry's url through WebViewUtil when the row is tapped.
 * onCreateViewHolder and onBindViewHolder delegate to protected methods that subclasses can
 * override.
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
import com.valletix.student.model.LessonMenu;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.tools.WebViewUtil;

import me.drakeet.multitype.ItemViewBinder;

public class ContentAdapter extends ItemViewBinder<LessonMenu, ContentAdapter.ContentHolder> {

    @Override
    protected void onBindViewHolder(@NonNull ContentHolder holder, @NonNull LessonMenu item) {
        bindLessonMenu(holder, item);
    }

    @NonNull
    @Override
    protected ContentHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        return createLessonMenuHolder(inflater, parent);
    }

    @NonNull
    protected ContentHolder createLessonMenuHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View root = inflater.inflate(R.layout.item_info_content, parent, false);
        return new ContentHolder(root);
    }

    protected void bindLessonMenu(@NonNull ContentHolder holder, @NonNull LessonMenu item) {
        GlideUtil.loadImage(holder.itemView.getContext(), item.icon, holder.iconView);
        holder.contentView.setText(item.name);
        // A new listener is set on every bind and replaces the one from the row's previous item,
        // so a recycled row always opens the url of the item it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewUtil.openView(item.url);
            }
        });
    }

    @SuppressWarnings("WeakerAccess")
    static class ContentHolder extends RecyclerView.ViewHolder {
        private final ImageView iconView;
        private final TextView contentView;
        private final ImageView showView;

        /**
         * Child views are looked up once here, so binding does not search the layout each time.
         */
        ContentHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iv_icon);
            contentView = itemView.findViewById(R.id.tv_content);
            showView = itemView.findViewById(R.id.iv_show);
        }
    }
}
