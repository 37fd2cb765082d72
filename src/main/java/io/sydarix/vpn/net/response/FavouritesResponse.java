/*
 * Holds a list of city name strings for favourites.
 */
package io.sydarix.vpn.net.response;

import java.util.List;

public class FavouritesResponse {
    public List<String> cities;
}
