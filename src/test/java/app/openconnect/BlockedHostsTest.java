/*
 * Robolectric tests of how panel hosts get marked blocked. With StandInServer stopped the connect
 * attempt ends in the Error:401 dialog and afterwards no base_url host is left with a key; with
 * cp_url pointed at a closed port the host RandomPic chose gets a key, yet the connection still
 * succeeds.
 */
package app.openconnect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.openconnect.stubs.Gateway;
import app.openconnect.stubs.PinPanel;
import app.openconnect.stubs.StandInServer;

import java.net.ServerSocket;
import java.time.LocalDate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlockedHostsTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void unreachableDnsOverHttpsBlocksEveryHostThenClearsThem() throws Exception {
        SingleMainActivity activity = host.launch();
        StandInServer.stop();
        try {
            host.connect("600000001");
            assertTrue(host.until(() -> "Error:401, Please Contact Service Provider".equals(host.dialog())));
        } finally {
            // Restarted in finally so later tests have it even when the assertion fails.
            StandInServer.start();
        }
        for (String baseHost : activity.getResources().getStringArray(R.array.base_url)) {
            assertFalse(host.app.app_preference.contains(baseHost));
        }
    }

    @Test
    public void refusingPanelHostIsBlockedAndAnotherResolved() throws Exception {
        PinPanel.register("600000002", LocalDate.now().plusDays(30), "0", Gateway.address());
        host.launch();
        // ServerSocket(0) takes a free port; closing it leaves nothing listening there, so the URL
        // is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            host.app.app_preference.edit().putString("cp_url", "https://localhost:" + closed.getLocalPort() + "/cairns/barrier/").commit();
        }
        String refusing = host.app.RandomPic();
        host.connect("600000002");
        assertTrue(host.connected());
        assertTrue(host.app.app_preference.contains(refusing));
    }
}
