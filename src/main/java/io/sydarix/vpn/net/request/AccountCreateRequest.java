/*
 * Plain holder of the values sent to create an account, fixed once by the constructor.
 */
package io.sydarix.vpn.net.request;

public class AccountCreateRequest {
    String name;
    String email;
    String password;
    String language;
    String challengeToken;

    public AccountCreateRequest(String name, String email, String password, String language, String challengeToken) {
        this.name = name;
        this.email = email;
        this.password = password;
        this.language = language;
        this.challengeToken = challengeToken;
    }
}
