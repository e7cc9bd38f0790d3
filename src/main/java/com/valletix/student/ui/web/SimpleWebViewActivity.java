/*
 * Hosts a web page fragment and carries out, in native code, the commands that page sends. The
 * listener built by initCommonListener receives each command and routes it to native features:
 * microphone recording, audio playback through the inherited player helper, background music and
 * sound effects, image picking and upload, works upload, speech scoring, and navigation to other
 * screens through ARouter. Results go back to the page in one of two ways: as a JSON string
 * returned at once, or later through the AbsFragment that sent the command. Several fields are
 * shared between a request and its later callback, such as imgUploadHelper, uploadDisposable,
 * audioFragment, currentUrl, workId and uploading. onCreate sets up the sound pools and a local
 * broadcast receiver, and onDestroy releases them. Methods annotated with Subscribe receive
 * EventBus events on the main thread.
 */
package com.valletix.student.ui.web;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.nekocode.rxlifecycle.RxLifecycle;

import com.baidu.location.BDLocation;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.LocationClient;
import com.valbedor.mobilepayment.global.ResultInfo;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valletix.student.R;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.commonlib.audioplay.AudioPlayReceiver;
import com.jalrorix.commonlib.audioplay.AudioPlayUtils;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.commonlib.event.CloseViewEvent;
import com.jalrorix.commonlib.event.EvalEvent;
import com.jalrorix.commonlib.event.MedalEvent;
import com.jalrorix.commonlib.event.OssEvent;
import com.jalrorix.commonlib.event.RefreshEvent;
import com.jalrorix.commonlib.fragment.AbsFragment;
import com.jalrorix.commonlib.fragment.AbsWebViewFragment;
import com.jalrorix.commonlib.fragment.CommonListener;
import com.jalrorix.commonlib.fragment.SimpleCommonListener;
import com.jalrorix.commonlib.listener.VideoChooseListener;
import com.jalrorix.commonlib.lockscreen.AudioPlayEvent;
import com.jalrorix.commonlib.model.BaseNetResult;
import com.jalrorix.commonlib.model.Cmd;
import com.jalrorix.commonlib.model.EvalResult;
import com.jalrorix.commonlib.model.OssToken;
import com.jalrorix.hfx.bean.UploadInfo;
import com.jalrorix.hfx.bean.VideoInfo;
import com.jalrorix.hfx.ui.CutVideoActivity;
import com.jalrorix.hfx.ui.EvalActivity;
import com.jalrorix.hfx.ui.MyWorkActivity;
import com.jalrorix.hfx.ui.ReadBookActivity;
import com.jalrorix.hfx.ui.ReadBookEvalActivity;
import com.jalrorix.hfx.ui.RecordActivity;
import com.jalrorix.hfx.ui.StoryRecordActivity;
import com.jalrorix.hfx.utils.HFXWorksUtil;
import com.jalrorix.hfx.utils.HfxFileUtil;
import com.jalrorix.hfx.utils.HfxPreferenceUtil;
import com.jalrorix.hfx.utils.HfxUtil;
import com.jalrorix.imageselector.ImageSelectorActivity;
import com.jalrorix.tools.MediaPlayerPool;
import com.jalrorix.tools.OssUploadUtil;
import com.jalrorix.tools.PermissionUtil;
import com.jalrorix.tools.RePluginUtil;
import com.jalrorix.tools.UploadLogUtil;
import com.jalrorix.tools.WebViewUtil;
import com.jalrorix.util.FileUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.NetworkUtil;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.GetMedalActivity;
import com.jalrorix.wangxiao.detect.DetectionActivity;
import com.umeng.analytics.MobclickAgent;
import com.uraroji.garage.android.lame.SimpleLame;

import com.alibaba.android.arouter.launcher.ARouter;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.MultipartBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base activity for web screens. Calls that are made without qualification and are not
 * defined in this class, such as getExoUtil, toast, login, showDeterminateProgress, startMp3 and
 * initEngineNoUI, resolve to the AbsFunctionActivity superclass.
 */
public abstract class SimpleWebViewActivity extends AbsFunctionActivity {

    /**
     * Video metadata for the current free-video upload, loaded by uploadVideoWork. Before it is
     * reloaded, its videoId is compared with the requested work id. A mismatch discards the
     * remembered persistentId, so a server id from one video is never registered against another.
     */
    protected VideoInfo videoInfo;

    public AbsWebViewFragment getWebFragment() {
        return webFragment;
    }

    /**
     * Besides storing the fragment, installs a close listener so the page can finish this
     * activity. The argument is dereferenced straight away, so it must not be null.
     */
    public void setWebFragment(AbsWebViewFragment webFragment) {
        this.webFragment = webFragment;
        webFragment.setCloseViewListener(new AbsFragment.CloseViewListener() {
            @Override
            public void closeSelf() {
                finish();
            }
        });
    }

    private boolean hasUploadResult = false;
    private boolean hasLocation = false, hasAudioFocus = false;
    /**
     * Last play state published to the playback notification. It is written in playStateChange
     * only while a named audio and its receiver exist, and it is read back when the notification
     * asks for a full refresh.
     */
    private boolean playing;
    private boolean autoWake = true;
    private SoundPool soundPool;
    /**
     * Maps the sound ids used by the page to SoundPool sample ids. SparseIntArray.get returns 0
     * for a key that was never put.
     */
    private SparseIntArray soundIds = new SparseIntArray();
    /**
     * Mode passed with the most recent playAudio call. playUpdate sends position updates to the
     * page only when it is "clickread" or "wordread".
     */
    private String currentPlayType;
    /**
     * Starts as NORMAL. playStateChange compares it with CONTINUE to decide whether to ask the
     * page for the next item when a track ends.
     */
    private Mode playMode = Mode.NORMAL;

    /**
     * The Handler is created during activity construction, which happens on the main thread, so
     * onRecordFinished runs on the UI thread. Message 1 is the auto-stop timer queued by
     * startRecording. onRecordFinished removes any pending message 1, so a manual stop cancels the
     * timer.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // 停止录音
                onRecordFinished();
            }
        }
    };
    /**
     * The helper for the current image request. Each of chooseImage, uploadImageWithOss and
     * pickImages replaces it, and onActivityResult and subscribeUpload act on whichever helper is
     * current. A new request made before the previous result arrives therefore takes over its
     * callbacks.
     */
    private ImgUploadHelper imgUploadHelper;
    /**
     * The work id split on underscores, set in startUploadWorks. uploadVideoByPersistentId reads
     * elements 1 and 2, so a video work id needs at least three parts. For example,
     * "abc_freevideo_123" becomes the bookid "freevideo_123".
     */
    private String[] workIdParts;
    /**
     * Blocks a second works upload while one is running. It is set in startUploadWorks and
     * uploadWorkToOss, and it is cleared on every success, error, cancel and unsupported-type path
     * seen here.
     */
    private boolean uploading;
    private AbsWebViewFragment webFragment;
    private AbsFragment audioFragment;
    private View controlBar;
    private TextView currentTimeView, totalTimeView;
    private SeekBar progressBar;
    private AudioPlayReceiver audioReceiver;
    private AbsFragment logFragment, worksFragment;
    /**
     * Holds the subscription for whichever upload ran last, image or works. cancelUpload and the
     * works progress dialog's cancel button dispose it.
     */
    private Disposable uploadDisposable;
    private String currentTimeText, totalTimeText;
    private AudioPlayEvent playEvent;
    /**
     * True while the user drags the seek bar. While it is set, playUpdate leaves the thumb alone
     * so the drag position is not overwritten.
     */
    private boolean seeking;
    private long lastSeekTime;
    /**
     * Time of the last accepted image-upload command. onUploadImage ignores any repeat that
     * arrives within 1000 ms of it.
     */
    private long lastUploadClickTime;
    private Disposable recordDisposable;
    private Disposable pollDisposable;
    private String workParameters;
    private String workType;
    private File storyAudioFile;
    private File coverFile;
    private Map<String, AsyncTask> downloadTasks = new HashMap<>();
    private Map<String, Integer> taskStates = new HashMap<>();

