/*
 * Holds a token, a URL query string and an integer ttl.
 */
package io.sydarix.vpn.net.response;

public class AccountSSOResponse {
    public String token;
    public String urlQuery;
    public int ttl;
}
