// Stand-in for ExoPlayer's MediaSource (media renderer not available here): what a player plays.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
