/*
 * Runs a network test on a fragment shown inside AssistMainActivity: a tap pings a host, fetches a
 * download URL from the app's server, then downloads that file for 30 seconds while a one-second
 * timer samples the device's received-byte counter. Each stage starts the next only on success,
 * and any failure resets the button to "restart". The timer's last tick turns the bytes received
 * into an average MB/s and Mbps. It then rotates a gauge needle to that value and highlights the
 * matching speed and delay tiers. The needle pivot is set the first time the page becomes visible,
 * before any test runs.
 */
package com.valletix.student.ui.assist;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valletix.student.R;
import com.valletix.student.util.AppConfig;
import com.valletix.student.util.ShellUtils;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.util.Utils;
import com.jalrorix.util.network.NetWorkHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 网络诊断
 */

public class AssistNetworkFragment extends Fragment implements View.OnClickListener {
    /**
     * Set in onAttach and cleared in onDetach; the cast throws if the host is not an
     * AssistMainActivity.
     */
    private AssistMainActivity hostActivity;
    private Disposable speedUrlDisposable;
    private Disposable trafficTimerDisposable;
    private Disposable pingDisposable;
    private Button actionButton;
    private TextView delayText;
    private TextView downloadText;
    private TextView bandwidthText;
    private ImageView needleView;
    private TextView[] numberViews;
    private TextView[] speedViews;
    private TextView[] delayViews;
    private TextView[] stableViews;
    private float startRxMb;
    private float lastRxMb;
    /**
     * Volatile because the main thread sets and clears it while the io thread reads it in the
     * download loop.
     */
    private volatile boolean downloading;
    private float pingDelay;
    private ObjectAnimator needleAnimator;
    /**
     * Guards the one-time pivot setup and reset in setUserVisibleHint.
     */
    private boolean animated;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        hostActivity = (AssistMainActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_assist_network, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && !animated) {
            // Pivot at bottom-centre makes the needle swing about its base; getWidth()>>1 halves
            // the width, and both sizes are 0 until the view has been laid out.
            needleView.setPivotX(needleView.getWidth()>>1);
            needleView.setPivotY(needleView.getHeight());
            animated = true;
            resetDisplay();
        }
    }

    private void initViews(View view) {
        needleView = view.findViewById(R.id.assist_network_node);
        TextView nameText = view.findViewById(R.id.assist_network_name);
        delayText = view.findViewById(R.id.assist_network_delay_value);
        downloadText = view.findViewById(R.id.assist_network_download_value);
        bandwidthText = view.findViewById(R.id.assist_network_brand_value);
        actionButton = view.findViewById(R.id.assist_network_button);
        actionButton.setOnClickListener(this);

        // Five speed tiers and four delay tiers, matching the index ranges chosen in
        // highlightResult.
        speedViews = new TextView[5];
        numberViews = new TextView[5];
        delayViews = new TextView[4];
        stableViews = new TextView[4];
        speedViews[0] = view.findViewById(R.id.assist_network_speed_value1);
        speedViews[1] = view.findViewById(R.id.assist_network_speed_value2);
        speedViews[2] = view.findViewById(R.id.assist_network_speed_value3);
        speedViews[3] = view.findViewById(R.id.assist_network_speed_value4);
        speedViews[4] = view.findViewById(R.id.assist_network_speed_value5);

        numberViews[0] = view.findViewById(R.id.assist_network_number_value1);
        numberViews[1] = view.findViewById(R.id.assist_network_number_value2);
        numberViews[2] = view.findViewById(R.id.assist_network_number_value3);
        numberViews[3] = view.findViewById(R.id.assist_network_number_value4);
        numberViews[4] = view.findViewById(R.id.assist_network_number_value5);

        delayViews[0] = view.findViewById(R.id.assist_network_delay_value1);
        delayViews[1] = view.findViewById(R.id.assist_network_delay_value2);
        delayViews[2] = view.findViewById(R.id.assist_network_delay_value3);
        delayViews[3] = view.findViewById(R.id.assist_network_delay_value4);

        stableViews[0] = view.findViewById(R.id.assist_network_stable_value1);
        stableViews[1] = view.findViewById(R.id.assist_network_stable_value2);
        stableViews[2] = view.findViewById(R.id.assist_network_stable_value3);
        stableViews[3] = view.findViewById(R.id.assist_network_stable_value4);

        WifiManager wifiManager = (WifiManager) hostActivity.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            // The SSID comes back wrapped in double quotes when it is a UTF-8 name, so the quotes
            // are stripped before display.
            String name = wifiManager.getConnectionInfo().getSSID();
            if (name.startsWith("\"") && name.endsWith("\"")) {
                name = name.substring(1, name.length()-1);
            }
            nameText.setText(name);
        }
        // State 0 is the idle "start" look, with the button enabled.
        updateButtonState(0);
    }

    private void resetTextColors() {
        for (TextView item : speedViews) {
            item.setTextColor(getResources().getColor(R.color.colorLightBlack));
        }
        for (TextView item : numberViews) {
            item.setTextColor(getResources().getColor(R.color.colorLightBlack));
        }
        for (TextView item : delayViews) {
            item.setTextColor(getResources().getColor(R.color.colorLightBlack));
        }
        for (TextView item : stableViews) {
            item.setTextColor(getResources().getColor(R.color.colorLightBlack));
        }
    }

    private void dimTextColors() {
        for (TextView item : speedViews) {
            item.setTextColor(getResources().getColor(R.color.colorLightBlack4));
        }
        for (TextView item : numberViews) {
            item.setTextColor(getResources().getColor(R.color.colorLightBlack4));
        }
        for (TextView item : delayViews) {
            item.setTextColor(getResources().getColor(R.color.colorLightBlack4));
        }
        for (TextView item : stableViews) {
            item.setTextColor(getResources().getColor(R.color.colorLightBlack4));
        }
    }

    private void highlightResult(float speed, float ping) {
        // Every tier is dimmed first so that only the chosen speed row and delay row stand out.
        dimTextColors();
        int speedIndex;
        int delayIndex;
        // The speed is in Mbps: for example 45 Mbps falls in [30, 50) and picks index 1.
        if (speed < 30) {
            speedIndex = 0;
        } else if (speed < 50) {
            speedIndex = 1;
        } else if (speed < 80) {
            speedIndex = 2;
        } else if (speed < 100) {
            speedIndex = 3;
        } else {
            speedIndex = 4;
        }
        speedViews[speedIndex].setTextColor(getResources().getColor(R.color.colorLightRed3));
        numberViews[speedIndex].setTextColor(getResources().getColor(R.color.colorLightRed3));

        // The ping is in ms: for example 250 ms falls in [100, 300) and picks index 1; 500 or more
        // picks the last tier.
        if (ping < 100) {
            delayIndex = 0;
        } else if (ping < 300) {
            delayIndex = 1;
        } else if (ping < 500) {
            delayIndex = 2;
        } else {
            delayIndex = 3;
        }
        delayViews[delayIndex].setTextColor(getResources().getColor(R.color.colorLightRed3));
        stableViews[delayIndex].setTextColor(getResources().getColor(R.color.colorLightRed3));
    }

    private void updateButtonState(int state) {
        // 0 is idle, 1 is running and disabled so a second tap cannot start another run, 2 is
        // finished with a restart label; any other value changes nothing.
        switch (state) {
            case 0:
                actionButton.setEnabled(true);
                actionButton.setBackgroundResource(R.drawable.assist_button_background_blue);
                actionButton.setText(getString(R.string.assist_network_start));
                break;
            case 1:
                actionButton.setEnabled(false);
                actionButton.setBackgroundResource(R.drawable.assist_button_background_gray);
                actionButton.setText(getString(R.string.assist_network_running));
                break;
            case 2:
                actionButton.setEnabled(true);
                actionButton.setBackgroundResource(R.drawable.assist_button_background_blue);
                actionButton.setText(getString(R.string.assist_network_restart));
                break;
            default:
                break;
        }
    }

    private void resetDisplay() {
        delayText.setText(Utils.format("%dms", 0));
        downloadText.setText(Utils.format("%dm/s", 0));
        bandwidthText.setText(Utils.format("%.1fMbps", 0f));
        // -112.5 degrees is the needle's zero position, the left end of a 225-degree sweep.
        needleView.setRotation(-112.5f);
        resetTextColors();
    }

    private void rotateNeedle(float mbPerSecond) {
        if (needleAnimator != null) {
            needleAnimator.cancel();
        }
        // MB/s times 8 gives Mbps, and 100 Mbps spans the full 225 degrees; for example 6.25 MB/s
        // is 50 Mbps and lands at 0 degrees. Values above 12.5 MB/s go past +112.5.
        float to = -112.5f + mbPerSecond*8/100*225;
        // Starts from the current rotation so that each update animates on from wherever the last
        // animation was cancelled.
        needleAnimator = ObjectAnimator.ofFloat(needleView, "rotation",
                needleView.getRotation(), to);
        needleAnimator.setDuration(500);
        needleAnimator.start();
    }

    private float getRxMegabytes() {
        // Device-wide receive counter, so traffic from other apps is counted too; it returns 0
        // where the counter is unsupported.
        if (TrafficStats.getTotalRxBytes() == TrafficStats.UNSUPPORTED)
            return 0;
        // The first division is on longs, so bytes are truncated to whole KB before the float
        // division; for example 5,242,880 bytes gives 5120 KB and then 5.0.
        return TrafficStats.getTotalRxBytes() / 1024 / 1024f;
    }

    @Override
    public void onClick(View v) {
        // The button is disabled before the ping starts, so a run cannot be started twice.
        updateButtonState(1);
        resetDisplay();
        startPing();
    }

    public void startPing() {
        // The stream runs in sequence: ping, then fetchSpeedUrl, then the download together with
        // the 1 s timer.
        pingDisposable = Observable.create((ObservableEmitter<String> emitter) -> {
            String result = ShellUtils.execCommand("ping -c 1 service.example", false).output;
            emitter.onNext(result);
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((String result) -> {
                    // Assumes the last output line is the ping summary, with the average as the
                    // second value after the first slash past index 20, and keeps only its integer
                    // part. For example, "rtt min/avg/max/mdev = 12.3/15.6/..." gives "15". Output
                    // without that line fails the parse, which onTestFailed reports.
                    String[] lines = result.split(ShellUtils.LINE_END);
                    result = lines[lines.length - 1];
                    int slash = result.indexOf("/", 20);
                    int dot = result.indexOf(".", slash);
                    String num = result.substring(slash+1, dot);
                    pingDelay = Float.valueOf(num);
                    delayText.setText(Utils.format("%.0fms", pingDelay));
                    fetchSpeedUrl();
                }, throwable -> onTestFailed(throwable));
    }

    private void fetchSpeedUrl() {
        // The server reply is expected to hold retcode and, on success, data.video_url; a missing
        // field throws inside the subscriber and reaches onTestFailed.
        String url = AppConfig.getBaseUrl() + "speed_detect";
        speedUrlDisposable = ApiHandler.getBaseApi().commonJsonGet(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((JsonObject result) -> {
                    // Continues only when retcode is "SUCC"; any other code shows its description
                    // and ends the test.
                    if (TextUtils.equals(result.get("retcode").getAsString(), "SUCC")) {
                        JsonObject data = result.get("data").getAsJsonObject();
                        String video = data.get("video_url").getAsString();
                        downloadSpeedFile(video);
                    } else {
                        Utils.toast(hostActivity, result.get("description").getAsString());
                        updateButtonState(2);
                    }
                }, throwable -> onTestFailed(throwable));
    }

    /**
     * A ping without its summary line (no network, no name service) or a failed request ends the
     * test with a message; the button offers to run it again.
     */
    private void onTestFailed(Throwable throwable) {
        LoggerUtil.e(throwable, throwable.getMessage());
        Utils.toast(hostActivity, "网络异常");
        updateButtonState(2);
    }

    private void downloadSpeedFile(String video) {
        LoggerUtil.e(video);
        // Files directly in the cache folder are deleted before each run so that earlier downloads
        // do not build up.
        File tmpFolder = AppConfig.getCacheDir();
        File[] files = tmpFolder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            file.delete();
        }
        File tmpFile = new File(tmpFolder, "speed");
        // The download and the timer start together; the timer alone decides when the test ends
        // and what it reports.
        startDownload(video, tmpFile);
        startTrafficTimer();
    }

    private void startDownload(String videoUrl, File tmpFile) {
        Observable.create((ObservableEmitter<Integer> emitter) -> {
                    InputStream is = null;
                    FileOutputStream fos = null;
                    try {
                        Request request = new Request.Builder()
                                .cacheControl(CacheControl.FORCE_NETWORK)
                                .url(videoUrl).build();
                        Response response = NetWorkHelper.getOkHttpClient().newCall(request).execute();
                        if (response.isSuccessful() && response.body() != null) {
                            is = response.body().byteStream();
                            fos = new FileOutputStream(tmpFile);
                            long total = response.body().contentLength();
                            long current = 0;
                            byte []buffer = new byte[10240];
                            int len;
                            // The loop ends at end of stream or once stopDownload clears the flag,
                            // which is checked before each read; the subscription's Disposable is
                            // not kept, so the flag is the only way to stop it.
                            while (downloading && (len = is.read(buffer)) > 0) {
                                fos.write(buffer, 0, len);
                                current += len;
                                // The percentage is only logged; contentLength is -1 when the size
                                // is unknown, which affects nothing else.
                                int progress = (int) (current * 1.0f / total * 100);
                                emitter.onNext(progress);
                            }
                            emitter.onComplete();
                        } else {
                            response.close();
                            emitter.onError(new Exception("资源不存在"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        emitter.onError(new Exception("网络异常"));
                    } finally {
                        if (is != null)
                            is.close();
                        if (fos != null)
                            fos.close();
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        // onSubscribe runs on the subscribing thread before the io work is
                        // scheduled, so the flag is true before the loop first reads it.
                        downloading = true;
                    }

                    @Override
                    public void onNext(Integer percent) {
                        LoggerUtil.d("测试下载进度: " + percent);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Download errors are only logged; the timer keeps running and reports
                        // whatever bytes did arrive.
                        LoggerUtil.e(e, e.toString());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void stopDownload() {
        downloading = false;
    }

    private void startTrafficTimer() {
        // interval emits 0, 1, 2, … starting one second after subscription, on RxJava's
        // computation scheduler, then hops to the main thread for view updates.
        trafficTimerDisposable = Observable.interval(1, TimeUnit.SECONDS)
                .doOnSubscribe((Disposable disposable) -> {
                    // The baseline is taken at subscription, so the final average covers exactly
                    // the timer's lifetime.
                    startRxMb = getRxMegabytes();
                    lastRxMb = getRxMegabytes();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Long time) -> {
                    float currentRxMb = getRxMegabytes();
                    int tick = 29;
                    // Ticks 0 to 28 show the bytes received in the last second; tick 29, about 30
                    // s after the start, ends the test.
                    if (time < tick) {
                        float rxMb = currentRxMb - lastRxMb;
                        downloadText.setText(Utils.format("%.1fm/s", rxMb));
                        rotateNeedle(rxMb);
                        lastRxMb = currentRxMb;
                    } else {
                        // Disposing here stops later ticks; stopDownload then makes the download
                        // loop quit before its next read.
                        trafficTimerDisposable.dispose();
                        stopDownload();
                        float rxMb = getRxMegabytes() - startRxMb;
                        // The average is over tick+1 = 30 seconds: for example 90 MB received
                        // gives 3.0 MB/s, which is 24 Mbps and falls in speed tier 0.
                        float mbPerSecond = rxMb / (tick+1);
                        downloadText.setText(Utils.format("%.1fm/s", mbPerSecond));
                        float mbps = mbPerSecond * 8;
                        bandwidthText.setText(Utils.format("%.1fMbps", mbps));
                        rotateNeedle(mbPerSecond);
                        highlightResult(mbps, pingDelay);
                        updateButtonState(2);
                    }
                });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        hostActivity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each Rx chain and the animator are stopped so that no callback touches views after
        // destruction; the download has no stored Disposable and is ended through its flag.
        if (pingDisposable != null)
            pingDisposable.dispose();
        if (speedUrlDisposable != null)
            speedUrlDisposable.dispose();
        if (trafficTimerDisposable != null)
            trafficTimerDisposable.dispose();
        if (needleAnimator != null)
            needleAnimator.cancel();
        stopDownload();
    }
}
