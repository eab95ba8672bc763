/*
 * Builds the foreground media notification for a MediaPlayerService and keeps a MediaSession's
 * metadata and playback state in step with it. setMediaSession must be called before setMetaData,
 * setMetaDataDuration, updateMetaDataCover or setCurrentTime, because these use mediaSession
 * directly; buildNotification instead does nothing while the service or session is null. One
 * lazily created metadataBuilder is reused, so title, artist, duration and cover pile up across
 * calls. A cover URL goes to MediaPlayerCover, which downloads it and posts the bitmap back to
 * updateMetaDataCover on the main thread. Stream type 0 gets only play/pause and the app icon; a
 * positive type adds previous, next and seeking.
 */
package de.sr.plugins.mediaplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.util.Log;

public class MediaPlayerNotification {

    /**
     * Intent actions aimed at MediaPlayerService; of these, only OPEN, PREVIOUS, PLAY, PAUSE and
     * NEXT are sent from this class.
     */
    public static final String ACTION_OPEN = "action_open";
    public static final String ACTION_PREVIOUS = "action_previous";
    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_NEXT = "action_next";
    public static final String ACTION_STOP = "action_stop";
    public static final String ACTION_FAST_FORWARD = "action_fast_foward";
    public static final String ACTION_REWIND = "action_rewind";

    /**
     * Both buttons start out shown.
     */
    private boolean previousEnabled = true;
    private boolean nextEnabled = true;

    /**
     * Replaced with a fresh builder on every buildNotification call.
     */
    private Notification.Builder builder;
    private MediaPlayerService linkedService;
    private Context context;

    private PlaybackState.Builder playbackStateBuilder;
    private MediaPlayerCover mediaPlayerCover;

    private NotificationManager notificationManager;
    private String metaDataTitle;
    private String metaDataInterpret;
    /**
     * Overwritten with defaultIcon on each build while the stream type is 0, so a downloaded cover
     * shows only for positive stream types.
     */
    private Bitmap currentCover;
    private MediaSession mediaSession;
    private MediaMetadata.Builder metadataBuilder;

    /**
     * Stays null if the app icon could not be turned into a bitmap in the constructor.
     */
    private Bitmap defaultIcon;

