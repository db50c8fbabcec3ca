/*
 * Callbacks for session outcomes: exclusive session, timeout, wrong password, login and logout,
 * each given a string value.
 */
package hu.kz.domremote2.listeners;

public interface LoginListener {
	public abstract void onExclusiveSession(String val);
	public abstract void onSessionTimeout(String val);
	public abstract void onWrongPassword(String val);
	public abstract void onLogin(String val);
	public abstract void onLogout(String val);
}
