/*
 * Lists cached lessons as coloured cards, followed by one extra invite card at the end that opens
 * the invite screen. A full bind sets the rotating theme colours, preparation progress, status
 * line, tag, class and lesson names and thumbnail, while partial binds with a payload refresh only
 * the progress or only the status. The status depends on the current clock, so it is worked out on
 * each bind from the entity's show flag, real end time and schedule times. Card taps reach the
 * listener with the lesson at the tapped position.
 */
package com.valletix.student.ui.student;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletix.student.R;
import com.valletix.student.cache.VsCacheEntity;
import com.valletix.student.ui.invite.InviteActivity;
import com.valletix.student.view.RoundProgressView;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.util.Utils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * 今日课表
 */
class TodayLessonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * When null the adapter reports no rows at all, not even the invite card; getItemViewType and
     * both bind methods read it without a null check.
     */
    private List<VsCacheEntity> lessons;
    private OnTodayLessonClickListener listener;

    void setLessons(List<VsCacheEntity> lessons) {
        this.lessons = lessons;
        notifyDataSetChanged();
    }

    void setListener(OnTodayLessonClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The position one past the last lesson is the invite card (type 0) and every other
        // position is a lesson (type 1); with 3 lessons, positions 0 to 2 are lessons and 3 is the
        // invite.
        if (position == lessons.size()) {
            return 0;
        } else {
            return 1;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view;
        // Type 0 gets the invite layout and holder; any other type gets the lesson card.
        if (viewType == 0) {
            //邀请
            view = inflater.inflate(R.layout.layout_today_lesson_invite, parent, false);
            return new InviteViewHolder(view);
        } else{
            //课程
            view = inflater.inflate(R.layout.layout_stu_today_lesson_item, parent, false);
            return new TodayLessonViewHolder(view);

        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The invite row, at the position equal to the list size, needs no data and is skipped.
        if (position < lessons.size()) {
            TodayLessonViewHolder viewHolder = (TodayLessonViewHolder) holder;
            VsCacheEntity entity = lessons.get(position);
            applyThemeColors(viewHolder, position);
            updateProgress(viewHolder, entity);
            updateStatus(viewHolder, entity);
            viewHolder.tagText.setText(entity.category);
            viewHolder.classIdText.setText(Utils.format("班级ID：%d", entity.vs_class_id));
            viewHolder.classNameText.setText(entity.vs_class_name);
            viewHolder.lessonNameText.setText(entity.schedule_name);

            int imgRadius = 1;
            GlideUtil.loadImage(viewHolder.lessonBackground.getContext(), entity.thumb_img
                    , R.drawable.default_icon, R.drawable.default_icon, false, imgRadius, viewHolder.lessonBackground);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Only the first payload is read: a lesson entity refreshes just the progress, a string
        // refreshes just the status from the stored list entry, and any other payload type changes
        // nothing.
        if (!payloads.isEmpty()) {
            Object payload = payloads.get(0);
            if (payload instanceof VsCacheEntity) {
                TodayLessonViewHolder viewHolder = (TodayLessonViewHolder) holder;
                // The progress comes from the payload entity, not from the stored list entry at
                // this position.
                updateProgress(viewHolder, (VsCacheEntity) payload);
            }
            if (payload instanceof String){
                TodayLessonViewHolder viewHolder = (TodayLessonViewHolder) holder;
                VsCacheEntity entity = lessons.get(position);
                updateStatus(viewHolder, entity);
            }
        } else {
            // With no payloads the base implementation falls back to the full bind above.
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    /**
     * Themes repeat every three cards: positions 0, 3, 6 share the first set, 1, 4, 7 the second
     * and 2, 5, 8 the third, each setting the card colour, background, corner image, start image
     * and tag background together.
     */
    private void applyThemeColors(TodayLessonViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        int index = position % 3;
        if (index == 0) {
            holder.cardView.setCardBackgroundColor(0xffb257ff);
            // Tablets and other devices get different background drawables for the same theme.
            if (Utils.isTablet(context)) {
                holder.background.setBackgroundResource(R.drawable.stu_lesson_purple_bg);
            } else {
                holder.background.setBackgroundResource(R.drawable.stu_lesson_purple_bg2);
            }
            holder.prepareBackground.setImageResource(R.drawable.stu_lesson_corner_purple_bg);
            holder.startIcon.setImageResource(R.drawable.stu_start_lesson_purple_img);
            holder.tagBackground.setImageResource(R.drawable.stu_lesson_tag_purple_bg);
        } else if (index == 1) {
            holder.cardView.setCardBackgroundColor(0xff00b9ff);
            if (Utils.isTablet(context)) {
                holder.background.setBackgroundResource(R.drawable.stu_lesson_blue_bg);
            } else {
                holder.background.setBackgroundResource(R.drawable.stu_lesson_blue_bg2);
            }
            holder.prepareBackground.setImageResource(R.drawable.stu_lesson_corner_blue_bg);
            holder.startIcon.setImageResource(R.drawable.stu_start_lesson_blue_img);
            holder.tagBackground.setImageResource(R.drawable.stu_lesson_tag_blue_bg);
        } else if (index == 2) {
            holder.cardView.setCardBackgroundColor(0xff31ce78);
            if (Utils.isTablet(context)) {
                holder.background.setBackgroundResource(R.drawable.stu_lesson_green_bg);
            } else {
                holder.background.setBackgroundResource(R.drawable.stu_lesson_green_bg2);
            }
            holder.prepareBackground.setImageResource(R.drawable.stu_lesson_corner_green_bg);
            holder.startIcon.setImageResource(R.drawable.stu_start_lesson_green_img);
            holder.tagBackground.setImageResource(R.drawable.stu_lesson_tag_green_bg);
        }

    }

    /**
     * Progress of exactly 100 or exactly 0 shows a fixed icon in place of the ring; any other
     * value shows the ring instead, animated to the progress times 100.
     */
    private void updateProgress(TodayLessonViewHolder holder, VsCacheEntity entity) {
        if (entity.progress == 100) {
            holder.progressView.setVisibility(View.INVISIBLE);
            holder.prepareIcon.setVisibility(View.VISIBLE);
            holder.prepareIcon.setImageResource(R.drawable.stu_lesson_prepare);
        } else if (entity.progress == 0) {
            holder.progressView.setVisibility(View.INVISIBLE);
            holder.prepareIcon.setVisibility(View.VISIBLE);
            holder.prepareIcon.setImageResource(R.drawable.stu_lesson_prepare_error);
        } else {
            holder.progressView.setVisibility(View.VISIBLE);
            holder.prepareIcon.setVisibility(View.INVISIBLE);
            holder.progressView.setProgressAnimated(entity.progress * 100);
        }
    }

    private void updateStatus(TodayLessonViewHolder holder, VsCacheEntity entity) {
        // A true show flag marks the lesson as running regardless of its times, and the time,
        // clock and duration fields are otherwise left as last set.
        if (entity.show) {
            holder.startText.setText("去上课");
            holder.durationText.setText("上课中");
        } else {
            long now = System.currentTimeMillis();
            // A lesson counts as over once it has a real end time or once 75 minutes (4,500,000
            // ms) have passed since its scheduled start; it then offers playback, shows the credit
            // total and hides the time and clock.
            if (entity.schedule_real_end != null || now > entity.schedule_start.getTime() + 75 * 60 * 1000) {
                holder.lessonTimeText.setVisibility(View.INVISIBLE);
                holder.clockIcon.setVisibility(View.INVISIBLE);
                holder.startText.setText("观看回放");
                holder.durationText.setText(Utils.format("+%d学分", entity.total_score));

            } else {
                // Dates are compared as yyyy-MM-dd strings, so "today" means the same calendar day
                // in the device's time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                String nowDate = sdf.format(now);
                long time = entity.schedule_start.getTime();
                String classDate = sdf.format(entity.schedule_start.getTime());
                // A start on a different calendar day that is still in the future shows the
                // not-started label with that date.
                if (!TextUtils.equals(nowDate, classDate) && time > now) {
                    holder.startText.setText("未开始");
                    holder.durationText.setText(classDate);
                } else {
                    // A start already reached, still inside the 75-minute window checked above,
                    // shows the lesson as running.
                    if (time <= now) {
                        holder.startText.setText("去上课");
                        holder.durationText.setText("上课中");
                    } else {
                        // Within 15 minutes (900,000 ms) of a start later today the button uses
                        // the same text as a running lesson; for a 10:00 start, 09:50 gets that
                        // text while 09:40 gets the start text.
                        if (now > time - 15 * 60 * 1000) {
                            holder.startText.setText("去上课");
                        } else {
                            holder.startText.setText("开始上课");
                        }
                        // Here the start is later today, so untilStart is under 24 hours (86,400,000 ms)
                        // and fits in an int.
                        long untilStart = time - now;

                        holder.durationText.setText(Utils.formatCountDownTime((int) untilStart));
                    }
                }
                // Made visible again because a recycled holder may have hidden them in the
                // finished branch.
                holder.lessonTimeText.setVisibility(View.VISIBLE);
                holder.clockIcon.setVisibility(View.VISIBLE);

                String beginTimeStr = Utils.timeFormat(entity.schedule_start.getTime(), "HH:mm");
                String endTimeStr = Utils.timeFormat(entity.schedule_end.getTime(), "HH:mm");
                holder.lessonTimeText.setText(Utils.format("%s-%s", beginTimeStr, endTimeStr));
            }
        }
    }

    @Override
    public int getItemCount() {
        // One row more than the lessons for the trailing invite card; a null list gives zero rows.
        return lessons == null ? 0 : lessons.size() + 1;
    }

    /**
     * Inner, not static, so the tap handler can reach the adapter's listener and lesson list.
     */
    class TodayLessonViewHolder extends RecyclerView.ViewHolder {

        ImageView lessonBackground;
        ImageView startIcon;
        ImageView prepareIcon;
        ImageView prepareBackground;
        ImageView clockIcon;
        TextView classIdText;
        TextView classNameText;
        TextView lessonNameText;
        TextView lessonTimeText;
        TextView durationText;
        TextView startText;
        CardView cardView;
        RoundProgressView progressView;
        View background;
        ImageView tagBackground;
        TextView tagText;

        TodayLessonViewHolder(View itemView) {
            super(itemView);
            lessonBackground = itemView.findViewById(R.id.ivLessonBg);
            startIcon = itemView.findViewById(R.id.ivStartLesson);
            prepareIcon = itemView.findViewById(R.id.ivLessonPrepare);
            prepareBackground = itemView.findViewById(R.id.ivPrepareBg);
            clockIcon = itemView.findViewById(R.id.ivClock);
            classIdText = itemView.findViewById(R.id.tvClassId);
            classNameText = itemView.findViewById(R.id.tvClassName);
            lessonNameText = itemView.findViewById(R.id.tvLessonName);
            lessonTimeText = itemView.findViewById(R.id.tvLessonTime);
            durationText = itemView.findViewById(R.id.tvLessonDuration);
            startText = itemView.findViewById(R.id.tvStartLesson);
            cardView = itemView.findViewById(R.id.cardView);
            progressView = itemView.findViewById(R.id.progress);
            background = itemView.findViewById(R.id.background);
            tagBackground = itemView.findViewById(R.id.iv_tag_bg);
            tagText = itemView.findViewById(R.id.tv_stu_lesson_tag);
            // Only the card takes taps, and the handler looks up the row at tap time instead of
            // capturing it here, since the holder is reused for other positions.
            cardView.setOnClickListener(v -> onItemClick(v));
        }

        private void onItemClick(View view) {
            // While the list is bound anew the holder has no position (-1); the tap is let go.
            int position = getAdapterPosition();
            if (listener != null && position >= 0 && position < lessons.size()) {
                VsCacheEntity item = lessons.get(position);
                listener.onStartLesson(item);
            }
        }
    }

    /**
     * The trailing card; its icon opens the invite screen straight from the view's context without
     * going through the listener.
     */
    class InviteViewHolder extends RecyclerView.ViewHolder {

        private ImageView inviteIcon;

        InviteViewHolder(View itemView) {
            super(itemView);
            inviteIcon = itemView.findViewById(R.id.iv_invite);
            inviteIcon.setOnClickListener(v -> startInvite(v));
        }

        private void startInvite(View view) {
            Context context = view.getContext();
            context.startActivity(new Intent(context, InviteActivity.class));
        }

    }

    public interface OnTodayLessonClickListener {
        void onStartLesson(VsCacheEntity entity);
    }
}
