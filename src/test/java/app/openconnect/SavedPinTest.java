/*
 * Takes a paid PIN through later runs of the app. It covers reconnecting and autologin from the
 * saved PIN, an expired PIN found at start, automatic time switched off under a live VPN, and the
 * timed re-check on resume, which can renew, refuse or fail on DNS. PinPanel.verifications and
 * Host.consentRequests show whether the panel or the VPN consent was reached.
 */
package app.openconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.provider.Settings;

import app.openconnect.core.OpenVpnService;
import app.openconnect.stubs.Gateway;
import app.openconnect.stubs.PinPanel;
import app.openconnect.stubs.StandInServer;

import java.time.LocalDate;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Retrofit;

// Each test starts behind the panel check: a PIN its own call registered as paid, verified once.
@RunWith(RobolectricTestRunner.class)
public class SavedPinTest {
    private final Host host = new Host();
    private SharedPreferences prefs;

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * register must come first, because the panel refuses any PIN it has not recorded.
     * Gateway.address() starts the loopback gateway on first use, and that gateway becomes the
     * PIN's only server.
     */
    private void connectPaid(String pin, LocalDate expiry, String servicetime) throws Exception {
        PinPanel.register(pin, expiry, servicetime, Gateway.address());
        host.launch();
        prefs = host.app.app_preference;
        host.connect(pin);
        assertTrue(host.connected());
    }
    private void disconnect() throws InterruptedException {
        host.activity.btnvpn.performClick();
        // The test waits for both the label and the re-enabled PIN field, so the next click or
        // relaunch starts from the idle screen.
        assertTrue(host.until(() -> host.activity.btnvpn.getText().toString().equals("Connect") && host.activity.editpin.isEnabled()));
    }
    private void relaunch() {
        // The old activity is torn down before launch replaces host.controller and host.activity.
        // The service held by Host stays the same across both.
        host.controller.pause().stop().destroy();
        host.launch();
    }

    @Test
    public void savedPinReconnectsWithoutThePanel() throws Exception {
        connectPaid("500000001", LocalDate.now().plusDays(30), "0");
        disconnect();
        host.activity.btnvpn.performClick();
        assertTrue(host.connected());
        // The count is still 1: the reconnect used the saved PIN and never reached /verifypin.
        assertEquals(1, PinPanel.verifications("500000001"));
        // servicetime "0": resuming long after the last check asks nothing
        prefs.edit().putLong("saveDate", 1).commit();
        // Resume builds no new panel client, since getRetrofit returns the same object as before.
        Retrofit before = host.app.getRetrofit();
        host.controller.pause().resume();
        assertSame(before, host.app.getRetrofit());
    }

    @Test
    public void autologinConnectsOnStart() throws Exception {
        connectPaid("500000002", LocalDate.now().plusDays(30), "0");
        disconnect();
        assertTrue(prefs.getBoolean("autologin", false));
        relaunch();
        assertTrue(host.connected());
        assertEquals(1, PinPanel.verifications("500000002"));
    }

    @Test
    public void expiredPinOnStartClearsTheFlagsAndDoesNotConnect() throws Exception {
        // The PIN is registered as paid but expired yesterday, so /verifypin answers Authenticated
        // with diffdays max(0, -1) = 0.
        PinPanel.register("500000003", LocalDate.now().minusDays(1), "0", Gateway.address());
        host.launch();
        host.connect("500000003");
        assertTrue(host.until(() -> host.dialog() != null));
        // Autologin is forced on so the relaunch can show that the start-up check clears it.
        host.app.app_preference.edit().putBoolean("autologin", true).commit();
        relaunch();
        assertEquals("Pin Expired, Please contact your provider to recharge Pin", host.activity.statustextview.getText().toString());
        assertEquals("Pin Expired, Please contact your provider to recharge Pin!!", host.dialog());
        assertFalse(host.app.app_preference.getBoolean("autologin", true));
        assertFalse(host.app.app_preference.getBoolean("login", true));
        // The count is zero for the whole test: no attempt ever reached the VPN consent.
        assertEquals(0, host.consentRequests);
    }

    @Test
    public void automaticTimeOffOnStartStopsALiveVpn() throws Exception {
        connectPaid("500000004", LocalDate.now().plusDays(30), "0");
        Settings.Global.putInt(host.app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        host.controller.pause().stop().restart().resume();
        assertEquals("Please Enabled Automatic date&time in Settings.", host.dialog());
        assertEquals(OpenVpnService.DISCONNECTED, host.service.getConnectionState());
    }

    @Test
    public void resumeAfterServicetimeVerifiesThePinAgain() throws Exception {
        // A servicetime of "1" means a re-check interval of one minute.
        connectPaid("500000005", LocalDate.now().plusDays(30), "1");
        // still paid: the check is renewed
        prefs.edit().putLong("saveDate", System.currentTimeMillis() - 120000).commit();
        host.controller.pause().resume();
        assertTrue(host.until(() -> PinPanel.verifications("500000005") == 2));
        assertTrue(host.until(() -> prefs.getLong("saveDate", 0) > System.currentTimeMillis() - 60000));
        assertEquals(OpenVpnService.CONNECTED, host.service.getConnectionState());

        // no longer paid: the VPN is stopped and the user told why
        PinPanel.revoke("500000005");
        // saveDate is aged again so this resume re-checks, this time against the revoked PIN.
        prefs.edit().putLong("saveDate", System.currentTimeMillis() - 120000).commit();
        host.controller.pause().resume();
        assertTrue(host.until(() -> "Invalid Pin, Please contact your provider".equals(host.dialog())));
        assertEquals(OpenVpnService.DISCONNECTED, host.service.getConnectionState());
        assertFalse(prefs.getBoolean("login", true));

        // the panel's name has no answer in DNS: the user is told
        StandInServer.removed.addAll(Arrays.asList(host.activity.getResources().getStringArray(R.array.base_url)));
        host.controller.pause().resume();
        assertTrue(host.until(() -> "Error!!400 Please contact support".equals(host.dialog())));
    }
}
