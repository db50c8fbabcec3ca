/*
 * Stand-in for the UdpDataSink interface of the RTSP-enabled ExoPlayer 2 fork, not the real
 * library. The members the project's own UdpDataSinkSource implements: sending datagrams on the
 * socket a UdpDataSource has opened, and that socket's local port.
 */
package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.net.InetAddress;

public interface UdpDataSink {
	/** Sends length bytes from offset to the connected peer. */
	void write(byte[] buffer, int offset, int length) throws IOException;

	/** Sends length bytes from offset to address:port. */
	void writeTo(byte[] buffer, int offset, int length, InetAddress address, int port) throws IOException;

	/** The local port of the open socket, or -1. */
	int getLocalPort();
}
