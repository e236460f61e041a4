package co.valtaria.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    private String routeFromStart() {
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(welcome).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void storedProfileGoesToWifiGateAndNoneToSignIn() {
        assertEquals(SocialLoginActivity.class.getName(), routeFromStart());
        RuntimeEnvironment.getApplication().getSharedPreferences("profileDetails", Context.MODE_PRIVATE).edit()
                .putString(WelcomeActivity.Name, "Guest").putString(WelcomeActivity.id, "7").commit();
        assertEquals(ConnectServer.class.getName(), routeFromStart());
    }
}
