/*
 * Carries only a new password for an account update, set at construction.
 */
package io.sydarix.vpn.net.request;

public class AccountUpdateRequest {
    String password;

    public AccountUpdateRequest(String password) {
        this.password = password;
    }
}
