/*
 * Stand-in for ExoPlayer's MediaSource interface (the RTSP-enabled ExoPlayer 2 fork), not the real
 * library. A marker type only: the one source this stand-in plays is source.rtsp.RtspMediaSource.
 */
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
