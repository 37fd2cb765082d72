/*
 * Inner data block: typed response payload plus optional plan, versions and account sections.
 */
package io.sydarix.vpn.net.response;

public class DataResponse <T> {
    public T response;
    public PlanResponse plan;
    public VersionResponse versions;
    public AccountResponse account;
}
