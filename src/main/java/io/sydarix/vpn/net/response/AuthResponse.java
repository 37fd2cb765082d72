/*
 * Holds the single token field returned by an authentication response.
 */
package io.sydarix.vpn.net.response;

public class AuthResponse {
    public String token;
}
