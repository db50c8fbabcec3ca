/*
 * Callbacks reporting either a ready RTSP proxy URL or an error reason.
 */
package hu.kz.domremote2.utils;

public interface IRTSPListener {
    public void onRtspProxyReady(String url);
    public void onRtspProxyError(RTSPError reason);
}
