/*
 * Robolectric tests of the PIN connect flow driven through Host: a registered PIN connects, shows
 * its expiry, is reported in use by this device and disconnects; an unregistered PIN, a PIN
 * expiring today, a refused VPN consent and panel names without answers each end in their own
 * dialog or state without connecting.
 */
package app.openconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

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
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void newPinIsVerifiedAndConnectsThenDisconnects() throws Exception {
        PinPanel.register("300000001", LocalDate.now().plusDays(30), "0", Gateway.address());
        SingleMainActivity activity = host.launch();
        host.connect("300000001");
        assertTrue(host.connected());
        assertEquals(View.VISIBLE, activity.totaltrafictextview.getVisibility());
        // The date in LocalDate's ISO form, the same yyyy-MM-dd layout expiryDate parses.
        assertEquals("Pin Expiry : " + LocalDate.now().plusDays(30) + ", Days Left : 30", activity.statustextview.getText().toString());
        assertTrue(host.app.app_preference.getBoolean("vpn", false));
        assertEquals("300000001", host.app.app_preference.getString("pin", ""));
        // the PIN is reported in use by this device
        assertTrue(host.until(() -> host.app.app_preference.getBoolean("pininuse", false)));
        // The expected id comes from the same build fields and searial_no string that
        // UniqueDeviceId hashes.
        assertEquals(MyVpnApp.UniqueDeviceId(activity.getString(R.string.searial_no)), PinPanel.inUseBy("300000001"));

        activity.btnvpn.performClick();
        assertTrue(host.until(() -> host.service.getConnectionState() == OpenVpnService.DISCONNECTED && activity.editpin.isEnabled()));
        assertEquals("Connect", activity.btnvpn.getText().toString());
        // autologin stays true after a disconnect by the user.
        assertTrue(host.app.app_preference.getBoolean("autologin", false));
    }

    @Test
    public void unpaidPinShowsThePanelsReason() throws Exception {
        SingleMainActivity activity = host.launch();
        // 300000002 is never registered with PinPanel here.
        host.connect("300000002");
        assertTrue(host.until(() -> host.dialog() != null));
        assertEquals("Invalid Pin, Please contact your provider", host.dialog());
        // The default true means this only passes when login was stored as false.
        assertEquals(false, host.app.app_preference.getBoolean("login", true));
        assertEquals("Connect", activity.btnvpn.getText().toString());
    }

    @Test
    public void pinExpiringTodayShowsTheExpiryDialogWithoutConnecting() throws Exception {
        PinPanel.register("300000003", LocalDate.now(), "0", Gateway.address());
        SingleMainActivity activity = host.launch();
        host.connect("300000003");
        assertTrue(host.until(() -> host.dialog() != null));
        // expiryDate treats the expiry day itself as expired.
        assertEquals("Pin Expired, Please contact your provider to recharge Pin!!", host.dialog());
        assertEquals("Connect", activity.btnvpn.getText().toString());
        // No consent request: connecting never began.
        assertEquals(0, host.consentRequests);
    }

    @Test
    public void refusedVpnConsentStartsNoConnection() throws Exception {
        PinPanel.register("300000004", LocalDate.now().plusDays(30), "0", Gateway.address());
        host.consent = false;
        host.launch();
        host.connect("300000004");
        assertTrue(host.until(() -> host.consentRequests == 1));
        // Refused consent: the service is never started and stays DISCONNECTED.
        assertEquals(0, host.serviceStarts);
        assertEquals(OpenVpnService.DISCONNECTED, host.service.getConnectionState());

        // refused again after the consent screen stopped this one, which starts again not yet bound
        host.activity.btnvpn.performClick();
        // The pending consent request is captured so its refusal can be delivered while the
        // activity is restarted but not yet resumed.
        IntentForResult request = shadowOf(host.activity).getNextStartedActivityForResult();
        host.controller.pause().stop().restart();
        shadowOf(host.activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        host.controller.resume();
        assertEquals(OpenVpnService.DISCONNECTED, host.service.getConnectionState());
    }

    @Test
    public void panelNameWithoutAnAnswerIsReported() throws Exception {
        SingleMainActivity activity = host.launch();
        // With every base_url host in StandInServer.removed, none of the panel names gets an
        // answer.
        StandInServer.removed.addAll(Arrays.asList(activity.getResources().getStringArray(R.array.base_url)));
        host.connect("300000005");
        assertTrue(host.until(() -> "Error!!400 Please contact support".equals(host.dialog())));
    }
}
