/*
 * Callbacks for hello and world signals and for data identified by a type string.
 */
package hu.kz.domremote2.listeners;

public interface DataReceivedListener {
	public abstract void onHello();
	
	public abstract void onWorld();

	public abstract void onData(final String type);
}
