package io.sydarix.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import apistub.ApiStubServer;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;
import de.greenrobot.event.EventBus;

import io.sydarix.vpn.net.NetworkUtil;
import io.sydarix.vpn.net.VPNManager;
import io.sydarix.vpn.net.request.AuthRequest;
import io.sydarix.vpn.util.Session;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the Robolectric tests: log in against the API stand-in, run the main looper
 * until a condition holds, and clear the singletons that outlive one test's application.
 */
public final class TestSupport {
    public static final String EMAIL = "demo@example.com";
    public static final String PASSWORD = "demo1234";

    private TestSupport() {
    }

    /**
     * Starts the API stand-in and stores a session from its v1/auth reply, as LoginActivity does.
     */
    public static void login() throws Exception {
        ApiStubServer.start(ApiStubServer.DEFAULT_PORT);
        String token = NetworkUtil.getService().login(EMAIL, new AuthRequest(PASSWORD)).execute().body().getData().token;
        Session.getShared().login(null, EMAIL, null, PASSWORD, token);
    }

    /**
     * Runs posted main-looper work (Retrofit callbacks land there) until the condition holds, for
     * about 10 s at most. Counted rather than timed, since Robolectric's clock stands still.
     */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Stops the stand-in and drops the static state kept across tests, so the next test's
     * application builds it again.
     */
    public static void reset() throws Exception {
        ApiStubServer.stop();
        set(Session.class, "sSession", null);
        set(VPNManager.class, "sManager", null);
        set(EventBus.class, "defaultInstance", null);
        set(OpenVPNService.class, "sInstance", null);
        ((List<?>) get(VpnStatus.class, "sStateListeners")).clear();
        ((List<?>) get(VpnStatus.class, "sLogListeners")).clear();
        VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    private static Object get(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
