/*
 * Plays one video in a hosted player fragment and can pause it at set times to show a web
 * "interrupt" page on top. onCreate takes audio focus and reads the launch extras: initPlayer
 * resolves the video path and resume time, and initInterrupt parses the interrupt JSON and
 * attaches its web fragment. When a notify URL is given, a Handler tick repeats every 100 ms. On
 * each tick it marks the current second as watched, updates the heart state from the watched
 * fraction, and checks whether playback has crossed an interrupt time. On exit, finish stores the
 * play position and watched ranges per video path, and onBackPressed returns progress extras to
 * the caller.
 */
package com.valletix.student.ui.web;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.animation.DynamicAnimation;
import android.support.animation.SpringAnimation;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.android.exoplayer.lib.AbsPlayerFragment;
import com.google.android.exoplayer.lib.HeartStateListener;
import com.google.android.exoplayer.lib.MediaPlayerFragment;
import com.google.gson.Gson;
import com.valletix.student.R;
import com.valletix.student.util.JalrorixPreferenceUtil;
import com.jalrorix.commonlib.fragment.AbsFragment;
import com.jalrorix.commonlib.fragment.AbsWebViewFragment;
import com.jalrorix.commonlib.model.Cmd;
import com.jalrorix.util.Logger;
import com.jalrorix.util.NetworkUtil;

import java.util.HashMap;

@Route(path = "/jalrorix/openVideoPlayer")
public class VideoPlayerActivity extends SimpleWebViewActivity implements Handler.Callback {
    private MediaPlayerFragment mediaFragment;
    private String videoPath;

    private boolean buffering = false;
    /**
     * The activity is its own Handler.Callback, so every tick sent here lands in handleMessage,
     * which reschedules itself while the activity is not finishing.
     */
    private Handler handler = new Handler(this);
    private String notifyUrl;
    private View interruptContainer;
    private View interruptView;
    private View interruptLayout;
    private View interruptCloseView;

    /**
     * Interrupt container size in dp, not pixels, measured by the layout listener in
     * initInterruptViews and passed to the web page with each interrupt.
     */
    private int interruptWidth;
    private int interruptHeight;
    private boolean interruptShowing;

    private AbsWebViewFragment interruptWebFragment;

    private boolean pageFinished;

    private long lastSaveTime;

    /**
     * Play time in ms at the previous tick; the starting -1 lets an interrupt at time 0 fire on
     * the first tick if playback is still within 199 ms.
     */
    private long lastPlayTime = -1;
    private Cmd.Interrupt interrupt;

    private TextView interruptTitleView;

    private String videoUri;

    private int duration;
    private boolean autoPlay;
    /**
     * One flag per second of the player's length; null until onDurationKnown calls
     * initProgressData, and isTracking is true only once this has at least one entry.
     */
    private boolean[] progressFlags;
    /**
     * Heart count from the launch extras; -1 turns off heart states and the storing of watched
     * ranges, while 1 to 3 choose a prefilled starting fraction.
     */
    private int heartNum;
    private AudioManager audioManager;

