/*
 * Binds three views found in an inflated source view onto fields of an HfxPlayAudioActivity, then
 * clears them again. The constructor looks each view up by id and assigns it to the target; unbind
 * nulls those same fields and drops the target.
 */
package com.jalrorix.hfx.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrorix.hfx.R;

public class HfxPlayAudioActivity_ViewBinding<T extends HfxPlayAudioActivity> implements Unbinder {
  protected T target;

  @UiThread
  public HfxPlayAudioActivity_ViewBinding(T target, View source) {
    this.target = target;

    // The lookup throws if the id is missing or the view has another type; the quoted label names
    // the field in that error.
    target.menuText1 = Utils.findRequiredViewAsType(source, R.id.menu_text1, "field 'menuText1'", TextView.class);
    target.menu1 = Utils.findRequiredViewAsType(source, R.id.menu1, "field 'menu1'", FrameLayout.class);
    target.menuImg1 = Utils.findRequiredViewAsType(source, R.id.menu_img1, "field 'menuImg1'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // The target is nulled at the end of unbind, so a second unbind on the same binding fails
    // here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.menuText1 = null;
    target.menu1 = null;
    target.menuImg1 = null;

    this.target = null;
  }
}
