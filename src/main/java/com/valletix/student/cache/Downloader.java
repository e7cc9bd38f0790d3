/*
 * Walks a list of cache entries one at a time and folds each entry's fraction into one overall
 * percentage for a listener, while a subclass's download does the byte transfer. start reports the
 * first entry's stored progress, then downloadNext skips entries already at 100 and passes the
 * next one to download. During a transfer the subclass calls publishProgress, and at its end it
 * calls advance or fail. state is volatile because subclasses poll it from an io thread to notice
 * a cancel.
 */
package com.valletix.student.cache;

import java.util.ArrayList;
import java.util.List;

public abstract class Downloader {

    static final int STATE_RUNNING = 1;
    static final int STATE_COMPLETED = 2;
    static final int STATE_CANCELLED = 3;
    static final int STATE_ERROR = 4;

    private List<VsCacheEntity> entities;

    private volatile int state;

    private int entityCount;

    private int currentIndex;

    private DownloadListener listener;

    String cacheDir;

    /**
     * Starts at -1 so the first computed percentage, which is at least 0, always differs and is
     * reported.
     */
    private int lastProgress = -1;

    public int getState() {
        return state;
    }

    void setEntities(List<VsCacheEntity> entities) {
        // A copy: the controller's pending list is rebuilt by a re-fetch while this one downloads.
        this.entities = new ArrayList<>(entities);
        this.entityCount = entities.size();
    }

    void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void start() {
        reportInitialProgress();
        downloadNext();
    }

    private void reportInitialProgress() {
        currentIndex = 0;
        if (listener != null && entityCount > 0) {
            // Reports the stored progress as a fraction: 4 entries with the first at 40 gives 0.25
            // * 0.4, so 10 percent overall.
            publishProgress(entities.get(0).progress / 100f);
        }
    }

    private void downloadNext() {
        // An empty list completes at once, without a download.
        if (currentIndex == entityCount) {
            complete();
        } else {
            VsCacheEntity entity = entities.get(currentIndex);
            // 已下载完成的条目直接跳过
            if (entity.progress == 100) {
                currentIndex++;
                downloadNext();
            } else {
                download(entity.download_url, entity.video_url);
            }
        }
    }

    protected void complete() {
        state = STATE_COMPLETED;
        // Skips a second 100 when the last publishProgress already reported it.
        if (listener != null && lastProgress != 100) {
            listener.onProgress(100);
        }
    }

    public void cancel() {
        // Dropping the listener silences callbacks that a transfer still running may send later.
        state = STATE_CANCELLED;
        this.listener = null;
    }

    protected abstract void download(String downloadUrl, String videoUrl);

    boolean isRunning() {
        // A completed downloader also counts as running.
        return state == STATE_RUNNING || state == STATE_COMPLETED;
    }

    void markRunning() {
        state = STATE_RUNNING;
    }

    void publishProgress(float consume) {
        // Each entry is one equal slice of the whole. With 4 entries, index 2 and consume 0.5,
        // total is 0.5 + 0.125 = 0.625, so the entity gets 50 and the listener 62.
        float delta = 1f / entityCount;
        float totalProgress = delta * currentIndex + delta * consume;
        if (listener != null) {
            listener.onEntityProgress(entities.get(currentIndex), (int) (consume * 100));
            int progress = (int) (totalProgress * 100);
            // Entity progress goes out on every call, but the overall percentage only goes out
            // when its integer value changes.
            if (lastProgress != progress) {
                lastProgress = progress;
                listener.onProgress(progress);
            }
        }
    }

    void advance() {
        currentIndex++;
        downloadNext();
    }

    /**
     * Records the error but does not advance, so the remaining entries are left undownloaded.
     */
    void fail(Exception e) {
        state = STATE_ERROR;
        if (listener != null) {
            listener.onError(e);
        }
    }

    public interface DownloadListener {
        void onProgress(int progress);

        void onEntityProgress(VsCacheEntity entity, int progress);

        void onError(Exception e);
    }
}
