/*
 * Holds four version-and-URL items named live, beta, ppi and existing.
 */
package io.sydarix.vpn.net.response;

public class VersionResponse {

    public static class VersionItem {
        String version;
        String url;
    }

    VersionItem live;
    VersionItem beta;
    VersionItem ppi;
    VersionItem existing;
}
