/*
 * Wires the views of a SaveVideoActivity layout into the activity's fields and routes their clicks
 * to target.onClick. The constructor finds each view by id, casts it to the field's type and
 * attaches a debouncing click listener where needed. It keeps each clickable view in a private
 * field so unbind can later detach its listener. unbind nulls every target field, detaches all
 * five listeners and clears target, so any later call throws.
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

public class SaveVideoActivity_ViewBinding<T extends SaveVideoActivity> implements Unbinder {
  protected T target;

  /**
   * Held only so unbind can remove the listener; the target also keeps its own reference to this
   * view.
   */
  private View photoViewClick;

  private View subtypeTvClick;

  private View submitBtnClick;

  private View classSubmitBtnClick;

  private View blankSubTypeClick;

  @UiThread
  public SaveVideoActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent from source, and castView throws if the view has
    // another type; the description string names the field in that message.
    view = Utils.findRequiredView(source, R.id.photoView, "field 'photoView' and method 'onClick'");
    target.photoView = Utils.castView(view, R.id.photoView, "field 'photoView'", CircleImageView.class);
    photoViewClick = view;
    // DebouncingOnClickListener drops a rapid repeat tap, and target.onClick receives the tapped
    // view so one method can tell the buttons apart by id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.titleEt = Utils.findRequiredViewAsType(source, R.id.titleEt, "field 'titleEt'", EditText.class);
    view = Utils.findRequiredView(source, R.id.subtypeTv, "field 'subtypeTv' and method 'onClick'");
    target.subtypeTv = Utils.castView(view, R.id.subtypeTv, "field 'subtypeTv'", TextView.class);
    subtypeTvClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.categoryLayout = Utils.findRequiredViewAsType(source, R.id.categoryLayout, "field 'categoryLayout'", LinearLayout.class);
    target.introEt = Utils.findRequiredViewAsType(source, R.id.introEt, "field 'introEt'", EditText.class);
    target.recyclerview = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'recyclerview'", RecyclerView.class);
    target.subTypeLayout = Utils.findRequiredViewAsType(source, R.id.subTypeLayout, "field 'subTypeLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.submitBtn, "field 'submitBtn' and method 'onClick'");
    target.submitBtn = Utils.castView(view, R.id.submitBtn, "field 'submitBtn'", Button.class);
    submitBtnClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.classCheckBox = Utils.findRequiredViewAsType(source, R.id.classCheckBox, "field 'classCheckBox'", CheckBox.class);
    view = Utils.findRequiredView(source, R.id.classubmitBtn, "field 'classubmitBtn' and method 'onClick'");
    target.classubmitBtn = Utils.castView(view, R.id.classubmitBtn, "field 'classubmitBtn'", Button.class);
    classSubmitBtnClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.classLayout = Utils.findRequiredViewAsType(source, R.id.classLayout, "field 'classLayout'", LinearLayout.class);
    // This view gets only a click listener and no target field, so unbind has no field to null for
    // it.
    view = Utils.findRequiredView(source, R.id.blankSubTypeView, "method 'onClick'");
    blankSubTypeClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  /**
   * Call once: a second call finds target null and throws. Subclasses overriding it must call
   * super.
   */
  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.photoView = null;
    target.titleEt = null;
    target.subtypeTv = null;
    target.categoryLayout = null;
    target.introEt = null;
    target.recyclerview = null;
    target.subTypeLayout = null;
    target.submitBtn = null;
    target.classCheckBox = null;
    target.classubmitBtn = null;
    target.classLayout = null;

    photoViewClick.setOnClickListener(null);
    photoViewClick = null;
    subtypeTvClick.setOnClickListener(null);
    subtypeTvClick = null;
    submitBtnClick.setOnClickListener(null);
    submitBtnClick = null;
    classSubmitBtnClick.setOnClickListener(null);
    classSubmitBtnClick = null;
    blankSubTypeClick.setOnClickListener(null);
    blankSubTypeClick = null;

    this.target = null;
  }
}
