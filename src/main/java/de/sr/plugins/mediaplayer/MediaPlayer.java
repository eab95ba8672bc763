/*
 * Logs the given value under the "Echo" tag and returns it unchanged.
 */
package de.sr.plugins.mediaplayer;

import android.util.Log;

public class MediaPlayer {

    public String echo(String value) {
        Log.i("Echo", value);
        return value;
    }
}
