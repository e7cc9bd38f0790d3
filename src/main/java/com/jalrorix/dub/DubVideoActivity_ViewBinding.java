/*
 * Assigns five views found in the source view onto DubVideoActivity's fields and nulls them again
 * on unbind. No click listeners are registered, so target is the only state the binding keeps.
 */
package com.jalrorix.dub;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrorix.hfx.R;

public class DubVideoActivity_ViewBinding<T extends DubVideoActivity> implements Unbinder {
  protected T target;

  @UiThread
  public DubVideoActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Each required lookup fails if the id is absent or the view is another type, so the layout
    // must contain all five views.
    target.playpause = Utils.findRequiredViewAsType(source, R.id.playpause, "field 'playpause'", ImageView.class);
    target.cardRecyclerView = Utils.findRequiredViewAsType(source, R.id.cardRecyclerView, "field 'cardRecyclerView'", RecyclerView.class);
    target.videoProgress = Utils.findRequiredViewAsType(source, R.id.videoProgress, "field 'videoProgress'", ProgressBar.class);
    target.back = Utils.findRequiredViewAsType(source, R.id.back, "field 'back'", ImageView.class);
    // The same id is expected to be a RelativeLayout here but a FrameLayout on the save screen, so
    // each activity's layout decides the type.
    target.videoLayout = Utils.findRequiredViewAsType(source, R.id.video_layout, "field 'videoLayout'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // target is set to null at the end, so calling unbind twice throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target.playpause = null;
    target.cardRecyclerView = null;
    target.videoProgress = null;
    target.back = null;
    target.videoLayout = null;

    this.target = null;
  }
}
