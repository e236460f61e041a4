package co.valtaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import javax.imageio.ImageIO;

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
public class UploadActivityTest {

    @Rule
    public EventServer server = new EventServer();
    private UploadActivity activity;

    @Before
    public void open() {
        Device.signIn();
        activity = Robolectric.setupActivity(UploadActivity.class);
    }

    @Test
    public void pickCroppedToThreeByFourIsPostedWithItsHeading() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        activity.openGallery(null);
        Device.pick(activity);
        BitmapDrawable selfie = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.selfie)).getDrawable();
        assertEquals(1200 * 1600, selfie.getBitmap().getWidth() * selfie.getBitmap().getHeight());
        shadowOf(activity).clickMenuItem(R.id.upload);
        assertEquals("Select Image and Fill all the fields!!", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.heading)).setText("Party");
        shadowOf(activity).clickMenuItem(R.id.upload);
        assertEquals(LiveFeedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        EventServer.until(() -> server.read("posts.json").contains("Party"));
        JSONObject post = new JSONObject(server.read("posts.json")).getJSONArray("posts").getJSONObject(0);
        assertEquals("Party||Guest|7", post.getString("photoHead") + "|" + post.getString("photoDesp") + "|"
                + post.getString("photoName") + "|" + post.getString("userID"));
        assertEquals(1200, ImageIO.read(new File(server.storage, post.getString("photoURL"))).getWidth());
        EventServer.until(() -> "Casted to TV!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void noImageGivesTheToast() {
        ((EditText) activity.findViewById(R.id.heading)).setText("Party");
        shadowOf(activity).clickMenuItem(R.id.upload);
        assertEquals("Select Image and Fill all the fields!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingPermissionOnlyAsksAndUploadsNothing() throws Exception {
        activity.openGallery(null);
        Device.pick(activity);
        ((EditText) activity.findViewById(R.id.heading)).setText("Party");
        shadowOf(activity).clickMenuItem(R.id.upload);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        assertFalse(activity.isFinishing());
        assertEquals("{\"posts\":[]}", server.read("posts.json"));
    }
}
