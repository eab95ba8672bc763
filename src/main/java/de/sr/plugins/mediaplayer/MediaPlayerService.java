/*
 * Runs audio playback in an Android service built around one ExoPlayer, and talks to a plugin
 * through Messengers. Requests arrive as Messages on IncomingHandler, which calls the play, pause,
 * seek, speed, cover and sleep-timer methods. Results go back as MediaPlayerMessage objects sent
 * to pluginMessenger. Player callbacks for state, loading, playing, metadata and errors become
 * plugin events and notification updates, and a one-second Timer reports the position while
 * playing. A media session from MediaPlayerWidget routes notification and hardware controls back
 * into play, pause, seek and the next/previous events. Events are dropped until the plugin sends
 * MSG_REGISTER_PLUGIN, which also supplies the HTTP user agent that play uses.
 */
package de.sr.plugins.mediaplayer;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.util.Timer;
import java.util.TimerTask;

public class MediaPlayerService extends Service implements Player.Listener, com.google.android.exoplayer2.metadata.MetadataOutput {
    private static final String TAG = "MediaPlayerService";

    /**
     * These codes name requests from the plugin. Events to the plugin use MediaPlayerPlugin's
     * codes.
     */
    static final int PLAY = 1;
    static final int PAUSE = 3;
    static final int SEEK = 4;
    static final int PLAY_AUDIO = 2;
    static final int PLAYSPEED = 5;
    static final int COVER = 6;
    static final int MSG_REGISTER_PLUGIN = 7;
    static final int START_SLEEPTIMER = 8;
    static final int STOP_SLEEPTIMER = 9;
    static final int PREVIOUS_BUTTON = 10;
    static final int NEXT_BUTTON = 11;
    /**
     * Reply channel to the plugin, taken from replyTo of MSG_REGISTER_PLUGIN. Every sender checks
     * it for null, drops the event while it is unset, and swallows RemoteException on send.
     */
    Messenger pluginMessenger;
    /**
     * Its binder is what onBind hands to clients, so every request Message lands in
     * IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    private MediaPlayerWidget mediaPlayerWidget;
    private MediaPlayerNotification mediaPlayerNotification = null;
    public ExoPlayer exoPlayer;
    /**
     * Holds only the current source: play clears and refills it for each new source, while the
     * player itself is given mediaSource directly.
     */
    private ConcatenatingMediaSource concatenatedSource;

    private DataSource.Factory dataSourceFactory;
    private ExtractorsFactory extractorsFactory;

    /**
     * Passing true to setAudioAttributes lets ExoPlayer manage audio focus, and noisy handling
     * pauses playback when output becomes noisy, such as when headphones are unplugged. Enabling
     * AudioTrack playback params lets setPlayspeed take effect through the audio track. The
     * notification is created first and receives the widget's media session at the end, so both
     * use one session.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mediaPlayerNotification = new MediaPlayerNotification(getApplicationContext(), this);
        concatenatedSource = new ConcatenatingMediaSource();

        final DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(getApplicationContext()).setEnableAudioTrackPlaybackParams(true);
        exoPlayer = new ExoPlayer.Builder(getApplicationContext(), renderersFactory).build();
        exoPlayer.addListener(this);

        AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.CONTENT_TYPE_MUSIC).build();

        exoPlayer.setAudioAttributes(audioAttributes, true);
        exoPlayer.setHandleAudioBecomingNoisy(true);

        extractorsFactory = new DefaultExtractorsFactory();

        mediaPlayerWidget = new MediaPlayerWidget(getApplicationContext());
        mediaPlayerWidget.mediaSession(this);

        mediaPlayerNotification.setMediaSession(mediaPlayerWidget.getMediaSession());
    }

    /**
     * Only intents with an action are handled: the session callback is set again for this service,
     * and the action is passed to MediaPlayerWidget.mediaController. START_NOT_STICKY keeps the
     * system from recreating the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (intent != null && intent.getAction() != null) {
            mediaPlayerWidget.mediaSession(this);
            mediaPlayerWidget.mediaController(this, action);
        }

        return START_NOT_STICKY;

    }

    private CountDownTimer sleepTimer;

    /**
     * When true, the sleep timer follows the end of the current audio item instead of a
     * CountDownTimer. Remaining time is derived in triggerCurrentTimeEvent, and the end is
     * signalled on STATE_ENDED.
     */
    private boolean isAudioSleeptimer = false;

