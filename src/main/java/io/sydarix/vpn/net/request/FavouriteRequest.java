/*
 * Carries a single name for a favourite request, set at construction.
 */
package io.sydarix.vpn.net.request;

public class FavouriteRequest {
    String name;

    public FavouriteRequest(String name) {
        this.name = name;
    }
}