    /**
     * Asks for lasting music-stream focus and reports whether it was granted; onDestroy gives it
     * back through abandonFocus.
     */
    private boolean requestFocus() {
        int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        Log.i("VideoPlayerActivity", "requestFocus:" + result);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }
    private int abandonFocus(){
        int result = audioManager.abandonAudioFocus(audioFocusListener);
        Log.i("VideoPlayerActivity", "abandonFocus:" + result);
        return result;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as this window is shown, so the screen does not time
        // out during playback.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        audioManager= (AudioManager) getSystemService(AUDIO_SERVICE);
        requestFocus();
        setOrientation(getIntent().getBooleanExtra("need_portrait", false));
        setContentView(R.layout.activity_video_play);

        boolean isLocalVideo = getIntent().getBooleanExtra("local_file", false);
        // Without a network, a remote video gets an error dialog whose button cancels and
        // finishes; setup below still runs while the dialog is up.
        if (!NetworkUtil.isNetworkConnected(this) && !isLocalVideo) {
            showErrorDialog("当前无网络，请检查网络连接", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }
        // Views are bound before initInterrupt runs, because initInterrupt sets the interrupt
        // layout's visibility and adds the web fragment into one of these containers.
        initInterruptViews();
        initPlayer();
        initInterrupt();
        findViewById(R.id.video_fragment).setBackgroundColor(Color.BLACK);
    }

    private void initInterruptViews() {
        interruptLayout = findViewById(R.id.interrupt_layout);
        interruptView = findViewById(R.id.interrupt_view);
        interruptContainer = findViewById(R.id.interrupt_fragment);
        interruptCloseView = findViewById(R.id.interrupt_close);
        interruptTitleView = findViewById(R.id.interrupt_title);

        // The horizontal-layout margins from resources replace whatever margins the layout file
        // gave the interrupt card.
        int marginLeft = getResources().getDimensionPixelSize(R.dimen.interrupt_h_margin_left);
        int marginTop = getResources().getDimensionPixelSize(R.dimen.interrupt_h_margin_top);
        int marginRight = getResources().getDimensionPixelSize(R.dimen.interrupt_h_margin_right);
        int marginBottom = getResources().getDimensionPixelSize(R.dimen.interrupt_h_margin_bottom);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) interruptView.getLayoutParams();
        layoutParams.topMargin = marginTop;
        layoutParams.bottomMargin = marginBottom;
        layoutParams.leftMargin = marginLeft;
        layoutParams.rightMargin = marginRight;
        interruptView.setLayoutParams(layoutParams);

        interruptCloseView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                closeInterrupt();
            }
        });
        // Measures the container once interrupt data exists, converting pixels to dp (e.g. 960 px
        // at density 3.0 gives 320), and stops listening once both sides are nonzero.
        interruptContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (interrupt == null) {
                    return;
                }
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                interruptWidth = (int) (interruptContainer.getWidth() / metrics.density);
                interruptHeight = (int) (interruptContainer.getHeight() / metrics.density);
                Logger.d("OnGlobalLayout " + interruptWidth + "x" + interruptHeight);
                if (interruptWidth != 0 && interruptHeight != 0) {
                    interruptContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * Closing from the close button tells the web fragment the page was hidden and resumes
     * playback; nothing happens if no interrupt is showing.
     */
    private void closeInterrupt() {
        if (interruptShowing) {
            showInterrupt(false);
            interruptWebFragment.notifyInterruptHide();
            mediaFragment.setPlayWhenReady(true);
        }
    }

    /**
     * Showing pops the card from 0.9 scale with an underdamped spring while the backdrop fades in;
     * hiding shrinks it to 0.2 as the backdrop fades out, both over 200 ms.
     */
    private void showInterrupt(boolean show) {
        Logger.d("showInterrupt:" + show);
        interruptShowing = show;
        if (interruptShowing) {
            // Scale and alpha are reset on every show, because the hide animation leaves the card
            // at 0.2 scale and the backdrop at alpha 0.
            interruptView.setScaleX(0.9f);
            interruptView.setScaleY(0.9f);
            interruptLayout.setVisibility(View.VISIBLE);
            interruptLayout.setAlpha(0);
            ViewCompat.animate(interruptLayout).alpha(1).setDuration(200)
                    .setListener(null).start();
            SpringAnimation springX = new SpringAnimation(interruptView, SpringAnimation.SCALE_X, 1f);
            springX.getSpring().setStiffness(200f);
            springX.getSpring().setDampingRatio(0.5f);
            springX.start();
            SpringAnimation springY = new SpringAnimation(interruptView, SpringAnimation.SCALE_Y, 1f);
            springY.getSpring().setStiffness(200f);
            springY.getSpring().setDampingRatio(0.5f);
            springY.start();
            // The close button appears only when the X spring settles, so it cannot be tapped
            // while the card is still bouncing.
            springX.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
                @Override
                public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocityPerSecond) {
                    interruptCloseView.setVisibility(View.VISIBLE);
                }
            });
        } else {
            // The close button goes away at once, and the layout becomes INVISIBLE only when the
            // shrink ends, so the fade-out can still be seen.
            interruptCloseView.setVisibility(View.GONE);
            ObjectAnimator shrink = ObjectAnimator.ofPropertyValuesHolder(interruptView,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 0.2f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.2f));
            shrink.setDuration(200);
            shrink.setInterpolator(new AccelerateInterpolator());
            shrink.removeAllListeners();
            shrink.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    interruptLayout.setVisibility(View.INVISIBLE);
                }
            });


            ObjectAnimator fade = ObjectAnimator.ofPropertyValuesHolder(interruptLayout,
                    PropertyValuesHolder.ofFloat(View.ALPHA, 0));
            fade.setDuration(200);
            fade.removeAllListeners();

            AnimatorSet set = new AnimatorSet();
            set.play(shrink).with(fade);
            set.start();
        }
    }

    /**
     * Does nothing without an "interrupt" JSON extra; in that case interrupt stays null and
     * findInterruptId never reports a hit.
     */
    private void initInterrupt() {
        String json = getIntent().getStringExtra("interrupt");
        if (TextUtils.isEmpty(json)) {
            return;
        }
        interrupt = new Gson().fromJson(json, Cmd.Interrupt.class);

        interruptLayout.setVisibility(View.INVISIBLE);
        String tag = "interrupt_fragment";
        // A fragment that the system restored under the same tag is reused; setMode(2) is applied
        // only to a fresh one.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            interruptWebFragment = new AbsWebViewFragment();
            interruptWebFragment.setMode(2);
            getSupportFragmentManager().beginTransaction().add(R.id.interrupt_fragment, interruptWebFragment, tag).commit();
        } else {
            interruptWebFragment = (AbsWebViewFragment) fragment;
        }

        interruptWebFragment.setOriginUrl(interrupt.web_url);
        interruptWebFragment.setPageListener(new AbsWebViewFragment.PageListener() {
            @Override
            public void onPageFinished() {
                // Only the first page load can start playback, and only when auto_play was set, so
                // later loads in the web view do not restart the video.
                if (!pageFinished) {
                    if (autoPlay) {
                        mediaFragment.start();
                    }
                    pageFinished = true;
                }
            }
        });
        // A hide requested by the page itself resumes the video but does not notify the page back,
        // unlike closeInterrupt.
        interruptWebFragment.setInterruptListener(new AbsFragment.InterruptListener() {
            @Override
            public void onHideInterrupt() {
                showInterrupt(false);
                mediaFragment.setPlayWhenReady(true);
            }

            @Override
            public void onTitleChanged(String title) {
                interruptTitleView.setText(title);
            }
        });
    }

    /**
     * Reads the launch extras, works out the resume position, and creates or reuses the player
     * fragment before the tick loop starts.
     */
    private void initPlayer() {
        Intent intent = getIntent();
        autoPlay = intent.getBooleanExtra("auto_play", false);
        boolean fullScreenLand = intent.getBooleanExtra("can_save", false);
        int resumeTime = intent.getIntExtra("seek_time", 0);
        duration = intent.getIntExtra("duration", 0);
        long dataSize = intent.getLongExtra("size", 0);
        String coverUrl = intent.getStringExtra("title");
        videoUri = intent.getStringExtra("video_uri");
        if (!TextUtils.isEmpty(videoUri)) {
            // Addresses containing the video API path are kept whole; anything else is treated as
            // a local file URI and reduced to its path. Either way the result keys the stored
            // progress.
            if (videoUri.contains("/api/app/video")) {//url格式视频
                videoPath = videoUri;
            } else {
                videoPath = Uri.parse(videoUri).getPath();//本地视频
            }
        }
        // The stored position is used only when no seek_time was passed. It is saved in ms and
        // divided here, so 125000 gives 125. A value at or past the duration extra restarts from
        // 0.
        if (resumeTime == 0 && !TextUtils.isEmpty(videoPath)) {
            HashMap<String, Double> videoProgress = JalrorixPreferenceUtil.getVideoProgress(this);
            if (videoProgress != null && videoProgress.get(videoPath) != null) {
                resumeTime = (int) (videoProgress.get(videoPath) / 1000);

            }
            if (resumeTime >= duration) {
                resumeTime = 0;
            }
        }
        heartNum = intent.getIntExtra("heart_num", -1);
        notifyUrl = intent.getStringExtra("notify_url");

        String tag = "video_fragment";
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            fragment = MediaPlayerFragment.newInstance(
                    autoPlay, resumeTime, duration, dataSize, coverUrl,
                    videoUri, null, fullScreenLand,heartNum,notifyUrl);
        }
        mediaFragment = (MediaPlayerFragment) fragment;
        mediaFragment.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Replace is used even for a reused fragment so that the container holds exactly this
        // player under the "video_fragment" tag.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.video_fragment, fragment, tag).commit();
        // The tick loop starts only when a notify URL is given, so watched tracking, heart states
        // and interrupts all depend on it; the first tick comes after 1.5 s.
        if (!TextUtils.isEmpty(notifyUrl)) {
            handler.sendEmptyMessageDelayed(0, 1500);
        }
        initPlayerListener();
    }

    /**
     * Gives up focus only on a lasting loss; brief or ducking losses are logged and ignored.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener =  new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d("VideoPlayerActivity", "audio focus change: " + focusChange);
            if (focusChange==AudioManager.AUDIOFOCUS_LOSS) {
                abandonFocus();
            }
        }
    };

    /**
     * On each return to the foreground, the player is told to change its screen state and its
     * full-screen view is hidden.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mediaFragment != null) {
            mediaFragment.changeScreenState(true);
            mediaFragment.setFullScreenViewVisibility(View.GONE);
        }
    }

    /**
     * Returns the player's success flag, play time as a string, the notify URL, the watched
     * percentage (e.g. 45 of 90 seconds gives 50.0) and the watched-range string.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        intent.putExtra("result_state", mediaFragment.isSuccess());
        intent.putExtra("result_duration", String.valueOf(mediaFragment.getTime()));
        intent.putExtra("notify_url",notifyUrl);
        intent.putExtra("result_complete",getCompletedProgress()*100);
        intent.putExtra("integrity",getWatchedRanges());
        super.onBackPressed();
    }

    /**
     * Forwards heart states computed in handleMessage to the player fragment.
     */
    private HeartStateListener playerCallback = new HeartStateListener() {

        @Override
        public void onHeartState(int state) {
            mediaFragment.setHeartState(state);
        }
    };
    private void initPlayerListener() {
        mediaFragment.setPlayerListener(new AbsPlayerFragment.PlayerListener() {
            @Override
            public void onPlayPauseClicked(boolean playWhenReady) {
                Logger.i("VideoPlayerActivity", "playPauseClicked: play=" + playWhenReady);
            }

            @Override
            public void onBufferingChanged(boolean isBuffering) {
                buffering = isBuffering;
                Logger.i("VideoPlayerActivity", "bufferUpdate: " + isBuffering);
            }

            @Override
            public void onStarted() {

            }

            // Progress flags are built once, on the first positive length, and only when a notify
            // URL exists; later duration reports are ignored once tracking.
            @Override
            public void onDurationKnown(long length) {
                if (length > 0) {
                    if (!isTracking()) {
                        if (!TextUtils.isEmpty(notifyUrl)){
                            initProgressData(length);
                        }
                    }

                }
            }

            @Override
            public void onPaused() {

            }

            @Override
            public void onError(Exception e) {

            }

            @Override
            public void onEnded() {

            }

            @Override
            public void onClosed() {

            }
        });
    }

    /**
     * Runs every 100 ms once started: records the watched second, updates the heart state, checks
     * for an interrupt, then stores this tick's time for the next check.
     */
    @Override
    public boolean handleMessage(Message message) {
        if (message.what == 0) {
            if (mediaFragment != null && !isFinishing()) {
                long currentPlayTime = mediaFragment.getTime();
                long now = System.currentTimeMillis();
                if (now - lastSaveTime > 10 * 1000) {
                    lastSaveTime = now;
                }
                // Only seconds reached while the player is playing count as watched; a paused or
                // buffering position is not marked.
                if (mediaFragment.isPlaying()) {
                    if (isTracking()){
                        int seconds = (int) (currentPlayTime / 1000);
                        if (seconds>=0&&seconds<progressFlags.length){
                            progressFlags[seconds]=true;
                        }
                    }
                }
                // The state follows the watched fraction on every tick, so e.g. 30 of 100 flags
                // (0.30) sends state 1; below 0.27 no state is sent.
                if (-1!=heartNum){
                    float completedProgress=getCompletedProgress();
                    // The thresholds match the starting fractions in getInitialProgress: 0.27,
                    // 0.54 and 0.8 of the video map to states 1, 2 and 3.
                    if (completedProgress>=0.27f&&completedProgress<0.54f){
                        if (playerCallback!=null){
                            playerCallback.onHeartState(1);
                        }
                    }else if (completedProgress>=0.54f&&completedProgress<0.8f){
                        if (playerCallback!=null){
                            playerCallback.onHeartState(2);
                        }
                    }else if (completedProgress>=0.8f){
                        if (playerCallback!=null){
                            playerCallback.onHeartState(3);
                        }
                    }
                }
                int interruptId = findInterruptId(currentPlayTime, lastPlayTime);
                // An interrupt is shown only while the video is playing. Playback is paused before
                // the page is told which interrupt to show and how big its box is in dp.
                if (interruptId != -1) {
                    if (mediaFragment.isPlaying()) {
                        showInterrupt(true);
                        int[] wrapperSize = {interruptWidth, interruptHeight};
                        mediaFragment.setPlayWhenReady(false);
                        interruptWebFragment.notifyInterrupt(interruptId, wrapperSize);
                    }
                }
                lastPlayTime = currentPlayTime;
                handler.sendEmptyMessageDelayed(0, 100);
            }
        }
        return true;
    }

    /**
     * Reports the id of the first interrupt whose time lies in (lastPlayTime, currentPlayTime]. A
     * backward step or a jump over 200 ms counts as a seek and reports none. For example, ticks at
     * 4950 and 5050 ms cross an interrupt at 5000.
     */
    private int findInterruptId(long currentPlayTime, long lastPlayTime) {
        if (interrupt == null || interrupt.data == null) {
            return -1;
        }
        if (currentPlayTime < lastPlayTime || currentPlayTime - lastPlayTime > 200) {
            return -1;
        }
        for (Cmd.InterruptData data : interrupt.data) {
            if (lastPlayTime < data.interrupt_time && currentPlayTime >= data.interrupt_time) {
                return data.data_id;
            }
        }
        return -1;
    }

    /**
     * True once initProgressData has built at least one flag; a zero-length array from a
     * sub-second length still counts as not tracking.
     */
    private boolean isTracking(){
        return null!=progressFlags&&progressFlags.length>0;
    }

    /**
     * 实际完成百分比
     */
    private float getCompletedProgress(){
        if (isTracking()){
            int num=0;
            for (boolean b:progressFlags){
                if (b){
                    num++;
                }
            }
            return (num*1f/progressFlags.length);
        }
        return 0;
    }

    /**
     * 心数对应的初始进度
     */
    private float getInitialProgress(){
        switch (heartNum) {
            case 1:
                return 0.27f;
            case 2:
                return 0.54f;
            case 3:
                return 0.8f;
        }
        return 0;
    }

    /**
     * Turns each run of true flags into "(begin,end)" in milliseconds from the start, one flag a
     * second of the player's length. For example, with flags 10 to 19 set, this gives
     * "(10000,19000)". It returns "" when tracking never started.
     */
    private String getWatchedRanges(){
        if (null==progressFlags) return "";
        StringBuilder sb=new StringBuilder();
        int begin=-1;
        int end=-1;
        for (int i=0;i<progressFlags.length;i++) {
            if (progressFlags[i]&&(i==0||!progressFlags[i-1])){
                begin=i;
            }
            if (progressFlags[i]&&(i==progressFlags.length-1||!progressFlags[i+1])){
                end=i;
                if (begin!=-1&&end!=-1){
                    sb.append('(');
                    sb.append(1000L*begin);
                    sb.append(',');
                    sb.append(1000L*end);
                    sb.append(')');
                    begin=end=-1;
                }
            }
        }
        return sb.toString();
    }
    /**
     * Rounds the length up to whole seconds, so 90500 ms gives 91 flags. It then restores saved
     * ranges for this path, or else prefills from the heart count.
     */
    private void initProgressData(long length){
        int num= (int) (length/1000);
        if (length%1000!=0){
            num++;
        }
        progressFlags=new boolean[num];

        HashMap<String, String> watchProgress=JalrorixPreferenceUtil.getActualWatchProgress(this);
        if (null!=watchProgress&&!TextUtils.isEmpty(watchProgress.get(videoPath))){//初始化有播放进度
            // A stored "(10000,19000)(30000,31000)" splits into "", "10000", "19000", "", "30000",
            // "31000". Each triple is read at offsets 1 and 2, and a count that is not a multiple
            // of 3 is skipped.
            String[] ranges=watchProgress.get(videoPath).split("[(),]");
            if (ranges.length%3==0){
                for (int i=0;i<ranges.length;){
                    // A stored millisecond position is the start of its second, the flag's index;
                    // the end is the range's last second, so it is restored as watched too.
                    int beginProgressInSquare= (int) (Long.parseLong(ranges[i+1])/1000);
                    int endProgressInSquare= (int) Math.min(Long.parseLong(ranges[i+2])/1000, progressFlags.length-1);
                    while ((beginProgressInSquare<=endProgressInSquare)){
                        progressFlags[beginProgressInSquare]=true;
                        beginProgressInSquare++;
                    }
                    i=i+3;
                }
            }
        }else {//初始化无播放进度
            // With no saved ranges, the first part of the video counts as watched; e.g. 91 flags
            // at 0.54 prefills the first 49.
            int beginProgress= (int) (num*getInitialProgress());
            for (int i=0;i<beginProgress;i++){
                progressFlags[i]=true;
            }
        }
        // The player gets the flag array itself only when hearts are in use. The ticks then mutate
        // that same array, which the player may go on reading.
        if (heartNum!=-1){
            mediaFragment.setProgressData(progressFlags);
        }
    }
    @Override
    public void finish() {
        super.finish();
        if (null==mediaFragment){
            return;
        }
        if (!TextUtils.isEmpty(videoPath)) {
            HashMap<String, Double> videoProgress = JalrorixPreferenceUtil.getVideoProgress(this);
            if (videoProgress == null) {
                videoProgress = new HashMap<String, Double>();
            }
            // Saves the play position in milliseconds; initPlayer divides by 1000 when reading it
            // back.
            videoProgress.put(videoPath, new Double(mediaFragment.getTime()));
            JalrorixPreferenceUtil.setVideoProgress(this, videoProgress);
            // Watched ranges are saved only with hearts, replacing any earlier string for this
            // path, so the next initProgressData resumes from them.
            if (heartNum!=-1){
                HashMap<String, String> actualProgress=JalrorixPreferenceUtil.getActualWatchProgress(this);
                if (actualProgress == null) {
                    actualProgress = new HashMap<String, String>();
                }
                actualProgress.put(videoPath, getWatchedRanges());
                JalrorixPreferenceUtil.setActualWatchProgress(this,actualProgress);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ticks are only scheduled when a notify URL exists, so pending ones are removed under the
        // same check before focus, taken in onCreate, is given back.
        if (!TextUtils.isEmpty(notifyUrl)) {
            handler.removeMessages(0);
        }
        abandonFocus();
    }
}
