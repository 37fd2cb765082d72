// Stand-in for the ics-openvpn engine (not served by any registry here): one server entry of a
// profile.
package de.blinkt.openvpn.core;

public class Connection {
    public String mServerName;
}
