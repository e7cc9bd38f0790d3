/*
 * Shows a D-pad-driven list of the exercises a session has reached so far, each with its correct
 * rate, and opens a review overlay when a row is clicked. Stage-change events drive the loading.
 * The first one scans the schedule on an IO thread into allExercisesData. Later ones reveal rows
 * up to currentExercise through addExerciseData, which appends, merges rates from rateList and
 * re-sorts. exercisesData is the one list that both the fragment and AnswerRecordAdapter read, so
 * it is changed in place and followed by a notify call. Focusing one of the two order tabs picks
 * the sort; closing the overlay returns focus to the clicked row through the adapter's
 * clickItemIndex and setFocus flags.
 */
package com.jalrorix.wangxiao;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.jalrorix.tools.RePluginUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.wangxiao.bean.Exercise;
import com.jalrorix.wangxiao.bean.ExerciseCorrectRate;
import com.jalrorix.wangxiao.bean.ExerciseReview;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.event.ExerciseCorrectRateEvent;
import com.jalrorix.wangxiao.event.OnKeyDownBackEvent;
import com.jalrorix.wangxiao.event.StageChangeEvent;
import com.jalrorix.wangxiao.util.WxUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joor.Reflect;

public class TabAnswerRecordFragment extends BaseFragment {

    /**
     * Tag given to the review fragment when showReviewExerciseFragment puts it into the analysis
     * container.
     */
    public static final String EXERCISE_REVIEW_FRAGMENT_TAG = "ExerciseReviewFragmentTag";

    private RecyclerView rv_answer_record;
    private LinearLayout ll_order_answer_order, ll_order_collect_rate;
    private ImageView iv_icon_answer_order, iv_icon_collect_rate;
    private TextView tv_order_answer, tv_order_collect_rate;
    private AnswerRecordAdapter adapter;
    /**
     * Review fragment from the plugin, created on the first row click and kept afterwards;
     * hideReviewExerciseFragemtn removes it from the screen but does not clear this field, so
     * later shows reuse the same instance.
     */
    private BaseFragment exerciseReviewFragment;
    /**
     * Overlay that holds the review fragment; it stays null when findView had no WxActivity, and
     * then showReviewExerciseFragment does nothing.
     */
    private ViewGroup contentView;
    private ImageView iv_close;
    private ExerciseReview exerciseReview;

    /**
     * Values taken by orderType: 1 sorts rows by stage index and 2 by correct rate, both
     * ascending.
     */
    private static int ORDER_TYPE_ANSWER_POSITIVE = 1;
    private static int ORDER_TYPE_CORRECT_RATE_POSITIVE = 2;

    /**
     * Sort chosen by the last order tab that gained focus; it is kept when focus leaves the tabs,
     * and addExerciseData applies it again after each append.
     */
    private int orderType = ORDER_TYPE_ANSWER_POSITIVE;
    /**
     * Rows on screen. The adapter holds this same instance, so appends and sorts work in place on
     * it; assigning a new list to this field would leave the adapter showing the old one.
     */
    private List<ExerciseReview.ExerciseReviewBean> exercisesData;
    /**
     * Correct rates delivered by ExerciseCorrectRateEvent; while null, addExerciseData leaves each
     * row's correct_rate_total as it is.
     */
    private List<ExerciseCorrectRate> rateList;
    /**
     * One entry per schedule stage that carries exercises, in stage order; null or empty means the
     * full load has not delivered yet, which onStageChanged uses to start it.
     */
    private List<ExerciseReview.ExerciseReviewBean> allExercisesData;

    /**
     * Marks how far addExerciseData should reveal rows; it is set from the schedule and cleared
     * once its rows are appended, so a repeated call adds nothing.
     */
    private Exercise currentExercise;
    /**
     * Kept so onDestroy can cut off the full load before its onNext touches the views.
     */
    private Disposable exerciseDisposable;
    /**
     * Scroll view fetched once from the review fragment by reflection; the close button sends
     * down-focus to it.
     */
    private ScrollView exerciseScrollView;

