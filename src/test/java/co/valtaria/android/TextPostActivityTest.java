/*
 * Posts a text heading and description from the text screen and checks the toast, the next screen
 * and the record the event server stores. The profile is written before the screen is created, so
 * the post carries name Guest and uid 7. A second test leaves one field empty and expects only a
 * toast.
 */
package co.valtaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;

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
public class TextPostActivityTest {

    @Rule
    public EventServer server = new EventServer();
    private TextPostActivity activity;

    @Before
    public void signIn() {
        // commit() writes the profile at once, before setupActivity creates the screen, under
        // WelcomeActivity's key constants Name and id.
        RuntimeEnvironment.getApplication().getSharedPreferences("profileDetails", Context.MODE_PRIVATE).edit()
                .putString(WelcomeActivity.Name, "Guest").putString(WelcomeActivity.id, "7").commit();
        activity = Robolectric.setupActivity(TextPostActivity.class);
    }

    @Test
    public void uploadCastsTheTextAndOpensTheFeed() throws Exception {
        ((EditText) activity.findViewById(R.id.heading)).setText("Hello");
        ((EditText) activity.findViewById(R.id.desp)).setText("Nice party");
        shadowOf(activity).clickMenuItem(R.id.upload);
        // The cast toast and the feed start are both checked straight after the tap, while the
        // server record is awaited.
        assertEquals("Casted to TV!", ShadowToast.getTextOfLatestToast());
        assertEquals(LiveFeedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        EventServer.until(() -> !server.read("text.json").isEmpty());
        JSONObject text = new JSONArray(server.read("text.json")).getJSONObject(0);
        // The whole object is compared as text, so both the key order and the lack of extra fields
        // are checked.
        assertEquals("{\"name\":\"Guest\",\"uid\":\"7\",\"title\":\"Hello\",\"desp\":\"Nice party\"}", text.toString());
    }

    @Test
    public void anEmptyFieldOnlyShowsTheToast() {
        ((EditText) activity.findViewById(R.id.heading)).setText("Hello");
        shadowOf(activity).clickMenuItem(R.id.upload);
        assertEquals("Fill all the fields!!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
    }
}
