/*
 * Plan details that Session caches as JSON. planCode drives its trial check, and
 * discountPercentage is zero when unset. toString lists all four fields.
 */
package io.sydarix.vpn.net.response;

import java.util.Date;

public class PlanResponse {
    public String name;
    public String planCode;
    public Date expiry;
    public float discountPercentage;

    @Override
    public String toString() {
        return "PlanResponse{" +
                "name='" + name + '\'' +
                ", planCode='" + planCode + '\'' +
                ", expiry=" + expiry +
                ", discountPercentage=" + discountPercentage +
                '}';
    }
}
