/*
 * Stand-in for ExoPlayer's SimpleExoPlayer (the RTSP-enabled ExoPlayer 2 fork), not the real
 * library. It plays only an RtspMediaSource and decodes no video: while playWhenReady is true it
 * holds one RTSP session (source.rtsp.RtspDefaultClient) with the source's server; setting it to
 * false tears the session down, setting it to true again starts a new one. State changes go to the
 * listeners on the main looper: BUFFERING when a session starts, READY when media arrives, ENDED
 * when the session fails (refused, wrong password, no server) or the media stops. release() ends
 * the session and drops the source and the listeners.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.rtsp.RtspDefaultClient;
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;

import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {

	public static final class Builder {
		public Builder(Context context) {
		}

		public SimpleExoPlayer build() {
			return new SimpleExoPlayer();
		}
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();
	private RtspMediaSource source;
	private RtspDefaultClient client;
	private boolean playWhenReady = false;
	private int state = STATE_IDLE;

	private SimpleExoPlayer() {
	}

	@Override
	public void addListener(EventListener listener) {
		listeners.add(listener);
	}

	@Override
	public synchronized void prepare(MediaSource mediaSource) {
		if(!(mediaSource instanceof RtspMediaSource))
			throw new IllegalArgumentException("the stand-in plays RtspMediaSource only");
		stopSession();
		source = (RtspMediaSource) mediaSource;
		setState(STATE_BUFFERING);
		if(playWhenReady)
			startSession();
	}

	@Override
	public synchronized void setPlayWhenReady(boolean play) {
		if(play == playWhenReady)
			return;
		playWhenReady = play;
		if(play && source != null)
			startSession();
		else if(!play)
			stopSession();
	}

	@Override
	public synchronized void release() {
		playWhenReady = false;
		stopSession();
		source = null;
		listeners.clear();
	}

	private void startSession() {
		stopSession();
		setState(STATE_BUFFERING);
		client = source.createClient(new RtspDefaultClient.Listener() {
			@Override
			public void onReady(RtspDefaultClient c) {
				synchronized (SimpleExoPlayer.this) {
					if(c == client)
						setState(STATE_READY);
				}
			}

			@Override
			public void onEnded(RtspDefaultClient c, Exception error) {
				if(error != null)
					Log.w("ExoPlayerStandIn", "RTSP session ended: " + error);
				synchronized (SimpleExoPlayer.this) {
					if(c == client) {
						client = null;
						setState(STATE_ENDED);
					}
				}
			}
		});
		client.start();
	}

	private void stopSession() {
		if(client != null)
			client.stop();
		client = null;
	}

	private void setState(final int newState) {
		if(newState == state)
			return;
		state = newState;
		final boolean play = playWhenReady;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for(EventListener l : listeners)
					l.onPlayerStateChanged(play, newState);
			}
		});
	}
}
