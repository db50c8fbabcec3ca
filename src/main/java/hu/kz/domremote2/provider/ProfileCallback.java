/*
 * Callbacks to edit, remove or activate a given Profile, and to add a new one.
 */
package hu.kz.domremote2.provider;

import hu.kz.domremote2.objects.Profile;

public interface ProfileCallback {
	public abstract void editProfile(Profile profile);

	public abstract void removeProfile(Profile profile);

	public abstract void activateProfile(Profile profile);

	public abstract void addNewProfile();

}
