/*
 * Success only when result equals "success" exactly; null or anything else is failure.
 */
package io.sydarix.vpn.net.response;

public class SuccessResponse {
    public String result;

    public boolean isSuccess() {
        return "success".equals(result);
    }
}
