package com.dorbefen.locationmanager.adapter;

import static org.junit.Assert.assertEquals;

import android.media.ToneGenerator;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class PlaySoundTest {
    @Test
    public void playSoundPlaysTheToneForOneSecond() throws Exception {
        BackgroundGeolocation.playSound(ToneGenerator.TONE_PROP_BEEP);
        BackgroundGeolocation.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);

        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        ShadowToneGenerator.Tone tone = ShadowToneGenerator.getPlayedTones().get(0);
        assertEquals(ToneGenerator.TONE_PROP_BEEP, tone.type());
        assertEquals(Duration.ofSeconds(1), tone.duration());
    }
}
