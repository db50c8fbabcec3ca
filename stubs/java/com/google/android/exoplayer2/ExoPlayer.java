/*
 * Stand-in for ExoPlayer's ExoPlayer interface (the RTSP-enabled ExoPlayer 2 fork), not the real
 * library. Only prepare(MediaSource), which views/CameraControl calls.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public interface ExoPlayer extends Player {
	void prepare(MediaSource mediaSource);
}
