/*
 * Wires three clickable views to the activity's onClick. Each view is looked up by id, kept in its
 * own field and given a debouncing listener that passes the clicked view on. unbind removes the
 * listeners and drops the views and the target, so calling it twice throws.
 */
package com.jalrorix.hfx.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalrorix.hfx.R;

public class LinkPageAudioActivity_ViewBinding<T extends LinkPageAudioActivity> implements Unbinder {
  protected T target;

  /**
   * The three views are kept so that unbind can detach their listeners later.
   */
  private View view2;

  private View view3;

  private View view4;

  @UiThread
  public LinkPageAudioActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.tab_item_tips2, "method 'onClick'");
    view2 = view;
    // doClick passes the clicked view on, so onClick can tell from its id which of the three was
    // pressed.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tab_item_text2, "method 'onClick'");
    view3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.back_btn, "method 'onClick'");
    view4 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");


    // The listeners are cleared before the fields are nulled, so the views no longer reach the
    // activity through them.
    view2.setOnClickListener(null);
    view2 = null;
    view3.setOnClickListener(null);
    view3 = null;
    view4.setOnClickListener(null);
    view4 = null;

    this.target = null;
  }
}
