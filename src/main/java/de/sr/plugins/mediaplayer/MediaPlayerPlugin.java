/*
 * Bridges a Capacitor web layer to a bound MediaPlayerService through Android Messengers. init
 * reads appId and httpUserAgent from the plugin config and binds the service. Once connected, the
 * connection registers this plugin's own Messenger with the service and passes along the user
 * agent. Each command method packs call arguments into a MediaPlayerMessage, sends it with one of
 * the service's request codes, and resolves the call at once without waiting for a reply. Status
 * messages from the service arrive in IncomingHandler, which routes each code to a listener method
 * that forwards the values to the web layer through notifyListeners.
 */
package de.sr.plugins.mediaplayer;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The name given here is the one the web layer uses to reach the plugin methods below.
 */
@CapacitorPlugin(name = "MediaPlayer")
public class MediaPlayerPlugin extends Plugin {
    private Intent SRPlayerIntent;
    /**
     * Package name read from config in init. openPlayer uses it to look up a launch intent and
     * skips the launch while it is null.
     */
    private String appId;
    /**
     * Read in init with an empty-string default, and sent to the service once, inside the
     * registration message built in onServiceConnected.
     */
    private String httpUserAgent;

    /**
     * These codes name messages arriving from the service. Requests to the service use
     * MediaPlayerService's codes.
     */
    static final int SOURCE_CHANGED = 1;
    /**
     * IncomingHandler matches msg.what against these values. Any code outside 1 to 8 falls through
     * to the default Handler handling.
     */
    static final int CURRENT_TIME_CHANGED = 2;
    static final int META_CHANGED = 3;
    static final int DURATION_CHANGED = 4;
    static final int STATE_CHANGED = 5;
    static final int OPEN_PLAYER = 6;
    static final int SLEEP_TIME_CHANGED = 7;
    static final int SLEEP_STATE_CHANGED = 8;

    /** Flag indicating whether we have called bind on the service. */
    boolean mIsBound;

    /** Messenger for communicating with the service. */
    Messenger mService = null;

    /** Target we publish for clients to send messages to IncomingHandler. */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Handler of incoming messages from the service
     * */
    class IncomingHandler extends Handler {
        /**
         * The cast runs before the switch. OPEN_PLAYER and unknown codes never read the object, so
         * only they cope with a null obj; every other case dereferences it.
         */
        @Override
        public void handleMessage(Message msg) {
            MediaPlayerMessage metaData = (MediaPlayerMessage) msg.obj;

            switch (msg.what) {
                case SOURCE_CHANGED:
                    sourceChanged(metaData.url);
                    break;
                case CURRENT_TIME_CHANGED:
                    currentTimeChanged(metaData.duration, metaData.currentTime);
                    break;
                case META_CHANGED:
                    // metaDataChanged reports onDemand as an int, so true reaches listeners as
                    // onDemand: 1 and false as 0.
                    metaDataChanged(metaData.title, metaData.interpret, metaData.onDemand ? 1 : 0);
                    break;
                case DURATION_CHANGED:
                    durationChanged(metaData.duration);
                    break;
                case STATE_CHANGED:
                    stateChanged(metaData.state);
                    break;
                case OPEN_PLAYER:
                    openPlayer();
                    break;
                case SLEEP_TIME_CHANGED:
                    sleepTimeChanged(metaData.seconds);
                    break;
                case SLEEP_STATE_CHANGED:
                    sleepStateChanged(metaData.state);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        // mService stays null until this runs, and every command method checks it. Commands issued
        // between init and this callback are therefore not sent.
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.  We are communicating with the
            // service using a Messenger, so here we get a client-side
            // representation of that from the raw IBinder object.
            mService = new Messenger(service);

            try {
                // Register our messenger with the service and pass the user agent
                Message msg = Message.obtain(null, MediaPlayerService.MSG_REGISTER_PLUGIN);
                // Setting replyTo to mMessenger gives the service the address that IncomingHandler
                // listens on.
                msg.replyTo = mMessenger;
                MediaPlayerMessage m = new MediaPlayerMessage();
                m.httpUserAgent = httpUserAgent;
                msg.obj = m;
                mService.send(msg);


            } catch (RemoteException e) {
                // Unlike the command methods, which ignore a failed send, a failed registration
                // propagates out of the callback as an unchecked exception.
                throw new RuntimeException(e);
            }
        }

        // Clearing mService makes later commands skip their send. mIsBound stays true here, so a
        // later init still returns early and does not bind again.
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null;
        }
    };

