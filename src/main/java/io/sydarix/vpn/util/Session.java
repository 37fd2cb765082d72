/*
 * Keeps the user's email, id, name, password, token, device id and cached plan and account JSON in
 * SecurePreferences. The recent and favourite city lists live in memory; the constructor loads
 * them, and they are written back as delimiter-joined strings. Some preference keys are literal
 * strings; others are string resources resolved through the application context on every access.
 * Login is judged by the token alone. Logout disconnects the VPN, wipes all preferences and both
 * lists, deletes the data proxy's data, then notifies the single listener.
 */
package io.sydarix.vpn.util;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.securepreferences.SecurePreferences;

import io.sydarix.vpn.ISession;
import io.sydarix.vpn.R;
import io.sydarix.vpn.VPNApplication;
import io.sydarix.vpn.model.City;
import io.sydarix.vpn.net.VPNManager;
import io.sydarix.vpn.net.response.AccountResponse;
import io.sydarix.vpn.net.response.PlanResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import main.java.com.mindscapehq.android.raygun4android.RaygunClient;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton instance which holds the login credentials
 * acts as a bridge between the login activity user input
 * layer and the API layer.
 */
public class Session implements ISession {

    private static final Logger LOG = LoggerFactory.getLogger(Session.class.getSimpleName());

    /**
     * Lazily created by getShared.
     */
    private static Session sSession;
    /**
     * Used both to join and to split the lists. split reads it as a regular expression, but it has
     * no special characters, so it matches literally.
     */
    private static final String LIST_DELIMITER = ":;:;";

    public static Session getShared() {
        if (sSession == null) {
            sSession = new Session();
        }
        return sSession;
    }

    /**
     * Calls getPrefs, so the application context must already exist. For example, a stored
     * "Paris:;:;Rome" loads as [Paris, Rome]. Favourites skip an empty stored string, so a saved
     * empty list loads as no entries.
     */
    public Session() {
        String join = getPrefs().getString(PREF_RECENT, null);
        if (join != null) {
            String[] ary = join.split(LIST_DELIMITER);
            for (String s : ary) {
                mRecents.add(s);
            }
        }

        mFavourites = new ArrayList<String>();
        String favs = getPrefs().getString(PREF_FAVOURITES, null);
        if (favs != null && !favs.isEmpty()) {
            String ary[] = favs.split(LIST_DELIMITER);
            for (String s : ary) {
                mFavourites.add(s);
            }
        }
    }

    // ---- Logout Listeners ----

    public interface SessionLogoutListener {
        void didLogOut(boolean userAction, int code, String message);
    }

    /**
     * Only one listener is held; setListener replaces any earlier one.
     */
    private SessionLogoutListener mListener;

    public void setListener(SessionLogoutListener listener) {
        mListener = listener;
    }

    // ---- Session Data ----

    private static String PREFS_NAME = "settings";
    /**
     * Resource-ID keys are turned into key strings through the application context on each use;
     * String keys are used as they stand.
     */
    private static int PREF_EMAIL = R.string.pref_email;
    private static String PREF_USER_ID = "vpn.pref.user_id";
    private static int PREF_USERNAME = R.string.pref_username;
    private static String PREF_PASSWORD = "vpn.pref.pass";
    private static String PREF_UDID = "vpn.pref.udid";
    private static int PREF_PLAN = R.string.pref_plan;
    private static int PREF_ACCOUNT = R.string.pref_account;
    private static String PREF_TOKEN = "vpn.pref.token";
    private static String PREF_SHARED_SECRET = "vpn.pref.secret"; // unused for now
    private static int PREF_CERTIFICATE = R.string.pref_cert;
    private static String PREF_RECENT = "vpn.pref.recent";
    private static String PREF_FAVOURITES = "vpn.pref.favourites";

    /**
     * Created lazily by getPrefs and replaced with a fresh instance in logout.
     */
    private SharedPreferences mPrefs;
    /**
     * Oldest first, and trimmed to at most three entries by addRecent.
     */
    private List<String> mRecents = new ArrayList<String>();
    private List<String> mFavourites;

    private SharedPreferences getPrefs() {
        if (mPrefs == null) {
            // Built from the application context.
            mPrefs = new SecurePreferences(VPNApplication.getContext());
        }
        return mPrefs;
    }