    // 0 = livestream, 1 = on demand
    private int streamType = 0;
    /**
     * Set when the player drops to STATE_IDLE, so the next play() of the same source prepares
     * again instead of reloading. Loading a new source clears it.
     */
    private boolean hasToPrepare = false;
    /**
     * Source of the current media item; play compares against it to decide between rebuilding and
     * resuming.
     */
    private String lastSource = null;
    /**
     * Position ticker, non-null only while running after startWatchCurrentTime.
     */
    private Timer positionUpdateTimer;

    /**
     * A new or null source rebuilds the media source. The same source only resumes: it prepares
     * again after idle, jumps to the live position on a livestream, or restarts an on-demand item
     * that has reached its end. startPositionInSec of -1 suppresses that restart.
     */
    public void play(String source, int startPositionInSec) {
        // Example: with lastSource "a", play("b", 30) rebuilds, prepares and seeks to 30 s, while
        // play("a", 0) takes one of the resume branches below.
        if (source == null || !source.equals(this.lastSource)) {
            mediaPlayerNotification.buildNotification(exoPlayer.isPlaying(), exoPlayer.getDuration());

            // An audio sleep timer is tied to the old item's remaining time, so it ends when the
            // source changes.
            if (isAudioSleeptimer) {
                stopSleepTimer();
            }

            Uri uri = Uri.parse(source);
            MediaItem mediaItem = new MediaItem.Builder()
                    .setUri(uri)
                    .setTag(source)
                    .build();

            // httpUserAgent comes from MSG_REGISTER_PLUGIN and is put in front of ExoPlayer's
            // default user agent for the given application name.
            String userAgent = httpUserAgent + " " + Util.getUserAgent(getApplicationContext(), "MediaPlayer");

            if ("".equals(httpUserAgent)) {
                Log.i(TAG, "Custom Http User Agent is emty. Please check.");
            }

            // A new factory for each source picks up the current user agent; DefaultDataSource
            // also reads local and content URIs besides HTTP.
            dataSourceFactory = new DefaultDataSource.Factory(getApplicationContext(),
                    new DefaultHttpDataSource.Factory()
                            .setUserAgent(userAgent));

            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(mediaItem);

            concatenatedSource.clear();
            concatenatedSource.addMediaSource(mediaSource);

            this.lastSource = source;

            exoPlayer.setMediaSource(mediaSource);
            exoPlayer.prepare();
            // The source was just prepared, so an earlier idle state no longer calls for a second
            // prepare.
            hasToPrepare = false;

            // Only positive starts seek; 0 and -1 begin at the default position.
            if (startPositionInSec > 0) {
                seek(startPositionInSec);
            }
        } else if (hasToPrepare) {
            hasToPrepare = false;
            exoPlayer.prepare();
            return;
        } else if (streamType == 0) {
            // A livestream resumes at the live position rather than where it was paused.
            exoPlayer.seekToDefaultPosition();
        } else if (startPositionInSec != -1 && exoPlayer.getCurrentPosition() >= exoPlayer.getDuration()) {
            seek(0);
        }

        // Reached by every branch except the re-prepare one.
        exoPlayer.setPlayWhenReady(true);
        startWatchCurrentTime();
    }

    /**
     * Resume entry used by the media session; with no source loaded it does nothing. Passing 0
     * lets a finished on-demand item restart.
     */
    public void play() {
        if (lastSource != null) {
            play(this.lastSource, 0);
        }
    }