    /**
     * Initializes the plugin.
     */
    @PluginMethod
    public void init(PluginCall call) {
        // Repeated init calls resolve with an empty object without rereading config. The guard
        // works because doBindService sets mIsBound as soon as the bind request is made, before
        // the connection completes.
        if(mIsBound) {
            call.resolve(new JSObject());
            return;
        }

        try {
            // When appId is not configured, the field stays null and openPlayer only notifies
            // listeners.
            this.appId = getConfig().getString("appId");
            this.httpUserAgent = getConfig().getString("httpUserAgent", "");

            doBindService();

            // create the resolve object
            JSObject ret = new JSObject();
            call.resolve(ret);
        } catch (IllegalStateException e) {
            Log.e("Echo", "MediaPlayerPlugin init: ", e);
            // mIsBound is set only after bindService returns, so a failure before that point
            // leaves it false and a later init tries again.
            call.reject("Error in init call.");
        }
    }

    @PluginMethod
    public void play(PluginCall call) {
        Log.i("Echo", "MediaPlayerPlugin play");
        // Only url and cover are filled in; title, interpret and position are left unset for this
        // PLAY request.
        MediaPlayerMessage metaData = new MediaPlayerMessage();
        metaData.url = call.getString("mediaFile");
        metaData.cover = call.getString("metaCover");

        Message msg = Message.obtain(null, MediaPlayerService.PLAY);
        msg.obj = metaData;
        try {
            // The send needs both a live connection and a mediaFile. In every case the call
            // resolves with an empty object, so the web layer cannot tell whether a request went
            // out.
            if (mService != null && metaData.url != null) mService.send(msg);
        } catch (RemoteException e) {}

        // create the resolve object
        JSObject ret = new JSObject();
        call.resolve(ret);
    }

    @PluginMethod
    public void playAudio(PluginCall call) {
        // Make a MediaPlayerMessage
        MediaPlayerMessage metaData = new MediaPlayerMessage();
        metaData.url = call.getString("mediaFile");
        metaData.title = call.getString("metaTitle");
        metaData.interpret = call.getString("metaInterpret");
        metaData.cover = call.getString("metaCover");
        // A missing position is sent as -1, which keeps it distinct from a given value such as 0.
        // For example, position 30 is sent as 30, and no position is sent as -1.
        metaData.position = call.getInt("position") == null ? -1 : call.getInt("position");

        Message msg = Message.obtain(null, MediaPlayerService.PLAY_AUDIO);
        msg.obj = metaData;
        try {
            if (mService != null && metaData.url != null) mService.send(msg);
        } catch (RemoteException e) {}

        // create the resolve object
        JSObject ret = new JSObject();
        call.resolve(ret);
    }

    @PluginMethod
    public void pause(PluginCall call) {
        Log.i("Echo","Pause");
        Message msg = Message.obtain(null, MediaPlayerService.PAUSE);
        try {
            if (mService != null) mService.send(msg);
        } catch (RemoteException e) {}

        JSObject ret = new JSObject();
        call.resolve(ret);
    }


    @PluginMethod
    public void setPreviousButton(PluginCall call) {
        // Calling without enabled sends false, so the button state always has a value and is never
        // null when unboxed into onDemand.
        Boolean enabled = call.getBoolean("enabled", false);

        // "enabled" is carried in onDemand.
        MediaPlayerMessage metaData = new MediaPlayerMessage();
        metaData.onDemand = enabled;

        Message msg = Message.obtain(null, MediaPlayerService.PREVIOUS_BUTTON);
        msg.obj = metaData;
        try {
            if (mService != null) mService.send(msg);
        } catch (RemoteException e) {}

        JSObject ret = new JSObject();
        call.resolve(ret);
    }

