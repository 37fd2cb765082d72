/*
 * Groups the servers that share one city name. The first server given sets country, city and
 * region, and later servers are only added to the list. Equality and hashing use the city name
 * alone, so two City objects with the same name behave as one in sets and maps.
 */
package io.sydarix.vpn.model;

import android.content.Context;
import android.text.TextUtils;

import io.sydarix.vpn.VPNApplication;
import io.sydarix.vpn.util.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class City {
	/**
	 * Country code copied from the first server; it drives both the display name and the flag
	 * resource names.
	 */
	private String country;
	public String city;
	public String region;
	
	/**
	 * Holds each server once; addServer skips a server already present according to Server.equals,
	 * via List.contains.
	 */
	private List<Server> _servers = new ArrayList<>();
	/**
	 * Null until getCountryName first runs; after that it is never recomputed, even if the device
	 * locale changes.
	 */
	private String mCachedCountryName;

	public City(Server server) {
		country = server.country;
		city = server.city;
		region = server.region;
	}

	public void addServer(Server server) {
		if(_servers.contains(server)) return;
		
		_servers.add(server);
	}

	public boolean isFavourite() {
		return Session.getShared().isFavourite(this);
	}

	public List<Server> getServers() {
		return _servers;
	}
	
	/**
	 * Returns the first server that is both allowed by the plan and super. If there is none, it
	 * returns a random server from a shuffled copy, so the stored order stays untouched, and that
	 * pick is not checked against canUseWithPlan. Returns null when the city has no servers.
	 */
	public Server randomUsableServer() {
		if(_servers.size() > 0) {
			for(Server server : _servers) {
				if(server.canUseWithPlan && server.isSuper) {
					return server;
				}
			}
			
			List<Server> servers = new ArrayList<>(_servers);
			Collections.shuffle(servers);
			return servers.get(0);
		}
		
		return null;
	}
	
	public boolean hasUsableSuperServer() {
		if(_servers.size() > 0) {
			for(Server server : _servers) {
				if(server.canUseWithPlan && server.isSuper) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * In demo mode every city counts as usable. Otherwise at least one server must allow the plan,
	 * so a city with no servers returns false.
	 */
	public boolean canUseWithPlan() {
		if(VPNApplication.getInstance().isDemo()) return true;
		
		for(Server server : _servers) {
			if (server.canUseWithPlan) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * For country "de", Locale("", "DE").getDisplayCountry() gives the name in the default locale,
	 * such as "Germany" under English. An empty or null code caches the empty string.
	 */
	public String getCountryName() {
		if(mCachedCountryName == null) {
			if (!TextUtils.isEmpty(country)) {
				Locale locale = new Locale("", country.toUpperCase());
				mCachedCountryName = locale.getDisplayCountry();
			} else {
				mCachedCountryName = "";
			}
		}
		return mCachedCountryName;
	}

	/**
	 * Looks up a drawable named flag_ plus the code in lower case, such as flag_de. Locale.US
	 * keeps that lowercasing independent of the device locale. getIdentifier gives 0 when no such
	 * drawable exists, which is the same value returned for an empty code.
	 */
	public int flagImage(Context context) {
		if (!TextUtils.isEmpty(country))
			return context.getResources().getIdentifier("flag_" + country.toLowerCase(Locale.US), "drawable", context.getApplicationContext().getPackageName());
		
		return 0;
	}
	/**
	 * Same lookup as flagImage, using the lrg_ prefix.
	 */
	public int largeFlagImage(Context context) {
		if (!TextUtils.isEmpty(country))
			return context.getResources().getIdentifier("lrg_" + country.toLowerCase(Locale.US), "drawable", context.getApplicationContext().getPackageName());
		
		return 0;
	}

	/**
	 * Compares only the city name, with two null names counting as equal; country and servers are
	 * ignored.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (other == null || getClass() != other.getClass()) return false;

		City city1 = (City) other;

		return !(city != null ? !city.equals(city1.city) : city1.city != null);

	}

	@Override
	public int hashCode() {
		return city != null ? city.hashCode() : 0;
	}
}
