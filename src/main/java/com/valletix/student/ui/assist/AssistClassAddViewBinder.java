/*
 * Binds a LessonSchedule item to a fixed "add class" row. The item's fields are never read.
 * Tapping anywhere on the row posts an AddClassEvent on the default EventBus, and whichever
 * subscriber is registered there decides what follows.
 */
package com.valletix.student.ui.assist;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valletix.student.R;
import com.valletix.student.bean.AddClassEvent;
import com.valletix.student.model.LessonSchedule;

import me.drakeet.multitype.ItemViewBinder;

import org.greenrobot.eventbus.EventBus;

class AssistClassAddViewBinder extends ItemViewBinder<LessonSchedule, AssistClassAddViewBinder.AddViewHolder> {
    @NonNull
    @Override
    protected AddViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View rootView = inflater.inflate(R.layout.item_assist_class_add, parent, false);
        return new AddViewHolder(rootView);
    }

    @Override
    protected void onBindViewHolder(@NonNull AddViewHolder holder, @NonNull LessonSchedule item) {
        // The listener is set again on every bind and ignores the item, so a recycled row behaves
        // the same whichever item it shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new AddClassEvent());
            }
        });
    }

    static class AddViewHolder extends RecyclerView.ViewHolder {

        ImageView scanView;

        AddViewHolder(View rootView) {
            super(rootView);
            scanView = rootView.findViewById(R.id.assist_class_iv_scan);
        }
    }
}
