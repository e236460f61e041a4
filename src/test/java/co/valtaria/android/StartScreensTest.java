/*
 * Checks the routing from the start screen through sign-in, the Wi-Fi gate and the first-run
 * choice, asserting which screen each one starts next. joinWifi sets the SSID the gate will read.
 * routeFromStart creates the welcome screen and runs its queued looper work before reading the
 * next screen. Each test starts with empty shared preferences, so the first-run flag and the
 * stored profile exist only where a test creates them.
 */
package co.valtaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** The start, sign-in, the Wi-Fi gate and the first-run choice. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    /**
     * Fails with a NullPointerException when nothing was started, so the test that expects no new
     * screen asserts null directly instead.
     */
    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static void joinWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // The SSID is set on the shadowed WifiManager's connection info, which the gate reads when
        // it checks the Wi-Fi.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(info);
    }

    private static String routeFromStart() {
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        // WelcomeActivity starts its next screen from work queued on the main looper, so that work
        // must run before next() can find it.
        shadowOf(Looper.getMainLooper()).idle();
        return next(welcome);
    }

    @Test
    public void storedProfileGoesToTheWifiGateAndNoneToSignIn() {
        // With no stored profile the start goes to sign-in; after Device.signIn the same start
        // goes to the Wi-Fi gate.
        assertEquals(SocialLoginActivity.class.getName(), routeFromStart());
        Device.signIn();
        assertEquals(ConnectServer.class.getName(), routeFromStart());
    }

    @Test
    public void signInStoresTheProfileAndOpensTheWifiGate() {
        SocialLoginActivity login = Robolectric.setupActivity(SocialLoginActivity.class);
        login.findViewById(R.id.login).performClick();
        SharedPreferences profile = login.getSharedPreferences("profileDetails", Context.MODE_PRIVATE);
        for (String key : new String[] {"idKey", "nameKey", "emailKey", "dpKey"}) {
            // The key is passed as the assertion message, so a failure names the missing field.
            assertFalse(key, LiveFeedActivity.isEmptyString(profile.getString(key, null)));
        }
        assertEquals(ConnectServer.class.getName(), next(login));
    }

    @Test
    public void eventWifiOpensTheChoiceOnceThenTheFeed() {
        joinWifi("MachaMachi");
        assertEquals(SkipActivity.class.getName(), next(Robolectric.setupActivity(ConnectServer.class)));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("skipDP", Context.MODE_PRIVATE)
                .getBoolean("activity_executed", false));
        assertEquals(LiveFeedActivity.class.getName(), next(Robolectric.setupActivity(ConnectServer.class)));
    }

    @Test
    public void otherWifiShowsTheHintUntilRefreshFindsTheEventWifi() {
        joinWifi("HomeNet");
        ConnectServer gate = Robolectric.setupActivity(ConnectServer.class);
        // On a Wi-Fi other than the event's, the gate shows a hint whose text starts with "Turn On
        // GPS" and starts no screen.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Turn On GPS"));
        assertNull(shadowOf(gate).getNextStartedActivity());
        // MachaMachi_Two is accepted as well as the exact MachaMachi, and a refresh click
        // re-checks the Wi-Fi without recreating the screen.
        joinWifi("MachaMachi_Two");
        gate.findViewById(R.id.connect_refresh).performClick();
        assertEquals(SkipActivity.class.getName(), next(gate));
    }

    @Test
    public void choiceOpensSetDpOrSkipsToTheFeed() {
        SkipActivity choice = Robolectric.setupActivity(SkipActivity.class);
        choice.findViewById(R.id.set_dp).performClick();
        assertEquals(SetDpActivity.class.getName(), next(choice));
        // A new choice screen is created because the first one already started Set DP.
        choice = Robolectric.setupActivity(SkipActivity.class);
        choice.findViewById(R.id.skip).performClick();
        assertEquals(LiveFeedActivity.class.getName(), next(choice));
    }
}
