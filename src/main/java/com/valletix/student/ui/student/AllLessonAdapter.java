/*
 * Shows a list of cached lesson entries as rows with a time range, schedule name and class name,
 * plus an optional operation area whose icon depends on the entry's status text. The list and the
 * click listener are supplied from outside through setLessons and setClickListener.
 * setHideProgress decides whether the completion badge is shown, and it is read on each bind, so a
 * change only appears on rows bound afterwards. Taps on the operation area reach the listener with
 * the row's entity, and are dropped when no listener is set.
 */
package com.valletix.student.ui.student;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.constraint.Group;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletix.student.R;
import com.valletix.student.cache.VsCacheEntity;
import com.jalrorix.util.Utils;

import java.util.List;

public class AllLessonAdapter extends RecyclerView.Adapter<AllLessonAdapter.LessonViewHolder> {

    /**
     * Held by reference, not copied; it is null until setLessons is called, and getItemCount
     * treats that as zero rows.
     */
    private List<VsCacheEntity> lessons;
    private OnLessonClickListener listener;

    /**
     * When true, the completion badge stays hidden on every row whatever the status is.
     */
    private boolean hideProgress;

    @NonNull
    @Override
    public LessonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_all_lesson, parent, false);
        return new LessonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LessonViewHolder holder, int position) {
        // Both schedule dates must be non-null here; the row text is the two HH:mm times joined by
        // a hyphen, for example 09:00-09:45.
        VsCacheEntity entity = lessons.get(position);
        String beginTimeStr = Utils.timeFormat(entity.schedule_start.getTime(), "HH:mm");
        String endTimeStr = Utils.timeFormat(entity.schedule_end.getTime(), "HH:mm");
        holder.timeText.setText(Utils.format("%s-%s", beginTimeStr, endTimeStr));
        holder.scheduleText.setText(entity.schedule_name);
        holder.classText.setText(entity.vs_class_name);
        // Hidden first because holders are recycled; it is made visible again below only when a
        // status is present and the badge applies.
        holder.stateGroup.setVisibility(View.GONE);
        // An empty or null status hides the whole operation area, so that row offers no icon, no
        // text and no tap target.
        if (TextUtils.isEmpty(entity.class_status)) {
            holder.opGroup.setVisibility(View.GONE);
        } else {
            holder.opGroup.setVisibility(View.VISIBLE);
            holder.opText.setText(entity.class_status);
            // Each of the three literal statuses maps to its own drawable; any other non-empty
            // status shows its text but sets no icon here.
            if (TextUtils.equals("课程预习", entity.class_status)) {
                holder.opIcon.setImageResource(R.drawable.stu_lesson_op_preview);
            } else if (TextUtils.equals("现在上课", entity.class_status)) {
                holder.opIcon.setImageResource(R.drawable.stu_lesson_op_play);
            } else if (TextUtils.equals("课程回放", entity.class_status)) {
                holder.opIcon.setImageResource(R.drawable.stu_lesson_op_playback);
            }

            // The badge is skipped for the status paired with the playback icon, as well as
            // whenever progress is hidden.
            if (!hideProgress && !TextUtils.equals("课程回放", entity.class_status)) {
                holder.stateGroup.setVisibility(View.VISIBLE);
                // Only exactly 100 counts as complete; any other value, including 0 or a partial
                // amount, shows the warning icon and the error text.
                if (entity.progress == 100) {
                    holder.stateIcon.setImageResource(R.drawable.assist_device_un_select);
                    holder.stateText.setText(R.string.assist_complete);
                } else {
                    holder.stateIcon.setImageResource(R.drawable.assist_warn2);
                    holder.stateText.setText(R.string.assist_error);
                }
            }

            // The lambda captures this row's entity, so a tap reports the entity most recently
            // bound to this holder.
            holder.opBackground.setOnClickListener(v -> onLessonClick(entity, v));
        }
    }

    /**
     * Forwards the tapped entity to the listener if one is set; with no listener the tap does
     * nothing.
     */
    private void onLessonClick(VsCacheEntity entity, View view) {
        if (listener != null) {
            listener.onLessonClick(entity);
        }
    }

    void setClickListener(OnLessonClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of failing.
        return lessons == null ? 0 : lessons.size();
    }

    /**
     * Replaces the whole list and redraws every row; no per-item change events are sent.
     */
    void setLessons(List<VsCacheEntity> lessonResponse) {
        lessons = lessonResponse;
        notifyDataSetChanged();
    }

    void setHideProgress(boolean hideProgress) {
        this.hideProgress = hideProgress;
    }

    /**
     * Looks up each child view once when the row is created, so each bind only has to set values.
     */
    static class LessonViewHolder extends RecyclerView.ViewHolder {

        TextView timeText;
        TextView scheduleText;
        TextView classText;
        ImageView opBackground;
        ImageView opIcon;
        TextView opText;
        ImageView stateIcon;
        TextView stateText;
        Group opGroup;
        Group stateGroup;

        LessonViewHolder(View view) {
            super(view);
            timeText = view.findViewById(R.id.tv_time);
            scheduleText = view.findViewById(R.id.tv_schedule);
            classText = view.findViewById(R.id.tv_class);
            opBackground = view.findViewById(R.id.iv_op_bg);
            opIcon = view.findViewById(R.id.iv_op);
            opText = view.findViewById(R.id.tv_op);
            stateIcon = view.findViewById(R.id.iv_state);
            stateText = view.findViewById(R.id.tv_state);
            opGroup = view.findViewById(R.id.gp_op);
            stateGroup = view.findViewById(R.id.gp_state);
        }
    }

    public interface OnLessonClickListener {

        void onLessonClick(VsCacheEntity entity);
    }
}
