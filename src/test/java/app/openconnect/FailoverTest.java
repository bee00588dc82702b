/*
 * Robolectric tests of moving on through the saved server list. deadGateway gives an address with
 * nothing listening: followed by a working gateway, the second entry connects after one PIN
 * verification; alone, it fails twice, and the connection-failed dialog's Ok resets the button and
 * clears vpn and login.
 */
package app.openconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import app.openconnect.stubs.Gateway;
import app.openconnect.stubs.PinPanel;

import java.net.ServerSocket;
import java.time.LocalDate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FailoverTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    private static String deadGateway() throws Exception {
        // Port 0 picks a free port; the socket closes at the end of the try, so connections there
        // are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "localhost:" + socket.getLocalPort();
        }
    }

    @Test
    public void aServerThatCantBeConnectedGivesWayToTheNext() throws Exception {
        PinPanel.register("400000001", LocalDate.now().plusDays(30), "0", deadGateway(), Gateway.address());
        host.launch();
        host.connect("400000001");
        assertTrue(host.connected());
        // One service start per server entry.
        assertEquals(2, host.serviceStarts);
        assertEquals(1, PinPanel.verifications("400000001"));
    }

    @Test
    public void afterTwoFailedPassesTheConnectionFailedDialogResetsTheScreen() throws Exception {
        PinPanel.register("400000002", LocalDate.now().plusDays(30), "0", deadGateway());
        SingleMainActivity activity = host.launch();
        host.connect("400000002");
        assertTrue(host.until(() -> activity.getString(R.string.error_cant_connect).equals(host.dialog())));
        // the PIN was verified again after the first pass, and the list tried again
        assertEquals(2, PinPanel.verifications("400000002"));
        assertEquals(2, host.serviceStarts);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.until(() -> host.dialog() == null));
        assertEquals("Connect", activity.btnvpn.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.textcolor), activity.btnvpn.getCurrentTextColor());
        // The true defaults make these pass only when false was stored.
        assertFalse(host.app.app_preference.getBoolean("vpn", true));
        assertFalse(host.app.app_preference.getBoolean("login", true));
    }
}