    @PluginMethod
    public void setNextButton(PluginCall call) {
        // Same scheme as setPreviousButton, but sent with the NEXT_BUTTON code.
        Boolean enabled = call.getBoolean("enabled", false);

        // "enabled" is carried in onDemand.
        MediaPlayerMessage metaData = new MediaPlayerMessage();
        metaData.onDemand = enabled;

        Message msg = Message.obtain(null, MediaPlayerService.NEXT_BUTTON);
        msg.obj = metaData;
        try {
            if (mService != null) mService.send(msg);
        } catch (RemoteException e) {}

        JSObject ret = new JSObject();
        call.resolve(ret);
    }

    @PluginMethod
    public void seek(PluginCall call) {


        // Make a MediaPlayerMessage out of the relevant information
        MediaPlayerMessage metaData = new MediaPlayerMessage();
        Log.d("Echo", "seek" + call.getString("seconds"));
        // The seek target in seconds travels in the position field. For example, seconds 90 asks
        // the service to seek to 90.
        metaData.position = call.getInt("seconds");

        Message msg = Message.obtain(null, MediaPlayerService.SEEK);
        msg.obj = metaData;
        try {
            if (mService != null) mService.send(msg);
        } catch (RemoteException e) {}

        // create the resolve object
        JSObject ret = new JSObject();
        call.resolve(ret);
    }




    /* Listeners */

    public void stateChanged(int state) {
        // The state number passes through unchanged; its meaning is set by the service that sends
        // STATE_CHANGED.
        JSObject ret = new JSObject();
        ret.put("state", state);
        //Send a stateChanged-notification to the controller
        notifyListeners("stateChanged", ret);
    }

    public void metaDataChanged(String title, String interpret, int onDemand) {
        JSObject ret = new JSObject();
        ret.put("title", title);
        ret.put("interpret", interpret);
        ret.put("onDemand", onDemand);
        //Send a metaDataChanged-notification to the controller
        notifyListeners("metaDataChanged", ret);
    }

    /**
     * Every time update carries the duration too, so listeners get both values in one
     * currentTimeChanged event.
     */
    public void currentTimeChanged(double duration, double currentTime) {
        JSObject ret = new JSObject();
        ret.put("duration", duration);
        ret.put("currentTime", currentTime);
        //Send a currentTimeChanged-notification to the controller
        notifyListeners("currentTimeChanged", ret);
    }

    /**
     * Called for SLEEP_TIME_CHANGED with the seconds value taken from the service message.
     */
    public void sleepTimeChanged(int seconds) {
        JSObject ret = new JSObject();
        ret.put("seconds", seconds);
        // Send a sleepTimeChanged-notification to the controller
        notifyListeners("sleepTimeChanged", ret);
    }

    /**
     * Reuses the state field of the message, reported under the event name sleepStateChanged.
     */
    public void sleepStateChanged(int state) {
        JSObject ret = new JSObject();
        ret.put("state", state);
        // Send a sleepStateChanged-notification to the controller
        notifyListeners("sleepStateChanged", ret);
    }

    public void durationChanged(double duration) {
        JSObject ret = new JSObject();
        ret.put("duration", duration);
        //Send a durationChanged-notification to the controller
        notifyListeners("durationChanged", ret);
    }

    @PluginMethod
    public void startSleepTimer(PluginCall call) {
        // Make a MediaPlayerMessage
        MediaPlayerMessage metaData = new MediaPlayerMessage();
        // seconds defaults to -1 when absent, and the audio flag travels in onDemand. For example,
        // {seconds: 600, audio: true} is sent as seconds 600 with onDemand true.
        metaData.seconds = call.getInt("seconds", -1);
        metaData.onDemand = call.getBoolean("audio", false);

        Message msg = Message.obtain(null, MediaPlayerService.START_SLEEPTIMER);
        msg.obj = metaData;
        try {
            if (mService != null) mService.send(msg);
        } catch (RemoteException e) {}

        // create the resolve object
        JSObject ret = new JSObject();
        call.resolve(ret);
    }

