/*
 * Wires RecordActivity's layout to the activity: the constructor looks up each view in a source
 * view by id, stores it into the activity's fields, and attaches click listeners that call
 * activity methods such as recordCurrentPage, submit or stopRecording. The binding keeps its own
 * reference to every view that got a listener, so unbind can detach those listeners after it has
 * cleared the activity's fields. The constructor must run first, and unbind works only once; a
 * second call throws.
 */
package com.jalrorix.hfx.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.jalrorix.hfx.R;
import com.jalrorix.hfx.view.PageImageView;
import com.jalrorix.hfx.view.RoundProgressBar;
import com.jalrorix.hfx.view.SectionProgressBar;

/**
 * The type parameter lets the binding write straight into the activity's view fields and call its
 * click handlers without casts.
 */
public class RecordActivity_ViewBinding<T extends RecordActivity>
    implements Unbinder {
  /**
   * Non-null from construction until unbind; unbind uses null here as its "already cleared"
   * marker.
   */
  protected T target;

  /**
   * Kept only so unbind can remove the click listeners; the activity never reads these.
   */
  private View imageClickView;
  private View pagePrevView;
  private View pageNextView;
  private View recordBtnView;
  private View listenBtnView;
  private View deleteBtnView;
  private View submitBtnView;
  private View recordingStopView;
  private View listeningStopView;

  /**
   * Call on the UI thread once the activity's layout exists, because every lookup is required and
   * missing views fail immediately.
   */
  @UiThread
  public RecordActivity_ViewBinding(final T activity, View source) {
    this.target = activity;

    // If no view with this id exists under source, the lookup throws, and the quoted text names
    // the field and method in the error message.
    View view =
        butterknife.internal.Utils.findRequiredView(source, R.id.image, "field 'imageView' and method 'toggleIdle'");
    // The view is cast to PageImageView here, and the cast fails if the layout uses another class
    // for this id. The uncast view is kept for the listener.
    activity.imageView = butterknife.internal.Utils.castView(view, R.id.image, "field 'imageView'",
        PageImageView.class);
    imageClickView = view;
    // Each debouncing listener drops a click that arrives before an earlier click has finished
    // being handled, so a double tap runs the handler such as toggleIdle once.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        activity.toggleIdle();
      }
    });
    // Views stored as plain View need no cast; the typed lookups that follow also check the class,
    // for example TextView for countdownText.
    activity.pageLayout = butterknife.internal.Utils.findRequiredView(source, R.id.page_layout, "field 'pageLayout'");
    view = butterknife.internal.Utils.findRequiredView(source, R.id.page_prev, "field 'pagePrev' and method 'pagePrev'");
    activity.pagePrev = view;
    pagePrevView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        activity.pagePrev();
      }
    });
    view = butterknife.internal.Utils.findRequiredView(source, R.id.page_next, "field 'pageNext' and method 'pageNext'");
    activity.pageNext = view;
    pageNextView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        activity.pageNext();
      }
    });
    activity.countdownText = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.countdown_text, "field 'countdownText'", TextView.class);
    activity.recordingLayout = butterknife.internal.Utils.findRequiredView(source, R.id.recording_layout, "field 'recordingLayout'");
    activity.recordingVolume = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.recording_volume, "field 'recordingVolume'", ImageView.class);
    activity.recordingTime = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.recording_time, "field 'recordingTime'", TextView.class);
    activity.listeningLayout = butterknife.internal.Utils.findRequiredView(source, R.id.listening_layout, "field 'listeningLayout'");
    activity.listeningProgress = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.listening_progress, "field 'listeningProgress'", RoundProgressBar.class);
    activity.controlBar = butterknife.internal.Utils.findRequiredView(source, R.id.control_bar, "field 'controlBar'");
    activity.pageProgress = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.section_progress, "field 'pageProgress'", SectionProgressBar.class);
    activity.controlLayout = butterknife.internal.Utils.findRequiredView(source, R.id.control_layout, "field 'controlLayout'");
    activity.recordProgress = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.round_progress, "field 'recordProgress'", RoundProgressBar.class);
    activity.recordProgressText = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.progress_text, "field 'recordProgressText'", TextView.class);
    view = butterknife.internal.Utils.findRequiredView(source, R.id.record_btn, "field 'recordBtn' and method 'recordCurrentPage'");
    activity.recordBtn = butterknife.internal.Utils.castView(view, R.id.record_btn, "field 'recordBtn'", TextView.class);
    recordBtnView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        activity.recordCurrentPage();
      }
    });
    view = butterknife.internal.Utils.findRequiredView(source, R.id.listen_btn, "field 'listenBtn' and method 'listenCurrentPage'");
    activity.listenBtn = butterknife.internal.Utils.castView(view, R.id.listen_btn, "field 'listenBtn'", TextView.class);
    listenBtnView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        activity.listenCurrentPage();
      }
    });
    view = butterknife.internal.Utils.findRequiredView(source, R.id.delete_btn, "field 'deleteBtn' and method 'deleteCurrentPage'");
    activity.deleteBtn = butterknife.internal.Utils.castView(view, R.id.delete_btn, "field 'deleteBtn'", TextView.class);
    deleteBtnView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        activity.deleteCurrentPage();
      }
    });
    view = butterknife.internal.Utils.findRequiredView(source, R.id.submit_btn, "field 'submitBtn' and method 'submit'");
    activity.submitBtn = butterknife.internal.Utils.castView(view, R.id.submit_btn, "field 'submitBtn'", TextView.class);
    submitBtnView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        activity.submit();
      }
    });
    // The two stop buttons bind only a click method and no activity field, so unbind has nothing
    // to null for them on the activity and just detaches their listeners.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.recording_stop, "method 'stopRecording'");
    recordingStopView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        activity.stopRecording();
      }
    });
    view = butterknife.internal.Utils.findRequiredView(source, R.id.listening_stop, "method 'stopListening'");
    listeningStopView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        activity.stopListening();
      }
    });
  }

  /**
   * Callers must not skip this on teardown: without it the activity keeps its view references and
   * the listeners keep the activity alive through the captured variable.
   */
  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Guards against a second unbind, which would otherwise hit null listener views below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // All 19 fields the constructor set are nulled, so code in the activity that runs after unbind
    // must not use these fields.
    target.imageView = null;
    target.pageLayout = null;
    target.pagePrev = null;
    target.pageNext = null;
    target.countdownText = null;
    target.recordingLayout = null;
    target.recordingVolume = null;
    target.recordingTime = null;
    target.listeningLayout = null;
    target.listeningProgress = null;
    target.controlBar = null;
    target.pageProgress = null;
    target.controlLayout = null;
    target.recordProgress = null;
    target.recordProgressText = null;
    target.recordBtn = null;
    target.listenBtn = null;
    target.deleteBtn = null;
    target.submitBtn = null;
    // Setting the listener to null drops the inner class that holds the activity, then the
    // binding's own reference to the view goes too.
    imageClickView.setOnClickListener(null);
    imageClickView = null;
    pagePrevView.setOnClickListener(null);
    pagePrevView = null;
    pageNextView.setOnClickListener(null);
    pageNextView = null;
    recordBtnView.setOnClickListener(null);
    recordBtnView = null;
    listenBtnView.setOnClickListener(null);
    listenBtnView = null;
    deleteBtnView.setOnClickListener(null);
    deleteBtnView = null;
    submitBtnView.setOnClickListener(null);
    submitBtnView = null;
    recordingStopView.setOnClickListener(null);
    recordingStopView = null;
    listeningStopView.setOnClickListener(null);
    listeningStopView = null;
    // Cleared last so the null check above marks the binding as spent only once all the work has
    // run.
    this.target = null;
  }
}
