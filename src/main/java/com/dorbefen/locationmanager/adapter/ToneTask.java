/*
 * Plays the given tone for 1000 ms on the shared tone generator from BackgroundGeolocation. If
 * startTone throws a RuntimeException, the static generator field is set to null and a warning
 * with the exception message is logged.
 */
package com.dorbefen.locationmanager.adapter;

import android.media.ToneGenerator;

import com.dorbefen.locationmanager.TSLog;

final class ToneTask implements Runnable {
    final int tone;
    ToneTask(int tone) {
        this.tone = tone;
    }
    public void run() {
        ToneGenerator toneGenerator = BackgroundGeolocation.getToneGenerator();
        try {
            toneGenerator.startTone(tone, 1000);
        } catch (RuntimeException e) {
            BackgroundGeolocation.toneGenerator = null;
            // The log prefix is computed at run time by the two decrypt calls.
            TSLog.w(SetArrayTask.decrypt(FetchStateTask.decrypt("")) + e.getMessage());
        }
    }
}
