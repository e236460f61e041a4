package co.valtaria.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Plays the phone for the photo screens: a signed-in guest and the gallery's pick. The cropper
 * replacement then runs for real.
 */
final class Device {

    static void signIn() {
        RuntimeEnvironment.getApplication().getSharedPreferences("profileDetails", Context.MODE_PRIVATE).edit()
                .putString(WelcomeActivity.Name, "Guest").putString(WelcomeActivity.id, "7").commit();
    }

    /** Taps the screen's gallery button and answers with a 600x1000 photo. */
    static void pick(Activity activity) throws IOException {
        activity.findViewById(R.id.gallery).performClick();
        IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        File photo = File.createTempFile("gallery", ".jpg");
        ImageIO.write(new BufferedImage(600, 1000, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).create().get();
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }
}