    @PluginMethod
    public void stopSleepTimer(PluginCall call) {
        // Make a MediaPlayerMessage
        MediaPlayerMessage metaData = new MediaPlayerMessage();

        // The message has no fields set, but an object is still attached so the service gets a
        // non-null obj, as it does for the other commands.
        Message msg = Message.obtain(null, MediaPlayerService.STOP_SLEEPTIMER);
        msg.obj = metaData;
        try {
            if (mService != null) mService.send(msg);
        } catch (RemoteException e) {}

        // create the resolve object
        JSObject ret = new JSObject();
        call.resolve(ret);
    }

    @PluginMethod
    public void changeWidgetImage(PluginCall call) {
        // Make a MediaPlayerMessage
        MediaPlayerMessage metaData = new MediaPlayerMessage();
        // The image string is carried in the cover field, the same field that play and playAudio
        // fill from metaCover.
        metaData.cover = call.getString("image");

        Message msg = Message.obtain(null, MediaPlayerService.COVER);
        msg.obj = metaData;
        try {
            if (mService != null) mService.send(msg);
        } catch (RemoteException e) {}

        // create the resolve object
        JSObject ret = new JSObject();
        call.resolve(ret);
    }

    @PluginMethod
    public void setPlayspeed(PluginCall call) {
        // Make a MediaPlayerMessage
        MediaPlayerMessage metaData = new MediaPlayerMessage();
        // speed defaults to 1.0f when absent; the value is not range-checked here.
        metaData.speed = call.getFloat("speed", 1.0f);

        Message msg = Message.obtain(null, MediaPlayerService.PLAYSPEED);
        msg.obj = metaData;
        try {
            if (mService != null) mService.send(msg);
        } catch (RemoteException e) {}

        // create the resolve object
        JSObject ret = new JSObject();
        call.resolve(ret);
    }

    @PluginMethod
    public void openEDDialog(PluginCall call) {
        try {
            // This launches whatever activity is registered for this action. Any exception, such
            // as no matching activity, is printed and the call still resolves.
            Intent intent = new Intent("android.bluetooth.devicepicker.action.LAUNCH");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        // create the resolve object
        JSObject ret = new JSObject();
        call.resolve(ret);
    }

    /* Listeners */

    public void sourceChanged(String url) {
        JSObject ret = new JSObject();
        // The URL goes under the key "command" in a changeRadioSource event, so listeners must
        // read that key rather than url.
        ret.put("command", url);
        //Send a changeRadioSource-notification to the controller
        notifyListeners("changeRadioSource", ret);
    }

    /**
     * openPlayer brings the app's launch activity forward when appId resolves to a launch intent.
     * The openPlayer notification is sent whether or not a launch happened.
     */
    public void openPlayer() {
        if(this.appId != null) {
            Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(this.appId);

            if (launchIntent != null) {
                // NEW_TASK is set on the launch intent, and CLEAR_TOP removes activities above an
                // existing instance of the target.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The background-launch option is set only from API 33 (TIRAMISU) onward. Older
                // versions start the same intent without an options bundle.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ActivityOptions options = ActivityOptions.makeBasic();
                    options.setPendingIntentBackgroundActivityLaunchAllowed(true);
                    getActivity().startActivity(launchIntent, options.toBundle());
                } else {
                    getActivity().startActivity(launchIntent);
                }
            }
        }

        // Send a openPlayer-notification to the controller
        notifyListeners("openPlayer", new JSObject());
    }

    @Override
    protected void handleOnDestroy() {
        // Unbinding runs before the superclass teardown, while getActivity can still be used for
        // unbindService.
        doUnbindService();
        super.handleOnDestroy();
    }

    void doBindService() {
        // BIND_AUTO_CREATE creates the service if it is not already running. mIsBound turns true
        // once the request is made, before onServiceConnected runs.
        getActivity().bindService(new Intent(getActivity(), MediaPlayerService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    void doUnbindService() {
        if (mIsBound) {
            // The guard keeps unbindService from running without a prior bind, and resetting
            // mIsBound lets a later init bind again.
            getActivity().unbindService(mConnection);
            mIsBound = false;
        }
    }
}
