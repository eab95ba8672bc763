/*
 * Plays the device and system around the app under Robolectric, so tests and StepRunner can drive
 * MainActivity and MediaPlayerService from outside. start() has to run first: it sets a WebView
 * package, creates the service and registers its binder for bindService, launches the activity and
 * takes the bridge's message handler. call() posts page messages through that handler, PageWebView
 * records every script the bridge evaluates, and sent() turns those scripts into events or
 * replies, using the callback IDs that listenAll() registered. tap() and session() act for the
 * notification and the system's controls, the latter through the static callback the two session
 * shadows share, and every action ends in settle().
 */
package de.sr.plugins.mediaplayer;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import de.solrerel.app.ndrkultur.MainActivity;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part around the app under Robolectric, for the tests and StepRunner: the device's
 * WebView package, the system creating, binding and starting MediaPlayerService, and the web page
 * calling the plugin the way Capacitor's native-bridge.js does.
 */
public class AppHost {
    /** Keeps every script that the bridge sends to the page; ShadowWebView keeps only the last. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Static so that sent() can read it without a reference to the shadow instance; it is
         * shared by every WebView in the JVM, which is why start() clears it and sent() empties it
         * after each read.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Delegating after recording keeps ShadowWebView's own handling of the script and
            // callback unchanged.
            super.evaluateJavascript(script, callback);
        }
    }

    /** Keeps the callback of the app's media session, for the relay below. */
    @Implements(MediaSession.class)
    public static class RelayedMediaSession extends ShadowMediaSession {
        /**
         * Holds the callback of whichever session called setCallback last, and is never reset
         * between hosts; it is null until some session sets one, so a transport control before
         * that has nothing to reach.
         */
        static MediaSession.Callback callback;
        @RealObject MediaSession session;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            RelayedMediaSession.callback = callback;
            // The reflector's @Direct call runs the real MediaSession.setCallback, so the session
            // still registers the callback; calling session.setCallback here would re-enter this
            // shadow method.
            reflector(SessionReflector.class, session).setCallback(callback, handler);
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);
    }

    /** The system's media-session relay, which Robolectric lacks: a controller's transport controls reach the session. */
    @Implements(MediaController.TransportControls.class)
    public static class RelayedTransportControls {
        /**
         * Each control calls the stored callback directly on the caller's thread, ignoring the
         * Handler given to setCallback and whichever session the controller's token names.
         */
        @Implementation protected void play() { RelayedMediaSession.callback.onPlay(); }
        @Implementation protected void pause() { RelayedMediaSession.callback.onPause(); }
        @Implementation protected void skipToNext() { RelayedMediaSession.callback.onSkipToNext(); }
        @Implementation protected void skipToPrevious() { RelayedMediaSession.callback.onSkipToPrevious(); }
        @Implementation protected void seekTo(long position) { RelayedMediaSession.callback.onSeekTo(position); }
    }

    /**
     * The events listenAll() subscribes to; a message is reported as an event by sent() only when
     * its callbackId belongs to one of these subscriptions.
     */
    private static final String[] EVENTS = {"stateChanged", "metaDataChanged", "currentTimeChanged", "durationChanged",
            "sleepTimeChanged", "sleepStateChanged", "changeRadioSource", "openPlayer"};

    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<MediaPlayerService> serviceController;
    public MediaPlayerService service;
    public ActivityController<MainActivity> activityController;
    public MainActivity activity;
    /**
     * The object the bridge registered as the WebView's JavaScript interface "androidBridge"; null
     * until start().
     */
    private MessageHandler page;
    /**
     * Pre-incremented by call(), so the first call uses ID 1 and IDs never repeat within one host.
     */
    private int callbackId;
    /**
     * Start IDs handed to onStartCommand by tap(), increasing from 1 as the system's would.
     */
    private int startId;
    /**
     * Callback ID, as a string, of each addListener call, mapped to its event name.
     */
    private final Map<String, String> listeners = new HashMap<>();

    /** The system launches MainActivity, with the service ready to be bound. */
    public AppHost start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.6099.230";
        // Sets what WebView.getCurrentWebViewPackage() reports under Robolectric, for code that
        // checks the device's WebView.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Drops scripts left by an earlier host in the same JVM.
        PageWebView.scripts.clear();

        // The service is created before the activity, so its binder exists before the app can call
        // bindService.
        serviceController = Robolectric.buildService(MediaPlayerService.class).create();
        service = serviceController.get();
        Intent bind = new Intent(app, MediaPlayerService.class);
        // A bindService call with an intent equal to this one then connects to this service's
        // binder, as the system would.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));

        // setup() takes the activity through create, start, post-create, resume and visible.
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
        // The handler native-bridge.js posts to; call() uses it to play the page.
        page = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        // Runs the work start-up posted, so the first call meets a ready bridge.
        settle();
        return this;
    }

    /** The page listens to every event the plugin sends. */
    public AppHost listenAll() {
        for (String event : EVENTS) {
            // callbackId + 1 is the ID the call() below is about to use, because call()
            // pre-increments: right after start() the first listener gets "1".
            listeners.put(String.valueOf(callbackId + 1), event);
            call("addListener", "{\"eventName\":\"" + event + "\"}");
        }
        // Discards whatever the registrations sent back, so later looks start empty.
        sent();
        return this;
    }

    /** A page call, as native-bridge.js posts it. */
    public void call(String method, String options) {
        // The options text goes in unescaped, so it has to be a JSON object, such as "{}";
        // settle() then lets the plugin answer before the caller looks.
        page.postMessage("{\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"MediaPlayer\",\"methodName\":\""
                + method + "\",\"options\":" + options + ",\"type\":\"message\"}");
        settle();
    }

    /**
     * What the bridge sent to the page since the last look, in order: events as
     * {"event": name, "data": ...}, replies as {"reply": method, "success": ...}.
     */
    public List<JSObject> sent() {
        List<JSObject> sent = new ArrayList<>();
        for (String script : PageWebView.scripts) {
            // Only fromNative scripts carry messages to the page; other scripts are skipped.
            if (!script.startsWith("window.Capacitor.fromNative(")) continue;
            try {
                // The JSON between the first '(' and the last ')': for
                // "window.Capacitor.fromNative({...})" that is "{...}", since the prefix has no
                // earlier parenthesis.
                JSObject message = new JSObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
                // A callbackId of a subscription marks an event; any other is taken as the reply
                // to a call.
                String event = listeners.get(message.getString("callbackId"));
                JSObject entry = new JSObject();
                if (event != null) {
                    // An event with no data is reported with an empty object.
                    entry.put("event", event).put("data", message.getJSObject("data", new JSObject()));
                } else {
                    entry.put("reply", message.getString("methodName")).put("success", message.getBool("success"));
                }
                sent.add(entry);
            } catch (JSONException e) {
                // A script that is not valid JSON ends the test, with the script as the message.
                throw new IllegalStateException(script, e);
            }
        }
        // Cleared so that the next look returns only what came after this one.
        PageWebView.scripts.clear();
        return sent;
    }

    /** The data of each sent event of that name. */
    public static List<JSObject> events(List<JSObject> sent, String name) {
        List<JSObject> found = new ArrayList<>();
        for (JSObject entry : sent) {
            // Replies carry no event name and so never match.
            if (name.equals(entry.getString("event"))) found.add(entry.getJSObject("data"));
        }
        return found;
    }

    /**
     * The notification last passed to startForeground, or null while the service has not gone
     * foreground, which StepRunner checks for.
     */
    public Notification notification() {
        return shadowOf(service).getLastForegroundNotification();
    }

    /** The user taps the shown notification's action with that intent action, or the notification. */
    public void tap(String action) throws PendingIntent.CanceledException {
        Notification notification = notification();
        PendingIntent tapped = null;
        if ("notification".equals(action)) {
            // The content intent, which NotificationTest sees sending openPlayer and starting
            // MainActivity.
            tapped = notification.contentIntent;
        } else {
            for (Notification.Action a : notification.actions) {
                // Matches on the action of the intent wrapped in the action's PendingIntent, such
                // as "action_pause"; if several match, the last one wins.
                if (action.equals(shadowOf(a.actionIntent).getSavedIntent().getAction())) tapped = a.actionIntent;
            }
        }
        if (tapped == null) throw new IllegalArgumentException("The notification shows no " + action);
        tapped.send();
        // Under Robolectric, sending a service PendingIntent only records the start; each recorded
        // start is handed to onStartCommand here, with flags 0 and a fresh start ID, until none is
        // left.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            serviceController.withIntent(started).startCommand(0, ++startId);
        }
        settle();
    }

    /** The system's transport controls (lock screen, headset) for the media session that the notification names. */
    public void session(String command, long position) {
        // The token the notification carries in EXTRA_MEDIA_SESSION.
        MediaSession.Token token = notification().extras.getParcelable(Notification.EXTRA_MEDIA_SESSION, MediaSession.Token.class);
        // A new controller each time; its transport controls are shadowed by
        // RelayedTransportControls, so the command goes straight to the stored session callback.
        MediaController.TransportControls controls = new MediaController(app, token).getTransportControls();
        switch (command) {
            case "play": controls.play(); break;
            case "pause": controls.pause(); break;
            case "next": controls.skipToNext(); break;
            case "previous": controls.skipToPrevious(); break;
            // position, in ms, is used only by seek.
            case "seek": controls.seekTo(position); break;
            default: throw new IllegalArgumentException("No session command " + command);
        }
        settle();
    }

    /** Time passes, in steps of 10 ms on the fake clock, not ahead of real time, while real I/O goes on. */
    public void advance(long millis) throws InterruptedException {
        long realStart = System.nanoTime();
        // Steps of 10 ms up to millis; a remainder under 10 is dropped, so advance(25) moves the
        // clock 20 ms and advance(5) does nothing.
        for (long passed = 10; passed <= millis; passed += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            settle();
            // How far the fake clock is ahead of real time: after the step at 10 ms with only 3 ms
            // really passed, it sleeps 7 ms, so the player's network reads and the server's
            // threads get real time to deliver.
            long ahead = passed - (System.nanoTime() - realStart) / 1_000_000;
            if (ahead > 0) Thread.sleep(ahead);
            // Sleeps another 0.2 ms each step, to give those threads time even when the clock is
            // behind.
            Thread.sleep(0, 200_000);
        }
    }

    /** Runs what every looper has due: the plugin's thread, the player's and the main one. */
    public void settle() {
        // Three rounds, because work one looper posts to another, such as the player thread
        // posting to the main one, is only run on a later pass; idle() runs only tasks due at the
        // current fake time, not delayed ones.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Loopers whose threads have ended, such as a released player's, are skipped.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The system ends the activity, and with its last client gone, the bound service. */
    public void stop() {
        // Lifecycle order pause, stop, destroy, as the system ends an activity.
        activityController.pause().stop().destroy();
        settle();
        // An unbound connection means the service has lost its client, so it is destroyed as the
        // system would; if the app never bound it, it is left running.
        if (shadowOf(app).getUnboundServiceConnections().size() > 0) serviceController.destroy();
    }
}
