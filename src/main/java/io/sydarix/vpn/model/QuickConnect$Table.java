/*
 * Table and column names for QuickConnect queries.
 */
package io.sydarix.vpn.model;

public final class QuickConnect$Table {
public static final String TABLE_NAME = "QuickConnect";
public static final String ID = "id";
public static final String SERVER_SERVER_ID = "server_id";
}
