/*
 * Checks start-up and the plugin's lifetime: the bridge loads with the MediaPlayer plugin, init
 * binds MediaPlayerService and sends its user agent with the player's HTTP requests, closing the
 * activity unbinds the service and ends the playback thread, and echo logs its value.
 */
package de.sr.plugins.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launchStartsBridgeWithMediaPlayerPlugin() {
        AppHost host = new AppHost().start();
        assertEquals("https://localhost", host.activity.getBridge().getWebView().getUrl());
        assertTrue(host.activity.getBridge().getPlugin("MediaPlayer").getInstance() instanceof MediaPlayerPlugin);
    }

    @Test
    public void initBindsServiceAndHandsOnUserAgent() throws Exception {
        AppHost host = new AppHost().start();
        host.call("init", "{}");
        List<JSObject> sent = host.sent();
        assertEquals("init", sent.get(0).getString("reply"));
        assertTrue(sent.get(0).getBool("success"));
        // pluginMessenger is set only once init has bound the service.
        assertNotNull(host.service.pluginMessenger);

        // The user agent reaches the stream server with the next play.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            host.call("play", "{\"mediaFile\":\"http://127.0.0.1:" + server.getLocalPort() + "/live\"}");
            try (Socket client = server.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                String line;
                // Reads header lines until the User-Agent one; a request that ends without one
                // makes readLine return null, and the test fails with an exception.
                do {
                    line = request.readLine();
                } while (!line.startsWith("User-Agent: "));
                assertTrue(line, line.startsWith("User-Agent: RadioPlayer/1.0 "));
            }
        }
    }

    @Test
    public void destroyUnbindsServiceAndReleasesPlayer() throws Exception {
        AppHost host = new AppHost().start();
        host.call("init", "{}");
        // Taken before stop(), while the player is still alive, so its thread can be watched
        // ending afterwards.
        Thread playback = host.service.exoPlayer.getPlaybackLooper().getThread();
        host.stop();
        // Exactly one connection, the service's, is unbound by destroying the activity.
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
        // Waits up to 5 s for the released player to end its thread.
        playback.join(5000);
        assertFalse(playback.isAlive());
    }

    @Test
    public void echoLogsAndReturnsValue() {
        assertEquals("hello", new MediaPlayer().echo("hello"));
        // echo logs its argument under the tag "Echo".
        assertEquals("hello", ShadowLog.getLogsForTag("Echo").get(0).msg);
    }
}
