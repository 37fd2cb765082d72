/*
 * Response status code and message; count is boxed, so it can be null.
 */
package io.sydarix.vpn.net.response;

public class MetaResponse {
    public int statusCode;
    public String statusMessage;
    public Integer count;
}
