/*
 * Carries the password for an authentication request, set once in the constructor.
 */
package io.sydarix.vpn.net.request;

public class AuthRequest {
    String password;

    public AuthRequest(String password) {
        this.password = password;
    }
}
