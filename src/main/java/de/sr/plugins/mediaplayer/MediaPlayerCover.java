package de.sr.plugins.mediaplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Runs the download off the main thread; the cover is posted to the main thread from inside
 * doInBackground, so onPostExecute always gets null.
 */
public class MediaPlayerCover extends AsyncTask<String, String, Bitmap> {
    MediaPlayerNotification mediaPlayerNotification;

    public MediaPlayerCover(MediaPlayerNotification mediaPlayerNotification) {
        this.mediaPlayerNotification = mediaPlayerNotification;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            URL url = new URL(urls[0]);
            // decodeStream returns null for data it cannot decode, and that null is passed on as
            // the cover.
            try (InputStream stream = url.openStream()) {
                final Bitmap image = BitmapFactory.decodeStream(stream);
                new Handler(Looper.getMainLooper()).post(() -> this.mediaPlayerNotification.updateMetaDataCover(image));
            }
        }
        catch (IOException e) {
            Log.i("SrPlayer",e.getMessage());
        }

        return null;
    }
}