    public static TabAnswerRecordFragment newInstance() {
        return new TabAnswerRecordFragment();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyDownBack(OnKeyDownBackEvent event) {
        // Each step of the hide checks its own state, so the back key is handled the same way when
        // no review is open.
        hideReviewExerciseFragemtn();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetExerciseCorrectRate(ExerciseCorrectRateEvent event) {
        if (event != null) {
            // Only stores the rates; nothing is redrawn here, and the values reach the rows on the
            // next addExerciseData call.
            rateList = event.rateList;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a schedule scan that is still pending, so its result is not delivered to a
        // destroyed fragment.
        if (exerciseDisposable != null && !exerciseDisposable.isDisposed()) {
            exerciseDisposable.dispose();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wx_tab_answer_record, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // findView must run first, because initData attaches the adapter to the rv_answer_record
        // found there.
        findView(view);
        initData();
    }

    //初始化控件，和排序框架
    private void findView(View view) {
        rv_answer_record = (RecyclerView) view.findViewById(R.id.rv_answer_record);
        ll_order_answer_order = (LinearLayout) view.findViewById(R.id.ll_order_answer_order);
        ll_order_collect_rate = (LinearLayout) view.findViewById(R.id.ll_order_collect_rate);
        iv_icon_answer_order = (ImageView) view.findViewById(R.id.iv_icon_answer_order);
        iv_icon_collect_rate = (ImageView) view.findViewById(R.id.iv_icon_collect_rate);
        tv_order_answer = (TextView) view.findViewById(R.id.tv_order_answer);
        tv_order_collect_rate = (TextView) view.findViewById(R.id.tv_order_collect_rate);
        // Pressing right on the correct-rate tab points focus back at itself, so D-pad focus
        // cannot leave the tab row to the right.
        ll_order_collect_rate.setNextFocusRightId(ll_order_collect_rate.getId());
        if (getWxActivity() != null) {
            // Inflates the activity's analysis frame once per view creation; the overlay starts
            // hidden and only showReviewExerciseFragment makes it visible.
            contentView = (ViewGroup) getWxActivity().exercise_analyse_frame.inflate();
            contentView.setVisibility(View.GONE);
            iv_close = (ImageView) contentView.findViewById(R.id.btn_close_exercise);
            iv_close.setVisibility(View.VISIBLE);
            iv_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideReviewExerciseFragemtn();
                }
            });
        }
        // The list container takes no focus, so D-pad focus lands on the row items instead.
        rv_answer_record.setFocusable(false);
        rv_answer_record.setFocusableInTouchMode(false);
        // Focusing a tab both restyles it and selects the sort, so moving the cursor between the
        // tabs re-sorts the list.
        ll_order_answer_order.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                handleAnswerOrderFocus(hasFocus);
            }
        });
        ll_order_collect_rate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                handleCorrectRateFocus(hasFocus);
            }
        });
    }

    private void initData() {
        exercisesData = new ArrayList<>();
        // The adapter receives the same list object that exercisesData refers to, which is what
        // lets later in-place changes show up after notifyDataSetChanged.
        adapter = new AnswerRecordAdapter(exercisesData);
        rv_answer_record.setLayoutManager(new LinearLayoutManager(activity));
        rv_answer_record.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
        rv_answer_record.setAdapter(adapter);
    }

    //处理答题顺序获得焦点事件
    private void handleAnswerOrderFocus(boolean hasFocus) {
        // Highlights this tab and grays the other; sorting and the refresh run only when the order
        // actually changes, so refocusing the active tab does no work.
        if (hasFocus) {
            tv_order_answer.setTextColor(ContextCompat.getColor(activity, R.color.dialog_success_text_color));
            iv_icon_answer_order.setImageResource(R.drawable.icon_answer_positive_order_blue);
            tv_order_collect_rate.setTextColor(ContextCompat.getColor(activity, R.color.actionbar_subtitle_color));
            iv_icon_collect_rate.setImageResource(R.drawable.icon_rate_positive_order_gray);
            if (orderType != ORDER_TYPE_ANSWER_POSITIVE) {
                orderByAnswer();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            orderType = ORDER_TYPE_ANSWER_POSITIVE;
        } else {
            // Losing focus grays only this tab; orderType keeps its value, and the row focus
            // listener highlights the tab again when a row gains focus.
            tv_order_answer.setTextColor(ContextCompat.getColor(activity, R.color.actionbar_subtitle_color));
            iv_icon_answer_order.setImageResource(R.drawable.icon_answer_positive_order_gray);
        }
    }

    //处理正确率焦点变化事件
    private void handleCorrectRateFocus(boolean hasFocus) {
        // Same steps as handleAnswerOrderFocus, applied to the correct-rate order, value 2.
        if (hasFocus) {
            tv_order_collect_rate.setTextColor(ContextCompat.getColor(activity, R.color.dialog_success_text_color));
            iv_icon_collect_rate.setImageResource(R.drawable.icon_rate_positive_order_blue);
            tv_order_answer.setTextColor(ContextCompat.getColor(activity, R.color.actionbar_subtitle_color));
            iv_icon_answer_order.setImageResource(R.drawable.icon_answer_positive_order_gray);
            if (orderType != ORDER_TYPE_CORRECT_RATE_POSITIVE) {
                orderByCorrectRate();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            orderType = ORDER_TYPE_CORRECT_RATE_POSITIVE;
        } else {
            tv_order_collect_rate.setTextColor(ContextCompat.getColor(activity, R.color.actionbar_subtitle_color));
            iv_icon_collect_rate.setImageResource(R.drawable.icon_rate_positive_order_gray);
        }
    }

    //显示答题解析
    private void showReviewExerciseFragment(int position) {
        if (contentView != null) {
            contentView.setVisibility(View.VISIBLE);

            // The overlay's back control is hidden here, leaving the close button and the back key
            // as the ways out.
            contentView.findViewById(R.id.back).setVisibility(View.GONE);

            if (exerciseReviewFragment == null) {
                // Created once through RePluginUtil from the plugin class name; jOOR Reflect then
                // calls setExerciseList by name, passing the shown list, the clicked row and true.
                exerciseReviewFragment = RePluginUtil.asInstance("wangxiao_plugin", "com.valletix.wangxiao_plugin.ExerciseReviewFragment", BaseFragment.class);
                Reflect.on(exerciseReviewFragment).call("setExerciseList", exercisesData, position, true);
            }
            if (exerciseScrollView == null) {
                // getScrollView is also called by name; once a non-null view is found it is cached
                // and the close button's down-focus is wired to it.
                exerciseScrollView = Reflect.on(exerciseReviewFragment).call("getScrollView").get();
            }
            if (exerciseScrollView != null && iv_close != null) {
                iv_close.setNextFocusDownId(exerciseScrollView.getId());
            }
            // While the review is still on screen only its index moves. Otherwise the list is
            // handed over again, so a reopen sees rows added since, and the fragment replaces
            // whatever is in the analysis container. position indexes exercisesData in its current
            // sort order, the same list given to the fragment. commitAllowingStateLoss lets the
            // transaction run even after the activity saved its state.
            if (exerciseReviewFragment.isVisible()) {
                Reflect.on(exerciseReviewFragment).call("setIndex", position);
            } else {
                Reflect.on(exerciseReviewFragment).call("setExerciseList", exercisesData, position, true);
                activity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.exercise_analyse, exerciseReviewFragment, EXERCISE_REVIEW_FRAGMENT_TAG)
                        .commitAllowingStateLoss();
            }
        }
    }

    private void hideReviewExerciseFragemtn() {
        if (exerciseReviewFragment != null && activity != null) {
            // Removes the review fragment but keeps the cached instance for the next show, then
            // hides the overlay.
            activity.getSupportFragmentManager().beginTransaction()
                    .remove(exerciseReviewFragment)
                    .commitAllowingStateLoss();
        }
        if (contentView != null) {
            contentView.setVisibility(View.GONE);
        }
        // Setting the flag and rebinding lets onBindViewHolder request focus on the row whose
        // adapter position equals clickItemIndex; the scroll makes sure that row is bound.
        // Example: click row 7, close the review, the rebind gives row 7 focus and both flags
        // reset.
        if (adapter != null && adapter.getClickItemIndex() != -1) {
            adapter.setSetFocus(true);
            adapter.notifyDataSetChanged();
            rv_answer_record.scrollToPosition(adapter.getClickItemIndex());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStageChanged(StageChangeEvent event) {
        // Events that arrive before the activity has a current stage are ignored.
        if (activity.currentStage == null) {
            return;
        }
        // The first event with a stage requests statistics and scans the whole schedule; once that
        // list has arrived, later events branch on the stage name.
        if (allExercisesData == null || allExercisesData.size() == 0) {
            //第一次更新获取到全部的答案进行展示
            getWxActivity().getExercisesStatistics();
            getAllExerciseData();
            return;
        }
        // On stage "中断答题结果公示" only statistics are requested; on "视频授课" rows are revealed up to
        // currentExercise; on "中断答题中" currentExercise is taken from the current stage without
        // revealing it until a later call.
        if (activity.isCurrentStage("中断答题结果公示")) {
            getWxActivity().getExercisesStatistics();
        } else if (activity.isCurrentStage("视频授课")) {
            addExerciseData();
        } else if (activity.isCurrentStage("中断答题中")) {
            getCurrentExercise(true);
        }
    }

    private void getAllExerciseData() {
        if (activity == null) {
            return;
        }
        // The schedule scan runs on an IO thread, and the list is delivered on the main thread
        // where the views are touched.
        Observable.create(new ObservableOnSubscribe<List<ExerciseReview.ExerciseReviewBean>>() {
            @Override
            public void subscribe(ObservableEmitter<List<ExerciseReview.ExerciseReviewBean>> emitter) {
                List<ExerciseReview.ExerciseReviewBean> exercisesData = new ArrayList<>();
                Type jType = new TypeToken<List<Exercise>>() {
                }.getType();
                if (getWxActivity() == null) {
                    emitter.onError(new Throwable("WxActivity is null"));
                    return;
                }
                // i is the 1-based position among all stages, counting stages without exercises
                // too. Example: exercises in stages 2 and 5 give beans with index 2 and 5, which
                // AnswerOrderComparetor later sorts by.
                int i = 0;
                for (Schedule.Stage stage : getWxActivity().getScheduleData().stages) {
                    i++;
                    if (stage.content != null && stage.content.isJsonObject() && stage.content.getAsJsonObject().has("exercises")) {
                        JsonArray jExercises = stage.content.getAsJsonObject().get("exercises").getAsJsonArray();
                        if (jExercises != null) {
                            List<Exercise> exercises = new Gson().fromJson(jExercises, jType);
                            if (exercises != null && exercises.size() > 0) {
                                // Only the first exercise of each stage makes a row.
                                Exercise exercise = exercises.get(0);
                                ExerciseReview.ExerciseReviewBean bean = new ExerciseReview.ExerciseReviewBean();
                                bean.content = exercise;
                                bean.index = i;
                                exercisesData.add(bean);
                            }
                        }
                    }
                }
                emitter.onNext(exercisesData);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<ExerciseReview.ExerciseReviewBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // onSubscribe runs on the subscribing thread before the IO work delivers
                        // anything, so currentExercise is already set from the last passed stage
                        // when onNext calls addExerciseData.
                        exerciseDisposable = d;
                        if (allExercisesData == null) {
                            allExercisesData = new ArrayList<>();
                        } else {
                            //只添加一次的list，清除重新添加，防止相同数据
                            allExercisesData.clear();
                        }
                        //获取当前答题
                        getCurrentExercise(false);
                    }

                    @Override
                    public void onNext(List<ExerciseReview.ExerciseReviewBean> exercisesData) {
                        if (exercisesData != null) {
                            // The freshly scanned list replaces the field as a whole, then rows
                            // are revealed up to the current exercise.
                            allExercisesData = exercisesData;
                            addExerciseData();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors, including a missing WxActivity, are only logged;
                        // allExercisesData stays empty, so the next stage event starts the full
                        // load again.
                        Logger.e(e.toString());
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    /**
     * @param isCurrentStage 是否当前阶段，true表示取当前阶段的答题，否则取已过去的答题。
     */
    private void getCurrentExercise(boolean isCurrentStage) {
        JsonArray jExercises = null;
        Type jType = new TypeToken<List<Exercise>>() {
        }.getType();
        // Walks from the last stage backwards and takes the latest stage with exercises whose
        // state equals "已过去".
        if (!isCurrentStage) {
            List<Schedule.Stage> stages = getWxActivity().getScheduleData().stages;
            for (int i = stages.size() - 1; i >= 0; i--) {
                Schedule.Stage stage = stages.get(i);
                if (stage.content != null && stage.content.isJsonObject() && stage.content.getAsJsonObject().has("exercises") && stage.state.equals("已过去")) {
                    jExercises = stage.content.getAsJsonObject().get("exercises").getAsJsonArray();
                    break;
                }
            }
        } else {
            // The current stage's content is read directly from the activity.
            JsonObject jContent = (JsonObject) activity.currentStage.content;
            if (jContent != null && jContent.has("exercises")) {
                jExercises = jContent.get("exercises").getAsJsonArray();
            }
        }

        // When no exercises are found, currentExercise keeps whatever value it had before.
        if (jExercises == null) {
            return;
        }
        List<Exercise> exercises = new Gson().fromJson(jExercises, jType);
        if (exercises != null && exercises.size() > 0) {
            // Only the first exercise is kept, matching the one row per stage built by
            // getAllExerciseData; addExerciseData finds its row by id.
            currentExercise = exercises.get(0);
        }
    }

    private void addExerciseData() {
        // When currentExercise is null nothing else happens here, not even a re-sort or refresh.
        if (exercisesData == null) {
            exercisesData = new ArrayList<>();
        }
        //加入当前的数据 过滤重复数据
        if (currentExercise != null) {
            if (allExercisesData != null) {
                int curIndex = -1;
                int lastIndex = -1;
                // Walks the full list for the position of the current exercise (curIndex) and of
                // the furthest item already shown, whatever the sort order (lastIndex), then
                // appends only the range between them, so no entry is shown twice. Example: shown list ends at position 2,
                // current is at position 5, so positions 3, 4 and 5 are appended.
                for (int position = 0; position < allExercisesData.size(); position++) {
                    ExerciseReview.ExerciseReviewBean bean = allExercisesData.get(position);
                    if (bean.content.id == currentExercise.id) {
                        curIndex = position;
                    }
                    // lastIndex is tracked only once something is shown; isShown compares ids
                    // against every shown row, so each step of this walk scans the shown list.
                    if (exercisesData.size() > 0 && isShown(bean)) {
                        lastIndex = position;
                    }
                    // With nothing shown yet, everything from the start up to and including the
                    // current exercise is added; subList excludes its end, hence curIndex + 1.
                    // Example: current at position 3 adds positions 0 to 3, while position 0 adds
                    // that one bean.
                    if (exercisesData.size() == 0 && curIndex != -1) {
                        if (curIndex != 0) {
                            exercisesData.addAll(allExercisesData.subList(0, curIndex + 1));
                        } else {
                            exercisesData.add(bean);
                        }
                        // Clearing currentExercise marks it consumed, so a later call without a
                        // new current exercise adds nothing.
                        currentExercise = null;
                        break;
                    } else if (curIndex != -1 && lastIndex != -1) {
                        exercisesData.addAll(allExercisesData.subList(lastIndex + 1, curIndex + 1));
                        currentExercise = null;
                        break;
                    }
                }
            }
            //数据加入后排序目前的数据，并更新数据
            if (exercisesData != null && rateList != null) {
                for (ExerciseReview.ExerciseReviewBean bean : exercisesData) {
                    for (ExerciseCorrectRate rate : rateList) {
                        // Rates are matched by comparing exerciseId with the id turned into a
                        // string, so id 42 matches "42"; when several rates match, the last one in
                        // rateList wins.
                        if (rate.exerciseId.equals(bean.content.id + ""))
                            bean.correct_rate_total = rate.correct_rate;
                    }
                }
            }
            // Re-sorting after the append keeps the chosen order; the scroll then goes to the last
            // row in that order, not necessarily the newest exercise.
            if (orderType == ORDER_TYPE_ANSWER_POSITIVE) {
                orderByAnswer();
            } else if (orderType == ORDER_TYPE_CORRECT_RATE_POSITIVE) {
                orderByCorrectRate();
            }
            adapter.notifyDataSetChanged();
            rv_answer_record.scrollToPosition(exercisesData.size() - 1);
        }
    }

    /**
     * Whether the exercise is already in the shown list, whatever its order.
     */
    private boolean isShown(ExerciseReview.ExerciseReviewBean bean) {
        for (ExerciseReview.ExerciseReviewBean shown : exercisesData) {
            if (shown.content.id == bean.content.id) {
                return true;
            }
        }
        return false;
    }

    //处理答题顺序
    private void orderByAnswer() {
        if (exercisesData != null) {
            // Collections.sort is stable, so rows with equal index keep their previous relative
            // order.
            Collections.sort(exercisesData, new AnswerOrderComparetor());
        }
    }

    //处理正确率顺序
    private void orderByCorrectRate() {
        if (exercisesData != null) {
            // Lowest correct rate comes first; rows with equal rates keep their previous relative
            // order because Collections.sort is stable.
            Collections.sort(exercisesData, new CorrectRateOrderComparetor());
        }
    }

    public BaseFragment getExerciseReviewFragment() {
        // Null until the first row click creates the review fragment.
        return exerciseReviewFragment;
    }

    //数据列表适配器
    class AnswerRecordAdapter extends RecyclerView.Adapter<AnswerHolder> {
        private List<ExerciseReview.ExerciseReviewBean> exercisesData;
        /**
         * Adapter position of the last clicked row, -1 when none; set on click and reset to -1
         * once focus has been restored to it.
         */
        private int clickItemIndex = -1;
        /**
         * Set by hideReviewExerciseFragemtn; asks the next bind of clickItemIndex's row to take
         * focus.
         */
        private boolean setFocus;

        public AnswerRecordAdapter(List<ExerciseReview.ExerciseReviewBean> exercisesData) {
            this.exercisesData = exercisesData;
        }

        @NonNull
        @Override
        public AnswerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.layout_wx_answer_record_item, parent, false);
            return new AnswerHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final AnswerHolder holder, final int position) {
            // Focus is restored during binding, so it needs the rebind triggered by
            // notifyDataSetChanged; both flags reset after one success, so later binds leave focus
            // alone.
            if (setFocus && clickItemIndex != -1) {
                if (clickItemIndex == holder.getAdapterPosition()) {
                    holder.answer_item.requestFocus();
                    setFocus = false;
                    clickItemIndex = -1;
                }
            }
            ExerciseReview.ExerciseReviewBean bean = exercisesData.get(position);
            // Numbers follow the row's current place, so they change when the sort changes; they
            // are not the stage index.
            holder.tv_answer_index.setText((position + 1) + "");
            // Pressing right on a row keeps focus on that row.
            holder.answer_item.setNextFocusRightId(holder.answer_item.getId());
            if (bean.content != null && bean.content.question != null) {
                if (bean.content.question.text != null) {
                    holder.tv_answer_title.setText(bean.content.question.text);
                }
            }
            // The stored rate is scaled by 100 for the percent pattern, so 0.756 becomes 75.6
            // before it is written with two decimals.
            holder.tv_collect_rate.setText(WxUtils.format("正确率%.2f%%", bean.correct_rate_total * 100.0));
            holder.answer_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read from the holder at click time, so it matches the row's
                    // current place in exercisesData.
                    clickItemIndex = holder.getAdapterPosition();
                    showReviewExerciseFragment(holder.getAdapterPosition());
                }
            });
            holder.answer_item.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        holder.iv_focus_icon.setVisibility(View.VISIBLE);
                        holder.tv_answer_title.setTextColor(ContextCompat.getColor(activity, R.color.dialog_success_text_color));
                        holder.tv_answer_index.setTextColor(ContextCompat.getColor(activity, R.color.dialog_success_text_color));
                        holder.tv_answer_index.setBackground(ContextCompat.getDrawable(activity, R.drawable.circle_bg_blue));
                        // For the top row, up leads to the tab of the active order; other rows
                        // reset to NO_ID and use the default focus search. position is the value
                        // captured when this listener was bound. The tab is highlighted again only
                        // when its text color differs from the highlight color, since leaving the
                        // tab grayed it.
                        if (orderType == ORDER_TYPE_ANSWER_POSITIVE && activity != null) {
                            if (position == 0) {
                                holder.answer_item.setNextFocusUpId(R.id.ll_order_answer_order);
                            } else {
                                holder.answer_item.setNextFocusUpId(View.NO_ID);
                            }
                            if (!ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.dialog_success_text_color)).equals(tv_order_answer.getTextColors())) {
                                tv_order_answer.setTextColor(ContextCompat.getColor(activity, R.color.dialog_success_text_color));
                                iv_icon_answer_order.setImageResource(R.drawable.icon_answer_positive_order_blue);
                            }
                        } else if (orderType == ORDER_TYPE_CORRECT_RATE_POSITIVE && activity != null) {
                            if (position == 0) {
                                holder.answer_item.setNextFocusUpId(R.id.ll_order_collect_rate);
                            } else {
                                holder.answer_item.setNextFocusUpId(View.NO_ID);
                            }
                            if (!ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.dialog_success_text_color)).equals(tv_order_collect_rate.getTextColors())) {
                                tv_order_collect_rate.setTextColor(ContextCompat.getColor(activity, R.color.dialog_success_text_color));
                                iv_icon_collect_rate.setImageResource(R.drawable.icon_rate_positive_order_blue);
                            }
                        }
                    } else {
                        // Losing focus hides the focus icon and returns the title and number to
                        // the plain colors and background.
                        holder.iv_focus_icon.setVisibility(View.INVISIBLE);
                        holder.tv_answer_title.setTextColor(ContextCompat.getColor(activity, R.color.actionbar_subtitle_color));
                        holder.tv_answer_index.setTextColor(ContextCompat.getColor(activity, R.color.actionbar_subtitle_color));
                        holder.tv_answer_index.setBackground(ContextCompat.getDrawable(activity, R.drawable.circle_bg));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return exercisesData == null ? 0 : exercisesData.size();
        }

        @Override
        public long getItemId(int position) {
            // Item ids are simply positions, so they follow the row's place and not the exercise.
            return position;
        }

        public int getClickItemIndex() {
            return clickItemIndex;
        }

        public void setSetFocus(boolean setFocus) {
            this.setFocus = setFocus;
        }
    }

    //答题顺序比较器
    private class AnswerOrderComparetor implements Comparator<ExerciseReview.ExerciseReviewBean> {

        @Override
        public int compare(ExerciseReview.ExerciseReviewBean o1, ExerciseReview.ExerciseReviewBean o2) {
            // Ascending by the 1-based stage index assigned in getAllExerciseData.
            if (o1.index > o2.index) {
                return 1;
            } else if (o1.index == o2.index) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    //正确率比较器
    private class CorrectRateOrderComparetor implements Comparator<ExerciseReview.ExerciseReviewBean> {

        @Override
        public int compare(ExerciseReview.ExerciseReviewBean o1, ExerciseReview.ExerciseReviewBean o2) {
            // Ascending by the rate merged from rateList in addExerciseData.
            if (o1.correct_rate_total > o2.correct_rate_total) {
                return 1;
            } else if (o1.correct_rate_total == o2.correct_rate_total) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    /**
     * Holds the views of one row; answer_item is the part that takes focus and clicks.
     */
    class AnswerHolder extends RecyclerView.ViewHolder {
        ConstraintLayout answer_item;
        TextView tv_answer_index, tv_answer_title, tv_collect_rate;
        ImageView iv_focus_icon;

        public AnswerHolder(View itemView) {
            super(itemView);
            answer_item = (ConstraintLayout) itemView.findViewById(R.id.answer_item);
            tv_answer_index = (TextView) itemView.findViewById(R.id.tv_answer_index);
            tv_answer_title = (TextView) itemView.findViewById(R.id.tv_answer_title);
            tv_collect_rate = (TextView) itemView.findViewById(R.id.tv_collect_rate);
            iv_focus_icon = (ImageView) itemView.findViewById(R.id.iv_focus_icon);
        }
    }
}
