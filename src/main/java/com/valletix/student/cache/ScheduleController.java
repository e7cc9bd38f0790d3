/*
 * Fetches class schedules for an array of class ids, merges them into the local cache database,
 * decides which lesson videos to download given free storage, and drives a downloader, reporting
 * through ScheduleListener. Control runs from loadClassIds or fetchSchedules to onFetchResult,
 * then through mergeSchedules, whose io-thread chain merges, loads today's rows, filters and plans
 * before notifyScheduleReady runs on the main thread. The lists allSchedules, todaySchedules,
 * pendingSchedules and downloadQueue, plus storageFull, are written by that chain and read when a
 * download starts. startDownloader and resumeDownload expect a downloader, which only switchMode
 * creates. Downloader callbacks return through the DownloadListener methods, and reset cancels the
 * downloader and disposes every pending Rx subscription.
 */
package com.valletix.student.cache;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.valletix.student.util.AppHelper;
import com.valletix.student.util.DeviceUtil;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.tools.TimeUtil;
import com.jalrorix.util.FileUtil;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.videocache.VideoCache;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ScheduleController implements Downloader.DownloadListener {

    /**
     * Set by switchMode. Mode 1 limits pending schedules to today's rows and lets
     * notifyScheduleReady start downloads; any other value only reports a status.
     */
    private int mode;

    /**
     * Created only inside switchMode and stays null until one of its transitions builds an
     * instance.
     */
    private Downloader downloader;

    /**
     * Set synchronously by saveClassIds after a successful fetch and cleared by cancelDownload;
     * while it is null, removeInvalidSchedules deletes nothing.
     */
    private JsonArray classIds;
    /**
     * Replaced by the latest merged fetch in mergeWithDatabase; deleteExpiredVideos and
     * deleteFutureVideos walk it.
     */
    private List<VsCacheEntity> allSchedules = new ArrayList<>();
    /**
     * Database rows dated today, reloaded on each merge; handed to onScheduleLoaded and checked by
     * hasNoNearbySchedule.
     */
    private List<VsCacheEntity> todaySchedules = new ArrayList<>();

    /**
     * Schedules whose videos should be on the device, at most one per download_url; planDownloads
     * may trim it, and it is the list given to the downloader.
     */
    private List<VsCacheEntity> pendingSchedules = new ArrayList<>();

    /**
     * The entries of pendingSchedules whose file does not exist yet, kept in pendingSchedules
     * order; planDownloads rebuilds it.
     */
    private List<VsCacheEntity> downloadQueue = new ArrayList<>();

    /**
     * startSocketDownload connects to this host, so setHostAddress must be called before a
     * SocketDownloader starts.
     */
    private InetAddress hostAddress;

    /**
     * Set by planDownloads when the missing videos cannot fit; it makes startDownloader stop with
     * code 1.
     */
    private boolean storageFull;
    private boolean manualMode;

    private CacheManager scheduleDao;

    private ScheduleListener listener;

    /**
     * Holds every Rx subscription so reset can dispose them all.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    public ScheduleController() {
        scheduleDao = CacheManager.getInstance();
    }

    /**
     * The downloader is only replaced on the transitions 0→1, 2→3 (when checkPassed is false) and
     * back to 1 from 2 or 3 (so the FTP downloader of a cascade never stays on in mode 1); every
     * other change keeps the current instance, which may still be null. manualMode
     * records checkPassed and makes planDownloads stop unless every video fits.
     */
    public void switchMode(int mode, boolean checkPassed) {
        manualMode = checkPassed;
        // 根据模式切换创建对应的下载器
        if (this.mode == 0 && mode == 1) {
            downloader = new HttpDownloader();
            downloader.setCacheDir(VideoCache.getCacheDir(AppHelper.getApp()).getAbsolutePath());
        }
        if (this.mode == 2 && mode == 3 && !checkPassed) {
            downloader = new SocketDownloader();
            downloader.setCacheDir(VideoCache.getCacheDir(AppHelper.getApp()).getAbsolutePath());
        }
        if (this.mode > 1 && mode == 1) {
            downloader = new HttpDownloader();
            downloader.setCacheDir(VideoCache.getCacheDir(AppHelper.getApp()).getAbsolutePath());
        }
        this.mode = mode;
    }

    public void setListener(ScheduleListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the saved class id array from the app cache on the io thread and fetches schedules on
     * the main thread; any read or parse error is only logged, and no fetch follows.
     */
    public void loadClassIds() {
        Disposable subscription = Observable.<JsonArray>create(emitter -> {
            File classIdsFile = FileUtil.getCachedFile(AppHelper.getApp(), "classIds");
            String json = FileUtil.FileToString(classIdsFile, "utf-8");
            emitter.onNext(new JsonParser().parse(json).getAsJsonArray());
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((JsonArray classIds) -> {
                    fetchSchedules(classIds);
                }, throwable -> {
                    LoggerUtil.e("读取classIds失败");
                });
        disposables.add(subscription);
    }


    public void fetchSchedules(JsonArray classIds) {
        String baseUrl = AppHelper.getBaseUrl() + "class_future_schedule";
        // The class id array is sent as URL-encoded JSON text, e.g. [12,34] becomes %5B12%2C34%5D;
        // days=-1 and api_ver=v2 are fixed values.
        String url = baseUrl + "?vs_class_ids=" + Uri.encode(classIds.toString()) + "&days=-1&api_ver=v2";
        Disposable subscription = ApiHandler.getBaseApi().commonJsonGet(url)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(this::onFetchStarted)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> {
                    onFetchResult(classIds, jsonObject);
                }, throwable -> {
                    onFetchError(throwable);
                });
        disposables.add(subscription);
    }

    private void onFetchStarted(Disposable disposable) throws Exception {
        if (listener != null)
            listener.onFetchStart();
    }

    private void onFetchResult(JsonArray classIds, JsonObject obj) throws Exception {
        // Only the retcode "SUCC" counts as success; a missing retcode or description throws
        // inside the consumer, which the error handler turns into onFetchError's network message.
        if (TextUtils.equals(obj.get("retcode").getAsString(), "SUCC")) {
            if (listener != null)
                listener.onFetchSuccess();
            // Saving comes before merging so that classIds is already set when
            // removeInvalidSchedules runs on the io thread.
            saveClassIds(classIds);
            mergeSchedules(parseSchedules(obj));
        } else {
            if (listener != null)
                listener.onError(obj.get("description").getAsString());
        }
    }

    private void onFetchError(Throwable throwable) throws Exception {
        if (listener != null)
            listener.onError("网络连接异常");
        LoggerUtil.e("请求课表失败");
    }

    private void saveClassIds(final JsonArray classIds) {
        Disposable subscription = Observable.just(classIds)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> storeClassIds(classIds, disposable))
                .subscribe(jsonElements -> {
                    // The file is written on the io thread from classIds; the emitted array is the
                    // same object and is ignored.
                    writeClassIdsFile(classIds, jsonElements);
                }, throwable -> {
                    onSaveClassIdsError(throwable);
                });
        disposables.add(subscription);
    }

    private void storeClassIds(JsonArray classIds, Disposable disposable) throws Exception {
        this.classIds = classIds;
    }

    private static void writeClassIdsFile(JsonArray classIds, JsonArray jsonElements) throws Exception {
        File classIdsFile = FileUtil.getCachedFile(AppHelper.getApp(), "classIds");
        FileUtil.StringToFile(classIds.toString(), classIdsFile, "utf-8");
    }

    private static void onSaveClassIdsError(Throwable throwable) throws Exception {
        LoggerUtil.e("classIds 保存失败");
    }


    public JsonArray getClassIds() {
        return classIds;
    }

    /**
     * Expects data.list to be an array of days, each holding a date string and a schedules array.
     * Every schedule is mapped by Gson, with dates in yyyy-MM-dd HH:mm:ss, and is tagged with its
     * day's date; for example, days with 3 and 2 schedules give a flat list of 5.
     */
    private List<VsCacheEntity> parseSchedules(JsonObject obj) {
        List<VsCacheEntity> scheduleList = new ArrayList<>();
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        JsonArray dayList = obj.get("data").getAsJsonObject().get("list").getAsJsonArray();
        for (JsonElement jsonElement : dayList) {
            JsonArray schedules = jsonElement.getAsJsonObject().get("schedules").getAsJsonArray();
            String date = jsonElement.getAsJsonObject().get("date").getAsString();
            for (JsonElement ele : schedules) {
                VsCacheEntity item = gson.fromJson(ele, VsCacheEntity.class);
                item.date = date;
                scheduleList.add(item);
            }
        }
        return scheduleList;
    }

    /**
     * 将新课表合并到数据库，筛选需要下载的课表并规划存储空间，完成后通知
     * 数据库中已存在相同scheduleId的数据，本地视频不存在时使用数据库中的progress
     */
    private void mergeSchedules(List<VsCacheEntity> schedules) {
        // The order matters: the merge writes the rows that loadTodaySchedules reads, filtering
        // needs those lists, and planning works on the filtered pendingSchedules.
        Disposable subscription = Observable.create(emitter -> {
            mergeWithDatabase(schedules);
            loadTodaySchedules();
            filterPendingSchedules(mode == 1 ? todaySchedules : allSchedules);
            planDownloads();
            emitter.onNext(true);
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(flag -> {
                    notifyScheduleReady();
                });
        disposables.add(subscription);
    }

    /**
     * For each fetched schedule, the URL is turned into https, the local path is derived from
     * VideoCache's file name for that URL and progress is set. New rows get download_url as
     * video_url plus "&vga=HD" and are inserted; existing rows keep their stored id and
     * download_url and are updated.
     */
    private void mergeWithDatabase(List<VsCacheEntity> schedules) {
        LoggerUtil.d("ScheduleController","请求返回新课表size： "+schedules.size());
        for (VsCacheEntity item : schedules) {
            VsCacheEntity orgCache = scheduleDao.findByScheduleId(item.schedule_id);
            item.video_url = toHttps(item.video_url);
            String filename = VideoCache.getFileName(item.video_url);
            File localVideoFile = new File(VideoCache.getCacheDir(AppHelper.getApp()), filename);
            if (orgCache == null) {
                // PAD schedules get 100 when the file exists, otherwise 0; TV schedules always get
                // 100; any other type keeps the progress parsed from JSON.
                if (item.schedule_type == VsCacheEntity.TYPE_SCHEDULE_PAD) {
                    if (localVideoFile.exists()) {
                        item.progress = 100;
                    } else {
                        item.progress = 0;
                    }
                } else if (item.schedule_type == VsCacheEntity.TYPE_SCHEDULE_TV) {
                    item.progress = 100;
                }
                item.filePath = localVideoFile.getAbsolutePath();
                item.download_url = item.video_url + "&vga=HD";
                scheduleDao.insert(item);
            } else {
                if (item.schedule_type == VsCacheEntity.TYPE_SCHEDULE_PAD) {
                    if (localVideoFile.exists()) {
                        item.progress = 100;
                    } else {
                        // With no local file, an existing row keeps its stored progress instead of
                        // falling back to 0.
                        item.progress = orgCache.progress;
                    }
                } else if (item.schedule_type == VsCacheEntity.TYPE_SCHEDULE_TV) {
                    item.progress = 100;
                }
                item.filePath = localVideoFile.getAbsolutePath();
                item.download_url = orgCache.download_url;
                // Copying the stored id lets update write to the row that already exists.
                item.id = orgCache.id;
                scheduleDao.update(item);
            }
            LoggerUtil.d("ScheduleController","合并后单个课表信息： "+item.toString());
        }
        allSchedules = schedules;
        removeInvalidSchedules();
    }

    private String toHttps(String video_url) {
        String https = "https";
        if (video_url != null && !video_url.contains(https)) {
            video_url = video_url.replace("http", https);
        }
        return video_url;
    }

    /**
     * Parses classIds as a list of longs and deletes every database row whose class id is not in
     * it.
     */
    private void removeInvalidSchedules() {
        if (classIds == null)
            return;
        // 删除数据库中不属于当前classIds的课表
        List<Long> cids = new Gson().fromJson(classIds, new TypeToken<List<Long>>() {
        }.getType());
        List<VsCacheEntity> oldData = scheduleDao.findByClassIdsNotIn(cids);
        for (VsCacheEntity item : oldData) {
            LoggerUtil.e("删除无效课表: " + item.toString());
            scheduleDao.delete(item);
        }
    }


    private void loadTodaySchedules() {
        Date nowDate = new Date();
        // findByDate matches on this yyyy-MM-dd string of the current day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String dateString = sdf.format(nowDate);
        todaySchedules = scheduleDao.findByDate(dateString);
    }

    /**
     * 过滤schedules中，与下载相关课表
     */
    private void filterPendingSchedules(List<VsCacheEntity> schedules) {
        pendingSchedules.clear();
        for (VsCacheEntity sche : schedules) {
            // Keeps schedules whose date converts to a time before today's dawn plus 8 days
            // (8×24×3600×1000 = 691,200,000 ms).
            if (TimeUtil.getBlurTimeMillis(sche.date) < TimeUtil.getDawnTimeMillis() + 8 * 24 * 3600 * 1000L) {
                if (!TextUtils.isEmpty(sche.video_url)
                        && sche.schedule_type != VsCacheEntity.TYPE_SCHEDULE_TV
                        && !sche.show
                        && TextUtils.isEmpty(sche.schedule_real_end)) {
                    // A lesson qualifies until 75 minutes after its start, so one that began 60
                    // minutes ago is still pending.
                    if (sche.schedule_start.getTime() + 75*60*1000 >= System.currentTimeMillis()) {
                        // 相同下载地址的课表只保留一个
                        boolean exist = false;
                        for (VsCacheEntity item : pendingSchedules) {
                            if (TextUtils.equals(sche.download_url, item.download_url)) {
                                exist = true;
                                break;
                            }
                        }
                        if (!exist) {
                            pendingSchedules.add(sche);
                        }
                    }
                }
            }
        }
    }

    /**
     * Space needed is 400 MB per missing video plus a 1 GB reserve. For example, 3 videos need
     * 3×400 MB + 1 GB = 2224 MB. Space is freed in escalating steps, each followed by a re-check:
     * expired videos, then orphan files, then downloaded future videos. The missing videos that
     * still don't fit are trimmed from the tail of pendingSchedules.
     */
    private void planDownloads() {
        // Reset on each run so an earlier shortage does not block a later plan.
        storageFull = false;
        downloadQueue.clear();
        LoggerUtil.d("ScheduleController", "需要下载的课表数: " + pendingSchedules.size());
        for (VsCacheEntity item : pendingSchedules) {
            File f = new File(item.filePath);
            if (!f.exists()) {
                downloadQueue.add(item);
                LoggerUtil.d("ScheduleController", "实际需要下载的课表: " + item.toString());
            }
        }
        LoggerUtil.d("ScheduleController", "实际需要下载的视频数: " + downloadQueue.size());
        int needVideosSize = downloadQueue.size();
        // With nothing missing, pendingSchedules stays whole and storageFull stays false.
        if (needVideosSize == 0) {
            return;
        }
        long availableSpace = DeviceUtil.getAvailableStorage();
        LoggerUtil.d("ScheduleController", "剩余内存空间: " + availableSpace / 1024 / 1024 / 1024f);
        // 每个视频400M，另需保留1G
        final long requiredSpace = needVideosSize * 400L * 1024 * 1024 + 1024L * 1024 * 1024;
        //空间足够情况下下载所有视频
        if (availableSpace > requiredSpace) {
            LoggerUtil.d("ScheduleController", "存储空间足够,下载所有视频");
            return;
        }
        // Each cleanup step is followed by a fresh storage read; the comparison is strict, so free
        // space exactly equal to requiredSpace is not enough.
        deleteExpiredVideos();
        availableSpace = DeviceUtil.getAvailableStorage();
        LoggerUtil.d("ScheduleController", "剩余内存空间: " + availableSpace / 1024 / 1024 / 1024f);
        if (availableSpace > requiredSpace) {
            LoggerUtil.d("ScheduleController", "清除过期视频后,存储空间足够,下载所有视频");
            return;
        }
        deleteOrphanFiles();
        availableSpace = DeviceUtil.getAvailableStorage();
        LoggerUtil.d("ScheduleController", "剩余内存空间: " + availableSpace / 1024 / 1024 / 1024f);
        if (availableSpace > requiredSpace) {
            LoggerUtil.d("ScheduleController", "清除无效视频后,存储空间足够,下载所有视频");
            return;
        }
        // The number of 400 MB slots left after the 1 GB reserve, e.g. 2560 MB free gives
        // (2560−1024)/400 = 3 by integer division; below the reserve it is negative and is clamped
        // to 0.
        int canDownloadVideoNum = (int) ((availableSpace - 1024L * 1024 * 1024) / (400L * 1024 * 1024));
        if (canDownloadVideoNum <= 0) {
            canDownloadVideoNum = 0;
        }
        LoggerUtil.d("ScheduleController", "能下载视频的个数: " + canDownloadVideoNum);
        // The count serves as the index of the first queued video that does not fit; downloaded
        // videos that start later than that entry are freed.
        deleteFutureVideos(canDownloadVideoNum);
        availableSpace = DeviceUtil.getAvailableStorage();
        LoggerUtil.d("ScheduleController", "剩余内存空间: " + availableSpace / 1024 / 1024 / 1024f);
        canDownloadVideoNum = (int) ((availableSpace - 1024L * 1024 * 1024) / (400L * 1024 * 1024));
        if (canDownloadVideoNum <= 0) {
            canDownloadVideoNum = 0;
        }
        LoggerUtil.d("ScheduleController", "清除未来视频后,能下载视频数: " + canDownloadVideoNum);
        // With checkPassed set, anything short of room for every missing video marks storage as
        // full, and nothing is downloaded.
        if (manualMode && canDownloadVideoNum < needVideosSize) {
            storageFull = true;
            return;
        }
        if (canDownloadVideoNum == 0) {
            storageFull = true;
            return;
        }
        // Rebuilt because deleteFutureVideos may have removed files of pending schedules, which
        // makes them missing again.
        downloadQueue.clear();
        for (VsCacheEntity item : pendingSchedules) {
            File f = new File(item.filePath);
            if (!f.exists()) {
                downloadQueue.add(item);
            }
        }
        int notDownloadItemNum = downloadQueue.size();
        if (canDownloadVideoNum < notDownloadItemNum) {
            // The missing videos that don't fit are cut, the last ones first; items that are
            // already downloaded stay.
            pendingSchedules.removeAll(downloadQueue.subList(canDownloadVideoNum, notDownloadItemNum));
        }
        LoggerUtil.d("ScheduleController", "需要下载的课表数: " + pendingSchedules.size());
    }

    /**
     * 删除过期视频
     */
    private void deleteExpiredVideos() {
        // An earlier start loses its video and its .download file only if no row with the same URL
        // starts today or later, because rows sharing a URL share one file.
        long startOfDayTime = TimeUtil.getDawnTimeMillis();
        // 今日之前的课表，若同一视频没有今日及以后的课表则删除视频文件
        for (VsCacheEntity item : allSchedules) {
            if (item.schedule_start.getTime() < startOfDayTime) {
                List<VsCacheEntity> videoSchedules = scheduleDao.findByVideoUrl(item.video_url);
                boolean shouldDelete = true;
                for (VsCacheEntity videoScheduleItem : videoSchedules) {
                    if (videoScheduleItem.schedule_start.getTime() >= startOfDayTime) {
                        shouldDelete = false;
                        break;
                    }
                }
                if (shouldDelete) {
                    File video = new File(item.filePath);
                    File tmpFile = new File(item.filePath + ".download");
                    if (video.exists()) {
                        video.delete();
                        LoggerUtil.e("ScheduleController", "删除过期视频: " + item.toString());
                    }
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                        LoggerUtil.e("ScheduleController", "删除过期视频临时文件: " + item.toString());
                    }
                }
            }
        }
    }


    /**
     * 删除无效视频
     */
    private void deleteOrphanFiles() {
        File videoCacheFolder = VideoCache.getCacheDir(AppHelper.getApp());
        // A .download suffix is stripped before the lookup, so a partial download whose final path
        // has a row is kept; any file no row points to is deleted.
        for (File file : videoCacheFolder.listFiles()) {
            String path = file.getAbsolutePath();
            if (path.contains(".download")) {
                path = path.substring(0, path.length() - ".download".length());
            }
            List<VsCacheEntity> dbTargets = scheduleDao.findByFilePath(path);
            if (dbTargets.size() == 0) {
                file.delete();
                LoggerUtil.e("ScheduleController", "删除无效视频");
            }
        }
    }

    /**
     * 删除比待下载课表开始更晚的已下载视频
     */
    private void deleteFutureVideos(int beginIndex) {
        // Walks allSchedules from the end. For each existing file, the first row for its URL is
        // compared with the queue entry at beginIndex; if it starts later, the file is deleted and
        // beginIndex moves on. For example, with a queue of 4 and beginIndex 2, two deletions
        // raise it to 4, and the loop stops.
        for (int i = allSchedules.size() - 1; i >= 0; i--) {
            VsCacheEntity schedule = allSchedules.get(i);
            File file = new File(schedule.filePath);
            if (file.exists()) {
                VsCacheEntity vs = scheduleDao.findByVideoUrl(schedule.video_url).get(0);
                if (vs.schedule_start.getTime() > downloadQueue.get(beginIndex).schedule_start.getTime()) {
                    file.delete();
                    beginIndex++;
                    LoggerUtil.e("ScheduleController", "删除未来视频: " + vs.toString());
                }
                if (beginIndex >= downloadQueue.size()) {
                    break;
                }
            }
        }
    }

    private void notifyScheduleReady() {
        // onScheduleLoaded receives today's rows in every mode, before any download decision.
        if (listener != null)
            listener.onScheduleLoaded(todaySchedules);
        // Mode 1 only starts downloading with no schedule from 75 minutes ago to 15 minutes ahead;
        // without enough storage startDownloader stops at once with code 1. Other modes only
        // report a status.
        if (mode == 1) {
            if (hasNoNearbySchedule()) {
                startDownloader();
            }
        } else {
            reportStatus();
        }
    }

    /**
     * Returns false if any of today's schedules starts between 75 minutes ago and 15 minutes
     * ahead, inclusive; a lesson starting in 20 minutes does not block.
     */
    private boolean hasNoNearbySchedule() {
        boolean result = true;
        long nowTime = System.currentTimeMillis();
        for (VsCacheEntity item : todaySchedules) {
            long start = item.schedule_start.getTime();
            if (start >= nowTime - 75 * 60 * 1000L && start <= nowTime + 15 * 60 * 1000) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * 根据未下载完成课表的日期计算下载状态并回调
     */
    private void reportStatus() {
        // Unfinished pending items decide the status: 3 as soon as one is less than 3 days past
        // today's dawn (past dates included), 2 when the nearest is 3 to under 8 days away, and 1
        // otherwise. For example, items at +5 and +1 days give 3.
        int status = 1;
        for (VsCacheEntity item : pendingSchedules) {
            if (item.progress < 100) {
                long date = TimeUtil.getBlurTimeMillis(item.date);
                long startOfDayTime = TimeUtil.getDawnTimeMillis();
                long delta = date - startOfDayTime;
                if (delta < 3 * 24 * 3600 * 1000) {
                    status = 3;
                    break;
                } else if (delta < 8 * 24 * 3600 * 1000) {
                    if (status < 2)
                        status = 2;
                }
            }
        }
        if (listener != null) {
            listener.onStatusChanged(status);
        }
    }


    public void setHostAddress(InetAddress hostAddress) {
        this.hostAddress = hostAddress;
    }

    /**
     * After a download error: downloads again what is still missing.
     */
    public void retry() {
        resumeDownload();
    }

    public void resumeDownload() {
        // While the current downloader runs, calls return at once, so a download is not started
        // twice.
        if (downloader.isRunning()) {
            return;
        }
        startDownloader();
    }

    private void startDownloader() {
        LoggerUtil.d("ScheduleController", "下载器: " + downloader.toString());
        if (storageFull) {
            if (listener != null)
                listener.onDownloadStopped(1);
            return;
        }
        // 下载器可能已切换，需重新设置监听
        downloader.setListener(this);
        // A SocketDownloader has to connect first; other downloaders get pendingSchedules and
        // start at once.
        if (downloader instanceof SocketDownloader) {
            startSocketDownload((SocketDownloader) downloader);
        } else {
            downloader.setEntities(pendingSchedules);
            downloader.start();
        }
    }

    private void startSocketDownload(SocketDownloader downloader) {
        Disposable subscription = Observable.<Boolean>create(emitter -> {
            // Connects to port 12346 on the host name with the FTP user and password from
            // preferences; getHostName may do a blocking reverse DNS lookup, which happens here on
            // the io thread.
            boolean connected = downloader.connect(hostAddress.getHostName(), 12346,
                    PreferenceUtil.getFtpUser(AppHelper.getApp()),
                    PreferenceUtil.getFtpPassword(AppHelper.getApp()));
            emitter.onNext(connected);
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((connected) -> onDeviceReady(connected));
        disposables.add(subscription);
    }

    private void onDeviceReady(Boolean connected) throws Exception {
        // A failed connection starts nothing and calls no listener.
        if (connected) {
            downloader.setEntities(pendingSchedules);
            downloader.start();
        }
    }

    /**
     * 同步所有相同视频课表的下载进度，下载完成时上报状态
     */
    @Override
    public void onEntityProgress(VsCacheEntity item, int progress) {
        item.progress = progress;
        // Rows with the same URL share one file, so each gets this progress; at 100, every one of
        // those schedules is reported ready to the server.
        List<VsCacheEntity> allVideoItems = scheduleDao.findByVideoUrl(item.video_url);
        for (VsCacheEntity video : allVideoItems) {
            video.progress = item.progress;
            scheduleDao.update(video);
        }
        if (progress == 100) {
            reportReadyByUrl(item.video_url);
        }
        if (listener != null)
            listener.onEntityProgress(item, progress);
    }

    @Override
    public void onProgress(int progress) {

        LoggerUtil.d("ScheduleController", "下载进度: " + progress);

        if (listener != null)
            listener.onDownloadProgress(progress);
    }

    @Override
    public void onError(Exception e) {
        LoggerUtil.e("ScheduleController", "下载失败: " + e.toString());
        if (listener != null)
            listener.onDownloadStopped(2);
    }

    private void reportReadyByUrl(final String video_url) {
        // Emits each row with this URL and posts one report per row through flatMap, so the
        // requests can overlap; a failure in any of them ends the stream and is only logged.
        Disposable subscription = Observable.<VsCacheEntity>create(emitter -> {
            List<VsCacheEntity> allVideoItems = CacheManager.getInstance().findByVideoUrl(video_url);
            for (VsCacheEntity item : allVideoItems) {
                emitter.onNext(item);
            }
        }).flatMap((VsCacheEntity item) -> {
            return reportReadyStatus(item);
        }).subscribeOn(Schedulers.io())
                .subscribe(
                        (response) -> {
                            logResponse(response);
                        },
                        (throwable -> {
                            logError(throwable);
                        })
                );
        disposables.add(subscription);
    }


    /**
     * Sends form fields: vs_class_ids as a one-element JSON string array such as ["57"],
     * milesson_item_id, the device UUID, and status 1 when progress is 100, otherwise 0.
     */
    private ObservableSource<JsonObject> reportReadyStatus(VsCacheEntity video) throws Exception {
        String baseUrl = AppHelper.getBaseUrl() + "report_ready_status";
        List<String> vs_class_id = new ArrayList<>();
        vs_class_id.add(String.valueOf(video.vs_class_id));
        JsonArray vs_class_ids = new Gson().toJsonTree(vs_class_id, new TypeToken<List<String>>() {
        }.getType()).getAsJsonArray();
        Map<String, Object> param = new HashMap<>();
        param.put("vs_class_ids", vs_class_ids.toString());
        param.put("milesson_item_id", String.valueOf(video.milesson_item_id));
        param.put("dev_id", DeviceUtil.getDeviceUuid());
        param.put("status", String.valueOf(video.progress == 100 ? 1 : 0));
        return ApiHandler.getBaseApi().commonFieldPost(baseUrl, param);
    }

    private static void logError(Throwable throwable) throws Exception {
        LoggerUtil.e(throwable.toString());
    }

    private static void logResponse(JsonObject response) throws Exception {
        LoggerUtil.e(response.toString());
    }

    public void cancelDownload() {
        if (downloader != null)
            downloader.cancel();
        // Clearing classIds makes a later merge skip removeInvalidSchedules until a fetch succeeds
        // again.
        classIds = null;
    }


    public void reset() {
        cancelDownload();
        // After dispose, results of pending fetches, merges and reports no longer reach their
        // consumers; a fresh container is needed because a disposed CompositeDisposable disposes
        // anything added later.
        disposables.dispose();
        disposables = new CompositeDisposable();
    }

    /**
     * onFetchStart runs on the caller's thread; fetch results, onScheduleLoaded and
     * onStatusChanged arrive on the main thread; downloader-driven callbacks arrive on whatever
     * thread the downloader uses.
     */
    public interface ScheduleListener {

        void onFetchStart();

        void onFetchSuccess();

        void onScheduleLoaded(List<VsCacheEntity> list);

        /**
         * 下载的回调
         *
         * @param progress 下载进度
         */
        void onDownloadProgress(int progress);

        void onEntityProgress(VsCacheEntity item, int progress);

        /**
         * 下载停止的原因
         * 1: 存储空间不足
         * 2: 下载异常
         */
        void onDownloadStopped(int type);

        void onError(String desc);

        /**
         * Receives reportStatus's value: 1, 2 or 3, where a higher value means an unfinished video
         * is due sooner.
         */
        void onStatusChanged(int status);
    }
}
