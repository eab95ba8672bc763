/*
 * Runs a file of page steps against the app and prints what follows each step. main passes the
 * file's path as the system property "steps" and runs this class through JUnit, so that
 * Robolectric's runner sets up the Android environment for run(); the exit code is 0 only if that
 * run succeeded. run() starts an AppHost listening to all events but, unlike JobTest, does not
 * call init, so the steps have to. Each step goes to call(), advance(), tap() or session(), and
 * the host is stopped after the last one.
 */
package de.sr.plugins.mediaplayer;

import android.app.Notification;

import com.getcapacitor.JSObject;
import com.google.android.exoplayer2.ExoPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: the app run under Robolectric as the system runs it, with the web page's calls read
 * from a file of steps, one a line ('#' starts a comment):
 * <pre>
 *   METHOD {json options}                      a page call, e.g. pause {}
 *   wait N                                     N seconds pass
 *   tap ACTION                                 the notification's action_play, action_pause,
 *                                              action_previous or action_next, or "notification"
 *   session play|pause|next|previous|seek MS   the system's transport controls for the session
 * </pre>
 * After each step it prints what the bridge sent to the page, the notification and the player.
 * Run: mvn -q test-compile exec:exec@steps -Dsteps=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class StepRunner {
    /**
     * Indexed by ExoPlayer's playback state constants, 1 for idle to 4 for ended; index 0 is
     * unused.
     */
    private static final String[] STATES = {"", "idle", "buffering", "ready", "ended"};

    public static void main(String[] args) {
        // JUnit builds the test class itself, so the path reaches run() through a system property.
        System.setProperty("steps", args[0]);
        Result result = new JUnitCore().run(StepRunner.class);
        // A step that fails, such as a tap on a button not shown, makes run() fail, and its trace
        // is printed here.
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost().start().listenAll();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // Splits at the first run of whitespace only, so JSON options may contain spaces:
            // "play {\"mediaFile\": \"x\"}" gives "play" and the whole object.
            String[] step = line.split("\\s+", 2);
            String argument = step.length > 1 ? step[1] : "";
            switch (step[0]) {
                // Seconds may have fractions: "wait 1.25" advances 1250 ms, i.e. 125 steps of 10
                // ms; under 0.01 s nothing passes.
                case "wait": host.advance(Math.round(Double.parseDouble(argument) * 1000)); break;
                case "tap": host.tap(argument); break;
                case "session": {
                    String[] control = argument.split("\\s+");
                    // The position defaults to 0 and is used only by seek.
                    host.session(control[0], control.length > 1 ? Long.parseLong(control[1]) : 0);
                    break;
                }
                // Any other first word is a plugin method; a line without options sends {}.
                default: host.call(step[0], argument.isEmpty() ? "{}" : argument);
            }
            for (JSObject sent : host.sent()) {
                // An event line shows its data, a reply line whether the call resolved or was
                // rejected.
                System.out.println(sent.has("event") ? "  event " + sent.getString("event") + " " + sent.getJSObject("data")
                        : "  reply " + sent.getString("reply") + (sent.getBool("success") ? " resolved" : " rejected"));
            }
            Notification notification = host.notification();
            // There is no notification until the service has gone foreground.
            if (notification != null) {
                StringBuilder actions = new StringBuilder();
                for (Notification.Action action : notification.actions) actions.append(" [").append(action.title).append(']');
                System.out.println("  notification: \"" + notification.extras.getString(Notification.EXTRA_TITLE) + "\" / \""
                        + notification.extras.getString(Notification.EXTRA_TEXT) + "\"," + actions
                        + (notification.getLargeIcon() != null ? ", large icon" : ", no large icon"));
            }
            ExoPlayer player = host.service.exoPlayer;
            // The player's state by name, whether it is playing, and its position in ms.
            System.out.println("  player: " + STATES[player.getPlaybackState()] + (player.isPlaying() ? ", playing" : "")
                    + ", position " + player.getCurrentPosition() + " ms");
        }
        host.stop();
    }
}