    public MediaPlayerNotification(Context context, MediaPlayerService linkedService) {
        this.context = context;
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.linkedService = linkedService;
        try {
            // Any exception here is printed and swallowed, which leaves defaultIcon null.
            defaultIcon = getBitmapFromDrawable(context.getPackageManager().getApplicationIcon(context.getApplicationInfo()));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every action uses request code 0, and the actions are told apart only by their intent action
     * string, which PendingIntent matching compares.
     */
    private Notification.Action generateAction(int icon, String title, String intentAction) {
        Intent intent = new Intent(this.context, MediaPlayerService.class);
        intent.setAction(intentAction);
        PendingIntent pendingIntent = PendingIntent.getService(this.context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(icon, title, pendingIntent).build();
    }

    private Bitmap getBitmapFromDrawable(Drawable drawable) {
        // createBitmap throws when the drawable's intrinsic width or height is not positive; the
        // constructor's catch absorbs that.
        final Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bmp;
    }

    private int loadResourceId(String id) {
        // Returns 0 when the package has no drawable of that name.
        return this.context.getResources().getIdentifier(id, "drawable",this.context.getPackageName() );
    }

    /**
     * timeSeconds is written as the metadata duration; -1 keeps whatever duration the builder
     * already holds.
     */
    public void buildNotification(boolean isPlaying, long timeSeconds) {
        if (this.linkedService != null && mediaSession != null) {

            Notification.MediaStyle style = new Notification.MediaStyle();
            style.setMediaSession(mediaSession.getSessionToken());

            Intent intent = new Intent(this.context, MediaPlayerService.class);
            intent.setAction(ACTION_OPEN);

            // Request code 1 and the ACTION_OPEN action keep this intent separate from the button
            // intents.
            PendingIntent pendingIntent = PendingIntent.getService(this.context, 1, intent, PendingIntent.FLAG_IMMUTABLE);

            if (linkedService.getStreamType() == 0) {
                currentCover = defaultIcon;
            }

            builder = new Notification.Builder(this.context,"MediaPlayer");
            builder.setSmallIcon(loadResourceId("ic_ndr"));
            builder.setLargeIcon(currentCover);
            builder.setColorized(true);
            builder.setContentTitle(metaDataTitle);
            builder.setContentText(metaDataInterpret);
            builder.setStyle(style);
            builder.setContentIntent(pendingIntent);

            // Previous and Next appear only when enabled and the stream type is positive.
            if (previousEnabled && linkedService.getStreamType() > 0) {
                builder.addAction(generateAction(android.R.drawable.ic_media_previous, "Previous", ACTION_PREVIOUS));
            }
            if (isPlaying) {
                builder.addAction(generateAction(android.R.drawable.ic_media_pause, "pause", ACTION_PAUSE));
            } else {
                builder.addAction(generateAction(android.R.drawable.ic_media_play, "play", ACTION_PLAY));
            }
            if (nextEnabled && linkedService.getStreamType() > 0 ) {
                builder.addAction(generateAction(android.R.drawable.ic_media_next, "Next", ACTION_NEXT));
            }

            // Example: with previous enabled the actions are Previous, Pause, Next, so index 1 is
            // pause; with it disabled they are Pause, Next, so index 0 is.
            if (linkedService.getStreamType() > 0) {
                // Play/pause comes after Previous when Previous is shown.
                style.setShowActionsInCompactView(previousEnabled ? 1 : 0); // 0 = previous, 1 = play/pause, 2 = next
            } else {
                style.setShowActionsInCompactView(0); // 0 = play/pause
            }

            Log.d("Echo", "xxx Metadata: " + timeSeconds);

            // Build.VERSION_CODES.O is API 26, so this block runs only from API 27 upward.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                if (metadataBuilder == null) {
                    metadataBuilder = new MediaMetadata.Builder();
                }
                metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, metaDataTitle)
                        .putString(MediaMetadata.METADATA_KEY_ARTIST, metaDataInterpret);

                if (timeSeconds != -1) {
                    metadataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, timeSeconds);
                }

                mediaSession.setMetadata(metadataBuilder.build());
            }

            // The channel is created before the notification is posted under the "MediaPlayer" id;
            // creating it again on each build with the same id does not reset the user's settings.
            NotificationChannel notificationChannel = new NotificationChannel("MediaPlayer", "SR Audio Player", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setSound(null, null);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);

            final Notification notification = builder.build();
            // The fixed id 10000 makes each build replace the same foreground notification.
            this.linkedService.startForeground(10000, notification);
        }
    }

    /**
     * Stores title and artist for the next build and publishes them at once, but does not rebuild
     * the notification.
     */
    public void setMetaData(String title, String interpret) {
        metaDataTitle = title;
        metaDataInterpret = interpret;
        if (metadataBuilder == null) {
            metadataBuilder = new MediaMetadata.Builder();
        }
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, metaDataTitle)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, metaDataInterpret);
        mediaSession.setMetadata(metadataBuilder.build());
    }

    public void setMetaDataCover(String url) {
        // A new download task starts on each call and earlier ones keep running, so whichever
        // finishes last sets the cover.
        mediaPlayerCover = new MediaPlayerCover(this);
        mediaPlayerCover.execute(url);
    }

    public void setMetaDataDuration(long msec) {
        if (metadataBuilder == null) {
            metadataBuilder = new MediaMetadata.Builder();
        }
        // METADATA_KEY_DURATION is read in milliseconds.
        metadataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, msec);
        mediaSession.setMetadata(metadataBuilder.build());
    }

    /**
     * Runs on the main thread via MediaPlayerCover; the bitmap is null when the stream could not
     * be decoded.
     */
    public void updateMetaDataCover(Bitmap currentCover) {
        this.currentCover = currentCover;
        // This rebuilds the notification in the player's current state and leaves the duration as
        // it is.
        buildNotification(linkedService.exoPlayer.isPlaying(), -1);
        if (metadataBuilder == null) {
            metadataBuilder = new MediaMetadata.Builder();
        }
        // buildNotification above has already published metadata without this art; setting it here
        // publishes it again with the cover included.
        metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, currentCover);
        mediaSession.setMetadata(metadataBuilder.build());
    }

    public void stopService() {
        this.linkedService.stopSelf();
    }

    public void setCurrentTime(long seconds, boolean isPlaying) {
        if (playbackStateBuilder == null) {
            playbackStateBuilder = new PlaybackState.Builder();
        }

        int playState = isPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
        // The position is passed as given, with a playback speed of 1.
        playbackStateBuilder.setState(playState, seconds, 1f);

        // Seeking is offered to the session only for positive stream types.
        if (linkedService.getStreamType() > 0) {
            playbackStateBuilder.setActions(PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_SEEK_TO);
        } else {
            playbackStateBuilder.setActions(PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY);
        }
        mediaSession.setPlaybackState(playbackStateBuilder.build());
    }

    /**
     * Takes effect only on the next buildNotification call.
     */
    public void enableNext(boolean enabled) {
        this.nextEnabled = enabled;
    }

    /**
     * Also shifts the compact-view index of play/pause on the next build.
     */
    public void enablePrevious(boolean enabled) {
        this.previousEnabled = enabled;
    }

    @SuppressWarnings("WeakerAccess")
    public void linkService(MediaPlayerService service) {
        this.linkedService = service;
    }

    public void setMediaSession(MediaSession mediaSession) {
        this.mediaSession = mediaSession;
    }
}
