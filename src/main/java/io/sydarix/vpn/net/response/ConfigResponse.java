/*
 * Holds a secret string and a certificate string from a config response.
 */
package io.sydarix.vpn.net.response;

public class ConfigResponse {
    public String secret;
    public String cert;
}
