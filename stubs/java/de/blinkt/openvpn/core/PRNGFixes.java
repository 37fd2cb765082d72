// Stand-in for the ics-openvpn engine (not served by any registry here): the random number fixes
// are for old devices.
package de.blinkt.openvpn.core;

public class PRNGFixes {
    public static void apply() {
        // Nothing to fix on this host: the JVM's SecureRandom is used as it is.
    }
}
