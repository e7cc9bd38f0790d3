package com.jakewharton.rxbinding2.a;

import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.view.View;

import com.jakewharton.rxbinding2.internal.Preconditions;

import io.reactivex.Observable;

public final class a {
  @CheckResult @NonNull
  public static Observable<Object> a(@NonNull View view) {
    Preconditions.checkNotNull(view, "view == null");
    return new b(view);
  }
}
