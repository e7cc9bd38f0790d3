/*
 * Binds the views of a DubSaveVideoActivity layout onto the activity's fields and sends clicks on
 * three buttons to its onClick method, then undoes both. The constructor looks up each view inside
 * the given source view, assigns three fields, and keeps the three clickable views so unbind can
 * later detach their listeners. unbind clears the fields and listeners and drops target, so a
 * second call throws IllegalStateException.
 */
package com.jalrorix.dub;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalrorix.hfx.R;

public class DubSaveVideoActivity_ViewBinding<T extends DubSaveVideoActivity> implements Unbinder {
  protected T target;

  /**
   * Held only so unbind can remove the listener; the activity itself gets no field for this
   * button.
   */
  private View backBtnView;

  private View saveBtnView;

  private View submitBtnView;

  @UiThread
  public DubSaveVideoActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType takes the view id, a description used in the failure message, and the expected
    // class.
    target.videoLayout = Utils.findRequiredViewAsType(source, R.id.video_layout, "field 'videoLayout'", FrameLayout.class);
    target.introEt = Utils.findRequiredViewAsType(source, R.id.introEt, "field 'introEt'", EditText.class);
    target.videoTitle = Utils.findRequiredViewAsType(source, R.id.videoTitle, "field 'videoTitle'", TextView.class);
    // Plain findRequiredView is enough here because the view only needs setOnClickListener, not a
    // specific widget type.
    view = Utils.findRequiredView(source, R.id.back_btn, "method 'onClick'");
    backBtnView = view;
    // The debouncing listener ignores further clicks until its reset runs on the main thread, so a
    // fast double tap reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // All three buttons call the same onClick, which has to tell them apart by the view it
        // receives.
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.saveBtn, "method 'onClick'");
    saveBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.submitBtn, "method 'onClick'");
    submitBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target.videoLayout = null;
    target.introEt = null;
    target.videoTitle = null;

    // Clearing listeners stops the views from keeping the activity reachable through the anonymous
    // listeners.
    backBtnView.setOnClickListener(null);
    backBtnView = null;
    saveBtnView.setOnClickListener(null);
    saveBtnView = null;
    submitBtnView.setOnClickListener(null);
    submitBtnView = null;

    this.target = null;
  }
}
