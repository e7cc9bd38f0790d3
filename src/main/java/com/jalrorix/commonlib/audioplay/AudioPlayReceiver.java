package com.jalrorix.commonlib.audioplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalrorix.commonlib.lockscreen.AudioPlayEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * The audio notification's buttons: each broadcast's "operation" goes to the player screen as an
 * AudioPlayEvent.
 */
public class AudioPlayReceiver extends BroadcastReceiver {
    public static final String ACTION = "jalrorix.action.audio_play";

    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new AudioPlayEvent(intent.getIntExtra("operation", -1), 1001));
    }
}
