package io.sydarix.vpn;

import io.sydarix.vpn.net.response.AccountResponse;
import io.sydarix.vpn.net.response.PlanResponse;

public interface ISession {
    boolean isLoggedIn();

    /**
     * All five arguments are Strings in the order username, email, userId, password, token, so
     * swapped arguments still compile.
     */
    void login(String username, String email, String userId, String password, String token);

    void logout(boolean didExpire, int type, String cause);

    String getPassword();

    String getEmail();

    String getToken();

    String getUserId();

    String getUserName();

    String getUDID();

    void cacheAccountInfo(AccountResponse response);

    AccountResponse retrieveAccountInfo();

    void cachePlanInfo(PlanResponse response);

    PlanResponse retrievePlanInfo();

    boolean isActive();

    String getCertificate();
}
