/*
 * Account fields from a response; Session caches them and checks status against "active".
 */
package io.sydarix.vpn.net.response;

public class AccountResponse {
    public String id;
    public String username;
    public String name;
    public String email;
    public String status;
    public String throughput;
}
