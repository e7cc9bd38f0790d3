package com.jakewharton.rxbinding2.b;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.jakewharton.rxbinding2.InitialValueObservable;

import io.reactivex.Observer;
import io.reactivex.android.MainThreadDisposable;

final class b extends InitialValueObservable {
  private final TextView view;

  b(TextView view) {
    this.view = view;
  }

  @Override protected Object getInitialValue() {
    return b();
  }

  @Override protected void subscribeListener(Observer observer) {
    a listener = new a(view, observer);
    observer.onSubscribe(listener);
    view.addTextChangedListener(listener);
  }

  protected CharSequence b() {
    return view.getText();
  }

  static final class a extends MainThreadDisposable implements TextWatcher {
    private final TextView view;
    private final Observer<? super CharSequence> observer;

    a(TextView view, Observer<? super CharSequence> observer) {
      this.view = view;
      this.observer = observer;
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
      if (!isDisposed()) {
        observer.onNext(s);
      }
    }

    @Override public void afterTextChanged(Editable s) {
    }

    @Override protected void onDispose() {
      view.removeTextChangedListener(this);
    }
  }
}
