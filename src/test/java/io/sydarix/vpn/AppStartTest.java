/*
 * Checks start-up under Robolectric. The manifest's application class is created with a data proxy
 * and a version string, LoginActivity inflates its form, and an error sent through VpnStatus ends
 * up in the application's current log file as resolved text.
 */
package io.sydarix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.blinkt.openvpn.core.VpnStatus;

import io.sydarix.vpn.activity.LoginActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 1: the host creates the manifest's application, then the launcher activity. An OpenVPN
 * error log reaches the app's log file through the VpnStatus log listener.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() throws Exception {
        // reset clears the static singletons, so the next test's application rebuilds them.
        TestSupport.reset();
    }

    @Test
    public void manifestApplicationStartsAndLauncherShowsLogin() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof VPNApplication);
        assertNotNull(VPNApplication.getDataProxy());
        assertEquals("1.0.8", VPNApplication.getInstance().getVersionString());

        // No session is stored, so onCreate builds the form instead of forwarding to the drawer,
        // and the login button exists.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(login.findViewById(R.id.login_button));

        VpnStatus.logError(R.string.no_vpn_support_image);
        // The file holds the resolved message rather than the resource id, which is why the check
        // uses getString.
        File log = new File(VPNApplication.getInstance().getFileLog().getCurrentFileName());
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains(login.getString(R.string.no_vpn_support_image)));
    }
}
