/*
 * Callbacks for app-info delivery: a start value, each received value, and an end.
 */
package hu.kz.domremote2.listeners;

public interface AppinfoListener {
	public abstract void onAppinfoStarted(String val);
	public abstract void onAppinfoReceived(String val);
	public abstract void onAppinfoEnd();
}
