/*
 * Tests Session's recent cities, favourites, logout, and its plan-based trial and discount flags
 * on the shared instance, calling TestSupport.reset() after each test. Persistence is checked by
 * building a fresh Session and reading it back, which passes only if the state was stored rather
 * than held by the shared instance.
 */
package io.sydarix.vpn.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.sydarix.vpn.TestSupport;
import io.sydarix.vpn.model.City;
import io.sydarix.vpn.model.Server;
import io.sydarix.vpn.net.response.PlanResponse;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of jobs 7 and 8: Session's recents, favourites, logout, trial detection and discount. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /**
     * Only the city name is set; the other Server fields keep their defaults.
     */
    private static City city(String name) {
        Server server = new Server();
        server.city = name;
        return new City(server);
    }

    private static void plan(String code, float discount) {
        PlanResponse plan = new PlanResponse();
        plan.planCode = code;
        plan.discountPercentage = discount;
        Session.getShared().cachePlanInfo(plan);
    }

    @Test
    public void recentsKeepThreeNewestLastAndSurviveRestart() {
        Session session = Session.getShared();
        // A repeated city moves to the end instead of appearing twice, so A, B, C, B gives A, C,
        // B; adding D then drops the oldest, A, keeping three.
        for (String name : new String[] {"A", "B", "C", "B"}) {
            session.addRecent(city(name));
        }
        assertEquals(Arrays.asList("A", "C", "B"), session.getRecent());
        session.addRecent(city("D"));
        assertEquals(Arrays.asList("C", "B", "D"), session.getRecent());
        assertEquals(Arrays.asList("C", "B", "D"), new Session().getRecent());
    }

    @Test
    public void lastFavouriteRemovedReloadsEmptyAndLogoutForgetsNames() throws Exception {
        Session session = Session.getShared();
        session.addFavourite(city("A"));
        session.removeFavourite(city("A"));
        // A fresh Session made after the last favourite is removed must read an empty list, not
        // the one stored before.
        assertTrue(new Session().getFavourites().isEmpty());

        TestSupport.login();
        session.addFavourite(city("A"));
        session.addRecent(city("B"));
        session.logout(true, 0, null);
        assertTrue(session.getFavourites().isEmpty());
        assertTrue(session.getRecent().isEmpty());
    }

    @Test
    public void trialWithoutPlanOrFreeOrTrialCodeOtherwisePaid() {
        Session session = Session.getShared();
        assertTrue(session.accountIsTrial());
        assertEquals(0f, session.discountPercentage(), 0f);
        // "Pro-TRIAL" and "FreeMonth" both count as trial despite their mixed case, while
        // "premium" counts as paid, and only then is its discount of 15 reported.
        plan("Pro-TRIAL", 20);
        assertTrue(session.accountIsTrial());
        plan("FreeMonth", 20);
        assertTrue(session.accountIsTrial());
        plan("premium", 15);
        assertFalse(session.accountIsTrial());
        assertEquals(15f, session.discountPercentage(), 0f);
    }
}
