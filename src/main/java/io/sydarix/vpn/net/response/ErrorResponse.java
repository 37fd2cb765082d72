/*
 * Error body carrying only the meta block with status code and message.
 */
package io.sydarix.vpn.net.response;

public class ErrorResponse {
    public MetaResponse meta;
}
