/*
 * Callback a row uses to report the city the user tapped.
 */
package io.sydarix.vpn.adapter;

import io.sydarix.vpn.model.City;

public interface CitySelectedListener {

	public void citySelected(City city);

}
