/*
 * Binds a LessonSchedule to a class row showing the class name, class id, student count,
 * assistants and a start–end time line, plus a delete icon whose visibility follows the item's
 * select flag. The row's gestures change that flag on the item itself: a long press sets it and
 * shows the icon, and a plain tap clears it and hides the icon. Tapping the visible icon posts a
 * ClassHolder wrapping the item on the default EventBus, and the subscriber decides what removal
 * means.
 */
package com.valletix.student.ui.assist;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletix.student.R;
import com.valletix.student.bean.ClassHolder;
import com.valletix.student.model.LessonSchedule;
import com.jalrorix.tools.ViewUtil;
import com.jalrorix.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import me.drakeet.multitype.ItemViewBinder;

import org.greenrobot.eventbus.EventBus;

class AssistClassInfoViewBinder extends ItemViewBinder<LessonSchedule, AssistClassInfoViewBinder.ClassInfoViewHolder> {
    @NonNull
    @Override
    protected ClassInfoViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View rootView = inflater.inflate(R.layout.item_assist_class_info, parent, false);
        return new ClassInfoViewHolder(rootView);
    }

    @Override
    protected void onBindViewHolder(@NonNull final ClassInfoViewHolder holder, @NonNull final LessonSchedule item) {

        holder.titleText.setText(item.class_name);
        // If these fields are numeric, passing them straight to setText(int) would look them up as
        // string resource ids; String.valueOf turns them into plain text instead.
        holder.idText.setText(String.valueOf(item.vs_class_id));
        holder.studentText.setText(String.valueOf(item.student_count));
        holder.assistantText.setText(item.assistants);

        // Times arrive as "yyyy-MM-dd HH:mm:ss", and only HH:mm is shown. For example, a start at
        // 08:30:00 and an end at 09:15:00 show as "<start_date_brief> 08:30~09:15". On a parse
        // failure the time view is cleared, so it shows no other row's time.
        try {
            // Fresh formatters are made on each bind and never leave this call, because
            // SimpleDateFormat instances are not thread-safe to share.
            SimpleDateFormat fullTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat shortTime = new SimpleDateFormat("HH:mm", Locale.getDefault());

            Date start = fullTime.parse(item.schedule_start);
            Date end = fullTime.parse(item.schedule_end);

            String startTime = shortTime.format(start);
            String endTime = shortTime.format(end);
            holder.startTimeText.setText(Utils.format("%s %s~%s", item.start_date_brief, startTime, endTime));

        } catch (ParseException e) {
            e.printStackTrace();
            holder.startTimeText.setText("");
        }

        //选中状态
        holder.deleteView.setVisibility(item.select ? View.VISIBLE : View.GONE);

        ViewUtil.expandTouchArea(holder.deleteView, 20);
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The final item captured here is the LessonSchedule bound to this row at this
                // bind, so the event carries the object itself rather than a position that may
                // shift.
                EventBus.getDefault().post(new ClassHolder(item));
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The flag is written to the model, not just the view, so when this row is rebound
                // after scrolling the visibility line above restores the icon.
                item.select = true;
                holder.deleteView.setVisibility(View.VISIBLE);
                // Returning true consumes the long press, so the plain click listener below does
                // not also fire on release and hide the icon again.
                return true;
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A plain tap leaves selection for this item only; other rows keep their own
                // flags.
                item.select = false;
                holder.deleteView.setVisibility(View.GONE);
            }
        });
    }

    static class ClassInfoViewHolder extends RecyclerView.ViewHolder {

        TextView titleText;
        TextView idText;
        TextView studentText;
        TextView assistantText;
        TextView startTimeText;
        ImageView deleteView;

        ClassInfoViewHolder(View rootView) {
            super(rootView);

            titleText = rootView.findViewById(R.id.assist_class_title);
            idText = rootView.findViewById(R.id.assist_class_id);
            studentText = rootView.findViewById(R.id.assist_class_student);
            assistantText = rootView.findViewById(R.id.assist_class_assistant);
            startTimeText = rootView.findViewById(R.id.assist_class_start_time);
            deleteView = rootView.findViewById(R.id.assist_class_delete);
        }
    }
}
