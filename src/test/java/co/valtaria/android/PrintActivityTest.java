package co.valtaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.awt.Color;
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
public class PrintActivityTest {

    @Rule
    public EventServer server = new EventServer();
    private PrintActivity activity;

    @Before
    public void open() {
        Device.signIn();
        activity = Robolectric.setupActivity(PrintActivity.class);
    }

    @Test
    public void sheetWithTheBannerIsUploadedAndOrdered() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        activity.openGallery(null);
        Device.pick(activity);
        shadowOf(activity).clickMenuItem(R.id.upload);
        assertEquals(LiveFeedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        EventServer.until(() -> !server.read("print.json").isEmpty());
        JSONObject order = new JSONArray(server.read("print.json")).getJSONObject(0);
        assertEquals("Guest|7", order.getString("name") + "|" + order.getString("uid"));
        BufferedImage sheet = ImageIO.read(new File(server.storage, order.getString("url")));
        assertEquals("3000x4500", sheet.getWidth() + "x" + sheet.getHeight());
        // The server's banner is dark blue, below the photo on the white sheet.
        Color banner = new Color(sheet.getRGB(1500, 4000)), margin = new Color(sheet.getRGB(50, 50));
        assertTrue(banner.getBlue() > 100 && banner.getRed() < 60 && margin.getRed() > 240);
        EventServer.until(() -> "Contact Booth for Printouts!!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void noImageGivesTheToast() {
        shadowOf(activity).clickMenuItem(R.id.upload);
        assertEquals("Select the Image!", ShadowToast.getTextOfLatestToast());
    }
}
