package com.dorbefen.locationmanager.example;

import android.content.Context;
import android.media.ToneGenerator;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host app's part, under Robolectric: mvn test -Dtest=HostAppExample
 * (outside the default test run). It prints what each call hands back.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {
    private final BlockingQueue<String> answers = new ArrayBlockingQueue<>(1);

    private final TSCallback print = new TSCallback() {
        public void success(Object result) {
            answers.add("success: " + result);
        }

        public void error(String message) {
            answers.add("error: " + message);
        }
    };

    private void print(String call) throws InterruptedException {
        System.out.println(call + " -> " + answers.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void run() throws Exception {
        BackgroundGeolocation.playSound(ToneGenerator.TONE_PROP_BEEP);
        System.out.println("playSound -> queued on the background thread");

        Context context = RuntimeEnvironment.getApplication();
        BackgroundGeolocation geolocation = BackgroundGeolocation.getInstance(context, null);

        geolocation.configureAndStart(new JSONObject("{\"enabled\": true, \"distanceFilter\": 20}"), print);
        print("configureAndStart");
        geolocation.getState(print);
        print("getState");
        geolocation.insertLocation(new JSONObject("{\"uuid\": \"example-1\", \"coords\": "
                + "{\"latitude\": 52.52, \"longitude\": 13.40}}"), "inserted", print);
        print("insertLocation");
        geolocation.getLocations(print);
        print("getLocations");
    }
}
