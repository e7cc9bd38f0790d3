/*
 * Finds the image view by id in the source and assigns it to the fragment's image field. unbind
 * clears that field and the target, so a second unbind throws.
 */
package com.jalrorix.hfx.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrorix.hfx.R;

public class IntroFragment_ViewBinding<T extends IntroFragment> implements Unbinder {
  protected T target;

  @UiThread
  public IntroFragment_ViewBinding(T target, View source) {
    this.target = target;

    // The lookup throws if the id is absent or the view is not an ImageView; the label names the
    // field in the error.
    target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.image = null;

    this.target = null;
  }
}
