/*
 * Envelope of data plus meta; getData unwraps the inner response, or null without data.
 */
package io.sydarix.vpn.net.response;

public class BaseResponse <T> {
    public DataResponse<T> data;
    public MetaResponse meta;

    public T getData() {
        return (data != null ? data.response : null);
    }
}
