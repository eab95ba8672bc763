/*
 * Plain data holder of public mutable fields, defaulting to empty strings, zeros, false, and a
 * speed of 1.
 */
package de.sr.plugins.mediaplayer;

@SuppressWarnings("WeakerAccess")
public class MediaPlayerMessage {

    public String url = "";
    public boolean onDemand = false;
    public String cover = "";
    public String title = "";
    public String httpUserAgent = "";
    public String interpret = "";
    public int position = 0;
    public int seconds = 0;
    public float speed = 1;

    /** Current State */
    public int state = 0;
    public double currentTime = 0;
    /** Current Duration */
    public double duration = 0;
}
