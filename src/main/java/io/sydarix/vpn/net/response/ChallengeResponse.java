/*
 * Holds a challenge token, the kind AccountCreateRequest takes as its last argument.
 */
package io.sydarix.vpn.net.response;

public class ChallengeResponse {
    public String challengeToken;
}
