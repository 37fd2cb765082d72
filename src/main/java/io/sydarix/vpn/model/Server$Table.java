/*
 * Column-name constants for the `Server` table, spelled exactly as the adapter's CREATE TABLE,
 * ContentValues keys and cursor lookups spell them. The adapter's primary-key conditions are built
 * from SERVERID.
 */
package io.sydarix.vpn.model;

public final class Server$Table {


    public static final String TABLE_NAME = "Server";

    public static final String COUNTRY = "country";

    
    public static final String CITY = "city";

    
    /**
     * The primary-key column; Server.equals and hashCode use the same field.
     */
    public static final String SERVERID = "serverid";

    
    public static final String SERVERNAME = "servername";

    
    public static final String STATUS = "status";

    
    public static final String REGION = "region";

    
    public static final String FAVOURITE = "favourite";

    
    public static final String DELETEDONREMOTE = "deletedOnRemote";

    
    public static final String CANUSEWITHPLAN = "canUseWithPlan";

    
    public static final String ISSUPER = "isSuper";

    
    public static final String LASTUSED = "lastUsed";
}