    @Override
    public String getUserName() {
        return getPrefs().getString(VPNApplication.getContext().getString(PREF_USERNAME), null);
    }

    public List<String> getFavourites() {
        // Returns the live list, so changes by the caller affect isFavourite and are stored only
        // when saveFavourites runs.
        return mFavourites;
    }

    public boolean isFavourite(City city) {
        // Matches on the city name string only.
        return mFavourites.contains(city.city);
    }

    public List<String> getRecent() {
        return mRecents;
    }

    public void addRecent(City city) {
        // Removing first moves an existing name to the end instead of duplicating it. For example,
        // [A, B, C] plus B gives [A, C, B].
        mRecents.remove(city.city);
        mRecents.add(city.city);
        // Drops from the front, so adding D to [A, C, B] gives [C, B, D].
        while (mRecents.size() > 3) {
            mRecents.remove(0);
        }

        // Save recent
        String join = StringUtils.join(mRecents, LIST_DELIMITER);
        // commit writes synchronously before returning.
        getPrefs().edit().putString(PREF_RECENT, join).commit();
    }

    public void addFavourite(City city) {
        addFavourite(city, true);
    }

    /**
     * A city already in the list is not added again, so a later remove drops it for good.
     */
    public void addFavourite(City city, boolean save) {
        // A null city or a null name is ignored without error.
        if (city != null && city.city != null && !mFavourites.contains(city.city)) {
            mFavourites.add(city.city);
            // Passing false lets a caller batch several changes and call saveFavourites once.
            if (save) {
                saveFavourites();
            }
        }
    }

    public void removeFavourite(City city, boolean save) {
        if (city != null && city.city != null) {
            // Removes the first matching name. An absent name changes nothing, yet it is still
            // saved when save is true.
            mFavourites.remove(city.city);
            if (save) {
                saveFavourites();
            }
        }
    }

    public void removeFavourite(City city) {
        removeFavourite(city, true);
    }

    public void saveFavourites() {
        // Joining an empty list gives an empty string, which the constructor reads back as no
        // favourites.
        String join = StringUtils.join(mFavourites, LIST_DELIMITER);
        getPrefs().edit().putString(PREF_FAVOURITES, join).commit();
    }

    @Override
    public String getUserId() {
        return getPrefs().getString(PREF_USER_ID, null);
    }

    @Override
    public String getCertificate() {
        return getPrefs().getString(VPNApplication.getContext().getString(PREF_CERTIFICATE), null);
    }

    public void setCertificate(String certificate) {
        getPrefs().edit().putString(VPNApplication.getContext().getString(PREF_CERTIFICATE), certificate).commit();
    }

    @Override
    public String getEmail() {
        return getPrefs().getString(VPNApplication.getContext().getString(PREF_EMAIL), null);
    }

    @Override
    public String getToken() {
        return getPrefs().getString(PREF_TOKEN, null);
    }

    @Override
    public String getPassword() {
        return getPrefs().getString(PREF_PASSWORD, null);
    }

