/*
 * Owns the media session that links system and notification transport controls to
 * MediaPlayerService. Intent actions become transport-control calls on a controller of the same
 * session, and these land in the callback set by mediaSession, which calls the service's play,
 * pause, seek and next/previous events.
 */
package de.sr.plugins.mediaplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;

public class MediaPlayerWidget {

    private final MediaSession mediaSession;
    private MediaController mediaController;
    private AudioManager audioManager;

    public MediaPlayerWidget(Context context) {

        // The session is active from construction, and the controller built on its token sends
        // commands straight back to it.
        mediaSession = new MediaSession(context, "MediaPlayerSession");
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setActive(true);
        mediaController = new MediaController(context, mediaSession.getSessionToken());
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Action names are compared ignoring case, and unknown names are ignored. Fast forward, rewind
     * and stop reach a callback that overrides no handler for them. action_open goes to the
     * service directly, bypassing the session.
     */
    public void mediaController(final MediaPlayerService mediaPlayerService, String action) {
        if (action.equalsIgnoreCase("action_play")) {
            mediaController.getTransportControls().play();
        }
        else if (action.equalsIgnoreCase("action_pause")) {
            mediaController.getTransportControls().pause();
        }
        else if (action.equalsIgnoreCase("action_fast_foward")) {
            mediaController.getTransportControls().fastForward();
        }
        else if (action.equalsIgnoreCase("action_rewind")) {
            mediaController.getTransportControls().rewind();
        }
        else if (action.equalsIgnoreCase("action_previous")) {
            mediaController.getTransportControls().skipToPrevious();
        }
        else if (action.equalsIgnoreCase("action_next")) {
            mediaController.getTransportControls().skipToNext();
        }
        else if (action.equalsIgnoreCase("action_stop")) {
            mediaController.getTransportControls().stop();
        }
        else if (action.equalsIgnoreCase("action_open")) {
            mediaPlayerService.openApp();
        }

    }

    /**
     * Returns without a callback when the audio service is unavailable. Each call replaces the
     * previous callback.
     */
    public void mediaSession(final MediaPlayerService mediaPlayerService) {
        if (audioManager == null) return;
        if (mediaSession == null) return;
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                mediaPlayerService.play();
            }

            @Override
            public void onPause() {
                mediaPlayerService.pause();
            }

            @Override
            public void onSkipToNext() {
                mediaPlayerService.triggerChangeSourceEvent("next");
            }

            @Override
            public void onSkipToPrevious() {
                mediaPlayerService.triggerChangeSourceEvent("previous");
            }

            @Override
            public void onSeekTo(long position){
                // The long is cast to int before dividing: 125000 ms seeks to 125 s.
                mediaPlayerService.seek((int) position / 1000);
            }
        });
    }

    public MediaSession getMediaSession() {
        return mediaSession;
    }
}
