/*
 * Single callback that receives an int identifying the item to remove.
 */
package hu.kz.domremote2.listeners;

public interface RemoveListener {
	public abstract void onRemove(int which);
}
