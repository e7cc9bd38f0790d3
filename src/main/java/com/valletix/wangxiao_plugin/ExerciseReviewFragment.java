/*
 * Shows one exercise from a list at a time: its number, its question text and, if showRate was
 * set, its correct rate. setExerciseList, setIndex and onCreateView all call show, and show does
 * nothing until both the views and a list exist, so data may arrive before or after the view is
 * created.
 */
package com.valletix.wangxiao_plugin;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalrorix.wangxiao.BaseFragment;
import com.jalrorix.wangxiao.R;
import com.jalrorix.wangxiao.bean.ExerciseReview;
import com.jalrorix.wangxiao.util.WxUtils;

import java.util.List;

/**
 * The exercise analysis panel of the wangxiao plug-in: shows one exercise of the class's answer
 * record, its question and, when asked, its correct rate.
 */
public class ExerciseReviewFragment extends BaseFragment {
    private List<ExerciseReview.ExerciseReviewBean> exercises;
    private int index;
    private boolean showRate;
    private ScrollView scrollView;
    private TextView indexText;
    private TextView questionText;
    private TextView rateText;

    public void setExerciseList(List<ExerciseReview.ExerciseReviewBean> exercises, int index, boolean showRate) {
        this.exercises = exercises;
        this.showRate = showRate;
        setIndex(index);
    }

    public void setIndex(int index) {
        this.index = index;
        show();
    }

    public ScrollView getScrollView() {
        return scrollView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_exercise_review, container, false);
        scrollView = view.findViewById(R.id.sv_exercise);
        indexText = view.findViewById(R.id.tv_exercise_index);
        questionText = view.findViewById(R.id.tv_exercise_question);
        rateText = view.findViewById(R.id.tv_exercise_rate);
        show();
        return view;
    }

    private void show() {
        // Returns quietly while the view is not yet created, no list is set, or the index is
        // outside the list; a later setIndex or onCreateView then fills the panel.
        if (scrollView == null || exercises == null || index < 0 || index >= exercises.size()) {
            return;
        }
        ExerciseReview.ExerciseReviewBean bean = exercises.get(index);
        // Numbers start at one, so index 0 shows as 第1题.
        indexText.setText(WxUtils.format("第%d题", index + 1));
        questionText.setText(bean.content != null && bean.content.question != null ? bean.content.question.text : "");
        rateText.setVisibility(showRate ? View.VISIBLE : View.GONE);
        // correct_rate_total is treated as a fraction, so 0.756 shows as 75.60%; the text is set
        // even when the rate is hidden.
        rateText.setText(WxUtils.format("正确率%.2f%%", bean.correct_rate_total * 100.0));
        // Each newly shown exercise starts scrolled to the top.
        scrollView.scrollTo(0, 0);
    }
}
