/*
 * Keeps a local database copy of the server list and of a quick-connect subset, fetches both from
 * the API through Retrofit, and returns them to callers grouped into City objects. Each list goes
 * through a ten-minute cache: inside that window callers get database rows. Outside it, the
 * network response is merged into the tables, favourites are refreshed and listeners are told
 * through EventBus. Recents and favourites live in Session. A favourite change is applied and
 * announced at once, then sent to the API, and it is undone with a second event if that call
 * fails. Quick connect needs Server rows to exist, so it loads servers first when that table is
 * empty.
 */
package io.sydarix.vpn.model;

import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Where;

import de.greenrobot.event.EventBus;

import io.sydarix.vpn.net.ApiService;
import io.sydarix.vpn.net.NetworkUtil;
import io.sydarix.vpn.net.request.FavouriteRequest;
import io.sydarix.vpn.net.response.BaseResponse;
import io.sydarix.vpn.net.response.FavouritesResponse;
import io.sydarix.vpn.net.response.ServerResponse;
import io.sydarix.vpn.net.response.SuccessResponse;
import io.sydarix.vpn.util.CompletionListener;
import io.sydarix.vpn.util.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class DataProxy {
	private static final Logger LOG = LoggerFactory.getLogger(DataProxy.class.getSimpleName());
	/**
	 * 600000 ms is ten minutes. Because both timestamps start at 0, the first load always goes to
	 * the network.
	 */
	private static final long CACHE_TIMEOUT_MILLIS = 600000L;

	/**
	 * Posted after a city is used; oldList holds the recents before the change and newList holds
	 * them after it.
	 */
	public static class RecentEvent {
		public City added;
		public List<City> oldList;
		public List<City> newList;

		public RecentEvent(City added, List<City> oldList, List<City> newList) {
			this.added = added;
			this.oldList = oldList;
			this.newList = newList;
		}
	}

	/**
	 * Posted when favourites change. Either added or removed holds the one changed city and the
	 * other is null, while actual is the full favourite list afterwards.
	 */
	public static class FavouriteEvent {
		public List<City> added;
		public List<City> removed;
		public List<City> actual;

		public FavouriteEvent(List<City> added, List<City> removed, List<City> actual) {
			this.added = added;
			this.removed = removed;
			this.actual = actual;
		}
	}

	public enum Event {
		ServerListChanged, RecentsChanged
	}

	private ApiService mService;
	/**
	 * Set only when a server load and its favourites refresh have both finished; deleteData resets
	 * it to force a refetch.
	 */
	private long lastUpdateMillis = 0;
	/**
	 * Set only when a quick-connect response held at least one id.
	 */
	private long lastQuickConnectUpdateMillis = 0;

	public DataProxy() {
		super();
		mService = NetworkUtil.getService();
	}

	private ApiService getService() {
		return mService;
	}
	
	/**
	 * The old list is read before addRecent so that the event can carry both the before and the
	 * after state.
	 */
	public void registerUse(City city) {
		List<City> old = getRecentCities();
		Session.getShared().addRecent(city);
		EventBus.getDefault().post(new RecentEvent(city, old, getRecentCities()));
	}

	/**
	 * Returns every Server row sorted by city, including rows flagged deletedOnRemote.
	 */
	private List<Server> getCachedServers() {
		List<Server> servers = new Select().from(Server.class).orderBy("city").queryList();
		return servers;
	}

	public List<City> getCachedCities() {
		return serversToCities(getCachedServers());
	}

	/**
	 * Each recent name is resolved with cityWithName, which reads the whole Server table again for
	 * each name. A name that is no longer present yields a null entry in the list.
	 */
	public List<City> getRecentCities() {
		List<String> recent = Session.getShared().getRecent();
		List<City> cities = new ArrayList<>(recent.size());
		for (String name : recent) {
			cities.add(cityWithName(name));
		}
		return cities;
	}

	public List<City> getCachedQuickConnect() {
		List<QuickConnect> servers = new Select().from(QuickConnect.class).queryList();
		return serversToCities(QuickConnect.getServerList(servers));
	}

	/**
	 * Merges a server-list response into the Server table. Matched rows are updated and saved, and
	 * response entries with no match become new rows. Each matched row is removed from the working
	 * list, so whatever remains is the cached servers missing from the response. For example,
	 * cached A,B,C with response A,C,D updates A and C and inserts D; with processDeletes set, B
	 * is flagged deletedOnRemote and A and C are cleared.
	 */
	private void processServerListResponseForDB(List<ServerResponse> data, boolean processDeletes) {
		//get cached servers
		List<Server> servers = getCachedServers();
		for (ServerResponse s : data) {
			int i = 0;
			Integer foundCached = null;
			for (Server cached : servers) {
				if (cached.serverid.equals(s.serverId)) {
					cached.update(s);
					if (processDeletes)
						cached.deletedOnRemote = false;
					cached.save();
					foundCached = i;
					break;
				}
				i++;
			}
			if (foundCached != null) {
				// intValue() selects remove(int index). Passing the Integer would call
				// remove(Object) and remove nothing from a list of Server objects.
				servers.remove(foundCached.intValue());
			} else {
				Server newServer = new Server();
				newServer.update(s);
				newServer.save();
			}
		}
		if (processDeletes) {
			for (Server server : servers) {
				server.deletedOnRemote = true;
				server.save();
			}
		}
	}

	/**
	 * Wraps loadServers and groups its result into cities, including the cached list passed on
	 * errors.
	 */
	public void loadCities(final boolean forceUpdate, final CitiesCallback completion) {
		loadServers(forceUpdate, new ServersCallback() {
			@Override
			public void gotServers(List<Server> servers, Throwable error) {
				completion.gotCities(serversToCities(servers), error);
			}
		});
	}

	private void loadServers(final boolean forceUpdate, final ServersCallback completion) {
		// Skips the network when the call is not forced and the last successful load is at most
		// ten minutes old.
		if (!forceUpdate && System.currentTimeMillis() - lastUpdateMillis <= CACHE_TIMEOUT_MILLIS) {
			if (completion != null)
				completion.gotServers(getCachedServers(), null);
			return;
		}

		getService().servers().enqueue(new Callback<BaseResponse<List<ServerResponse>>>() {
			@Override
			public void onResponse(Response<BaseResponse<List<ServerResponse>>> response, Retrofit retrofit) {
				if (response.isSuccess() && response.body() != null && response.body().getData() != null) {
					LOG.debug("Servers loaded: " + response.body().getData());

					//Save data
					processServerListResponseForDB(response.body().getData(), true);

					//load favourites
					updateFavourites(new CompletionListener() {
						@Override
						public void completed() {
							// The cache timestamp and the ServerListChanged event are set only
							// once the favourites call completes, which happens even if that call
							// fails.
							lastUpdateMillis = System.currentTimeMillis();
							EventBus.getDefault().post(Event.ServerListChanged);
							if (completion != null) {
								completion.gotServers(getCachedServers(), null);
							}
						}
					});
					
					// Plan and account info are cached right after the favourites request is
					// enqueued, so they are stored before the completion above runs.
					if(response.body().data != null) {
						Session.getShared().cachePlanInfo(response.body().data.plan);
						Session.getShared().cacheAccountInfo(response.body().data.account);
					}
				} else {
					// On an HTTP error the caller still gets the cached rows, with the response
					// message wrapped as the error.
					if (completion != null) {
						completion.gotServers(getCachedServers(), new Exception(response.message()));
					}
				}
			}

			@Override
			public void onFailure(Throwable t) {
				if (completion != null) {
					completion.gotServers(getCachedServers(), t);
				}
			}
		});
	}

	/**
	 * Syncs the Session favourites with the API list for every cached city, passing false to each
	 * add or remove and saving once at the end. The listener runs on success, HTTP error and
	 * network failure alike, so loadServers always reaches its completion.
	 */
	private void updateFavourites(final CompletionListener listener) {
		getService().favourites().enqueue(new Callback<BaseResponse<FavouritesResponse>>() {
			@Override
			public void onResponse(Response<BaseResponse<FavouritesResponse>> response, Retrofit retrofit) {
				if (response.isSuccess() && response.body() != null && response.body().getData() != null) {
					List<City> cities = getCachedCities();
					List<String> favourites = response.body().getData().cities;

					for (City c : cities) {
						// Matching is by city name, so favourites that name cities absent from the
						// cache are never added.
						if (favourites.contains(c.city)) {
							Session.getShared().addFavourite(c, false);
						} else {
							Session.getShared().removeFavourite(c, false);
						}
					}
					Session.getShared().saveFavourites();
				}
				listener.completed();
			}

			@Override
			public void onFailure(Throwable t) {
				listener.completed();
			}
		});
	}

	public Server serverWithId(String serverId) {
		return new Select().from(Server.class).byIds(serverId).querySingle();
	}

	/**
	 * Builds all cities from the database on every call; returns null if no city has exactly this
	 * name.
	 */
	public City cityWithName(String name) {
		List<City> cities = getCachedCities();

		for (City city : cities) {
			if (name.equals(city.city)) {
				return city;
			}
		}

		return null;
	}

	/**
	 * Looks up by the servername column; a null address returns null without running a query.
	 */
	public Server loadServerWithAddress(String address) {
		if (address == null)
			return null;
		return new Select().from(Server.class).where(Condition.column("servername").is(address)).querySingle();
	}

	/**
	 * Groups servers by city name in a HashMap, so the first server seen for a name sets that
	 * City's country and region. The cities are then sorted by name. Example: servers in Oslo,
	 * Bergen and Oslo give two cities, Bergen then Oslo, and Oslo holds two servers.
	 */
	private static List<City> serversToCities(List<Server> servers) {
		Map<String, City> cities = new HashMap<>();

		for (Server server : servers) {
			City c = cities.get(server.city);
			if (c == null) {
				c = new City(server);
				cities.put(server.city, c);
			}
			c.addServer(server);
		}

		List<City> values = new ArrayList<>(cities.values());
		Collections.sort(values, new Comparator<City>() {
			@Override
			public int compare(City lhs, City rhs) {
				return lhs.city.compareTo(rhs.city);
			}
		});

		return values;
	}

	/**
	 * Keeps the alphabetical order of the cached cities rather than the order stored in Session.
	 */
	public List<City> listFavourites() {
		List<String> favourites = Session.getShared().getFavourites();
		List<City> cities = new ArrayList<>();
		for (City fav : getCachedCities())
			if (favourites.contains(fav.city)) {
				cities.add(fav);
			}

		return cities;
	}

	/**
	 * Replaces the QuickConnect table with the servers named in the response. Only ids that match
	 * existing Server rows are stored, in the order the query returns them.
	 */
	private void actuallyLoadQuickconnect(final boolean forceUpdate, final CitiesCallback completion) {
		if (!forceUpdate && System.currentTimeMillis() - lastQuickConnectUpdateMillis <= CACHE_TIMEOUT_MILLIS) {
			if (completion != null)
				completion.gotCities(getCachedQuickConnect(), null);
			return;
		}
		getService().quickConnect().enqueue(new Callback<BaseResponse<List<ServerResponse>>>() {
			@Override
			public void onResponse(Response<BaseResponse<List<ServerResponse>>> response, Retrofit retrofit) {
				if (response.isSuccess() && response.body() != null && response.body().getData() != null) {
					String[] ids = new String[response.body().getData().size()];
					for (int i = 0; i < ids.length; i++) {
						ids[i] = response.body().getData().get(i).serverId;
					}
					//delete old quick connect servers
					new Delete().from(QuickConnect.class).queryClose();

					LOG.debug(ids.length + "");
					// An empty response leaves the table cleared and the timestamp unchanged, so
					// the next call fetches again.
					if (ids.length > 0) {
						// The first id and the rest are passed to in() separately. With ids a,b,c
						// this gives a and [b,c]; with a single id, otherIds stays null.
						String firstId = ids[0];
						String[] otherIds = null;

						if (ids.length > 1)
							otherIds = Arrays.copyOfRange(ids, 1, ids.length);

						Where<Server> query = new Select().from(Server.class)
							.where(Condition.column("serverid").in(firstId, otherIds));
						List<Server> qcServers = query.queryList();

						for (Server s : qcServers) {
							QuickConnect qc = new QuickConnect(s);
							qc.save();
						}
						lastQuickConnectUpdateMillis = System.currentTimeMillis();
					}
					// Callers read the result back from the database, so the list reflects the
					// rows just saved.
					if (completion != null) {
						completion.gotCities(getCachedQuickConnect(), null);
					}
				} else {
					if (completion != null) {
						completion.gotCities(getCachedQuickConnect(), new Exception(response.message()));
					}
				}
			}

			@Override
			public void onFailure(Throwable t) {
				if (completion != null) {
					completion.gotCities(getCachedQuickConnect(), t);
				}
			}
		});
	}

	/**
	 * QuickConnect rows point at Server rows, so an empty Server table is filled first. The
	 * quick-connect fetch runs whether or not that server load succeeded.
	 */
	public void loadQuickConnect(final boolean forceUpdate, final CitiesCallback completion) {
		//first, ensure cache is okay
		if (getCachedServers().size() == 0) {
			loadServers(true, new ServersCallback() {
				@Override
				public void gotServers(List<Server> servers, Throwable error) {
					actuallyLoadQuickconnect(forceUpdate, completion);
				}
			});
		} else {
			actuallyLoadQuickconnect(forceUpdate, completion);
		}
	}

	/**
	 * Resets both timestamps so the next loads go to the network, and deletes QuickConnect rows
	 * before the Server rows they reference.
	 */
	public void deleteData() {
		lastQuickConnectUpdateMillis = 0;
		lastUpdateMillis = 0;
		new Delete().from(QuickConnect.class).queryClose();
		new Delete().from(Server.class).queryClose();
	}

	public void toggleFavourite(City server) {
		if (server.isFavourite()) {
			removeFavourite(server);
		} else {
			makeFavourite(server);
		}
	}

	/**
	 * Session and listeners see the change at once. A non-success response or a network failure
	 * undoes it and posts the reverse event.
	 */
	public void makeFavourite(final City city) {
		Session.getShared().addFavourite(city);
		EventBus.getDefault().post(new FavouriteEvent(Arrays.asList(city), null, listFavourites()));
		getService().addFavourite(new FavouriteRequest(city.city)).enqueue(new Callback<BaseResponse<SuccessResponse>>() {
			@Override
			public void onResponse(Response<BaseResponse<SuccessResponse>> response, Retrofit retrofit) {
				if (!response.isSuccess()) {
					Session.getShared().removeFavourite(city);
					EventBus.getDefault().post(new FavouriteEvent(null, Arrays.asList(city), listFavourites()));
				}
			}

			@Override
			public void onFailure(Throwable t) {
				Session.getShared().removeFavourite(city);
				EventBus.getDefault().post(new FavouriteEvent(null, Arrays.asList(city), listFavourites()));
			}
		});

	}

	/**
	 * Works like makeFavourite in reverse: the removal is applied and announced first, and the
	 * city is re-added with a reverse event if the API call does not succeed.
	 */
	public void removeFavourite(final City city) {
		Session.getShared().removeFavourite(city);
		EventBus.getDefault().post(new FavouriteEvent(null, Arrays.asList(city), listFavourites()));
		getService().removeFavourite(city.city).enqueue(new Callback<BaseResponse<SuccessResponse>>() {
			@Override
			public void onResponse(Response<BaseResponse<SuccessResponse>> response, Retrofit retrofit) {
				LOG.debug(response.message());
				if (!response.isSuccess()) {
					Session.getShared().addFavourite(city);
					EventBus.getDefault().post(new FavouriteEvent(Arrays.asList(city), null, listFavourites()));
				}
			}

			@Override
			public void onFailure(Throwable t) {
				LOG.warn(t.toString());
				Session.getShared().addFavourite(city);
				EventBus.getDefault().post(new FavouriteEvent(Arrays.asList(city), null, listFavourites()));
			}
		});
	}

	/**
	 * Receives cities and a possible error; when there is an error, cities holds the cached data
	 * rather than an empty list.
	 */
	public interface CitiesCallback {
		void gotCities(List<City> cities, Throwable error);
	}

	public interface ServersCallback {
		void gotServers(List<Server> servers, Throwable error);
	}

}
