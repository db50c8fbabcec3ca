/*
 * Stand-in for ExoPlayer's Player interface (the RTSP-enabled ExoPlayer 2 fork), not the real
 * library. Only what views/CameraControl uses: the playback states, the state listener,
 * play/pause and release.
 */
package com.google.android.exoplayer2;

public interface Player {
	int STATE_IDLE = 1;
	int STATE_BUFFERING = 2;
	int STATE_READY = 3;
	int STATE_ENDED = 4;

	/** Called on the main looper. */
	interface EventListener {
		default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
		}
	}

	void addListener(EventListener listener);

	void setPlayWhenReady(boolean playWhenReady);

	/** Frees the player; it is not used again. */
	void release();
}
