/*
 * Checks the media notification: the large icon follows changeWidgetImage, previous and next
 * buttons follow the page's switches, the buttons act on the player and reach the page, tapping
 * the notification opens the player, and openEDDialog launches the Bluetooth device picker.
 */
package de.sr.plugins.mediaplayer;

import static de.sr.plugins.mediaplayer.AppHost.events;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.getcapacitor.JSObject;

import de.solrerel.app.ndrkultur.MainActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class NotificationTest extends JobTest {
    @Test
    public void changeWidgetImageShowsCover() throws Exception {
        playAudio("");
        host.call("changeWidgetImage", "{\"image\":\"" + base + "cover.png\"}");
        // 300 ms of advance gives the image download real time before the icon is checked.
        host.advance(300);
        assertEquals(COVER_ORANGE, host.notification().getLargeIcon().getBitmap().getPixel(10, 10));
    }

    @Test
    public void previousAndNextButtonsFollowThePage() throws Exception {
        playAudio("");
        host.advance(300);
        host.call("setPreviousButton", "{\"enabled\":false}");
        host.call("pause", "{}");
        // With previous disabled and playback paused, only play and Next show.
        assertEquals(Arrays.asList("play", "Next"), actions());
        // The compact view then shows index 0, the play button.
        assertArrayEquals(new int[] {0}, host.notification().extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        host.call("setNextButton", "{\"enabled\":false}");
        host.call("setPreviousButton", "{\"enabled\":true}");
        host.tap("action_play");
        // After the tap, playing with next disabled and previous enabled shows Previous and pause.
        assertEquals(Arrays.asList("Previous", "pause"), actions());
    }

    @Test
    public void openEDDialogStartsBluetoothPicker() {
        host.call("openEDDialog", "{}");
        assertEquals("openEDDialog", host.sent().get(0).getString("reply"));
        // The picker is started through the activity, not the service.
        assertEquals("android.bluetooth.devicepicker.action.LAUNCH", shadowOf(host.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void notificationButtonsActAndReachPage() throws Exception {
        playAudio("");
        host.advance(300);
        host.tap("action_pause");
        assertFalse(host.service.exoPlayer.getPlayWhenReady());
        assertEquals(Arrays.asList("Previous", "play", "Next"), actions());
        host.tap("action_play");
        assertTrue(host.service.exoPlayer.getPlayWhenReady());
        host.tap("action_previous");
        // Previous and next change nothing in the player; they send changeRadioSource to the page,
        // in the order tapped.
        host.tap("action_next");
        List<JSObject> sent = host.sent();
        List<JSObject> commands = events(sent, "changeRadioSource");
        assertEquals("previous", commands.get(0).getString("command"));
        assertEquals("next", commands.get(1).getString("command"));

        host.tap("notification");
        assertEquals(1, events(host.sent(), "openPlayer").size());
        // Besides the openPlayer event, tapping the notification starts MainActivity.
        Intent launch = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    }
}