    /**
     * Seek bar progress uses a 0–1000 scale, the same per-mille value that playUpdate writes. On
     * release, the position is the duration times the progress divided by 1000, in long
     * arithmetic. For example, 240000 ms at progress 250 seeks to 60000 ms. A release within 500
     * ms of the last accepted seek is ignored, although seeking is still reset.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            seeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seeking = false;
            long now = SystemClock.elapsedRealtime();
            // 500ms内不重复seek
            if (now - lastSeekTime > 500) {
                lastSeekTime = now;
                long position = getExoUtil().getPlayer().getDuration() * seekBar.getProgress() / 1000;
                getExoUtil().seekTo(position);
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }
    };

    private View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Builds the bridge from page commands to native actions. Some callbacks return a JSON string
     * at once, such as onStartRecord, onQueryCsMsg, onGetGroupUnread and getSystemInfo. Others
     * keep the passed fragment and answer later through it.
     */
    @Override
    protected CommonListener initCommonListener() {
        return new SimpleCommonListener() {

            @Override
            public void onCommitWork() {
                MyWorkActivity.start(SimpleWebViewActivity.this, 1);
            }

            // Keeps the sender so notifyWorksUploadResult can report back to it. Scoring
            // (evaluation) is requested only when the command names an oral engine.
            @Override
            public void onWorksUpload(AbsFragment fragment, Cmd cmd) {
                worksFragment = fragment;
                uploadWorks(cmd.id, cmd.type, cmd.parameters, !TextUtils.isEmpty(cmd.oral_engine));
            }

            // Each of the three vocab type strings maps to a level route. The second adds the jyw
            // flag, and the third uses the level-line route instead of the level card. Any other
            // type does nothing.
            @Override
            public void onOpenVocab(String type, String vocabId, String url) {
                if ("天天背单词".equals(type)) {
                    ARouter.getInstance().build("/jalrorixGame/openLevelCard")
                            .withString("vocab_id", vocabId)
                            .withString("url", url)
                            .navigation();
                } else if ("记语文".equals(type)) {
                    ARouter.getInstance().build("/jalrorixGame/openLevelCard")
                            .withString("vocab_id", vocabId)
                            .withBoolean("jyw", true)
                            .withString("url", url)
                            .navigation();
                } else if ("口算大闯关".equals(type)) {
                    ARouter.getInstance().build("/jalrorixGame/openLevelLine")
                            .withString("vocab_id", vocabId)
                            .withString("url", url)
                            .navigation();
                }
            }

            // Same three types as above, all sent to the PK room route. They are told apart by
            // game_type values 0, 2 and 1, in that order.
            @Override
            public void onOpenPk(String type, String vocabId, String url) {
                if ("天天背单词".equals(type)) {
                    ARouter.getInstance().build("/jalrorixGame/openPkRoom")
                            .withString("vocab_id", vocabId)
                            .withInt("game_type", 0)
                            .withString("url", url)
                            .navigation();
                } else if ("记语文".equals(type)) {
                    ARouter.getInstance().build("/jalrorixGame/openPkRoom")
                            .withString("vocab_id", vocabId)
                            .withInt("game_type", 2)
                            .withString("url", url)
                            .navigation();
                } else if ("口算大闯关".equals(type)) {
                    ARouter.getInstance().build("/jalrorixGame/openPkRoom")
                            .withString("vocab_id", vocabId)
                            .withString("url", url)
                            .withInt("game_type", 1)
                            .navigation();
                }
            }

            // Opens the game route in mode 2 for all three types. The second type adds the jyw
            // flag and the third adds sscg. An unknown type is ignored.
            @Override
            public void onCheckVocab(String type, String url, String checkUrl) {
                if ("天天背单词".equals(type)) {
                    ARouter.getInstance().build("/jalrorixGame/openGame")
                            .withInt("mode", 2)
                            .withString("url", url)
                            .withString("checkUrl", checkUrl)
                            .navigation();
                } else if ("记语文".equals(type)) {
                    ARouter.getInstance().build("/jalrorixGame/openGame")
                            .withInt("mode", 2)
                            .withString("url", url)
                            .withBoolean("jyw", true)
                            .withString("checkUrl", checkUrl)
                            .navigation();
                } else if ("口算大闯关".equals(type)) {
                    ARouter.getInstance().build("/jalrorixGame/openGame")
                            .withInt("mode", 2)
                            .withString("url", url)
                            .withBoolean("sscg", true)
                            .withString("checkUrl", checkUrl)
                            .navigation();
                }
            }

            @Override
            public void onBackControl() {
                if (!isFinishing()) {
                    finish();
                }
            }

            // Returns a JSON reply at once, for example {"errorcode":0,"errormsg":""}. If the
            // record permission is missing, it requests the permission but replies with errorcode
            // 1 without waiting for the grant, so the page has to ask again. If the microphone
            // probe reports no data or throws, the recorder is released, a dialog is shown, and
            // errorcode 1 is returned.
            @Override
            public String onStartRecord(AbsFragment fragment, Cmd cmd) {
                recordFragment = fragment;
                initAudioUtil(null);
                Map<String, Object> map = new HashMap<>();
                Gson gson = new Gson();
                int retcode = 0;
                if (!PermissionUtil.checkPermission(SimpleWebViewActivity.this, Manifest.permission.RECORD_AUDIO)) {
                    // 没有录音权限
                    retcode = 1;
                    String str = "请检查是否已开启了录音权限以及录音机是否被占用";
                    PermissionUtil.requestPermission(SimpleWebViewActivity.this, new PermissionUtil.GrantedCallback() {
                        @Override
                        public void action() {
                        }
                    }, Manifest.permission.RECORD_AUDIO);
                    map.put("errorcode", retcode);
                    map.put("errormsg", str);
                    return gson.toJson(map);
                }
                try {
                    int audioSize = testAudio();
                    if (audioSize <= 0) {
                        map.put("errorcode", 1);
                        map.put("errormsg", "");
                        releaseRecorder();
                        showErrorDialog("请检查是否已开启了录音权限以及录音机是否被占用", false);
                        return gson.toJson(map);
                    }
                } catch (Exception e) {
                    map.put("errorcode", 1);
                    map.put("errormsg", "");
                    releaseRecorder();
                    showErrorDialog("请检查是否已开启了录音权限以及录音机是否被占用", false);
                    return gson.toJson(map);
                }
                // activityId must be set before createRecordFile, because the file name is built
                // from it. onRecordFinished echoes the same id back to the page.
                activityId = cmd.activityid;
                File recordFile = createRecordFile();
                if (recordFile != null) {
                    try {
                        // maxduration is in seconds. startRecording schedules the automatic stop
                        // from it.
                        startRecording(recordFile, cmd.maxduration);
                        map.put("errorcode", retcode);
                        map.put("errormsg", "");
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        map.put("errorcode", 1);
                        map.put("errormsg", e.getMessage());
                    }
                } else {
                    map.put("errorcode", 1);
                    map.put("errormsg", "无法创建录音文件");
                }
                return gson.toJson(map);
            }

            @Override
            public void onEndRecord() {
                onRecordFinished();
            }

            @Override
            public void onPlayBgMusic(Cmd cmd) {
                startBgMusic(cmd);
            }

            @Override
            public void onControlBgMusic(Cmd cmd) {
                controlBgMusic(cmd);
            }

            @Override
            public void onPlaySound(Cmd cmd) {
                playSoundEffect(cmd);
            }

            @Override
            public void onMsgError(Exception e) {
                Logger.e(e, "消息错误");
            }

            @Override
            public String getSystemInfo() {
                return Utils.getSystemMessage(SimpleWebViewActivity.this);
            }

            @Override
            public void onAppAction(Cmd cmd) {
                handleAppAction(cmd);
            }

            @Override
            public String getBooks() {
                return getBookList();
            }

            @Override
            public void onOpenUrl(String url) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }

            // The mp4 and title fields are read without a has() check, so they must be present.
            // The optional fields default to: duration 0, auto_play false, seektime 0, size 0,
            // hearts_got -1, and null for notify_url and interrupt. duration is truncated to whole
            // seconds, so 12.9 becomes 12. The callback forwards its results to postVideoPlay in a
            // different argument order: interruptResult second, coins third.
            @Override
            public void onVideoPlay(final AbsFragment fragment, JsonObject jsonObject) {
                String mp4 = jsonObject.get("mp4").getAsString();
                String title = jsonObject.get("title").getAsString();
                float duration = jsonObject.has("duration") ? jsonObject.get("duration").getAsFloat() : 0;
                boolean autoPlay = jsonObject.has("auto_play") && jsonObject.get("auto_play").getAsBoolean();
                int seekTime = jsonObject.has("seektime") ? jsonObject.get("seektime").getAsInt() : 0;
                int size = jsonObject.has("size") ? jsonObject.get("size").getAsInt() : 0;
                int heartsGot = jsonObject.has("hearts_got") ? jsonObject.get("hearts_got").getAsInt() : -1;
                String notifyUrl = jsonObject.has("notify_url") ? jsonObject.get("notify_url").getAsString() : null;
                String interruptData = jsonObject.has("interrupt") ? jsonObject.get("interrupt").getAsJsonObject().toString() : null;
                SimpleWebViewActivity.this.onVideoPlay(mp4, title, autoPlay, seekTime, (int) duration, size, heartsGot, notifyUrl, interruptData, new VideoPlayCallback() {
                    @Override
                    public void onPlayResult(String eventType, String coins, boolean notify, String interruptResult) {
                        fragment.postVideoPlay(eventType, interruptResult, coins, notify);
                    }
                });
            }

            @Override
            public void onOpenScanner(final AbsFragment fragment) {
                onStartScanner(new ScannerCallback() {
                    @Override
                    public void onScannerResult(String query, String content) {
                        fragment.onScanResult(query, content);
                    }
                });
            }

            @Override
            public void onPhotoView(Cmd cmd) {
                openPhotoView(cmd);
            }

            @Override
            public void onStartUpload(Cmd cmd) {
                uploadImages(cmd.images, cmd.url);
            }

            // Repeats within one second are dropped. An OSS token takes precedence over a plain
            // upload URL, and a command with neither does nothing. In the OSS branch the page
            // receives two strings. With domain D, key a/b.jpg, size 640x480 and lastModified 99,
            // the URL is "D/a/b.jpg?640x480" and the name is "/a/b.jpg?640x480@99".
            @Override
            public void onUploadImage(final AbsFragment fragment, Cmd cmd) {
                if (System.currentTimeMillis() - lastUploadClickTime < 1000) {
                    return;
                }
                lastUploadClickTime = System.currentTimeMillis();
                if (cmd.oss_token != null) {
                    uploadImageWithOss(cmd.obj_id, cmd.site, cmd.max_upload, cmd.width, cmd.height, cmd.oss_token, new ImgUploadHelper.UploadResultCallback() {

                        @Override
                        public void onUploaded(String objId, String objectKey, String domain, String base64, String mediaType, String size, String extension, String digest, int width, int height, long lastModified) {
                            fragment.onFileUploadByHttp(objId, domain + "/" + objectKey + "?" + width + "x" + height, objectKey, base64, "/" + objectKey + "?" + width + "x" + height + "@" + lastModified, mediaType, size, extension, digest);
                        }
                    });
                } else if (!TextUtils.isEmpty(cmd.url)) {
                    chooseImage(cmd.obj_id, cmd.max_upload, cmd.width, cmd.height, cmd.url, new ImgUploadHelper.SaveCallback() {
                        @Override
                        public void onSubmitted(String objId, String webUrl, String base64, String imgName, String mediaType, String size, String extension, String digest) {
                            fragment.onFileUploadByHttp(objId, webUrl, "", base64, imgName, mediaType, size, extension, digest);
                        }
                    });
                }
            }

            // Images are only picked and prepared here, not uploaded. onItemReady hands each
            // prepared item to the fragment.
            @Override
            public void onChooseImage(final AbsFragment fragment, Cmd cmd) {
                pickImages(cmd.obj_id, cmd.max_upload, cmd.width, cmd.height, cmd.mode, new ImgUploadHelper.UploadCallback() {
                    @Override
                    public void onItemReady(String objId, String path, String base64, String imgName, String mediaType, String size, String extension, String digest) {
                        fragment.onImageChoosed(objId, path,  base64, imgName, mediaType, size, extension, digest);
                    }
                });
            }

            @Override
            public void onPlayOperate(Cmd cmd) {
                controlPlayer(cmd.playstatus, cmd.mode);
            }

            // An empty URL is ignored. The AudioPlayReceiver is registered at most once, and only
            // when the fragment reports an audio name. RECEIVER_NOT_EXPORTED keeps broadcasts from
            // other apps out of it. When the receiver exists, the notification is built showing
            // the playing state and the lock-screen listeners receive the audio name.
            @Override
            public void onPlayAudio(AbsFragment fragment, Cmd cmd) {
                if (TextUtils.isEmpty(cmd.url)) {
                    return;
                }
                playAudio(fragment, cmd.url, cmd.index, cmd.begintime, cmd.endtime, cmd.mode, cmd.itemid, cmd.changetime);
                if (audioFragment != null && !TextUtils.isEmpty(cmd.tipname)) {
                    audioFragment.setSubPageTitle(cmd.tipname);
                }
                if (audioReceiver == null && audioFragment != null && !TextUtils.isEmpty(audioFragment.getAudioName())) {
                    audioReceiver = new AudioPlayReceiver();
                    registerReceiver(audioReceiver, new IntentFilter(AudioPlayReceiver.ACTION), RECEIVER_NOT_EXPORTED);
                }
                if (audioFragment != null && !TextUtils.isEmpty(audioFragment.getAudioName()) && audioReceiver != null) {
                    AudioPlayEvent audioEvent = new AudioPlayEvent(10, 1002);
                    audioEvent.audioName = audioFragment.getAudioName();
                    EventBus.getDefault().post(audioEvent);
                    AudioPlayUtils.initNotificationAudioPlay(SimpleWebViewActivity.this, true, hasPrevious, hasNext, coverBitmap, audioFragment.getAudioName());
                }
            }


            @Override
            public void onShowNotification(Cmd cmd) {
                showNotification(cmd);
            }

            @Override
            public void onCancelNotification(Cmd cmd) {
                cancelNotification(cmd.msgid);
            }

            @Override
            public void onDownload(AbsFragment fragment, Cmd cmd) {
                download(fragment, cmd.url, cmd.recache);
            }

            // The content is stored before the engine starts so that result and cancel events can
            // attach it. startAudioScore reads engineContent when those events fire, not when it
            // was called.
            @Override
            public void onAudioScoreInit(final AbsFragment fragment, final Cmd cmd) {
                engineContent = cmd.content;
                startAudioScore(fragment, cmd);
            }

            // Nothing happens until the record permission is granted. Inside the grant callback, a
            // null evalType keeps the engine's current type. The shared player is paused before
            // the engine starts, and engineContent is read at grant time, so a later call can
            // change what is scored.
            @Override
            public void onStartAudioScore(final String content, final String evalType) {
                engineContent = content;
                PermissionUtil.requestPermission(SimpleWebViewActivity.this, new PermissionUtil.GrantedCallback() {
                    @Override
                    public void action() {
                        if (evalType != null) {
                            setEvalType(evalType);
                        }
                        getExoUtil().setPlayWhenReady(false);
                        startEngine(engineContent);
                    }
                }, Manifest.permission.RECORD_AUDIO);
            }

            @Override
            public void onStopAudioScore() {
                stopEngine();
            }

            @Override
            public void onCancelAudioScore() {
                cancelEngine();
            }

            @Override
            public void onAudioScoreUpload(AbsFragment fragment, Cmd cmd) {
                uploadAudioToOss(fragment, cmd.localpath, cmd.activityid, cmd.parmers);
            }

            // When offline, one of three messages is picked at random. nextInt(3) yields 0 to 2,
            // which matches the length of the array.
            @Override
            public void onOpenChineseTest(Cmd cmd) {
                if (NetworkUtil.isNetworkAvailable(SimpleWebViewActivity.this)) {
                    openChineseTestPage(cmd.coreType, cmd.enginetype, cmd.book_id, cmd.match_id, cmd.title, cmd.index, cmd.score_type, cmd.pages);
                } else {
                    Random random = new Random();
                    String[] messages = {
                            "盒子发现您网络不见啦，快去找找！",
                            "您的网络已中断/ 网络已断开，请重新连接",
                            "网络有点差哦，建议换个网络环境试一下"
                    };
                    int i = random.nextInt(3);
                    toast(messages[i]);
                }
            }

            @Override
            public void onOpenAudioScore(Cmd cmd) {
                if (NetworkUtil.isNetworkAvailable(SimpleWebViewActivity.this)) {
                    openAudioScorePage(cmd.url, cmd.type, cmd.enginetype, cmd.book_id, cmd.page_no, cmd.extra, cmd.pages, cmd.index, cmd.score_type);
                } else {
                    Random random = new Random();
                    String[] messages = {
                            "盒子发现您网络不见啦，快去找找！",
                            "您的网络已中断/ 网络已断开，请重新连接",
                            "网络有点差哦，建议换个网络环境试一下"
                    };
                    int i = random.nextInt(3);
                    toast(messages[i]);
                }
            }

            // Unread counts come from preferences for the logged-in user, for example
            // {"command":"query_csmsg","unread":2,"im_unread":0}. HashMap does not fix the key
            // order in the output.
            @Override
            public String onQueryCsMsg() {
                HashMap<String, Object> map = new HashMap<>();
                int kefuNumber = PreferenceUtil.getUnreadKefuMsg(SimpleWebViewActivity.this, Utils.getLoginUserId(SimpleWebViewActivity.this));
                int imNumber = PreferenceUtil.getUnreadImMsg(SimpleWebViewActivity.this, Utils.getLoginUserId(SimpleWebViewActivity.this));
                map.put("command", "query_csmsg");
                map.put("unread", kefuNumber);
                map.put("im_unread", imNumber);
                return new Gson().toJson(map);
            }

            @Override
            public String onGetGroupUnread(String groupId) {
                HashMap<String, Object> map = new HashMap<>();
                int imNumber = PreferenceUtil.getUnreadImGroupMsg(SimpleWebViewActivity.this, groupId, Utils.getLoginUserId(SimpleWebViewActivity.this));
                map.put("command", "get_grp_unread");
                map.put("group_id", groupId);
                map.put("unread", imNumber);
                return new Gson().toJson(map);
            }

            // planId defaults to an empty string when absent. The two titles and isFrontCamera are
            // read only after the camera permission is granted, and they must be present at that
            // point. planId is passed under the route key "plantId".
            @Override
            public void onCheckFace(final JsonObject jsonObject) {
                final String planId;
                if (jsonObject.get("planId") != null) {
                    planId = jsonObject.get("planId").getAsString();
                } else {
                    planId = "";
                }
                PermissionUtil.requestPermission(SimpleWebViewActivity.this, new PermissionUtil.GrantedCallback() {
                    @Override
                    public void action() {
                        String recognitionFailTitle = jsonObject.get("recognitionFailTitle").getAsString();
                        String recognitionSuccessTitle = jsonObject.get("recognitionSuccessTitle").getAsString();
                        boolean isFrontCamera = jsonObject.get("isFrontCamera").getAsBoolean();

                        ARouter.getInstance().build("/jalrorix/face_check")
                                .withString("plantId", planId)
                                .withString("recognitionFailTitle", recognitionFailTitle)
                                .withString("recognitionSuccessTitle", recognitionSuccessTitle)
                                .withBoolean("isFrontCamera", isFrontCamera)
                                .navigation();
                    }
                }, Manifest.permission.CAMERA);
            }

            @Override
            public void onReviewClass(JsonObject jsonObject) {
                ARouter.getInstance().build("/jalrorixWangXiao/reviewClass").withString("data", jsonObject.toString()).navigation();
            }

            @Override
            public void onVerifyExercise(JsonObject jsonObject) {
                String exerciseInfoUrl = jsonObject.get("exercise_info_url").getAsString();
                ARouter.getInstance().build("/jalrorixWangXiao/verifyExercise").withString("exercise_info_url", exerciseInfoUrl).navigation();
            }

            @Override
            public void onExerciseReview(JsonObject jsonObject) {
                String exercisesReviewUrl = jsonObject.get("exercises_review").getAsString();
                ARouter.getInstance().build("/jalrorixWangXiao/exerciseReview").withString("exercises_review_url", exercisesReviewUrl).navigation();
            }

            // start_at, ws_url, im_group_id and http_urls are required. im_banned defaults to
            // false and race_url to null. forceFullscreen is always false. http_urls is forwarded
            // as its serialized JSON text.
            @Override
            public void onEnterClass(JsonObject jsonObject) {
                boolean imBanned = jsonObject.get("im_banned") == null ? false : jsonObject.get("im_banned").getAsBoolean();
                String startAt = jsonObject.get("start_at").getAsString();
                String wsUrl = jsonObject.get("ws_url").getAsString();
                String raceUrl = jsonObject.has("race_url") ? jsonObject.get("race_url").getAsString() : null;
                String groupId = jsonObject.get("im_group_id").getAsString();
                JsonObject httpUrls = jsonObject.get("http_urls").getAsJsonObject();
                boolean forceFullscreen = false;
                ARouter.getInstance().build("/jalrorixWangXiao/openClass")
                        .withString("start_at", startAt)
                        .withBoolean("im_banned", imBanned)
                        .withBoolean("forceFullscreen", forceFullscreen)
                        .withString("ws_url", wsUrl)
                        .withString("race_url", raceUrl)
                        .withString("im_group_id", groupId)
                        .withString("http_urls", httpUrls.toString())
                        .navigation();
            }

            @Override
            public void onDetectDevice() {
                Intent intent = new Intent(SimpleWebViewActivity.this, DetectionActivity.class);
                startActivity(intent);
            }

            // Only remembers the fragment and starts the log upload. The result arrives later
            // through handleLogEvent.
            @Override
            public void onUploadLog(AbsFragment fragment) {
                logFragment = fragment;
                UploadLogUtil.uploadLog(SimpleWebViewActivity.this, true, true);
            }

            @Override
            public void openSettingView() {
                WebViewUtil.openSettings();
            }

            @Override
            public void onModifyWork(Cmd cmd) {
                modifyWork(cmd);
            }

            @Override
            public void onDownloadApp(Cmd cmd) {
                downloadApp(cmd);
            }

            @Override
            public boolean hasDefaultMenu(String s) {
                return false;
            }

            @Override
            public void onOpenPackage(AbsFragment fragment, Cmd cmd) {
                openPackage(fragment, cmd.downloadurl, cmd.packageName);
            }

            @Override
            public void onPausePackage(AbsFragment fragment, Cmd cmd) {
                pausePackage(cmd.packageName);
            }

            @Override
            public void onSetTabRead(JsonObject data) {
                setTabRead(data);
            }

            // Checks "tabs" first, then "native", then "url", and data with none of these does
            // nothing. A tabs object without items does nothing. Each tab without a url gets an
            // empty string, and with needgrade set each URL is passed through resolveUrl. The
            // single-view brightness value is read from the key spelled "lighteness".
            @Override
            public void onOpenView(JsonObject data, String pageKey, String packageName) {
                boolean needGrade;
                if (data.has("tabs")) {
                    needGrade = data.has("needgrade") && data.get("needgrade").getAsBoolean();
                    boolean needCapture = data.has("needcapture") && data.get("needcapture").getAsBoolean();
                    JsonObject jsonObject = data.get("tabs").getAsJsonObject();
                    int selectIndex = jsonObject.has("selectindex") ? jsonObject.get("selectindex").getAsInt() : 0;
                    if (jsonObject.has("items")) {
                        JsonArray jsonArray = jsonObject.get("items").getAsJsonArray();
                        String[] urls = new String[jsonArray.size()];
                        String[] viewNames = new String[jsonArray.size()];
                        String[] titles = new String[jsonArray.size()];
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JsonObject obj = jsonArray.get(i).getAsJsonObject();
                            String url = obj.has("url") ? obj.get("url").getAsString() : "";
                            String title = obj.has("title") ? obj.get("title").getAsString() : null;
                            String viewName = obj.has("view_name") ? obj.get("view_name").getAsString() : null;
                            if (needGrade) {
                                url = resolveUrl(url);
                            }
                            urls[i] = url;
                            viewNames[i] = viewName;
                            titles[i] = title;
                        }
                        WebViewUtil.openTabsView(pageKey, packageName, urls, viewNames, titles, selectIndex, needCapture);
                    }
                } else if (data.has("native")) {
                    JsonObject obj = data.get("native").getAsJsonObject();
                    String classname = null;
                    String packName = null;
                    if (obj.has("classname")) {
                        classname = obj.get("classname").getAsString();
                    }
                    if (obj.has("packname")) {
                        packName = obj.get("packname").getAsString();
                    }
                    if (RePluginUtil.isPluginInstalled(packName)) {
                        RePluginUtil.startActivity(SimpleWebViewActivity.this, packName, classname);
                    } else {
                        onPluginMissing(packName, classname);
                    }
                } else if (data.has("url")) {
                    String url = data.get("url").getAsString();
                    needGrade = data.has("needgrade") && data.get("needgrade").getAsBoolean();
                    boolean needCapture = data.has("needcapture") && data.get("needcapture").getAsBoolean();
                    String template = data.has("template") ? data.get("template").getAsString() : null;
                    float ratio = data.has("template_ratio") ? data.get("template_ratio").getAsFloat() : 0;
                    String viewName = data.has("view_name") ? data.get("view_name").getAsString() : null;
                    int keeplight = data.has("keeplight") ? data.get("keeplight").getAsInt() : 0;
                    int lightness = data.has("lighteness") ? data.get("lighteness").getAsInt() : 0;
                    if (needGrade) {
                        url = resolveUrl(url);
                    }
                    WebViewUtil.openView(url, template, ratio, viewName, pageKey, packageName, keeplight, lightness, needCapture);
                }
            }
        };
    }


    /**
     * Uses request code 300, like uploadImageWithOss. The two differ only in the helper
     * constructor, which decides whether the upload later reports through saveCallback or
     * uploadResultCallback.
     */
    public void chooseImage(String objId, int maxUpload, int width, int height, String uploadUrl, ImgUploadHelper.SaveCallback callback) {
        imgUploadHelper = new ImgUploadHelper(this, objId, width, height, uploadUrl, callback);
        Intent intent = new Intent(this, ImageSelectorActivity.class);
        intent.putExtra("max_select_count", maxUpload);
        intent.putExtra("add_watermask", true);
        startActivityForResult(intent, 300);
    }

    public void uploadImageWithOss(String objId, String site, int maxUpload, int width, int height, OssToken ossToken, ImgUploadHelper.UploadResultCallback callback) {
        imgUploadHelper = new ImgUploadHelper(this, objId, site, width, height, ossToken, callback);
        Intent intent = new Intent(this, ImageSelectorActivity.class);
        intent.putExtra("max_select_count", maxUpload);
        intent.putExtra("add_watermask", true);
        startActivityForResult(intent, 300);
    }

    /**
     * Unlike chooseImage, the helper launches the selector itself. The chosen items are processed
     * locally and are not uploaded here.
     */
    private void pickImages(String objId, int maxUpload, int width, int height, String mode, ImgUploadHelper.UploadCallback callback) {
        imgUploadHelper = new ImgUploadHelper(this, objId, width, height, mode, callback);
        imgUploadHelper.openImageSelector(maxUpload);
    }

    //上传文件
    private void uploadImages(String[] images, String url) {
        if (imgUploadHelper != null) {
            List<ImageSelectorActivity.Result> list = new ArrayList<>();
            for (String path : images) {
                ImageSelectorActivity.Result res = new ImageSelectorActivity.Result();
                res.path = path;
                list.add(res);
            }
            showUploadProgress();
            Flowable<ImgUploadHelper.UploadEvent> uploadObservable = imgUploadHelper.uploadToUrl(url, list);
            subscribeUpload(uploadObservable);
        } else {
            toast("未获取到图片路径");
        }
    }

    /**
     * A second request during an upload is refused. The screen is kept on from this point on. Off
     * WiFi, the user must confirm first, and declining reports "uploadcancel", which also drops
     * the keep-screen-on flag unless the screen was opened with keep_light.
     */
    private void uploadWorks(final String workId, final String contentType, final String parameters, final boolean evaluation) {
        if (uploading) {
            toast("正在上传作品,请稍候");
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (!NetworkUtil.isWiFi(this)) {
            showDialog("提示", "您当前不是在WiFi环境下，将会使用移动网络流量，是否继续？", "确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startUploadWorks(workId, contentType, parameters, evaluation);
                }
            }, "取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyWorksUploadResult(false, "uploadcancel");
                }
            });
        } else {
            startUploadWorks(workId, contentType, parameters, evaluation);
        }
    }

    /**
     * Dispatches on content type. "freevideo" goes to the video flow. "audiobook", "englishbook"
     * and "lianhuanhua" are uploaded as "huiben_work". "freeaudio" records the story audio and
     * cover files for deletion after success and uploads as "audio_work". Any other type resets
     * the flag and shows a toast. The bookId parameter becomes the workId field.
     */
    private void startUploadWorks(String bookId, String contentType, String parameters, boolean evaluation) {
        uploading = true;
        workParameters = parameters;
        workType = contentType;
        workIdParts = bookId.split("_");
        if ("freevideo".equals(contentType)) {
            uploadVideoWork(bookId);
        } else if (!"audiobook".equals(contentType) && !"englishbook".equals(contentType) && !"lianhuanhua".equals(contentType)) {
            if ("freeaudio".equals(contentType)) {
                workId = bookId;
                storyAudioFile = HfxFileUtil.getStoryAudioFile(this, bookId);
                coverFile = HfxFileUtil.getCoverFile(this, bookId);
                uploadWork("audio_work", evaluation);
            } else {
                uploading = false;
                toast("不支持的作品类型");
            }
        } else {
            workId = bookId;
            uploadWork("huiben_work", evaluation);
        }
    }

    /**
     * The direct-upload flag comes from the info saved by saveWorkInfo. If no info was saved, the
     * zip upload is used.
     */
    private void uploadWork(String uploadType, boolean evaluation) {
        UploadInfo directUploadInfo = HfxUtil.getDirectUploadInfo(this, workId);
        uploadWorkToOss(directUploadInfo != null && directUploadInfo.direct_upload, uploadType, evaluation);
    }

    /**
     * Direct upload is refused for "huiben_work". Any earlier upload subscription is disposed
     * first. The dialog's cancel button disposes the new subscription and reports "cancel". A
     * direct upload sends the recording length saved under "story_record_time_" plus the work id,
     * defaulting to 0. Otherwise the work is zipped and then uploaded.
     */
    private void uploadWorkToOss(boolean directUpload, String uploadType, boolean evaluation) {
        if (directUpload && uploadType.equals("huiben_work")) {
            uploading = false;
            toast("不支持的上传方式");
            notifyWorksUploadResult(false, "uploadfail");
            return;
        }
        if (uploadDisposable != null && !uploadDisposable.isDisposed()) {
            uploadDisposable.dispose();
        }
        uploading = true;
        showDeterminateProgress("提交作品", "正在上传...", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (uploadDisposable != null && !uploadDisposable.isDisposed()) {
                    uploadDisposable.dispose();
                    uploadDisposable = null;
                }
                uploading = false;
                notifyWorksUploadResult(false, "cancel");
            }
        });
        if (directUpload) {
            uploadDisposable = HFXWorksUtil.startUploadAudioToOss(this, PreferenceUtil.getSharePref(this, "story_record_time_" + workId, 0),
                    workId, uploadType, null, workParameters, workType, workIdParts, null, null, null, new WorksUploadCallback(uploadType, directUpload));
        } else {
            uploadDisposable = HFXWorksUtil.startZipAndUploadToOss(this, workId, uploadType, null, workParameters, workType, workIdParts,
                    null, null, null, evaluation, new WorksUploadCallback(uploadType, directUpload));
        }
    }

    /**
     * The screen-on flag is cleared only when the activity was not started with keep_light.
     * worksFragment is dereferenced, so it must have been set by onWorksUpload.
     */
    private void notifyWorksUploadResult(boolean success, String result) {
        if (getIntent().getIntExtra("keep_light", 0) == 0) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        worksFragment.worksUploadResult(success, result);
    }

    /**
     * Runs in up to three stages. If a persistentId is left from an earlier attempt on the same
     * video, only the registration call is made. Otherwise an existing, non-empty transcoded file
     * is uploaded. Otherwise the original mp4 is transcoded into a temp file, renamed to the final
     * file, and then uploaded. A missing original deletes the whole work directory and shows an
     * error.
     */
    private void uploadVideoWork(String workId) {
        if (videoInfo == null || !workId.equals(videoInfo.videoId)) {
            persistentId = null;
        }
        videoInfo = HfxUtil.getVideoInfo(this, workId);
        if (videoInfo == null) {
            uploading = false;
            showErrorDialog("获取视频信息出错", true);
            return;
        }
        final File finalVideoFile = videoInfo.getUpLoadFile(this);
        final File tempVideoFile = videoInfo.getUpLoadTempFile(this);
        if (!TextUtils.isEmpty(persistentId)) {
            uploadVideoByPersistentId();
        } else if (finalVideoFile != null && finalVideoFile.exists() && finalVideoFile.length() > 0) {
            uploadVideoToQiNiu();
            tempVideoFile.delete();
        } else { // 视频压缩执行前判断原转码文件是否存在
            final File videoFile = videoInfo.getMp4File(this);
            if (videoFile == null || !videoFile.exists() || videoFile.length() <= 0) {
                uploading = false;
                FileUtil.deleteDir(HfxFileUtil.getUserWorkDir(this, workId));
                showErrorDialog("视频文件丢失", true);
                return;
            }
            showDeterminateProgress("请耐心等候", "初始化编解码器...");
            HFXWorksUtil.startVideoTransCode(videoInfo.videoWidth, videoInfo.videoHeight, videoFile.getAbsolutePath(),
                    tempVideoFile.getAbsolutePath(), new HFXWorksUtil.VideoTransCallback() {
                        @Override
                        public void onTranscodeProgress(int duration) {
                            if (videoInfo.duration <= duration) {
                                updateDeterminateProgress("转码中...(已处理" + duration / 1000 + "秒)", 0);
                                return;
                            }
                            int progress = (int) (duration * 100.0F / videoInfo.duration);
                            updateDeterminateProgress("转码中...（" + duration / 1000 + "秒/" + videoInfo.duration / 1000 + "秒）", progress);
                        }

                        @Override
                        public void onTranscodeFinished(boolean success) {
                            // The temp file becomes the final file only if transcoding succeeded
                            // and the rename worked. Otherwise the temp file is deleted and
                            // "trancodefail" is reported.
                            if (success && FileUtil.renameFile(tempVideoFile, finalVideoFile)) {
                                uploadVideoToQiNiu();
                            } else {
                                uploading = false;
                                notifyWorksUploadResult(false, "trancodefail");
                                tempVideoFile.delete();
                                hideDeterminateProgress();
                                showTipsDialog("很抱歉", "转码出现问题");
                            }
                        }
                    });
        }
    }

    /**
     * Registers the uploaded video with the server as a multipart form carrying the file size,
     * persistent id and work parameters. errcode 0 clears persistentId and deletes the local video
     * directory. errcode 1001 reports "needlogin", logs in and finishes the activity. Any other
     * result keeps persistentId, so a retry skips the file upload and only repeats this call.
     */
    private void uploadVideoByPersistentId() {
        File finalVideoFile = videoInfo.getUpLoadFile(this);
        long videoSize = finalVideoFile.length();
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("content_type", "freevideo");
        builder.addFormDataPart("bookid", workIdParts[1] + "_" + workIdParts[2]);
        builder.addFormDataPart("file_size", String.valueOf(videoSize));
        builder.addFormDataPart("persistent_id", persistentId);
        builder.addFormDataPart("parameters", workParameters);
        builder.setType(MultipartBody.FORM);
        MultipartBody multipartBody = builder.build();
        ApiHandler.getBaseApi(this).uploadWorkInfo(multipartBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSubscriber<BaseNetResult>() {
                    @Override
                    public void onError(Throwable e) {
                        uploading = false;
                        hideDeterminateProgress();
                        showTipsDialog("很抱歉", "作品提交失败,请重试");
                        notifyWorksUploadResult(false, "apifail");
                    }

                    @Override
                    public void onNext(BaseNetResult result) {
                        hideDeterminateProgress();
                        if (result != null && result.errcode == 0) {
                            uploading = false;
                            persistentId = null;
                            FileUtil.deleteDir(videoInfo.getVideoDir(getApplicationContext()));
                            notifyWorksUploadResult(true, "success");
                        } else if (result != null && result.errcode == 1001) {
                            uploading = false;
                            notifyWorksUploadResult(false, "needlogin");
                            login();
                            finish();
                        } else {
                            showTipsDialog("很抱歉", "作品提交失败,请重试");
                            uploading = false;
                            notifyWorksUploadResult(false, "apifail");
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Server-side id returned after the file upload. It is cleared on successful registration or
     * when a different video is uploaded.
     */
    private String persistentId;
    /**
     * The cover time saved for this video id is sent with the upload. The dialog's cancel button
     * goes to HFXWorksUtil.cancelUpload. Upload progress arrives as a fraction, so 0.456 gives a
     * bar value of 45. Success stores the returned id and then registers the work through
     * uploadVideoByPersistentId.
     */
    private void uploadVideoToQiNiu() {
        final File finalVideoFile = videoInfo.getUpLoadFile(this);
        String videoId = videoInfo.videoId;
        int videoCoverTime = HfxPreferenceUtil.getVideoCoverTime(this, videoId);
        if (finalVideoFile != null && finalVideoFile.exists() && finalVideoFile.length() > 0) {
            showDeterminateProgress("提交作品", "正在上传...", "取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HFXWorksUtil.cancelUpload(true);
                }
            });
            HFXWorksUtil.startUploadQiNiu(this, videoCoverTime, videoId, finalVideoFile, new HFXWorksUtil.UploadQiNiuCallback() {
                @Override
                public void onError(String msg) {
                    hideDeterminateProgress();
                    uploading = false;
                    notifyWorksUploadResult(false, "uploadfail");
                    toast(msg);
                }

                @Override
                public void onLoginError() {
                    login();
                    finish();
                }

                @Override
                public void onUploadProgress(double progress) {
                    updateDeterminateProgress("正在上传..." + Utils.formatFloatString((float) (progress * 100)) + "%", (int) (progress * 100));
                }

                @Override
                public void onSuccess(String persistentId) {
                    SimpleWebViewActivity.this.persistentId = persistentId;
                    if (videoInfo != null) {
                        uploadVideoByPersistentId();
                    }
                }
            });
        } else {
            showTipsDialog("转码失败", "请重试");
        }
    }

    /**
     * Bound to the activity lifecycle. Work runs on an io thread and results arrive on the main
     * thread. Event type 0 updates progress. Type -1 sends a cover result to the web fragment
     * under the helper's coverKey. Type -2 goes to the URL upload's saveCallback. Type -3 goes to
     * the OSS uploadResultCallback, with the helper's ossDir as the domain. An UploadException
     * with the message "need login" triggers login, and any other error shows a dialog.
     */
    private void subscribeUpload(Flowable<ImgUploadHelper.UploadEvent> observable) {
        uploadDisposable = observable.compose(RxLifecycle.bind(this).<ImgUploadHelper.UploadEvent>withFlowable()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ImgUploadHelper.UploadEvent>() {
                    @Override
                    public void accept(ImgUploadHelper.UploadEvent event) throws Exception {
                        if (event.type == 0) {
                            updateUploadProgress(event.index, event.uploadSize, event.current, event.total);
                        } else if (event.type == -1) {
                            if (imgUploadHelper != null && getWebFragment() != null) {
                                getWebFragment().onFileUploadByHttp(imgUploadHelper.coverKey, event.netResponse.web_url, "", null,
                                        event.netResponse.img_name, null, null, null, null);
                            }
                        } else if (event.type == -2) {
                            if (imgUploadHelper != null && imgUploadHelper.saveCallback != null) {
                                imgUploadHelper.saveCallback.onSubmitted(event.objId, event.netResponse.web_url,
                                        event.base64Data, event.netResponse.img_name, event.result.mediaType,
                                        event.result.size, event.result.extension, event.result.digest);
                            }
                        } else if (event.type == -3) {
                            if (imgUploadHelper != null && imgUploadHelper.uploadResultCallback != null) {
                                imgUploadHelper.uploadResultCallback.onUploaded(event.objId, event.objectKey,
                                        imgUploadHelper.ossDir, event.base64Data, event.result.mediaType,
                                        event.result.size, event.result.extension, event.result.digest,
                                        event.result.width, event.result.height, event.result.lastModified);
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        hideUploadProgress();
                        if (throwable instanceof ImgUploadHelper.UploadException) {
                            ImgUploadHelper.UploadException exception = (ImgUploadHelper.UploadException) throwable;
                            if (exception.getMessage().equals("need login")) {
                                toast("请先登录");
                                login();
                            } else {
                                showErrorDialog("上传失败：" + exception.getMessage(), false);
                            }
                        } else {
                            showErrorDialog("上传失败", false);
                        }
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        hideUploadProgress();
                    }
                });
    }

    /**
     * Disposes whichever upload subscription was stored last, which may be an image upload or a
     * works upload.
     */
    private void cancelUpload() {
        if (uploadDisposable != null && !uploadDisposable.isDisposed()) {
            uploadDisposable.dispose();
        }
    }

    private void showUploadProgress() {
        showDeterminateProgress("正在上传", "", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelUpload();
            }
        });
    }

    /**
     * A total of 0 gives 0%, and values outside 0–100 are skipped. For example, index 1 of 3 with
     * 512000 of 1024000 bytes shows item 2 of 3 at 50%.
     */
    private void updateUploadProgress(int index, int uploadSize, long current, long total) {
        int progress = 0;
        if (total != 0) {
            progress = (int) (current * 100 / total);
        }
        if (progress < 0 || progress > 100) {
            return;
        }
        updateDeterminateProgress("第" + (index + 1) + "张/共" + uploadSize + "张（" + Utils.formatLengthString(current) + "/"
                + Utils.formatLengthString(total) + "）", progress);
    }

    private void hideUploadProgress() {
        hideDeterminateProgress();
    }
    //活动结果返回
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 300:
                if (resultCode == RESULT_OK) {
                    List<ImageSelectorActivity.Result> list = data.getParcelableArrayListExtra("result_list");
                    if (list != null && !list.isEmpty() && NetworkUtil.isNetworkAvailable(this) && imgUploadHelper != null) {
                        showUploadProgress();
                        Flowable<ImgUploadHelper.UploadEvent> uploadObservable = imgUploadHelper.uploadImages(list);
                        subscribeUpload(uploadObservable);
                    }
                }
                break;
            case 400:
                if (resultCode == RESULT_OK) {
                    List<ImageSelectorActivity.Result> list = data.getParcelableArrayListExtra("result_list");
                    if (list != null && !list.isEmpty() && imgUploadHelper != null) {
                        imgUploadHelper.processImages(list);
                    }
                }
                break;
            case 700:
                if (resultCode == RESULT_OK && imgUploadHelper != null) {
                    String coverPath = imgUploadHelper.getCoverImagePath(data);
                    if (!TextUtils.isEmpty(coverPath)) {
                        List<ImageSelectorActivity.Result> list = new ArrayList<>();
                        ImageSelectorActivity.Result item = new ImageSelectorActivity.Result();
                        item.path = coverPath;
                        list.add(item);
                        imgUploadHelper.processImages(list);
                        return;
                    }
                } else if (resultCode != RESULT_CANCELED) {
                    toast("获取视频封面失败,请重新选择!");
                    return;
                }
                break;
            case 1000:
                if (resultCode == RESULT_OK) {
                    String content = data.getStringExtra("content");
                    if (!TextUtils.isEmpty(content)) {
                        imFragment.notifyReply(replyObject, content);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
    private AbsFragment imFragment;
    private JsonObject replyObject;
    /**
     * Ignored unless a log upload was started through onUploadLog. On success, the file_path of
     * each JSON object element is collected, and other elements are skipped, giving for example
     * {"command":"uploadlog","resultcode":true,"logs":[...]}. An empty error string sends nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleLogEvent(UploadLogUtil.LogEvent event) {
        if (logFragment == null) {
            return;
        }
        if (event.result != null) {
            List<String> list = new ArrayList<>();
            for (JsonElement element : event.result) {
                if (element instanceof JsonObject) {
                    JsonObject logObject = (JsonObject) element;
                    if (logObject.has("file_path")) {
                        list.add(logObject.get("file_path").getAsString());
                    }
                }
            }
            Map<String, Object> result = new HashMap<>();
            result.put("command", "uploadlog");
            result.put("resultcode", true);
            result.put("logs", list);
            logFragment.verifyResult(new Gson().toJson(result));
        } else if (!TextUtils.isEmpty(event.error)) {
            Map<String, Object> result = new HashMap<>();
            result.put("command", "uploadlog");
            result.put("resultcode", false);
            result.put("reason", event.error);
            logFragment.verifyResult(new Gson().toJson(result));
        }
    }

    /**
     * Acts only while a named audio is active. Operation 0 reports pause to the page, 1 reports
     * play, and 4 toggles playback. Operation 5 re-sends the full state: title and cover, the
     * playing flag, then 6 or 8 depending on hasPrevious and 7 or 9 depending on hasNext.
     * Operation 11 clears the notification.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void audioPlayEvent(AudioPlayEvent playEvent) {
        if (audioFragment == null || TextUtils.isEmpty(audioFragment.getAudioName())) {
            return;
        }
        switch (playEvent.getOperation()) {
            case 0:
                notifyPause();
                break;
            case 1:
                notifyPlay();
                break;
            case 4:
                playPause();
                break;
            case 5:
                AudioPlayEvent audioEvent = new AudioPlayEvent(10, 1002);
                audioEvent.bitmapCover = coverBitmap;
                audioEvent.audioName = audioFragment.getAudioName();
                EventBus.getDefault().post(audioEvent);

                AudioPlayEvent audioPlayEvent = new AudioPlayEvent(12, 1002);
                audioPlayEvent.isPlaying = playing;
                EventBus.getDefault().post(audioPlayEvent);

                if (!hasPrevious) {
                    EventBus.getDefault().post(new AudioPlayEvent(6, 1002));
                } else {
                    EventBus.getDefault().post(new AudioPlayEvent(8, 1002));
                }
                if (!hasNext) {
                    EventBus.getDefault().post(new AudioPlayEvent(7, 1002));
                } else {
                    EventBus.getDefault().post(new AudioPlayEvent(9, 1002));
                }
                break;
            case 11:
                AudioPlayUtils.clearNotification(this);
                break;
            default:
                break;
        }
    }

    /**
     * All four fields are read without checks and must be present in the message.
     */
    protected void openMedalPage(JsonObject webMsg) {
        Intent intent = new Intent(this, GetMedalActivity.class);
        intent.putExtra("user_name", webMsg.get("user_name").getAsString());
        intent.putExtra("user_headimg", webMsg.get("user_headimg").getAsString());
        intent.putExtra("medal_img", webMsg.get("medal_img").getAsString());
        intent.putExtra("url", webMsg.get("url").getAsString());
        startActivity(intent);
    }

    @Override
    public void handleLoginJson(String body) {
        JsonObject resultObj = new JsonParser().parse(body).getAsJsonObject();

    }
    /**
     * Refused on x86 devices and on devices without v7a support. Otherwise the page's JSON URL is
     * handed to the dubbing route.
     */
    protected void openVideoDub(Cmd cmd) {
        if (Utils.checkIsX86() || !Utils.checkSupportV7a()) {
            showErrorDialog("检测到您的设备过于陈旧，不支持本功能", false);
            return;
        }
        ARouter.getInstance().build("/hfx/dubVideo")
                .withString("json_url", cmd.url)
                .navigation();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMedalGot(MedalEvent medalEvent) {
        if (getWebFragment() != null) {
            getWebFragment().verifyResult("{\"command\" : \"notify_receive\"}");
        }
    }

    /**
     * A transcribe value of "1" opens the recording screen instead of the reader. The same rule
     * applies in openReadBookEval.
     */
    protected void openReadBook(Cmd cmd) {
        if (!TextUtils.isEmpty(cmd.transcribe) && "1".equals(cmd.transcribe)) {
            openRecordPage(cmd);
        } else {
            Intent intent = new Intent(this, ReadBookActivity.class);
            intent.putExtra("json_url", cmd.url);
            startActivity(intent);
        }
    }

    protected void openReadBookEval(Cmd cmd) {
        if (!TextUtils.isEmpty(cmd.transcribe) && "1".equals(cmd.transcribe)) {
            openRecordPage(cmd);
        } else {
            Intent intent = new Intent(this, ReadBookEvalActivity.class);
            intent.putExtra("json_url", cmd.url);
            startActivity(intent);
        }
    }

    /**
     * An empty or null bookId is passed on as an empty string. After a video is chosen, the cut
     * screen opens and this activity finishes. Error code 3 shows the too-short message, 2 the
     * parse failure, and 1 shows nothing.
     */
    private void chooseVideoForCut(String bookId) {
        if (Utils.checkIsX86() || !Utils.checkSupportV7a()) {
            showErrorDialog("检测到您的设备不支持本功能,我们正在抓紧解决这个问题", false);
            return;
        }
        if (TextUtils.isEmpty(bookId)){
            bookId = "";
        }
        final String finalBookId = bookId;
        chooseVideo(new VideoChooseListener() {
            @Override
            public void onVideoChoose(Uri uri, String path) {
                CutVideoActivity.start(SimpleWebViewActivity.this, uri, path, finalBookId);
                finish();
            }

            @Override
            public void onError(int errorCode, String msg) {
                if (errorCode == 3) {
                    toast("视频小于10秒,请拍摄大于10秒的视频");
                } else if (errorCode == 2) {
                    toast("解析视频失败,请重新选择或拍摄");
                } else if (errorCode != 1) {
                    toast("获取视频失败");
                }
            }
        });
    }

    /**
     * The work info is saved before the screen opens so the recording screen can find it by
     * bookid. For oral evaluation, match_id is pulled from the extra JSON. If that JSON is
     * malformed or has no match_id, a JSONException is thrown inside the try, and the screen opens
     * without a match_id.
     */
    protected void openRecordPage(Cmd cmd) {
        saveWorkInfo(cmd);
        Intent intent = new Intent();
        if (cmd.support_oral_evaluation) { // 口语评测
            intent.setClass(this, EvalActivity.class);
            try {
                String matchId = new JSONObject(cmd.extra).getString("match_id");
                if (!TextUtils.isEmpty(matchId)) {
                    intent.putExtra("match_id", matchId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            intent.putExtra("oral_engine", cmd.oral_engine);
        } else {
            intent.setClass(this, RecordActivity.class);
        }
        intent.putExtra("record_url", cmd.url);
        intent.putExtra("workId", cmd.bookid);
        startActivity(intent);
    }

    /**
     * Each of the four saves is independent, so one failure does not stop the others. Only a
     * failed match-info save tells the user, warning that the work will be submitted as an
     * ordinary one.
     */
    private void saveWorkInfo(Cmd cmd) {
        try {
            HfxUtil.saveMatchInfo(this, cmd.bookid, cmd.matchid,
                    cmd.matchname, cmd.submiturl);
        } catch (IOException e) {
            toast("保存活动信息失败,将作为普通作品提交");
            e.printStackTrace();
        }
        try {
            HfxUtil.saveClassInfo(this, cmd.bookid, cmd.transmissionparam, cmd.classcheck);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // 上传方式
            HfxUtil.saveDirectUploadInfo(this, cmd.bookid, cmd.direct_upload);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // 保存其它信息
            HfxUtil.saveExtraInfo(this, cmd.bookid, cmd.extra);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Free audio and free video get a fresh work id and have their old local copy deleted before
     * recording or cutting starts. The work info is then saved under the new id. The three book
     * types keep their id and open the recording screen with the picture URL and the user's view
     * URL.
     */
    private void modifyWork(Cmd cmd) {
        String contentType = cmd.content_type;
        switch (contentType) {
            case "freeaudio":
                generateWorkId(cmd);
                HfxUtil.deleteWork(this, cmd.bookid);
                HfxUtil.saveCommitInfo(this, cmd.bookid, cmd.subtype,
                        cmd.work_name, cmd.introduce, cmd.icon);
                StoryRecordActivity.openStoryRecord(this, cmd.bookid);
                saveWorkInfo(cmd);
                break;
            case "freevideo":
                generateWorkId(cmd);
                HfxUtil.deleteWork(this, cmd.bookid);
                HfxUtil.saveCommitInfo(this, cmd.bookid, cmd.subtype,
                        cmd.work_name, cmd.introduce, "");
                chooseVideoForCut(cmd.bookid);
                saveWorkInfo(cmd);
                break;
            case "englishbook":
            case "audiobook":
            case "lianhuanhua":
                saveWorkInfo(cmd);
                Intent intent = new Intent();
                if (cmd.support_oral_evaluation) {
                    intent.setClass(this, EvalActivity.class);
                    intent.putExtra("oral_engine", cmd.oral_engine);
                } else {
                    intent.setClass(this, RecordActivity.class);
                }
                intent.putExtra("record_url", cmd.pic_url);
                intent.putExtra("user_url", cmd.viewurl);
                intent.putExtra("workId", cmd.bookid);
                intent.putExtra("introduce", cmd.introduce);
                intent.putExtra("need_check", false);
                intent.putExtra("need_showothers", false);
                startActivity(intent);
                break;
            default:
                showErrorDialog("未知的作品类型", false);
                break;
        }
    }

    /**
     * The id of the work being edited or uploaded. It is set by generateWorkId and by
     * startUploadWorks, and it keys the OSS upload, preferences and local files.
     */
    private String workId;
    /**
     * The new id is written back into cmd.bookid so later steps use it. With user "42" and no
     * bookid, "createstoryshow" gives "42_freeaudio_" plus a yyyyMMddHHmmss timestamp. A bookid
     * "b7" gives "42_b7". An unknown name with no bookid joins the user id and the timestamp with
     * no separator.
     */
    private void generateWorkId(Cmd cmd) {
        String userId = Utils.getLoginUserId(this);
        if (TextUtils.isEmpty(cmd.bookid)) {
            String prefix = "";
            if ("createstoryshow".equals(cmd.name)) {
                prefix = "_freeaudio_";
            } else if ("createvideoshow".equals(cmd.name)){
                prefix = "_freevideo_";
            }
            long nowTime = System.currentTimeMillis();
            String time = new SimpleDateFormat("yyyyMMddHHmmss").format(nowTime);
            workId = userId + prefix + time;
        } else {
            workId = userId + "_" + cmd.bookid;
        }
        cmd.bookid = workId;
    }



    protected void openVodLive(Cmd cmd) {
    }

    protected void openFile(Cmd cmd) {
    }

    protected void openImChat(Cmd cmd) {
    }
    protected void openTestView(boolean needGradeTest, boolean is365Vip, boolean hasStartTest, String productType, boolean needToaoBao, JsonElement jsonElement) {

    }
    private void openPhotoView(Cmd cmd) {
    }
    private void openMyOrderBook() {}

    public void setTabRead(JsonObject data) {
    }

    protected void openVideoFaq(String url) {
        connectKefu("kewai", null, "常见问题-视频", null, false, false);
    }

    /**
     * Tells the page that the item at playIndex is now paused. notifyPlay below reports it as
     * playing.
     */
    private void notifyPause(){
        if (audioFragment != null) {
            audioFragment.notifyPlayControl(playIndex, false);
        }
    }

    private void notifyPlay(){
        if (audioFragment != null) {
            audioFragment.notifyPlayControl(playIndex, true);
        }
    }

    private void cancelNotification(int msgId) {

    }

    private void hidePlayer() {
        if (controlBar != null) {
            controlBar.setVisibility(View.GONE);
        }
    }

    private void showPlayer() {
        if (controlBar != null) {
            controlBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows "-:-" in both time labels until the first playUpdate arrives.
     */
    private void resetProgress() {
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setSecondaryProgress(0);
        }
        if (currentTimeView != null) {
            currentTimeView.setText("-:-");
        }
        if (totalTimeView != null) {
            totalTimeView.setText("-:-");
        }
    }

    private long lastPlayPosition;
    /**
     * Progress is per-mille of the duration: pos 30000 of 120000 gives 250, and a duration of 0
     * gives 0 to avoid dividing by zero. The page gets a position update only after a move of more
     * than 1000 ms since the last one sent. One AudioPlayEvent object is reused and posted on
     * every tick.
     */
    @Override
    public void playUpdate(long pos, long buffered, long duration) {
        int progress = 0;
        int bufferedProgress = 0;
        if (duration > 0) {
            progress = (int) (pos * 1000 / duration);
        }
        if (duration > 0) {
            bufferedProgress = (int) (buffered * 1000 / duration);
        }
        if (progressBar != null) {
            progressBar.setSecondaryProgress(bufferedProgress);
        }

        currentTimeText = Utils.makeTimeString((int) pos);
        totalTimeText = Utils.makeTimeString((int) duration);
        if (audioFragment != null && Math.abs(pos - lastPlayPosition) > 1000 && ("clickread".equals(currentPlayType) || "wordread".equals(currentPlayType))) {
            lastPlayPosition = pos;
            audioFragment.notifyPlayUpdate(pos, currentUrl);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
        if (progressBar != null && !seeking && duration != 0) {
            progressBar.setProgress(progress);
        }
        if (playEvent == null) {
            playEvent = new AudioPlayEvent(10, 1002);
        }
        playEvent.currentTime = currentTimeText;
        playEvent.totalTime = totalTimeText;
        playEvent.progress = progress;
        EventBus.getDefault().post(playEvent);
    }

    private int lastPlayState;

    /**
     * Reports "play" or "pause" on each ready state. "stop" is sent only on the transition into
     * ENDED, because lastPlayState suppresses repeats. In CONTINUE mode, an ended track triggers a
     * play notification for the current index. A track counts as playing only when the state is
     * ready and play is true.
     */
    @Override
    public void playStateChange(boolean play, int playState) {
        super.playStateChange(play, playState);
        // 3: 就绪, 4: 播放结束
        boolean isPlaying = playState == Player.STATE_READY && play;
        if (audioFragment != null && currentUrl != null) {
            if (playState == Player.STATE_READY) {
                audioFragment.notifyStatus(currentUrl, play ? "play" : "pause");
            } else if (playState == Player.STATE_ENDED && lastPlayState != playState) {
                audioFragment.notifyStatus(currentUrl, "stop");
            }
        }
        lastPlayState = playState;
        if (playState == Player.STATE_ENDED && playMode == Mode.CONTINUE && audioFragment != null) {
            notifyPlay();
        }
        if (audioFragment != null && !TextUtils.isEmpty(audioFragment.getAudioName()) && audioReceiver != null) {
            playing = isPlaying;
            EventBus.getDefault().post(new AudioPlayEvent(isPlaying ? 3 : 2, 1002));
            AudioPlayUtils.initNotificationAudioPlay(SimpleWebViewActivity.this, isPlaying, hasPrevious, hasNext, coverBitmap, audioFragment.getAudioName());
        }
    }

    @Override
    public void playError(ExoPlaybackException error) {
        super.playError(error);

        if (audioFragment != null && currentUrl != null) {
            audioFragment.notifyStatus(currentUrl, "playerror");
        }
    }

    /**
     * Only CONTINUE changes behaviour here, through the check in playStateChange.
     */
    private enum Mode{
        NORMAL,
        REPEAT,
        CONTINUE
    }
    /**
     * Remembered so onResume can restart the background music that onPause stopped. A forced stop
     * clears audioPath so the music is not resumed.
     */
    private String audioPath;
    private int audioRepeat;
    private float audioVolume;
    private MediaPlayerPool mediaPlayerPool;
    private String currentUrl;
    private int playIndex;
    /**
     * When itemId is empty, an unexpired cached copy of the URL is preferred, and an expired one
     * is deleted so the URL is streamed instead. Begin and end are seconds given as strings: "1.5"
     * and "3.25" play from 1500 ms to 3250 ms. If both are 0, the whole track is played. Any mode
     * other than "clickread" resets the progress display.
     */
    private void playAudio(AbsFragment fragment, String url, int index, String beginTime, String endTime, String mode, String itemId, String changetime) {
        this.audioFragment = fragment;
        File file = null;
        if (TextUtils.isEmpty(itemId)) {
            file = FileUtil.getCachedFile(this, url);
            if (file.exists() && FileUtil.isFileExpired(file)) { // 过期了删除旧的
                file.delete();
            }
        }
        currentUrl = url;
        playIndex = index;
        currentPlayType = mode;
        if (!TextUtils.isEmpty(mode) && !mode.equals("clickread")) {
            onOpenTarget(mode);
            resetProgress();
        }
        float begin = 0, end = 0;
        if (!TextUtils.isEmpty(beginTime)) {
            begin = Float.valueOf(beginTime);
        }
        if (!TextUtils.isEmpty(endTime)) {
            end = Float.valueOf(endTime);
        }
        Uri uri = null;
        if (file != null && file.exists()) {
            uri = Uri.fromFile(file);
        } else {
            uri = Uri.parse(url);
        }
        if (begin == 0 && end == 0) {
            getExoUtil().play(uri);
        } else {
            getExoUtil().play(uri, (long) (begin * 1000), (long) (end * 1000));
        }
    }

    /**
     * Unknown status strings are ignored. Pause and play only change play-when-ready on the shared
     * player, so the position is kept.
     */
    private void controlPlayer(String playStatus, String mode) {
        switch (playStatus) {
            case "hide":
                hidePlayer();
                break;
            case "show":
                showPlayer();
                break;
            case "pause":
                getExoUtil().setPlayWhenReady(false);
                break;
            case "play":
                getExoUtil().setPlayWhenReady(true);
                break;
            case "stop":
                getExoUtil().stop();
                break;
            default:
                break;
        }
    }

    /**
     * Plays at full volume on both channels with priority 0 and normal rate. In SoundPool, a loop
     * of -1 repeats until stopped.
     */
    private void playSound(int soundid, int loop) {
        soundPool.play(soundIds.get(soundid), 1, 1, 0, loop, 1);
    }

    private void playBgMusic(String url, int loop, float volume) {
        audioPath = url;
        audioRepeat = loop;
        audioVolume = volume;

        mediaPlayerPool.play(url, loop, volume);
    }

    private void stopBgMusic(String url, boolean forceStop) {
        mediaPlayerPool.stop(url);
        if (forceStop) {
            audioPath = null;
        }
    }

    private void setBgMusicVolume(String url, float volume) {
        mediaPlayerPool.setVolume(url, volume);
    }

    /**
     * repeats is converted to a loop count: 3 repeats gives loop 2 (three plays), and 0 or fewer
     * gives -1. Music plays only from the cached file. When no cache exists and there is no
     * connection, a toast is shown.
     */
    private void startBgMusic(Cmd cmd) {
        if (TextUtils.isEmpty(cmd.url)) {
            return;
        }
        int loop = cmd.repeats > 0 ? cmd.repeats - 1 : -1;
        File file = FileUtil.getCachedFile(this, cmd.url);
        float volume = cmd.volume;
        if (file.exists()) {
            playBgMusic(file.getAbsolutePath(), loop, volume);
        } else if (!NetworkUtil.isNetworkConnected(this)) {
            toast("当前无网络");
            return;
        }
    }

    /**
     * The pool is keyed by the cached file's absolute path, the same key startBgMusic used to play
     * it.
     */
    private void controlBgMusic(Cmd cmd) {
        File file = FileUtil.getCachedFile(this, cmd.url);
        if ("stop".equals(cmd.operation)) {
            stopBgMusic(file.getAbsolutePath(), true);
        } else if ("volume".equals(cmd.operation)) {
            setBgMusicVolume(file.getAbsolutePath(), cmd.volume);
        }
    }

    /**
     * Converts repeats the same way as startBgMusic. A soundid of 0 plays nothing, but vibration
     * is still handled separately.
     */
    private void playSoundEffect(Cmd cmd) {
        int loop = cmd.repeats > 0 ? cmd.repeats - 1 : -1;
        if (cmd.soundid != 0) {
            playSound(cmd.soundid, loop);
        }
        if (cmd.vibrate) {
            vibrator();
        }
    }

    /**
     * Listens locally for the two result actions handled by wxResultReceiver. keep_light keeps the
     * screen on, and lightness is a percentage, so 80 sets the window brightness to 0.8. The
     * SoundPool plays at most 3 streams at once on the music stream.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("jalrorix.action.wx_pay_result");
        filter.addAction("jalrorix.action.wx_auth_result");
        LocalBroadcastManager.getInstance(this).registerReceiver(wxResultReceiver, filter);
        Intent intent = getIntent();
        int keepLight = intent.getIntExtra("keep_light", 0);
        int lightness = intent.getIntExtra("lightness", 0);
        if (keepLight != 0) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (lightness != 0) {
            Window window = getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.screenBrightness = lightness / 100f;
            window.setAttributes(attributes);
        }
        intent.getIntExtra("notify_id", -1);
        intent.getStringExtra("messageid");
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        mediaPlayerPool = new MediaPlayerPool();
    }

    /**
     * Stops the background music without clearing audioPath, so onResume can start it again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        if (audioPath != null) {
            stopBgMusic(audioPath, false);
        }
    }

    /**
     * Collects the result of a payment made outside the app through the payment library's static
     * result holder. Only the success code "0000" adds order info, and an empty code sends no
     * callback. Background music remembered in audioPath is then restarted.
     */
    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        if (unionPayCallback != null) {
            ResultInfo resultInfo = com.valbedor.mobilepayment.utils.Utils.getResultInfo();
            if (resultInfo != null) {
                String respCode = resultInfo.getRespCode();
                String respDesc = resultInfo.getRespDesc();
                String orderInfo = "";
                if (!TextUtils.isEmpty(respCode)) {
                    if (respCode.equals("0000")) { // 支付成功
                        orderInfo = ResultInfo.getOrderInfo();
                    }
                    unionPayCallback.onPayResult(respCode, respDesc, orderInfo);
                }
            }
        }
        if (audioPath != null) {
            playBgMusic(audioPath, audioRepeat, audioVolume);
        }
    }

    /**
     * Pending handler messages are removed so a queued auto-stop cannot run onRecordFinished after
     * destruction. The audio receiver is unregistered only if onPlayAudio registered it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideProgress();
        if (locationClient != null) {
            locationClient.stop();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(wxResultReceiver);
        uiHandler.removeCallbacksAndMessages(null);
        releaseResources();
        soundPool.release();
        mediaPlayerPool.release();
        AudioPlayUtils.clearNotification(this);
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
        }
        if (serviceIntent != null) {
            stopService(serviceIntent);
        }
        if (recordDisposable != null && !recordDisposable.isDisposed()) {
            recordDisposable.dispose();
        }
        if (pollDisposable != null && !pollDisposable.isDisposed()) {
            pollDisposable.dispose();
        }
    }

    /**
     * An open popup takes the back press first. Otherwise the web page decides what back does, and
     * the default handling runs only when there is no web fragment.
     */
    @Override
    public void onBackPressed() {
        if (dismissPopup()) {
            return;
        }
        if (webFragment != null) {
            webFragment.onBackControl();
        } else {
            super.onBackPressed();
        }
    }

    private View popupView;
    /**
     * Returns true as soon as the slide-out animation starts. The view is removed and the field
     * cleared only when it ends, so a second press during the animation restarts it.
     */
    private boolean dismissPopup() {
        if (popupView != null) {
            View popFrame = popupView.findViewById(R.id.app_pop_frame);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ViewGroup rootView = findViewById(android.R.id.content);
                    rootView.removeView(popupView);
                    popupView = null;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            popFrame.clearAnimation();
            popFrame.startAnimation(anim);
            return true;
        }
        return false;
    }

    /**
     * Finishes only when the event names the view this activity shows. getViewName must not be
     * null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void closeView(CloseViewEvent event) {
        if (webFragment != null && webFragment.getViewName().equals(event.viewName)) {
            Logger.d("close view " + webFragment.getViewName());
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refresh(RefreshEvent refreshEvent) {
        String viewName = refreshEvent.destViewName;
        String url = refreshEvent.url;
        if (webFragment != null) {
            webFragment.refreshView(viewName, url);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvalDataCommit(EvalEvent event) {
        if (getWebFragment() != null) {
            getWebFragment().verifyResult("{\"command\" : \"submit_oraltest_result\"}");
        }
    }

    private String recordFilePath;
    private String activityId;
    private AbsFragment recordFragment;
    /**
     * Recording starts into the given file, and auto-stop message 1 is queued after duration
     * seconds. For example, 60 gives 60000 ms, and 0 queues an immediate stop.
     */
    public void startRecording(File file, float duration) throws FileNotFoundException {
        startMp3(file, false);
        uiHandler.sendEmptyMessageDelayed(1, (long) (duration * 1000));
    }

    private void openFreeClick(boolean forceTape, String url, boolean experience, boolean oralTestReady) {
    }

    private void pausePackage(String packageName) {
    }

    private void onOpenTarget(String mode) {
    }

    /**
     * Dispatches on the action name. The names listed before default, and any unknown name, do
     * nothing. "opentape", "openclickread" and "openjxb" share openTestView but pass different
     * grade-test, readiness and product flags.
     */
    private void handleAppAction(Cmd cmd) {
        String actionName = cmd.name;
        switch (actionName) {
            case "createpicbook":
                openRecordPage(cmd);
                break;
            case "readbook":
                openReadBook(cmd);
                break;
            case "read_picbook_eval":
                openReadBookEval(cmd);
                break;
            case "freeaudio":
                openPlayOnlineAudio(cmd.url);
                break;
            case "clickread":
            case "tape":
                openClickRead(cmd.type, cmd.ctype);
                break;
            case "freeclick":
                openFreeClick(cmd.forcetape, cmd.url, cmd.experience, cmd.oral_test_ready == 1);
                break;
            case "openclock":
                openClock(cmd.bookid);
                break;
            case "opentape":
                openTestView(false, cmd.experience, cmd.evaluation, "A", false, cmd.alert_info);
                break;
            case "openclickread":
                openTestView(true, cmd.experience, cmd.oral_test_ready == 1, "A", false, cmd.alert_info);
                break;
            case "openjxb":
                openTestView(true, cmd.experience, cmd.evaluation,  cmd.product_type, cmd.simple, cmd.alert_info);
                break;
            case "kefu":
                connectKefu(cmd.scene, cmd.phonenum, cmd.myorder_url, cmd.kefu_message, cmd.robot_message, null, false, false);
                break;
            case "video_check":
                openVideoFaq(cmd.video_mp4_url);
                break;
            case "video_dub":
                openVideoDub(cmd);
                break;
            case "openim":
                openImChat(cmd);
                break;
            case "myorderbook":
                openMyOrderBook();
                break;
            case "openim_grp":
                openImChat(cmd);
                break;
            case "openvodlive":
                openVodLive(cmd);
                break;
            case "openfile":
                openFile(cmd);
                break;
            case "medal_receive":
                openMedalPage(cmd.medal_msg);
                break;
            case "creator_zone":
                openCreatorZone(cmd);
                break;
            case "openbook":
            case "createstoryshow":
            case "createvideoshow":
            case "openmyshow":
            case "quit_im_grp":
            case "openlive":
            case "opencachedir":
            default:
                break;
        }
    }

    private String getBookList() {
        return null;
    }

    private void openCreatorZone(Cmd cmd) {

    }

    private String resolveUrl(String url) {
       return "";
    }

    /**
     * Runs both from the timer and from the page's end command, and cancels the timer first. The
     * length is measured by preparing a MediaPlayer on the file: 4500 ms is reported as 4.5. A
     * length of -1, an IOException or no file path gives errorcode 1. The player is released in
     * both the success and IOException branches before the reply is sent.
     */
    public void onRecordFinished() {
        uiHandler.removeMessages(1);
        stopAudioRecord();
        Map<String, Object> map = new HashMap<>();
        if (recordFilePath != null) {
            MediaPlayer mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(recordFilePath);
                mediaPlayer.prepare();
                int duration = mediaPlayer.getDuration();
                map.put("duration", duration / 1000f);
                map.put("localpath", recordFilePath);
                if (duration == -1) {
                    map.put("errorcode", 1);
                    map.put("errormsg", "音频文件不存在");
                } else {
                    map.put("errorcode", 0);
                    map.put("errormsg", "");
                }
            } catch (IOException e) {
                e.printStackTrace();
                map.put("errorcode", 1);
                map.put("errormsg", "音频文件不存在");
            }
            mediaPlayer.release();
        } else {
            map.put("localpath", "");
            map.put("errorcode", 1);
            map.put("errormsg", "音频文件不存在");
        }
        map.put("command", "endrecord");
        map.put("activityid", activityId);
        if (recordFragment != null) {
            recordFragment.verifyResult(new Gson().toJson(map));
        }
    }

    /**
     * The name check rejects an activityId that contains a path separator. For example, "x/y"
     * gives "record_x/y.mp3", whose getName is "y.mp3", so null is returned. An existing file is
     * reused. recordFilePath is updated only when a file is returned.
     */
    protected File createRecordFile() {
        String recordName = "record_" + activityId + ".mp3";
        if (!recordName.equals(new File(recordName).getName())) {
            return null;
        }
        File recordFile = new File(FileUtil.getFileCacheDir(this), recordName);
        if (!recordFile.exists()) {
            try {
                recordFile.createNewFile();
                recordFilePath = recordFile.getAbsolutePath();
                return recordFile;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
        recordFilePath = recordFile.getAbsolutePath();
        return recordFile;
    }

    private void releaseResources(){
    }

    /**
     * A missing errCode is reported as "-1". Results are dropped when no callback is set.
     */
    private BroadcastReceiver wxResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("jalrorix.action.wx_pay_result")) {
                int err = intent.getIntExtra("errCode", -1);
                String msg = intent.getStringExtra("errStr");
                if (wxPayCallback != null) {
                    wxPayCallback.onPayResult(String.valueOf(err), msg, null);
                }
            } else if (action.equals("jalrorix.action.wx_auth_result")) {
                String code = intent.getStringExtra("code");
                if (wxAuthCallback != null) {
                    wxAuthCallback.onAuthCode(code);
                }
            }
        }
    };

    private void showNotification(Cmd cmd) {

    }

    private void downloadApp(Cmd cmd) {
    }

    private void openClickRead(String type, String ctype) {
    }

    private void openClock(String bookId) {
    }

    private boolean paused;


    /**
     * The first receiver passes errCode and errStr with a null extra. onResume passes respCode,
     * respDesc and order info, which is filled only on "0000".
     */
    public interface PayCallback {
        void onPayResult(String code, String message, String extra);
    }

    public interface AuthCallback {
        void onAuthCode(String code);
    }

    public interface LocationCallback {
        void onLocationResult(String latitude, String longitude, String province,
                              String city, String district);
    }

    private LocationCallback locationCallback;
    private PayCallback wxPayCallback;
    private PayCallback unionPayCallback;
    private AuthCallback wxAuthCallback;

    private LocationClient locationClient = null;
    /**
     * Reports one fix, then stops the client, so each fix needs a new start. Coordinates are
     * passed as String.valueOf of the double values.
     */
    private BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            String latitude = String.valueOf(bdLocation.getLatitude());
            String longitude = String.valueOf(bdLocation.getLongitude());
            String province = bdLocation.getProvince();
            String city = bdLocation.getCity();
            String district = bdLocation.getDistrict();
            if (locationCallback != null) {
                locationCallback.onLocationResult(latitude, longitude, province, city, district);
            }
            if (locationClient != null) {
                locationClient.stop();
            }
        }
    };

    private String engineContent;
    /**
     * Engine events are forwarded to the fragment, and results and cancellations are tagged with
     * the command type, current content and engine type. The engine type comes from coreType. For
     * example, "en_sent" gives "phrases", another "en" value gives "paragraph", "cn_word" gives
     * "word_cn", and another "cn" value gives "phrases_cn". Any other value falls back to
     * cmd.type.
     */
    private void startAudioScore(final AbsFragment fragment, final Cmd cmd) {
        AIEngineCallback callback = new AIEngineCallback() {
            @Override
            public void initResult(boolean success, int errCode, String errInfo) {
                fragment.onAudioScoreInitResult(success);
            }

            @Override
            public void onVolume(int volume) {
                fragment.onAudioScoreVolume(volume);
            }

            @Override
            public void onResult(EvalResult evalResult) {
                evalResult.type = cmd.type;
                evalResult.content = engineContent;
                evalResult.enginetype = cmd.enginetype;
                fragment.onAudioScoreResult(evalResult);
            }

            @Override
            public void onEvalErr(int retCode, String retMsg) {

            }

            @Override
            public void onCanceled() {
                EvalResult evalResult = new EvalResult();
                evalResult.type = cmd.type;
                evalResult.content = engineContent;
                evalResult.enginetype = cmd.enginetype;
                fragment.onAudioScoreCancel(evalResult);
            }
        };
        String evalType = null;
        if (!TextUtils.isEmpty(cmd.coreType)) {
            if (cmd.coreType.startsWith("en")) { // 英文
                evalType = cmd.coreType.contains("sent") || cmd.coreType.contains("word") ? "phrases" : "paragraph";
            } else if (cmd.coreType.startsWith("cn")) { // 中文
                evalType = cmd.coreType.contains("word") ? "word_cn" : "phrases_cn";
            }
        }
        evalType = evalType == null ? cmd.type : evalType;
        initEngineNoUI(evalType, cmd.enginetype, cmd.userid, callback, false);
    }


    /**
     * fileName may be a URI or a plain path, and getPath handles both. A missing or empty file
     * stops with a toast. Stage 0 converts a non-mp3 file to a sibling ".mp3" file. Progress is
     * bytes converted over the source length, so 5000 of 20000 gives 25%, and it is emitted only
     * when the percent changes. concatWith starts the OSS upload (stage 1) only after conversion
     * completes. On completion, the uploaded file is deleted when its name ends in ".mp3", and
     * that includes a source that was already mp3.
     */
    private void uploadAudioToOss(final AbsFragment fragment, final String fileName, final String recordId, final OssToken ossToken) {
        Uri uri = Uri.parse(fileName);
        String path = uri.getPath();
        File file = new File(path);
        if (!file.exists() || file.length() <= 0) {
            toast("文件已损坏,请重新录制");
            return;
        }
        showProgress("请稍候...");
        Flowable.create(new FlowableOnSubscribe<UploadProgress>() {
            @Override
            public void subscribe(@NonNull final FlowableEmitter<UploadProgress> emitter) throws Exception {
                String path = Uri.parse(fileName).getPath();
                File file = new File(path);
                // 上传文件
                if (path.endsWith(".mp3")) {
                    ossToken.uploadFile = file;
                } else {
                    final long length = file.length();
                    File mp3File = new File(path + ".mp3");
                    ossToken.uploadFile = mp3File;

                    SimpleLame.init(16000, 1, 16000, 128, 5);
                    SimpleLame.convert(path, mp3File.getAbsolutePath(), new SimpleLame.Callback() {
                        @Override
                        public void onProgress(int progress) {
                            int percent = (int) (progress * 100L / length);
                            if (lastUploadPercent != percent) {
                                lastUploadPercent = percent;
                                // 计算当前的进度
                                UploadProgress uploadProgress = new UploadProgress(0);
                                uploadProgress.percent = lastUploadPercent;
                                emitter.onNext(uploadProgress);
                            }
                        }
                    });
                    SimpleLame.close();
                }
                emitter.onComplete();
            }
        }, BackpressureStrategy.LATEST)
                .subscribeOn(Schedulers.io())
                .concatWith(OssUploadUtil.getOssObservable(SimpleWebViewActivity.this, ossToken).map(new Function<OssEvent, UploadProgress>() {
                    @Override
                    public UploadProgress apply(@NonNull OssEvent event) throws Exception {
                        UploadProgress uploadProgress = new UploadProgress(1);
                        if (event.type == OssEvent.OssEventType.RESULT) {
                            uploadProgress.percent = 100;
                        } else if (event.type == OssEvent.OssEventType.PROGRESS) {
                            uploadProgress.percent = (int) (event.current * 100 / event.total);
                        }
                        return uploadProgress;
                    }
                })).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSubscriber<UploadProgress>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        MobclickAgent.reportError(SimpleWebViewActivity.this, e);
                        hideProgress();
                        showErrorDialog("上传失败，请重试", false);
                        fragment.onAudioScoreUploadResult(false, recordId);
                    }

                    @Override
                    public void onComplete() {
                        hideProgress();
                        File file = ossToken.uploadFile;
                        if (file.getName().endsWith(".mp3") && file.exists()) {
                            file.delete();
                            Logger.d("mp3 file deleted");
                        }
                        fragment.onAudioScoreUploadResult(true, recordId);
                    }

                    @Override
                    public void onNext(UploadProgress value) {
                        if (value.stage == 0) {
                            updateProgress("正在转码..." + value.percent + "%");
                        } else {
                            updateProgress("正在上传..." + value.percent + "%");
                        }
                    }
                });
    }

    private int lastUploadPercent;
    /**
     * One progress step. stage 0 is conversion and 1 is upload, and percent runs from 0 to 100.
     */
    private static class UploadProgress {
        UploadProgress(int stage) {
            this.stage = stage;
        }
        int percent;
        int stage;
    }

    /**
     * The error and login-error callbacks clear the uploading flag and report "uploadfail". Zip
     * progress 3 of 12 shows 25%. On success, book works are marked as submitted for the logged-in
     * user, and audio works delete their story audio and cover files.
     */
    class WorksUploadCallback implements HFXWorksUtil.ZipAndOssCallback {
        private String uploadType;
        private boolean directUpload;

        public WorksUploadCallback(String uploadType, boolean directUpload) {
            this.uploadType = uploadType;
            this.directUpload = directUpload;
        }

        @Override
        public void onError(String msg) {
            hideDeterminateProgress();
            uploading = false;
            showErrorDialog(msg, false);
            notifyWorksUploadResult(false, "uploadfail");
        }

        @Override
        public void onLoginError() {
            hideDeterminateProgress();
            uploading = false;
            login();
            notifyWorksUploadResult(false, "uploadfail");
        }

        @Override
        public void onZipProgress(int current, int total) {
            updateDeterminateProgress("正在打包...[" + current + "/" + total + "]", current * 100 / total);
        }

        @Override
        public void onUploadProgress(String name, long current, long total) {
            String currentSize = Utils.formatLengthString(current);
            String totalSize = Utils.formatLengthString(total);
            updateDeterminateProgress("正在上传" + name + "...[" + currentSize + "/" + totalSize + "]", (int) (current * 100 / total));
        }

        @Override
        public void onSuccess() {
            uploading = false;
            hideDeterminateProgress();
            if ("huiben_work".equals(uploadType)) {
                String loginUserId = Utils.getLoginUserId(getApplicationContext());
                HfxPreferenceUtil.setRecordBookInWork(getApplicationContext(), loginUserId, workId, true);
                toast("提交成功！");
            } else if ("audio_work".equals(uploadType)) {
                storyAudioFile.delete();
                coverFile.delete();
            }
            notifyWorksUploadResult(true, "success");
        }
    }

    /**
     * Navigates only if the record permission is already held. Otherwise it requests the
     * permission and does nothing on grant, so the user has to start again. openAudioScorePage
     * below follows the same rule.
     */
    private void openChineseTestPage(String coreType, String engineType, String bookId, String matchId, String title, int index, String score_type, ArrayList<Cmd.Page> pages) {
        if (PermissionUtil.checkPermission(this, Manifest.permission.RECORD_AUDIO)) {
            ARouter.getInstance().build("/jalrorixEvaluation/openChineseTest")
                    .withString("core_type", coreType)
                    .withString("engine_type", engineType)
                    .withString("book_id", bookId)
                    .withString("matchId", matchId)
                    .withString("title", title)
                    .withInt("index", index)
                    .withString("score_type", score_type)
                    .withParcelableArrayList("pages", pages)
                    .navigation();
        } else {
            PermissionUtil.requestPermission(this, new PermissionUtil.GrantedCallback() {
                @Override
                public void action() {
                }
            }, Manifest.permission.RECORD_AUDIO);
        }
    }

    private void openAudioScorePage(String url, String type, String engine_type, String book_id, String page_no, String extra, ArrayList<Cmd.Page> pages, int index, String score_type) {
        if (PermissionUtil.checkPermission(this, Manifest.permission.RECORD_AUDIO)) {
            ARouter.getInstance().build("/jalrorixEvaluation/openEvaluation")
                    .withString("url", url)
                    .withString("type", type)
                    .withString("engine_type", engine_type)
                    .withString("book_id", book_id)
                    .withString("page_no", page_no)
                    .withString("extra", extra)
                    .withParcelableArrayList("pages", pages)
                    .withInt("index", index)
                    .withString("score_type", score_type)
                    .navigation();
        } else {
            PermissionUtil.requestPermission(this, new PermissionUtil.GrantedCallback() {
                @Override
                public void action() {
                }
            }, Manifest.permission.RECORD_AUDIO);
        }
    }

    /**
     * State of the playback notification: whether previous and next exist and which cover to show.
     * It is passed to every notification update and to operation 5.
     */
    private boolean hasPrevious, hasNext;
    private Bitmap coverBitmap;
    private Intent serviceIntent;
    private void openPackage(AbsFragment fragment, String downloadUrl, String packageName) {
    }

    private void download(AbsFragment fragment, final String url, final boolean cache) {
    }

    private void onPluginMissing(String packName, String className) {
    }

}
