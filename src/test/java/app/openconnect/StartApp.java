package app.openconnect;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The start (outside the tests' name pattern): mvn test -Dtest=StartApp [-Dpin=NNNNNNNNN]
// Launches the main screen with the stand-ins, as the launcher does, types the PIN and presses
// Connect when one is given, and prints what the screen shows. It registers no paid PIN.
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        SingleMainActivity activity = host.launch();
        // Without -Dpin, nothing is typed or pressed.
        String pin = System.getProperty("pin");
        if (pin != null) {
            host.connect(pin);
            // The result of until() is not checked. After at most 20 seconds, the screen is
            // printed as it stands.
            host.until(() -> host.dialog() != null || activity.btnvpn.getText().toString().equals("Disconnect"));
        }
        System.out.println("---- " + activity.getString(R.string.app_name) + " ----");
        System.out.println(activity.verstiontextview.getText());
        System.out.println("PIN field : " + activity.editpin.getText() + (activity.editpin.getError() == null ? "" : " (" + activity.editpin.getError() + ")"));
        System.out.println("Remember  : " + activity.remembercheck.isChecked());
        System.out.println("Button    : " + activity.btnvpn.getText());
        System.out.println("Status    : " + activity.statustextview.getText());
        if (activity.totaltrafictextview.getVisibility() == View.VISIBLE) {
            System.out.println("Traffic   : " + activity.totaltrafictextview.getText());
        }
        System.out.println("Dialog    : " + (host.dialog() == null ? "none" : host.dialog()));
        // Stops the VPN and destroys the activity, so the run ends with no link up.
        host.close();
    }
}
