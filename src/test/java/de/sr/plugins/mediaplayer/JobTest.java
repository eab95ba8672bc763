/*
 * Base for tests that need a running app: before each test it starts a StreamServer on a free
 * loopback port over stubs/media, with "Morning Show" and "News" as stream titles, starts an
 * AppHost that listens to all events, calls init and discards what came back, so each test sees
 * only its own traffic. After each test the host is stopped before the server is closed.
 */
package de.sr.plugins.mediaplayer;

import android.app.Notification;

import com.getcapacitor.JSObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import streamserver.StreamServer;

/** The app started and initialised by the page, with the stream server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    /** The colour of stubs/media/cover.png. */
    static final int COVER_ORANGE = 0xffe67814;

    StreamServer server;
    String base;
    AppHost host;

    @Before
    public void startApp() throws IOException {
        // The titles cycle once each time the live audio starts over.
        server = new StreamServer(0, Paths.get("stubs/media"), "Morning Show", "News");
        base = "http://127.0.0.1:" + server.port() + "/";
        host = new AppHost().start().listenAll();
        host.call("init", "{}");
        host.sent();
    }

    @After
    public void stopApp() throws IOException {
        host.stop();
        server.close();
    }

    /**
     * extra is appended inside the JSON object as it stands, so it has to begin with a comma, e.g.
     * ",\"position\":1".
     */
    void playAudio(String extra) {
        host.call("playAudio", "{\"mediaFile\":\"" + base + "show.mp3\",\"metaTitle\":\"Talk\",\"metaInterpret\":\"Anna\"" + extra + "}");
    }

    /**
     * One integer field of each event, in the order the events were sent.
     */
    static List<Integer> ints(List<JSObject> events, String key) {
        List<Integer> values = new ArrayList<>();
        for (JSObject event : events) values.add(event.getInteger(key));
        return values;
    }

    /**
     * Titles of the current notification's actions, in display order.
     */
    List<String> actions() {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : host.notification().actions) titles.add(action.title.toString());
        return titles;
    }
}
