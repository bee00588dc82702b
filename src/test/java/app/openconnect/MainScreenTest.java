/*
 * Checks the main screen by itself, with no paid PIN registered. It covers what the screen shows
 * from saved preferences or on a first launch, the show-PIN toggle, and the input checks that stop
 * a connection before it begins. JUnit makes a new instance for each test, so each test gets a
 * fresh Host and activity, and tearDown closes both.
 */
package app.openconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void opensWithVersionSavedPinRememberRuleAndExpiryLine() {
        // These keys are written and committed before launch because the screen reads them while
        // it is being set up.
        host.app.app_preference.edit().putString("pin", "123456789").putString("pinexpirydata", "2999-01-01").putString("diffdays", "20").commit();
        SingleMainActivity activity = host.launch();
        assertEquals("Version : 1.6", activity.verstiontextview.getText().toString());
        assertEquals("123456789", activity.editpin.getText().toString());
        // a saved PIN without autologin leaves the remember box unchecked
        assertFalse(activity.remembercheck.isChecked());
        // The line is built from the stored strings as they are: Days Left shows 20 even though
        // 2999-01-01 is far off, so nothing is recomputed from today's date.
        assertEquals("Pin Expiry : 2999-01-01, Days Left : 20", activity.statustextview.getText().toString());
        assertEquals("Connect", activity.btnvpn.getText().toString());
    }

    @Test
    public void firstLaunchChecksTheRememberBox() {
        // Unlike the first test, there is no saved PIN here, and the box starts checked.
        assertTrue(host.launch().remembercheck.isChecked());
    }

    @Test
    public void showPinButtonSwitchesThePinField() {
        SingleMainActivity activity = host.launch();
        // Each click flips both the field's transformation and the eye icon, so two clicks return
        // the field to hidden.
        activity.showpwd.performClick();
        assertTrue(activity.editpin.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        assertEquals(R.drawable.ic_visibile, shadowOf(activity.showpwd.getBackground()).getCreatedFromResId());
        activity.showpwd.performClick();
        assertTrue(activity.editpin.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.ic_invisibile, shadowOf(activity.showpwd.getBackground()).getCreatedFromResId());
    }

    @Test
    public void inputMistakesAreToldAndNothingStarts() {
        SingleMainActivity activity = host.launch();
        // The checks run in order: an empty field, then the length (8 digits fails, 9 passes),
        // then the network. Each failure shows up in a different place.
        activity.btnvpn.performClick();
        assertEquals("Please Enter PIN", activity.statustextview.getText().toString());
        activity.editpin.setText("12345678");
        activity.btnvpn.performClick();
        assertEquals("Pin Must Be 9 Digits", activity.editpin.getError().toString());
        activity.editpin.setText("123456789");
        // A null active network is what makes the app see itself as offline.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.btnvpn.performClick();
        assertEquals(activity.getString(R.string.offline), host.dialog());
        // host.until is never run, so no consent or service start is processed, and the label
        // stays at Connect.
        assertEquals("Connect", activity.btnvpn.getText().toString());
    }
}
