/*
 * Holds the public name and version constants for the server database.
 */
package io.sydarix.vpn.model;

public class ServerDatabase {

    public static final String NAME = "Servers";

    public static final int VERSION = 1;

}
