/*
 * Describes one server: its names, location, status, and flags for plan use and super.
 */
package io.sydarix.vpn.net.response;

public class ServerResponse {
    public String serverId;
    public String serverName;
    public String city;
    public String region;
    public String country;
    public String status;
    public boolean canUseWithPlan;
    public boolean isSuper;
}
