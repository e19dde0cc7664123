package com.dorbefen.locationmanager.scheduler;

import android.app.IntentService;
import android.content.Intent;

import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;

/**
 * Wakes up on a scheduled alarm, persists the new enabled state to Settings
 * and posts a ScheduleEvent carrying that state.
 */
public class ScheduleAlarmService extends IntentService {
    public static String workerName = ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt(""));

    public ScheduleAlarmService() {
        super(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")));
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        Boolean enabled = intent.getBooleanExtra(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")), false);
        Settings.setEnabled(enabled);
        EventBus.getDefault().post(new ScheduleEvent(enabled));
    }
}
