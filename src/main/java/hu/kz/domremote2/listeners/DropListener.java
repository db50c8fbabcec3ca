/*
 * Deprecated callback that reports a drop as a from position and a to position.
 */
package hu.kz.domremote2.listeners;

@Deprecated
public interface DropListener {
	public abstract void onDrop(int from, int to);
}
