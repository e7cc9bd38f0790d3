package com.jakewharton.rxbinding2.a;

import android.view.View;

import com.jakewharton.rxbinding2.internal.Notification;
import com.jakewharton.rxbinding2.internal.Preconditions;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.MainThreadDisposable;

final class b extends Observable<Object> {
  private final View view;

  b(View view) {
    this.view = view;
  }

  @Override protected void subscribeActual(Observer<? super Object> observer) {
    if (!Preconditions.checkMainThread(observer)) {
      return;
    }
    a listener = new a(view, observer);
    observer.onSubscribe(listener);
    view.setOnClickListener(listener);
  }

  static final class a extends MainThreadDisposable implements View.OnClickListener {
    private final View view;
    private final Observer<? super Object> observer;

    a(View view, Observer<? super Object> observer) {
      this.view = view;
      this.observer = observer;
    }

    @Override public void onClick(View v) {
      if (!isDisposed()) {
        observer.onNext(Notification.INSTANCE);
      }
    }

    @Override protected void onDispose() {
      view.setOnClickListener(null);
    }
  }
}
