/*
 * Connects a StoryRecordActivity layout to the activity. The constructor finds 23 views by id,
 * casts them into the target's fields and adds debouncing click listeners. Six clickable views
 * forward to target.onClick(v), and the cut-mode button calls target.enterCutMode() instead. Views
 * that carry listeners are also kept in private fields so unbind can detach them. After unbind
 * clears target, a second call throws.
 */
package com.jalrorix.hfx.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jalrorix.commonlib.view.MarqueeTextView;
import com.jalrorix.hfx.R;
import com.jalrorix.hfx.view.NewWaveView;
import com.jalrorix.hfx.view.RecordWaveView;

public class StoryRecordActivity_ViewBinding<T extends StoryRecordActivity> implements Unbinder {
  protected T target;

  /**
   * Each of these holds a view only so unbind can remove its listener. Two of them,
   * confirmCutBtnView and cancelCatBtnView, have no matching target field.
   */
  private View enterCutModeView;

  private View playControllerView;

  private View resetImageView;

  private View recBtnView;

  private View saveImgView;

  private View confirmCutBtnView;

  private View cancelCatBtnView;

  @UiThread
  public StoryRecordActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Found without a cast, so the target field receives a plain View.
    target.statusBarLayout = Utils.findRequiredView(source, R.id.status_bar_layout, "field 'statusBarLayout'");
    target.back = Utils.findRequiredViewAsType(source, R.id.back, "field 'back'", ImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", MarqueeTextView.class);
    target.voiceBgRecyclerView = Utils.findRequiredViewAsType(source, R.id.voiceBgRecyclerView, "field 'voiceBgRecyclerView'", RecyclerView.class);
    // A missing or mistyped view throws here with a message naming this field and the method bound
    // to it.
    view = Utils.findRequiredView(source, R.id.enterCutMode, "field 'enterCutMode' and method 'enterCutMode'");
    target.enterCutMode = Utils.castView(view, R.id.enterCutMode, "field 'enterCutMode'", ImageView.class);
    enterCutModeView = view;
    // Unlike the other listeners, this one calls a no-argument method, so the tapped view is not
    // passed on.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.enterCutMode();
      }
    });
    target.recordWaveView = Utils.findRequiredViewAsType(source, R.id.record_wave_view, "field 'recordWaveView'", RecordWaveView.class);
    target.seekbar = Utils.findRequiredViewAsType(source, R.id.seekbar, "field 'seekbar'", SeekBar.class);
    target.volume = Utils.findRequiredViewAsType(source, R.id.volume, "field 'volume'", TextView.class);
    target.waveView = Utils.findRequiredViewAsType(source, R.id.wave_view, "field 'waveView'", NewWaveView.class);
    // This and the following onClick bindings share one target method, which receives the view and
    // can branch on its id.
    view = Utils.findRequiredView(source, R.id.playController, "field 'playController' and method 'onClick'");
    target.playController = Utils.castView(view, R.id.playController, "field 'playController'", ImageView.class);
    playControllerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.playControllerTv = Utils.findRequiredViewAsType(source, R.id.playControllerTv, "field 'playControllerTv'", TextView.class);
    target.recordTimeTv = Utils.findRequiredViewAsType(source, R.id.recordTimeTv, "field 'recordTimeTv'", TextView.class);
    target.recImg = Utils.findRequiredViewAsType(source, R.id.recImg, "field 'recImg'", ImageView.class);
    target.recText = Utils.findRequiredViewAsType(source, R.id.recText, "field 'recText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.resetImage, "field 'resetImage' and method 'onClick'");
    target.resetImage = Utils.castView(view, R.id.resetImage, "field 'resetImage'", ImageView.class);
    resetImageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.recBtn, "field 'recBtn' and method 'onClick'");
    target.recBtn = Utils.castView(view, R.id.recBtn, "field 'recBtn'", ImageView.class);
    recBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.saveTv = Utils.findRequiredViewAsType(source, R.id.saveTv, "field 'saveTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.saveImg, "field 'saveImg' and method 'onClick'");
    target.saveImg = Utils.castView(view, R.id.saveImg, "field 'saveImg'", ImageView.class);
    saveImgView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.menuText1 = Utils.findRequiredViewAsType(source, R.id.menu_text1, "field 'menuText1'", TextView.class);
    target.menu1 = Utils.findRequiredViewAsType(source, R.id.menu1, "field 'menu1'", FrameLayout.class);
    target.menuImg1 = Utils.findRequiredViewAsType(source, R.id.menu_img1, "field 'menuImg1'", ImageView.class);
    target.recordLayout = Utils.findRequiredViewAsType(source, R.id.recordLayout, "field 'recordLayout'", LinearLayout.class);
    target.confirmCutLayout = Utils.findRequiredViewAsType(source, R.id.confirmCutLayout, "field 'confirmCutLayout'", LinearLayout.class);
    // Both cut-confirmation buttons are bound only for clicks; the activity reaches them through
    // onClick(v), not through fields.
    view = Utils.findRequiredView(source, R.id.confirmCutBtn, "method 'onClick'");
    confirmCutBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.cancelCatBtn, "method 'onClick'");
    cancelCatBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  /**
   * Nulls every target field first so the activity drops its view references, then detaches the
   * listeners.
   */
  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.statusBarLayout = null;
    target.back = null;
    target.title = null;
    target.voiceBgRecyclerView = null;
    target.enterCutMode = null;
    target.recordWaveView = null;
    target.seekbar = null;
    target.volume = null;
    target.waveView = null;
    target.playController = null;
    target.playControllerTv = null;
    target.recordTimeTv = null;
    target.recImg = null;
    target.recText = null;
    target.resetImage = null;
    target.recBtn = null;
    target.saveTv = null;
    target.saveImg = null;
    target.menuText1 = null;
    target.menu1 = null;
    target.menuImg1 = null;
    target.recordLayout = null;
    target.confirmCutLayout = null;

    // Removing each listener stops it from holding target and calling into it after unbinding.
    enterCutModeView.setOnClickListener(null);
    enterCutModeView = null;
    playControllerView.setOnClickListener(null);
    playControllerView = null;
    resetImageView.setOnClickListener(null);
    resetImageView = null;
    recBtnView.setOnClickListener(null);
    recBtnView = null;
    saveImgView.setOnClickListener(null);
    saveImgView = null;
    confirmCutBtnView.setOnClickListener(null);
    confirmCutBtnView = null;
    cancelCatBtnView.setOnClickListener(null);
    cancelCatBtnView = null;

    // Clearing target marks the binding as spent, which the check at the top of unbind relies on.
    this.target = null;
  }
}
