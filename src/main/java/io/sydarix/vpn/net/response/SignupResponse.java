/*
 * Success response that also carries an auth token and a username.
 */
package io.sydarix.vpn.net.response;

public class SignupResponse extends SuccessResponse {
    public String authToken;
    public String username;
}
