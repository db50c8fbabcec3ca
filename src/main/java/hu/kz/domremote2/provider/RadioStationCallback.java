/*
 * Receives the actions of a radio card: tune to a station, or add, edit or remove one.
 */
package hu.kz.domremote2.provider;

import hu.kz.domremote2.utils.RadioStation;

public interface RadioStationCallback {

	void ChangeToStation(RadioStation station);

	void addNewStation();

	void editStation(RadioStation station);

	void removeStation(RadioStation station);
}
