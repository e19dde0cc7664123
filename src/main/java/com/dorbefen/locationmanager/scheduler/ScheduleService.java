/*
 * Keeps location tracking in step with the stored schedules. onStartCommand parses the schedules
 * from Settings. checkSchedules then looks forward from now, day by day, for the first schedule
 * whose end is still ahead, and either posts a ScheduleEvent to change tracking at once or sets
 * one wakeup alarm for the next start or end. The alarm runs ScheduleAlarmService, which saves the
 * state and posts a ScheduleEvent. onScheduleEvent, delivered on a background EventBus thread,
 * calls checkSchedules again to set the next alarm and starts or stops
 * BackgroundGeolocationService.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.settings.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Compares current Time with Schedule start-stop times and starts/stops BackgroundGeolocationService
 */
public class ScheduleService extends Service {
    private static String logTag = ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt(""));
    /**
     * Set in onStartCommand and cleared in onDestroy; isRunning reads only this reference.
     */
    private static ScheduleService instance = null;

    private BackgroundGeolocation geolocation;

    /**
     * Replaced as a whole and never changed in place, because onStartCommand writes it while
     * checkSchedules may be reading it on an async EventBus thread; volatile makes the new list
     * visible to that thread.
     */
    private volatile List<Schedule> schedules = new ArrayList<>();

    private void scheduleAlarm(Boolean enabled, Calendar calendar) {
        Locale locale = Locale.getDefault();
        SimpleDateFormat df = new SimpleDateFormat(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")));
        TSLog.notice((ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt(""))) + enabled + ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")) + df.format(calendar.getTime()) + ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")) + calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale));

        Intent intent = new Intent(this, ScheduleAlarmService.class);
        intent.putExtra(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")), enabled);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending alarm for
        // ScheduleAlarmService, so this service keeps at most one alarm pending.
        PendingIntent alarmIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmMgr = (AlarmManager) getSystemService(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")));
        alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
    }

    /**
     * Synchronized because it runs both from onStartCommand and from the async event handler. It
     * changes the calendar it is given while it recurses, so callers pass a fresh instance.
     */
    private synchronized void checkSchedules(Calendar calendar, Boolean enabled) {
        int todayInt = calendar.get(Calendar.DAY_OF_WEEK);

        TSLog.box(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")) + todayInt);

        // Find the first matching schedule.
        Schedule matchedSchedule = null;
        for (Schedule schedule : schedules) {
            schedule.applyDate(calendar);
            // List order decides the result: the first schedule that covers this weekday and ends
            // after the calendar time wins, even if a later one starts sooner.
            if (schedule.hasDay(todayInt) && calendar.before(schedule.end)) {
                matchedSchedule = schedule;
                break;
            }
        }
        // We have a matched schedule.  Elect start-tracking or stop-tracking depending upon state of current calendar.
        if (matchedSchedule != null) {
            TSLog.boxRow(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")) + matchedSchedule.toString());
            // The comparisons are strict. If the calendar equals the start exactly, neither window
            // branch matches, so the code falls through to the error log.
            if (calendar.after(matchedSchedule.start) && calendar.before(matchedSchedule.end)) {
                if (!enabled) {
                    // No alarm is set here. The posted event runs onScheduleEvent, which calls
                    // checkSchedules again with enabled true; that call lands in the else branch
                    // and sets the stop alarm at the schedule end.
                    EventBus.getDefault().post(new ScheduleEvent(true));
                } else {
                    // Schedule stop-tracking
                    scheduleAlarm(false, matchedSchedule.end);
                }
            } else if (calendar.before(matchedSchedule.start)) {
                if (enabled) {
                    // Tracking is switched off first. The event's second checkSchedules pass, now
                    // with enabled false, sets the alarm for the start.
                    EventBus.getDefault().post(new ScheduleEvent(false));
                } else {
                    scheduleAlarm(true, matchedSchedule.start);
                }
            } else if (calendar.after(matchedSchedule.end)) {
                if (enabled) {
                    EventBus.getDefault().post(new ScheduleEvent(false));
                } else {
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    checkSchedules(calendar, enabled);
                }
            } else {
                TSLog.e(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")));
            }
        } else {
            TSLog.boxRow(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")));
            // A week on, no day of the week can match any more.
            if (calendar.getTimeInMillis() - System.currentTimeMillis() > 7 * AlarmManager.INTERVAL_DAY) {
                return;
            }
            // Moves to the next midnight. Seconds and milliseconds are not reset and keep the
            // values they had.
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            checkSchedules(calendar, enabled);
        }
    }
    /**
     * Static access to this service's state.
     *
     * @return boolean  true once the service has been started
     */
    public static boolean isRunning() {
        return (instance != null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        TSLog.box(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")));
        ScheduleService.instance = null;

        // Clean up the alarm-service.
        Intent intent = new Intent(this, ScheduleAlarmService.class);
        // PendingIntent matching ignores extras, so this finds the alarm set by scheduleAlarm
        // whether it carried true or false, and cancel removes it.
        PendingIntent alarmIntent = PendingIntent.getService(this, 0, intent, 0);

        AlarmManager alarmMgr = (AlarmManager) getSystemService(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")));
        alarmMgr.cancel(alarmIntent);

        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(this)) {
            synchronized (bus) {
                bus.unregister(this);
            }
        }
    }

    /**
     * ASYNC runs this on a background thread. It handles both the events this service posts and
     * those from ScheduleAlarmService.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onScheduleEvent(ScheduleEvent event) {
        TSLog.box(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")) + event.getEnabled());

        // Check the schedules again to set new alarm
        checkSchedules(Calendar.getInstance(Locale.US), event.getEnabled());

        Intent backgroundGeolocationService = new Intent(this, BackgroundGeolocationService.class);

        if (event.getEnabled()) {
            // The service is started only if it is not already running. Stopping it also clears
            // the moving flag in Settings.
            if (!BackgroundGeolocationService.isRunning()) {
                startService(backgroundGeolocationService);
            }
        } else {
            Settings.setIsMoving(false);
            stopService(backgroundGeolocationService);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TSLog.box(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")));
        ScheduleService.instance = this;

        geolocation = BackgroundGeolocation.getInstance(this.getApplicationContext(), intent);

        EventBus bus = EventBus.getDefault();
        // The check prevents a second registration when onStartCommand runs again; EventBus
        // rejects registering the same subscriber twice.
        if (!bus.isRegistered(this)) {
            synchronized (bus) {
                bus.register(this);
            }
        }

        JSONArray scheduleArray = Settings.getSchedule();
        // With no schedules there is nothing to wait for, so the service stops and asks not to be
        // restarted.
        if (scheduleArray.length() == 0) {
            TSLog.w(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")));
            stopSelf();
            return START_NOT_STICKY;
        }

        List<Schedule> parsed = new ArrayList<>();
        for (int i = 0; i < scheduleArray.length(); i++) {
            try {
                // An entry that fails to parse is logged and skipped; the remaining schedules
                // still apply.
                Schedule schedule = new Schedule(scheduleArray.getString(i));
                parsed.add(schedule);
                TSLog.boxRow(schedule.toString());
            } catch (JSONException e) {
                Log.e(logTag, ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")));
                e.printStackTrace();
            }
        }
        schedules = parsed;

        Calendar now = Calendar.getInstance(Locale.US);
        // The enabled flag saved in Settings is taken as the current tracking state when the first
        // alarm is chosen.
        checkSchedules(now, Settings.getEnabled());

        return START_STICKY;
    }
}