    /**
     * State 2 is sent directly as well as through the player listeners, and the position ticker is
     * stopped so no time events follow. Exceptions are printed and swallowed.
     */
    public void pause() {
        try {
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.pause();
            triggerStateEvent(2);
            if (positionUpdateTimer != null) {
                positionUpdateTimer.purge();
            }
            stopWatchCurrentTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the countdown and releases the player before stopping the ticker and the
     * notification; the player cannot be used after release.
     */
    @Override
    public void onDestroy() {
        if (sleepTimer != null) {
            sleepTimer.cancel();
        }
        exoPlayer.stop();
        exoPlayer.release();
        stopWatchCurrentTime();
        mediaPlayerNotification.stopService();
        super.onDestroy();
    }


    /**
     * Set by MSG_REGISTER_PLUGIN and read by play when it builds a new source.
     */
    private String httpUserAgent;

    /**
     * Runs each time loading stops, pushing the duration to the notification, its metadata and the
     * plugin. The division is on long milliseconds, so the duration is in whole seconds: 185500 ms
     * gives 185.
     */
    @Override
    public void onIsLoadingChanged(boolean isLoading) {
        if (!isLoading) {
            mediaPlayerNotification.buildNotification(exoPlayer.isPlaying(), exoPlayer.getDuration());
            mediaPlayerNotification.setMetaDataDuration(exoPlayer.getDuration());

            double duration = exoPlayer.getDuration() / 1000;

            MediaPlayerMessage mediaPlayerMessage = new MediaPlayerMessage();
            mediaPlayerMessage.duration = duration;

            Message msg = Message.obtain(null, MediaPlayerPlugin.DURATION_CHANGED);
            msg.obj = mediaPlayerMessage;
            try {
                if (pluginMessenger != null) {
                    pluginMessenger.send(msg);
                }
            } catch (RemoteException ex) {
            }
        }
    }

    /**
     * Reports state 2 to the plugin. The player itself moves to STATE_IDLE, where
     * onPlaybackStateChanged sets hasToPrepare.
     */
    @Override
    public void onPlayerError(PlaybackException error) {
        Log.e("onPlayerError", "ERROR_CODE: " + error.errorCode);

        triggerStateEvent(2);

        if (error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
            Log.e("onPlayerError", "TYPE_SOURCE: " + error.getMessage());
        }
    }

    /**
     * Only the first metadata entry is read, and the title is cut from its string form. For text
     * containing title="Foo Bar", the first split keeps what follows title=", the second keeps
     * what comes before the next quote, and the result is Foo Bar. Without title=" the title is
     * empty. The interpret is sent empty, with onDemand false.
     */
    @Override
    public void onMetadata(Metadata metadata) {
        String metaString = metadata.get(0).toString();

        // Extract the quoted title value from the metadata's string form
        String[] titleParts = metaString.split("title=\"");
        String[] titles = new String[]{};
        if (titleParts.length > 1) {
            titles = titleParts[1].split("\"");
        }
        String title = "";
        if (titles.length > 0) {
            title = titles[0];
        }

        Log.d("Echo", "xxx Title Metadata: " + metaString);
        mediaPlayerNotification.setMetaData(title, "");
        mediaPlayerNotification.buildNotification(exoPlayer.isPlaying(), exoPlayer.getDuration());

        triggerMetaDataEvent(title, "");
    }

    /**
     * State codes sent to the plugin: 1 while playing; 2 when paused, idle, after an error or
     * ready without playWhenReady; 3 while buffering; 4 when the item has ended.
     */
    private void triggerStateEvent(int state) {
        MediaPlayerMessage mediaPlayerMessage = new MediaPlayerMessage();
        mediaPlayerMessage.state = state;

        Message msg = Message.obtain(null, MediaPlayerPlugin.STATE_CHANGED);
        msg.obj = mediaPlayerMessage;
        try {
            if (pluginMessenger != null) {
                pluginMessenger.send(msg);
            }
        } catch (RemoteException ex) {
        }
    }

    /**
     * Called by the media session with "next" or "previous"; the direction travels in the url
     * field, and the plugin picks the new source.
     */
    public void triggerChangeSourceEvent(String direction) {
        MediaPlayerMessage mediaPlayerMessage = new MediaPlayerMessage();
        mediaPlayerMessage.url = direction;

        Message msg = Message.obtain(null, MediaPlayerPlugin.SOURCE_CHANGED);
        msg.obj = mediaPlayerMessage;
        try {
            if (pluginMessenger != null) {
                pluginMessenger.send(msg);
            }
        } catch (RemoteException ex) {
        }
    }

    /**
     * Form used for on-demand items: it also writes title and interpret to the notification, which
     * the two-argument form leaves to its caller.
     */
    private void triggerMetaDataEvent(String title, String interpret, boolean ondemand) {
        if (ondemand) {
            mediaPlayerNotification.setMetaData(title, interpret);
        }

        MediaPlayerMessage mediaPlayerMessage = new MediaPlayerMessage();
        mediaPlayerMessage.title = title;
        mediaPlayerMessage.interpret = interpret;
        mediaPlayerMessage.onDemand = ondemand;

        Message msg = Message.obtain(null, MediaPlayerPlugin.META_CHANGED);
        msg.obj = mediaPlayerMessage;
        try {
            if (pluginMessenger != null) {
                pluginMessenger.send(msg);
            }
        } catch (RemoteException ex) {
        }
    }

    private void triggerMetaDataEvent(String title, String interpret) {
        MediaPlayerMessage mediaPlayerMessage = new MediaPlayerMessage();
        mediaPlayerMessage.title = title;
        mediaPlayerMessage.interpret = interpret;
        mediaPlayerMessage.onDemand = false;

        Message msg = Message.obtain(null, MediaPlayerPlugin.META_CHANGED);
        msg.obj = mediaPlayerMessage;
        try {
            if (pluginMessenger != null) {
                pluginMessenger.send(msg);
            }
        } catch (RemoteException ex) {
        }
    }

    /**
     * hasToPrepare is set on idle so the next play of the same source prepares again. On end, the
     * ticker stops, and an audio sleep timer reports state 2 because the item it follows is
     * finished. A time event goes out after every state change, so the plugin sees the position
     * even while the ticker is off.
     */
    @Override
    public void onPlaybackStateChanged(int playbackState) {
        Log.d("Echo", "onPlaybackStateChanged: " + playbackState);

        if (playbackState == ExoPlayer.STATE_IDLE) {
            hasToPrepare = true;
            triggerStateEvent(2);
        }

        if (playbackState == ExoPlayer.STATE_BUFFERING) {
            triggerStateEvent(3);
        }

        if (playbackState == ExoPlayer.STATE_READY) {
            if (exoPlayer.getPlayWhenReady()) {
                triggerStateEvent(1);
            } else {
                triggerStateEvent(2);
            }
        }

        if (playbackState == ExoPlayer.STATE_ENDED) {
            stopWatchCurrentTime();

            triggerStateEvent(4);

            if (isAudioSleeptimer) {
                triggerSleepStateEvent(2);
            }
        }

        triggerCurrentTimeEvent();
    }

    /**
     * A stop with playWhenReady still true, as during buffering, sends no state 2, so the state 3
     * from onPlaybackStateChanged stays in place.
     */
    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        if (isPlaying) {
            triggerStateEvent(1);
        } else if (!exoPlayer.getPlayWhenReady()) {
            triggerStateEvent(2);
        }

        mediaPlayerNotification.buildNotification(exoPlayer.isPlaying(), exoPlayer.getDuration());
        mediaPlayerNotification.setCurrentTime(exoPlayer.getCurrentPosition(), isPlaying);
    }

    public void setWidgetImage(String imagePath) {
        mediaPlayerNotification.setMetaDataCover(imagePath);
    }

    /**
     * Metadata from the plugin is marked on demand, so it updates the notification as well.
     */
    public void setMetaData(String title, String interpret) {
        triggerMetaDataEvent(title, interpret, true);
    }

    /**
     * playWhenReady is set from isPlaying(), so a paused player stays paused after the jump.
     * Seconds become milliseconds: 90 gives 90000.
     */
    public void seek(int seconds) {
        try {
            exoPlayer.setPlayWhenReady(exoPlayer.isPlaying());
            exoPlayer.seekTo(seconds * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Timer runs its task on its own thread, so each tick is posted to the main looper, where the
     * player was created. Any earlier timer is cancelled first, so repeated play calls do not
     * stack tickers. The first tick comes after 1 s, then one each second.
     */
    private void startWatchCurrentTime() {
        Handler handler = new Handler(Looper.getMainLooper());

        stopWatchCurrentTime();
        positionUpdateTimer = new Timer();
        positionUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> {
                    triggerCurrentTimeEvent();
                });
            }
        }, 1000, 1000);
    }

