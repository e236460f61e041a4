package co.valtaria.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetDpActivityTest {

    @Rule
    public EventServer server = new EventServer();
    private SetDpActivity activity;

    @Before
    public void open() {
        Device.signIn();
        activity = Robolectric.setupActivity(SetDpActivity.class);
    }

    @Test
    public void pictureIsUploadedAndSetAsDp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        activity.openGallery(null);
        Device.pick(activity);
        shadowOf(activity).clickMenuItem(R.id.upload);
        assertEquals(LiveFeedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        EventServer.until(() -> !server.read("dp.json").isEmpty());
        JSONObject dp = new JSONArray(server.read("dp.json")).getJSONObject(0);
        assertEquals("Guest|7", dp.getString("name") + "|" + dp.getString("uid"));
        BufferedImage picture = ImageIO.read(new File(server.storage, dp.getString("url")));
        assertEquals("800x800", picture.getWidth() + "x" + picture.getHeight());
        EventServer.until(() -> "DP Updated!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void noImageGivesTheToast() {
        shadowOf(activity).clickMenuItem(R.id.upload);
        assertEquals("Select the Image!", ShadowToast.getTextOfLatestToast());
    }
}