    @Override
    public String getUDID() {
        // Generated once and stored. Logout clears all preferences, so the next call after logout
        // creates a new id.
        String udid = getPrefs().getString(PREF_UDID, null);
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            getPrefs().edit().putString(PREF_UDID, udid).commit();
        }
        return udid;
    }

    @Override
    public boolean isLoggedIn() {
        // Only the token is checked; the other stored fields play no part.
        return (getToken() != null);
    }

    @Override
    public void login(String username, String email, String userId, String password, String token) {
        // All five values go through one editor and are committed together.
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.putString(VPNApplication.getContext().getString(PREF_EMAIL), email);
        edit.putString(PREF_USER_ID, userId);
        edit.putString(PREF_PASSWORD, password);
        edit.putString(VPNApplication.getContext().getString(PREF_USERNAME), username);
        edit.putString(PREF_TOKEN, token);
        edit.commit();
    }

    @Override
    public void logout(boolean userAction, int code, String message) {

        // When no token is stored, nothing happens, not even the listener callback.
        if (isLoggedIn()) {
            // Disconnect VPN if needed
            VPNManager.getShared().disconnect();

            // Clear Prefs
            getPrefs().edit().clear().commit();
            // The in-memory lists are cleared too, so they match the wiped storage.
            mRecents.clear();
            mFavourites.clear();
            // Replaces the cached preferences object after the wipe.
            mPrefs = new SecurePreferences(VPNApplication.getContext());

            // Clear proxy
            VPNApplication.getDataProxy().deleteData();

            // Callback...
            if (mListener != null) {
                // Called last, once the VPN, preferences and proxy data have been cleared.
                mListener.didLogOut(userAction, code, message);
            }
        }
    }

    // ---- Cached plan info ----

    @Override
    public void cachePlanInfo(PlanResponse plan) {
        // A null plan leaves any previously cached plan in place.
        if (plan != null) {
            Gson gson = new Gson();
            // Stored as Gson JSON, with expiry written in Gson's default date form.
            String s = gson.toJson(plan, PlanResponse.class);
            getPrefs().edit().putString(VPNApplication.getContext().getString(PREF_PLAN), s).commit();
        }
    }

    @Override
    public PlanResponse retrievePlanInfo() {
        PlanResponse response = null;
        String str = getPrefs().getString(VPNApplication.getContext().getString(PREF_PLAN), null);

        if (str != null) {
            Gson gson = new Gson();
            try {
                // Malformed stored JSON is sent to the Raygun client and null is returned.
                // accountIsTrial then reports a trial, and discountPercentage returns 0.
                response = gson.fromJson(str, PlanResponse.class);
            } catch (JsonSyntaxException e) {
                try {
                    RaygunClient.Send(e);
                } catch (Exception ex) {
                    // Failures while reporting are ignored
                }
            }
        }

        return response;
    }

    // ---- Cached account info ----

    @Override
    public void cacheAccountInfo(AccountResponse account) {
        if (account != null) {
            Gson gson = new Gson();

            // cache email, username and userid...

            if (!StringUtils.isEmpty(account.email)) {
                // Null or empty fields are skipped, so earlier stored values stay. Each field is
                // committed separately.
                getPrefs().edit().putString(VPNApplication.getContext().getString(PREF_EMAIL), account.email).commit();
            }
            if (!StringUtils.isEmpty(account.username)) {
                getPrefs().edit().putString(VPNApplication.getContext().getString(PREF_USERNAME), account.username).commit();
            }
            if (!StringUtils.isEmpty(account.id)) {
                getPrefs().edit().putString(PREF_USER_ID, account.id).commit();
            }

            // The whole account object is stored, whichever fields were empty.
            String s = gson.toJson(account, AccountResponse.class);
            getPrefs().edit().putString(VPNApplication.getContext().getString(PREF_ACCOUNT), s).commit();
        }
    }

    @Override
    public AccountResponse retrieveAccountInfo() {
        AccountResponse response = null;
        String s = getPrefs().getString(VPNApplication.getContext().getString(PREF_ACCOUNT), null);
        if (s != null) {
            Gson gson = new Gson();
            // Unlike retrievePlanInfo, a JsonSyntaxException here is not caught and reaches the
            // caller.
            response = gson.fromJson(s, AccountResponse.class);
        }
        return response;
    }

    @Override
    public boolean isActive() {
        AccountResponse response = retrieveAccountInfo();
        // Case-sensitive match on "active"; with no cached account the result is false.
        return (response != null ? "active".equals(response.status) : false);
    }

    public boolean accountIsTrial() {
        PlanResponse response = retrievePlanInfo();
        // Without known plan info the account is treated as a trial
        boolean isTrial = true;
        // The lower-cased code is checked for "free" or "trial": "Pro-Annual" gives false, while
        // "FreeTier" gives "freetier" and so true.
        if (response != null && response.planCode != null) {
            String plan = response.planCode.toLowerCase();
            if (!plan.contains("free") && !plan.contains("trial")) {
                isTrial = false;
            }
        }
        return isTrial;
    }

    public float discountPercentage() {
        PlanResponse response = retrievePlanInfo();
        // Gives 0 when no plan is cached or the cached JSON cannot be read.
        return (response != null ? response.discountPercentage : 0);
    }

}
