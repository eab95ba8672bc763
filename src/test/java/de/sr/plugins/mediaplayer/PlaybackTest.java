/*
 * Checks playback against the local HTTP server: live streams and on-demand files start, metadata
 * and stream titles reach the page and the notification, pause, seek, speed and resume act on the
 * player, and the state the page is sent follows the end of an item and a failing URL. Timings are
 * on AppHost's fake clock, which advance() keeps no faster than real time, so the server's bytes
 * can arrive.
 */
package de.sr.plugins.mediaplayer;

import static de.sr.plugins.mediaplayer.AppHost.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import com.getcapacitor.JSObject;
import com.google.android.exoplayer2.Player;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class PlaybackTest extends JobTest {
    @Test
    public void liveStreamPlaysWithTimeUpdatesAndAppIcon() throws Exception {
        // The /live/ path gives an endless ICY stream; metaCover is given yet, as checked below,
        // the cover does not show.
        host.call("play", "{\"mediaFile\":\"" + base + "live/show.mp3\",\"metaCover\":\"" + base + "cover.png\"}");
        host.advance(2500);
        List<JSObject> sent = host.sent();
        List<Integer> states = ints(events(sent, "stateChanged"), "state");
        // The first two states the page gets for a live start are 3, then 1.
        assertEquals(Arrays.asList(3, 1), states.subList(0, 2));
        // Over 2.5 s the page gets at least four time updates.
        assertTrue(events(sent, "currentTimeChanged").size() >= 4);
        assertFalse(events(sent, "durationChanged").isEmpty());
        assertTrue(host.service.exoPlayer.isPlaying());
        Notification notification = host.notification();
        // A live stream shows only pause, without Previous and Next.
        assertEquals(Arrays.asList("pause"), actions());
        // A live stream shows the app icon, not its cover.
        assertNotEquals(COVER_ORANGE, notification.getLargeIcon().getBitmap().getPixel(10, 10));
        // Looked up by name; 0 would mean the resource is missing, which the next check rules out
        // before comparing.
        int icNdr = host.app.getResources().getIdentifier("ic_ndr", "drawable", host.app.getPackageName());
        assertNotEquals(0, icNdr);
        assertEquals(icNdr, notification.getSmallIcon().getResId());
    }

    @Test
    public void onDemandPlaysFromPositionWithMetadata() throws Exception {
        // position is in seconds: the player is checked to be at 1000 ms or later after only 500
        // ms of playing.
        playAudio(",\"metaCover\":\"" + base + "cover.png\",\"position\":1");
        host.advance(500);
        List<JSObject> sent = host.sent();
        JSObject meta = events(sent, "metaDataChanged").get(0);
        assertEquals("Talk", meta.getString("title"));
        assertEquals("Anna", meta.getString("interpret"));
        // onDemand is 1 for a file and 0 for a live stream, as the next test shows.
        assertEquals(1, (int) meta.getInteger("onDemand"));
        assertTrue(host.service.exoPlayer.getCurrentPosition() >= 1000);
        Notification notification = host.notification();
        assertEquals("Talk", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Anna", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Arrays.asList("Previous", "pause", "Next"), actions());
        assertEquals(COVER_ORANGE, notification.getLargeIcon().getBitmap().getPixel(10, 10));
    }

    @Test
    public void streamTitlesReachPageAndNotification() throws Exception {
        host.call("play", "{\"mediaFile\":\"" + base + "live/show.mp3\"}");
        // 5 s lets the stream start over at least once, and each start over moves the title on.
        host.advance(5000);
        List<JSObject> titles = events(host.sent(), "metaDataChanged");
        assertEquals("Morning Show", titles.get(0).getString("title"));
        assertEquals(0, (int) titles.get(0).getInteger("onDemand"));
        // The first title comes from the first pass through the audio, the last from a later one.
        assertEquals("News", titles.get(titles.size() - 1).getString("title"));
        assertEquals("News", host.notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pauseStopsPlaybackAndNotificationShowsPlay() throws Exception {
        playAudio("");
        host.advance(300);
        host.call("pause", "{}");
        // The page gets state 2 on pause.
        assertTrue(ints(events(host.sent(), "stateChanged"), "state").contains(2));
        host.advance(300);
        assertFalse(host.service.exoPlayer.isPlaying());
        assertEquals(Arrays.asList("Previous", "play", "Next"), actions());
    }

    @Test
    public void seekFromPageAndLockScreenMovesPosition() throws Exception {
        playAudio("");
        host.advance(300);
        // seconds for the page's seek, but ms for the session's seek below: 2 here reaches 2000
        // ms, while 1000 there moves back under 2000.
        host.call("seek", "{\"seconds\":2}");
        assertTrue(host.service.exoPlayer.getCurrentPosition() >= 2000);
        host.session("seek", 1000);
        assertTrue(host.service.exoPlayer.getCurrentPosition() < 2000);
    }

    @Test
    public void setPlayspeedChangesRate() throws Exception {
        playAudio("");
        host.call("setPlayspeed", "{\"speed\":1.5}");
        host.advance(100);
        // The speed is checked after a short advance, so the call has reached the player.
        assertEquals(1.5f, host.service.exoPlayer.getPlaybackParameters().speed, 0.001f);
    }

    @Test
    public void itemEndsWithStateFourAndFailingUrlGivesStateTwo() throws Exception {
        // Starting at 2 s, the item ends within 1.5 s, and the page gets state 4.
        playAudio(",\"position\":2");
        host.advance(1500);
        assertTrue(ints(events(host.sent(), "stateChanged"), "state").contains(4));

        // The player gives up on the missing file after its retries, about 3 s.
        host.call("play", "{\"mediaFile\":\"" + base + "missing.mp3\"}");
        host.advance(4000);
        List<Integer> states = ints(events(host.sent(), "stateChanged"), "state");
        // After the failure the last state the page gets is 2, and the player keeps the error.
        assertEquals(2, (int) states.get(states.size() - 1));
        assertTrue(host.service.exoPlayer.getPlayerError() != null);

        // After the error another source plays, and resuming it after a pause plays again.
        playAudio("");
        host.advance(300);
        host.call("pause", "{}");
        playAudio("");
        host.advance(300);
        // A fresh source plays after an error, and the same source after a pause plays again.
        assertTrue(host.service.exoPlayer.isPlaying());
    }

    @Test
    public void sameSourceResumesInsteadOfReloading() throws Exception {
        playAudio("");
        host.advance(1200);
        host.call("pause", "{}");
        playAudio("");
        host.advance(100);
        assertTrue(host.service.exoPlayer.isPlaying());
        // The same URL after a pause resumes where it was, at 1000 ms or later, rather than
        // loading again from the start.
        assertTrue(host.service.exoPlayer.getCurrentPosition() >= 1000);
    }

    @Test
    public void playAudioWithoutPositionStartsAtZeroAndLeavesEndedItem() throws Exception {
        playAudio("");
        host.advance(200);
        assertTrue(host.service.exoPlayer.getCurrentPosition() < 1000);
        host.advance(3300);
        playAudio("");
        host.advance(200);
        // After 3.5 s the item has ended, and the same source again stays ended instead of
        // restarting.
        assertEquals(Player.STATE_ENDED, host.service.exoPlayer.getPlaybackState());
    }

    @Test
    public void playWithoutMediaFileSendsNothingButResolves() throws Exception {
        host.call("play", "{}");
        host.advance(200);
        List<JSObject> sent = host.sent();
        // Without mediaFile the call is still resolved, but no event is sent and the player stays
        // idle.
        assertEquals(1, sent.size());
        assertEquals("play", sent.get(0).getString("reply"));
        assertEquals(Player.STATE_IDLE, host.service.exoPlayer.getPlaybackState());
    }
}
