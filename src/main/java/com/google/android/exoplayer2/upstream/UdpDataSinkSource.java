/*
 * Adds datagram sending to the inherited UDP reader, so one socket both receives and transmits.
 * write sends to the socket's connected peer, and writeTo sends to an explicit address and port.
 * Both copy the requested bytes into a fresh array first, so later changes to the caller's buffer
 * cannot alter the packet. Both silently do nothing when the buffer is null, the range check fails
 * or the socket is not ready, so the caller gets no exception for a skipped send.
 */
package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * Extension to {@link UdpDataSource} that implements {@link UdpDataSink}.
 */
public class UdpDataSinkSource extends UdpDataSource implements UdpDataSink{

    /**
     * Goes through the two-argument form, so 8000 becomes the socket buffer size and the timeout
     * also defaults to 8000.
     */
    public UdpDataSinkSource(){
        this(1480, 8000);
    }

    public UdpDataSinkSource(int maxPacketSize){
        this(maxPacketSize, 204800, 8000);
    }

    public UdpDataSinkSource(int maxPacketSize, int socketBufferSize){
        this(maxPacketSize, socketBufferSize, 8000);
    }

    public UdpDataSinkSource(int maxPacketSize, int socketBufferSize, int socketTimeoutMillis){
        super(maxPacketSize, socketBufferSize, socketTimeoutMillis);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        if (buffer == null)
            return;

        if (offset >= 0 && length > 0 && length <= buffer.length - offset) {
            if (socket != null && socket.isConnected()) {
                byte[] newData = Arrays.copyOfRange(buffer, offset, offset + length);
                DatagramPacket packet = new DatagramPacket(newData, newData.length);
                socket.send(packet);
            }
        }
    }

    @Override
    public void writeTo(byte[] buffer, int offset, int length, InetAddress address, int port) throws IOException {
        if (buffer == null)
            return;

        if (offset >= 0 && length > 0 && length <= buffer.length - offset) {
            if (socket != null && socket.isBound()){
                byte[] newData = Arrays.copyOfRange(buffer, offset, offset + length);
                DatagramPacket packet = new DatagramPacket(newData, newData.length, address, port);
                socket.send(packet);
            }
        }
    }

    @Override
    public int getLocalPort(){
        if ((this.socket != null)) {
            return ((InetSocketAddress)(this.socket).getLocalSocketAddress()).getPort();
        } else {
            return -1;
        }
    }

}
