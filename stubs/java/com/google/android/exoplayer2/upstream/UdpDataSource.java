/*
 * Stand-in for the UdpDataSource of the RTSP-enabled ExoPlayer 2 fork, not the real library.
 * The project's UdpDataSinkSource extends it and sends on its protected socket; the stand-in RTSP
 * client (source.rtsp.RtspDefaultClient) receives its RTP packets through it. A unicast UDP reader:
 * open binds to the URI's host:port (port 0 = any free port), read returns one datagram's payload.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class UdpDataSource {
	private final int maxPacketSize;
	private final int socketBufferSize;
	private final int socketTimeoutMillis;
	private DatagramPacket packet;

	protected DatagramSocket socket;

	public UdpDataSource(int maxPacketSize, int socketBufferSize, int socketTimeoutMillis) {
		this.maxPacketSize = maxPacketSize;
		this.socketBufferSize = socketBufferSize;
		this.socketTimeoutMillis = socketTimeoutMillis;
	}

	/** Binds the socket to udp://host:port; returns -1, the length being unknown. */
	public long open(Uri uri) throws IOException {
		String host = uri.getHost();
		int port = Math.max(uri.getPort(), 0);
		InetSocketAddress address = host == null || host.isEmpty()
				? new InetSocketAddress(port) : new InetSocketAddress(host, port);
		DatagramSocket s = new DatagramSocket(null);
		s.setReuseAddress(true);
		s.setReceiveBufferSize(socketBufferSize);
		s.setSoTimeout(socketTimeoutMillis);
		s.bind(address);
		socket = s;
		packet = new DatagramPacket(new byte[maxPacketSize], maxPacketSize);
		return -1;
	}

	/**
	 * Receives one datagram and copies up to length bytes of it to buffer at offset; returns the
	 * number copied. Throws SocketTimeoutException when nothing arrives in the timeout.
	 */
	public int read(byte[] buffer, int offset, int length) throws IOException {
		if(socket == null)
			throw new IOException("not open");
		socket.receive(packet);
		int n = Math.min(packet.getLength(), length);
		System.arraycopy(packet.getData(), packet.getOffset(), buffer, offset, n);
		return n;
	}

	public void close() {
		if(socket != null)
			socket.close();
		socket = null;
	}
}
