/*
 * Stand-in for the RtspMediaSource of the RTSP-enabled ExoPlayer 2 fork, not the real library.
 * It holds the rtsp:// URI and the client factory; SimpleExoPlayer asks it for a client session.
 */
package com.google.android.exoplayer2.source.rtsp;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;

public final class RtspMediaSource implements MediaSource {

	public static final class Factory {
		private final RtspDefaultClient.Factory clientFactory;

		public Factory(RtspDefaultClient.Factory clientFactory) {
			this.clientFactory = clientFactory;
		}

		public RtspMediaSource createMediaSource(Uri uri) {
			return new RtspMediaSource(uri, clientFactory);
		}
	}

	private final Uri uri;
	private final RtspDefaultClient.Factory clientFactory;

	private RtspMediaSource(Uri uri, RtspDefaultClient.Factory clientFactory) {
		this.uri = uri;
		this.clientFactory = clientFactory;
	}

	/** A new, not yet started session with the source's server. */
	public RtspDefaultClient createClient(RtspDefaultClient.Listener listener) {
		return clientFactory.create(uri, listener);
	}
}
