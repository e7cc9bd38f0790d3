package com.jalrorix.hfx.utils;

/**
 * How an FFmpegCmd job goes: its progress (the milliseconds of media done), then its end.
 */
public interface FFmpegCallBack {
    void onProgress(int progress);

    void onSuccess();

    void onFailure();
}