    private void stopWatchCurrentTime() {
        if (positionUpdateTimer != null) {
            positionUpdateTimer.cancel();
            positionUpdateTimer.purge();
            positionUpdateTimer = null;
        }
    }

    /**
     * Times are whole seconds from long division. Example: a duration of 185500 ms and a position
     * of 60900 ms give 185 and 60; with an audio sleep timer, 125 is also sent as the sleep time
     * remaining.
     */
    private void triggerCurrentTimeEvent() {
        double duration = exoPlayer.getDuration() / 1000;
        double currentTime = exoPlayer.getCurrentPosition() / 1000;
        double remaining = duration - currentTime;
        if (isAudioSleeptimer) {
            triggerCurrentSleepTimeEvent((int) remaining);
        }

        MediaPlayerMessage mediaPlayerMessage = new MediaPlayerMessage();
        mediaPlayerMessage.duration = duration;
        mediaPlayerMessage.currentTime = currentTime;

        Message msg = Message.obtain(null, MediaPlayerPlugin.CURRENT_TIME_CHANGED);
        msg.obj = mediaPlayerMessage;
        try {
            if (pluginMessenger != null) {
                pluginMessenger.send(msg);
            }
        } catch (RemoteException ex) {
        }
    }

    /**
     * Passes the rate to ExoPlayer; exceptions are printed and swallowed.
     */
    public void setPlayspeed(float speed) {
        try {
            exoPlayer.setPlaybackSpeed(speed);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends sleep state 1 first. If a timer exists and the previous mode was not audio, the
     * requested seconds are reported, and the old timer is cancelled before the new mode is
     * stored. A countdown ticks each second and pauses the player when it finishes. Audio mode
     * sends the current remaining time once and leaves later updates to triggerCurrentTimeEvent.
     */
    private void startSleepTimer(int seconds, boolean isAudioSleeptimer) {
        triggerSleepStateEvent(1);
        if (sleepTimer != null) {
            if (!this.isAudioSleeptimer) {
                triggerCurrentSleepTimeEvent(seconds);
            }
            sleepTimer.cancel();
        }
        this.isAudioSleeptimer = isAudioSleeptimer;

        if (!isAudioSleeptimer) {
            sleepTimer = new CountDownTimer(seconds * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // The cast binds before the division: 59999 ms becomes 59.
                    triggerCurrentSleepTimeEvent((int) millisUntilFinished / 1000);
                }

                @Override
                public void onFinish() {
                    Log.i(TAG, " TIMER done!");
                    triggerSleepStateEvent(2);
                    // Only pauses; the source and position are kept.
                    exoPlayer.pause();
                }
            }.start();
        } else {
            double duration = exoPlayer.getDuration() / 1000;
            double currentTime = exoPlayer.getCurrentPosition() / 1000;
            triggerCurrentSleepTimeEvent((int) (duration - currentTime));
        }
    }

    /**
     * The CountDownTimer is cancelled, but the field still holds it. State 2 is sent even when no
     * timer was running.
     */
    private void stopSleepTimer() {
        if (isAudioSleeptimer) {
            isAudioSleeptimer = false;
        }
        if (sleepTimer != null) {
            sleepTimer.cancel();
        }
        triggerSleepStateEvent(2);
    }

    /**
     * Sleep state codes: 1 when a timer starts; 2 when it is stopped, finishes or its audio item
     * has ended.
     */
    private void triggerSleepStateEvent(int state) {
        MediaPlayerMessage mediaPlayerMessage = new MediaPlayerMessage();
        mediaPlayerMessage.state = state;

        Message msg = Message.obtain(null, MediaPlayerPlugin.SLEEP_STATE_CHANGED);
        msg.obj = mediaPlayerMessage;
        try {
            if (pluginMessenger != null) {
                pluginMessenger.send(msg);
            }
        } catch (RemoteException ex) {
        }
    }

    /**
     * Seconds left on the sleep timer, taken from the countdown or from the item's remaining time.
     */
    private void triggerCurrentSleepTimeEvent(int sleepTime) {
        Log.i(TAG, " TIMER seconds remaining: " + sleepTime);

        MediaPlayerMessage mediaPlayerMessage = new MediaPlayerMessage();
        mediaPlayerMessage.seconds = sleepTime;

        Message msg = Message.obtain(null, MediaPlayerPlugin.SLEEP_TIME_CHANGED);
        msg.obj = mediaPlayerMessage;
        try {
            if (pluginMessenger != null) {
                pluginMessenger.send(msg);
            }
        } catch (RemoteException ex) {
        }
    }

    /**
     * Forwards the enable flag to the notification's previous control; enableNext does the same
     * for next.
     */
    public void enablePrevious(boolean enabled) {
        mediaPlayerNotification.enablePrevious(enabled);
    }

    public void enableNext(boolean enabled) {
        mediaPlayerNotification.enableNext(enabled);
    }

    /**
     * Sends OPEN_PLAYER with an empty message, in response to the action_open intent action.
     */
    public void openApp(){
        MediaPlayerMessage mediaPlayerMessage = new MediaPlayerMessage();

        Message msg = Message.obtain(null, MediaPlayerPlugin.OPEN_PLAYER);
        msg.obj = mediaPlayerMessage;
        try {
            if (pluginMessenger != null) {
                pluginMessenger.send(msg);
            }
        } catch (RemoteException ex) {
        }
    }

    /**
     * Created in a field initializer, so it uses the looper of the thread that constructs the
     * service. Cases other than PAUSE and STOP_SLEEPTIMER cast msg.obj to MediaPlayerMessage, so
     * those requests must carry one.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PLAY: {
                    MediaPlayerMessage mediaPlayerMessage = (MediaPlayerMessage) msg.obj;

                    // The stream type is set before play, so play's resume branch treats this
                    // source as a livestream.
                    setStreamType(0);
                    play(mediaPlayerMessage.url, mediaPlayerMessage.position);
                    setWidgetImage(mediaPlayerMessage.cover);

                    break;
                }
                case PLAY_AUDIO: {
                    MediaPlayerMessage mediaPlayerMessage = (MediaPlayerMessage) msg.obj;

                    // On demand: play can restart an ended item, and the title and interpret come
                    // from the request.
                    setStreamType(1);
                    play(mediaPlayerMessage.url, mediaPlayerMessage.position);
                    setMetaData(mediaPlayerMessage.title, mediaPlayerMessage.interpret);
                    setWidgetImage(mediaPlayerMessage.cover);

                    break;
                }
                case PAUSE: {
                    pause();
                    break;
                }
                case SEEK: {
                    MediaPlayerMessage mediaPlayerMessage = (MediaPlayerMessage) msg.obj;
                    seek(mediaPlayerMessage.position);
                    break;
                }
                case PLAYSPEED: {
                    MediaPlayerMessage mediaPlayerMessage = (MediaPlayerMessage) msg.obj;
                    setPlayspeed(mediaPlayerMessage.speed);
                    break;
                }
                case COVER: {
                    MediaPlayerMessage mediaPlayerMessage = (MediaPlayerMessage) msg.obj;
                    setWidgetImage(mediaPlayerMessage.cover);
                    break;
                }
                case MSG_REGISTER_PLUGIN: {
                    // Until this message arrives, every event to the plugin is dropped.
                    pluginMessenger = msg.replyTo;
                    MediaPlayerMessage mediaPlayerMessage = (MediaPlayerMessage) msg.obj;
                    httpUserAgent = mediaPlayerMessage.httpUserAgent;
                    break;
                }
                case START_SLEEPTIMER: {
                    MediaPlayerMessage mediaPlayerMessage = (MediaPlayerMessage) msg.obj;
                    startSleepTimer(mediaPlayerMessage.seconds, mediaPlayerMessage.onDemand);
                    break;
                }
                case STOP_SLEEPTIMER: {
                    stopSleepTimer();
                    break;
                }
                case PREVIOUS_BUTTON: {
                    MediaPlayerMessage mediaPlayerMessage = (MediaPlayerMessage) msg.obj;
                    // The onDemand field carries the enable flag for the previous and next
                    // controls.
                    enablePrevious(mediaPlayerMessage.onDemand);
                    break;
                }
                case NEXT_BUTTON: {
                    MediaPlayerMessage mediaPlayerMessage = (MediaPlayerMessage) msg.obj;
                    enableNext(mediaPlayerMessage.onDemand);
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Clients reach the service only through the Messenger binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    public MediaPlayerNotification getMediaPlayerNotification() {
        return mediaPlayerNotification;
    }

    /**
     * 0 for a livestream, 1 for on demand, as set by PLAY and PLAY_AUDIO.
     */
    public int getStreamType() {
        return this.streamType;
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

}
