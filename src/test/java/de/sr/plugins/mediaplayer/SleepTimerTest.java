/*
 * Checks the sleep timer: a timer of seconds counts down to the page and pauses at zero, stopping
 * it sends the finished state while playback goes on, and the audio timer counts the time left in
 * the item down to its end.
 */
package de.sr.plugins.mediaplayer;

import static de.sr.plugins.mediaplayer.AppHost.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class SleepTimerTest extends JobTest {
    @Test
    public void timerCountsDownAndPausesAtZero() throws Exception {
        playAudio("");
        host.call("startSleepTimer", "{\"seconds\":2}");
        host.advance(2200);
        List<JSObject> sent = host.sent();
        // For a 2 s timer the page gets sleep states 1 then 2, and seconds 2 then 1; no 0 is sent.
        assertEquals(Arrays.asList(1, 2), ints(events(sent, "sleepStateChanged"), "state"));
        assertEquals(Arrays.asList(2, 1), ints(events(sent, "sleepTimeChanged"), "seconds"));
        assertFalse(host.service.exoPlayer.getPlayWhenReady());
        List<Integer> states = ints(events(sent, "stateChanged"), "state");
        // At zero the player stops playing and the last state the page gets is 2.
        assertEquals(2, (int) states.get(states.size() - 1));
    }

    @Test
    public void stopSendsFinishedAndPlaybackGoesOn() throws Exception {
        playAudio("");
        host.call("startSleepTimer", "{\"seconds\":1}");
        // Stopped straight after starting: both sleep states are still sent, and playback goes on
        // past the second it would have lasted.
        host.call("stopSleepTimer", "{}");
        host.advance(1200);
        assertEquals(Arrays.asList(1, 2), ints(events(host.sent(), "sleepStateChanged"), "state"));
        assertTrue(host.service.exoPlayer.isPlaying());
    }

    @Test
    public void audioTimerCountsToEndOfItem() throws Exception {
        // Starting at 1 s, the audio timer counts what is left of the item rather than a given
        // number of seconds.
        playAudio(",\"position\":1");
        host.advance(200);
        host.call("startSleepTimer", "{\"audio\":true}");
        host.advance(2000);
        List<JSObject> sent = host.sent();
        assertEquals(Arrays.asList(1, 2), ints(events(sent, "sleepStateChanged"), "state"));
        List<Integer> left = ints(events(sent, "sleepTimeChanged"), "seconds");
        assertEquals(2, (int) left.get(0));
        // Unlike the timer of seconds, the audio timer sends 0 at the end, and the item ends with
        // state 4.
        assertEquals(0, (int) left.get(left.size() - 1));
        assertTrue(ints(events(sent, "stateChanged"), "state").contains(4));
    }
}
