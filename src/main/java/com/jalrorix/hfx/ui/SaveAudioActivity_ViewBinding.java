/*
 * Binds the views of a SaveAudioActivity layout to the activity's fields and sends clicks on five
 * of them to the activity's single onClick handler. The constructor looks up each required view by
 * id inside the given source view, casts it and stores it on the target. For each clickable view
 * it also keeps a private reference so the listener can be removed later. unbind reverses this: it
 * clears the target's fields, detaches the five click listeners and drops the target, so it works
 * once per constructed binding.
 */
package com.jalrorix.hfx.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalrorix.commonlib.view.CircleImageView;
import com.jalrorix.hfx.R;

public class SaveAudioActivity_ViewBinding<T extends SaveAudioActivity> implements Unbinder {
  /**
   * Holds the activity until unbind, and a null value marks the bindings as already cleared.
   */
  protected T target;

  /**
   * Each of the five source fields exists only so unbind can remove the click listener from that
   * view.
   */
  private View photoViewSource;

  private View subtypeTvSource;

  private View submitBtnSource;

  private View blankSubTypeSource;

  private View classSubmitBtnSource;

  @UiThread
  public SaveAudioActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.photo_view, "field 'photoView' and method 'onClick'");
    target.photoView = Utils.castView(view, R.id.photo_view, "field 'photoView'", CircleImageView.class);
    photoViewSource = view;
    // Each click handler forwards to the same target.onClick, which must tell the views apart by
    // the view it receives, and the debouncing listener drops rapid repeated clicks.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.subtypeTv, "field 'subtypeTv' and method 'onClick'");
    target.subtypeTv = Utils.castView(view, R.id.subtypeTv, "field 'subtypeTv'", TextView.class);
    subtypeTvSource = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // Views that have no click handler are found and cast in one call, and no reference to them is
    // kept here.
    target.recyclerview = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'recyclerview'", RecyclerView.class);
    target.titleEt = Utils.findRequiredViewAsType(source, R.id.titleEt, "field 'titleEt'", EditText.class);
    target.introEt = Utils.findRequiredViewAsType(source, R.id.introEt, "field 'introEt'", EditText.class);
    view = Utils.findRequiredView(source, R.id.submitBtn, "field 'submitBtn' and method 'onClick'");
    target.submitBtn = Utils.castView(view, R.id.submitBtn, "field 'submitBtn'", Button.class);
    submitBtnSource = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.categoryLayout = Utils.findRequiredViewAsType(source, R.id.categoryLayout, "field 'categoryLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.blankSubTypeView, "field 'blankSubTypeView' and method 'onClick'");
    // blankSubTypeView is stored as a plain View, so no cast is needed.
    target.blankSubTypeView = view;
    blankSubTypeSource = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.subTypeLayout = Utils.findRequiredViewAsType(source, R.id.subTypeLayout, "field 'subTypeLayout'", LinearLayout.class);
    target.classCheckBox = Utils.findRequiredViewAsType(source, R.id.classCheckBox, "field 'classCheckBox'", CheckBox.class);
    view = Utils.findRequiredView(source, R.id.classubmitBtn, "field 'classubmitBtn' and method 'onClick'");
    target.classubmitBtn = Utils.castView(view, R.id.classubmitBtn, "field 'classubmitBtn'", Button.class);
    classSubmitBtnSource = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.classLayout = Utils.findRequiredViewAsType(source, R.id.classLayout, "field 'classLayout'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second call throws because the first call ends by setting target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.photoView = null;
    target.subtypeTv = null;
    target.recyclerview = null;
    target.titleEt = null;
    target.introEt = null;
    target.submitBtn = null;
    target.categoryLayout = null;
    target.blankSubTypeView = null;
    target.subTypeLayout = null;
    target.classCheckBox = null;
    target.classubmitBtn = null;
    target.classLayout = null;

    // Removing the listeners stops these views from holding references back to the activity
    // through the handlers.
    photoViewSource.setOnClickListener(null);
    photoViewSource = null;
    subtypeTvSource.setOnClickListener(null);
    subtypeTvSource = null;
    submitBtnSource.setOnClickListener(null);
    submitBtnSource = null;
    blankSubTypeSource.setOnClickListener(null);
    blankSubTypeSource = null;
    classSubmitBtnSource.setOnClickListener(null);
    classSubmitBtnSource = null;

    // Cleared last, so only a repeated call reaches the null check above.
    this.target = null;
  }
}
