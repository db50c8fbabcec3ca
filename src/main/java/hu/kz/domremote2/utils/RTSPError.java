/*
 * Failure kinds the proxy passes to its listener's onRtspProxyError.
 */
package hu.kz.domremote2.utils;

public enum RTSPError {
	ProxyTimedOut,
	CouldNotStartProxy,
	RemoteConnectionDropped,
	AuthenticationFailed,
	LocalConnectionDropped
}
