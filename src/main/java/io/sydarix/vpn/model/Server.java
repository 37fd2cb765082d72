/*
 * Holds one server entry whose column fields the adapter persists. update refreshes it from a
 * ServerResponse, and other methods turn it into display values: a host name, a country name and
 * flag drawable ids. update overwrites only the fields the response supplies, so favourite,
 * deletedOnRemote and lastUsed keep their local values. Identity is serverid alone, as in the
 * table's primary key.
 */
package io.sydarix.vpn.model;

import android.content.Context;
import android.text.TextUtils;

import com.raizlabs.android.dbflow.structure.BaseModel;

import io.sydarix.vpn.net.response.ServerResponse;

import java.util.Date;
import java.util.Locale;

public class Server extends BaseModel {
	public String country;

	public String city;

	public String serverid;

	public String servername;

	public String status;

	public String region;

	public boolean favourite;

	public boolean deletedOnRemote;
	
	public boolean canUseWithPlan;
	
	public boolean isSuper;
	
	public Date lastUsed;

	/**
	 * Not persisted, since the adapter maps no column to it. It is set on first use and never
	 * cleared, so a later change to country does not change the returned name.
	 */
	private String mCachedCountryName;

	
	
	/**
	 * Removes every "super-" from region, then adds one prefix back only when isSuper is set. For
	 * example, region "super-eu1" gives "eu1.relay.example" when isSuper is false, and
	 * "super-eu1.relay.example" when it is true. With no region, servername is returned as is.
	 */
	public String getServerAddress() {
		if (region != null) {
			String plainRegion = region.replace("super-", "");
			if (isSuper) {
				return String.format("super-%s.relay.example", plainRegion);
			} else {
				return String.format("%s.relay.example", plainRegion);
			}
		} else {
			return servername;
		}
	}

	public String getCountryName() {
		if (mCachedCountryName == null) {
			if (!TextUtils.isEmpty(country)) {
				// An empty language with the country code as region makes getDisplayCountry return
				// the country's name in the default locale; "de" gives "Germany" under an English
				// locale.
				Locale locale = new Locale("", country.toUpperCase());
				mCachedCountryName = locale.getDisplayCountry();
			} else {
				mCachedCountryName = "";
			}
		}
		return mCachedCountryName;
	}

	public int flagImage(Context context) {
		if (!TextUtils.isEmpty(country)) {
			// Locale.US keeps the resource name, e.g. "flag_de", independent of the device locale.
			// getIdentifier returns 0 when no such drawable exists, the same value as for an empty
			// country.
			String resName = "flag_" + country.toLowerCase(Locale.US);

			return context.getResources().getIdentifier(resName, "drawable", context.getApplicationContext().getPackageName());
		} else {
			return 0;
		}
	}

	public int largeFlagImage(Context context) {
		if (!TextUtils.isEmpty(country)) {
			String resName = "lrg_" + country.toLowerCase(Locale.US);

			return context.getResources().getIdentifier(resName, "drawable", context.getApplicationContext().getPackageName());
		} else {
			return 0;
		}
	}

	/**
	 * Replaces serverid too, which changes this object's identity for equals, hashCode and the
	 * primary-key condition.
	 */
	public void update(ServerResponse response) {
		serverid = response.serverId;
		country = response.country;
		city = response.city;
		servername = response.serverName;
		status = response.status;
		region = response.region;
		canUseWithPlan = response.canUseWithPlan;
		isSuper = response.isSuper;
	}

	@Override
	public String toString() {
		return "Server{" +
				"country='" + country + '\'' +
				", city='" + city + '\'' +
				", serverId='" + serverid + '\'' +
				", serverName='" + servername + '\'' +
				", status='" + status + '\'' +
				", region='" + region + '\'' +
				", favourite=" + favourite +
				", deletedOnRemote=" + deletedOnRemote +
				", lastUsed=" + lastUsed +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Server server = (Server) o;

		// Two servers that both have a null serverid compare equal, consistent with hashCode
		// returning 0 for null.
		return serverid != null ? serverid.equals(server.serverid) : server.serverid == null;
	}

	@Override
	public int hashCode() {
		return serverid != null ? serverid.hashCode() : 0;
	}
}
