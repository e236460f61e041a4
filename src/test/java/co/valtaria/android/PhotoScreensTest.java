/*
 * Drives the three photo screens (story, print order, Set DP) against a test event server after a
 * guest sign-in, checking the file each one uploads and the record the server keeps. withPhoto
 * grants storage and camera permissions, creates the screen and picks a photo through Device.
 * upload taps the upload item, expects the live feed to open next, then waits for the server's
 * record to name uid 7. Other tests cover the toast shown without a photo, a refused permission,
 * devices before runtime permissions, and failed saves or uploads.
 */
package co.valtaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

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
import org.robolectric.util.ReflectionHelpers;

/** The photo story, the print order and Set DP. */
@RunWith(RobolectricTestRunner.class)
public class PhotoScreensTest {

    @Rule
    public EventServer server = new EventServer();

    @Before
    public void signIn() {
        Device.signIn();
    }

    /**
     * Permissions are granted before setupActivity, so the screen is created with them already
     * held; the test without this grant instead sees the permission request.
     */
    private static <T extends Activity> T withPhoto(Class<T> screen) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        T activity = Robolectric.setupActivity(screen);
        Device.pick(activity);
        return activity;
    }

    /** Taps the upload item, which opens the feed, and waits for the server's record of the guest's event. */
    private String upload(Activity activity, String record) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.upload);
        assertEquals(LiveFeedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        EventServer.until(() -> server.read(record).contains("\"7\""));
        return server.read(record);
    }

    @Test
    public void storyCroppedToThreeByFourIsPostedWithItsHeading() throws Exception {
        UploadActivity activity = withPhoto(UploadActivity.class);
        BitmapDrawable selfie = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.selfie)).getDrawable();
        // Only the pixel count is compared, 1200 × 1600 = 1,920,000, so the 3:4 crop passes in
        // either orientation.
        assertEquals(1200 * 1600, selfie.getBitmap().getWidth() * selfie.getBitmap().getHeight());
        // The heading is still empty here, so this first tap must be refused with the toast rather
        // than upload.
        shadowOf(activity).clickMenuItem(R.id.upload);
        assertEquals("Select Image and Fill all the fields!!", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.heading)).setText("Party");
        JSONObject post = new JSONObject(upload(activity, "posts.json")).getJSONArray("posts").getJSONObject(0);
        assertEquals("Party||Guest|7", post.getString("photoHead") + "|" + post.getString("photoDesp") + "|"
                + post.getString("photoName") + "|" + post.getString("userID"));
        // The stored file keeps the 1200-pixel width shown in the ImageView, so the upload is the
        // cropped picture at full size.
        assertEquals(1200, ImageIO.read(new File(server.storage, post.getString("photoURL"))).getWidth());
        // The cast toast comes after the upload completes, so the test waits for it rather than
        // reading it at once.
        EventServer.until(() -> "Casted to TV!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sheetWithTheBannerIsUploadedAndOrdered() throws Exception {
        JSONObject order = new JSONArray(upload(withPhoto(PrintActivity.class), "print.json")).getJSONObject(0);
        assertEquals("Guest|7", order.getString("name") + "|" + order.getString("uid"));
        BufferedImage sheet = ImageIO.read(new File(server.storage, order.getString("url")));
        // 3000 × 4500 is a 2:3 sheet, larger than the picked photo.
        assertEquals("3000x4500", sheet.getWidth() + "x" + sheet.getHeight());
        // The server's banner is dark blue, below the photo on the white sheet.
        Color banner = new Color(sheet.getRGB(1500, 4000)), margin = new Color(sheet.getRGB(50, 50));
        // (1500, 4000) is on the centre column near the bottom edge, where the banner must be;
        // (50, 50) is in the top-left margin, which must stay near white.
        assertTrue(banner.getBlue() > 100 && banner.getRed() < 60 && margin.getRed() > 240);
        EventServer.until(() -> "Contact Booth for Printouts!!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void squarePictureIsUploadedAndSetAsDp() throws Exception {
        JSONObject dp = new JSONArray(upload(withPhoto(SetDpActivity.class), "dp.json")).getJSONObject(0);
        assertEquals("Guest|7", dp.getString("name") + "|" + dp.getString("uid"));
        BufferedImage picture = ImageIO.read(new File(server.storage, dp.getString("url")));
        // 800 × 800 shows the DP was cropped to a square and stored at that size.
        assertEquals("800x800", picture.getWidth() + "x" + picture.getHeight());
        EventServer.until(() -> "DP Updated!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void uploadWithoutImageGivesTheToast() {
        // No photo is picked on any of these screens, so each upload tap must stop at its toast.
        UploadActivity story = Robolectric.setupActivity(UploadActivity.class);
        ((EditText) story.findViewById(R.id.heading)).setText("Party");
        shadowOf(story).clickMenuItem(R.id.upload);
        assertEquals("Select Image and Fill all the fields!!", ShadowToast.getTextOfLatestToast());
        shadowOf(Robolectric.setupActivity(PrintActivity.class)).clickMenuItem(R.id.upload);
        assertEquals("Select the Image!", ShadowToast.getTextOfLatestToast());
        // Print and Set DP show the same text, so clearing the toasts makes the next assertion
        // prove that Set DP showed its own toast.
        ShadowToast.reset();
        shadowOf(Robolectric.setupActivity(SetDpActivity.class)).clickMenuItem(R.id.upload);
        assertEquals("Select the Image!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingPermissionOnlyAsksAndUploadsNothing() throws Exception {
        // The screen is created without granted permissions, unlike withPhoto.
        UploadActivity activity = Robolectric.setupActivity(UploadActivity.class);
        Device.pick(activity);
        ((EditText) activity.findViewById(R.id.heading)).setText("Party");
        shadowOf(activity).clickMenuItem(R.id.upload);
        // Tapping upload only raises a request for two permissions; the screen stays open and
        // posts.json keeps its empty list.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        assertFalse(activity.isFinishing());
        assertEquals("{\"posts\":[]}", server.read("posts.json"));
    }

    @Test
    public void androidBeforeRuntimePermissionsOpensTheCameraAndUploads() throws Exception {
        UploadActivity story = Robolectric.setupActivity(UploadActivity.class);
        PrintActivity print = Robolectric.setupActivity(PrintActivity.class);
        Device.pick(story);
        Device.pick(print);
        ((EditText) story.findViewById(R.id.heading)).setText("Party");
        // 22 is an API level before runtime permissions, so both screens should reach the camera
        // and upload without any grant.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        // Below target 30 Android hands the camera's file:// output to the media store, which Robolectric lacks.
        RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 30;
        try {
            // openCamera is called directly with a null View; each screen must start an
            // image-capture intent for a result.
            story.openCamera(null);
            print.openCamera(null);
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(story).getNextStartedActivityForResult().intent.getAction());
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(print).getNextStartedActivityForResult().intent.getAction());
            upload(story, "posts.json");
            upload(print, "print.json");
        } finally {
            // The finally block resets SDK_INT even when an assertion above fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void failedSaveOrUploadTellsTheGuest() throws Exception {
        // server.after() runs before the first upload; the loop below then expects all three
        // screens to report Upload Failed! even with the folder removed.
        server.after();
        UploadActivity story = withPhoto(UploadActivity.class);
        ((EditText) story.findViewById(R.id.heading)).setText("Party");
        // A file where the app's folder goes, as when storage is unavailable: the story stays on its screen.
        File folder = new File(Environment.getExternalStorageDirectory(), "Macha Machi");
        // createNewFile returns true only when nothing was there, so the blocking file is known to
        // be new.
        assertTrue(folder.createNewFile());
        shadowOf(story).clickMenuItem(R.id.upload);
        // The failed save reports at once, without waiting, and the story stays on its screen.
        assertEquals("Upload Failed!", ShadowToast.getTextOfLatestToast());
        assertFalse(story.isFinishing());
        // Removing the file again means the failures in the loop cannot come from the folder.
        assertTrue(folder.delete());
        for (Activity activity : new Activity[] {story, withPhoto(PrintActivity.class), withPhoto(SetDpActivity.class)}) {
            // Clearing toasts first stops until from matching the Upload Failed! left by the save
            // failure or by the previous screen.
            ShadowToast.reset();
            shadowOf(activity).clickMenuItem(R.id.upload);
            EventServer.until(() -> "Upload Failed!".equals(ShadowToast.getTextOfLatestToast()));
        }
    }
}
