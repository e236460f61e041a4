package co.valtaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;

import java.io.File;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LiveFeedActivityTest {

    @Rule
    public EventServer server = new EventServer();
    private SharedPreferences profile;

    @Before
    public void signInWithMusic() {
        profile = RuntimeEnvironment.getApplication().getSharedPreferences("profileDetails", Context.MODE_PRIVATE);
        profile.edit().putString("idKey", "7").putString("nameKey", "Guest").putString("emailKey", "g@x")
                .putString("dpKey", "http://dp").commit();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://co.valtaria.android/" + R.raw.bgm),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private static String post(String head, String url) {
        return "{\"photoHead\":\"" + head + "\",\"photoDesp\":\"About " + head + "\",\"photoName\":\"Ann\","
                + "\"userID\":\"9\",\"photoURL\":\"" + url + "\"}";
    }

    private LiveFeedActivity openFeed() throws InterruptedException {
        final LiveFeedActivity feed = Robolectric.setupActivity(LiveFeedActivity.class);
        EventServer.until(() -> ((ViewPager) feed.findViewById(R.id.pager)).getAdapter() != null);
        // A feed that has not registered yet would register into a later test's storage.
        EventServer.until(() -> !server.read("register.json").isEmpty());
        return feed;
    }

    /** The page of a position that the pager has laid out: the current one and its neighbours. */
    private static View page(LiveFeedActivity feed, int position) {
        return ((ViewPager) feed.findViewById(R.id.pager)).getChildAt(position);
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void feedShowsLastPostFirstWithItsPhotoAndRegistersOnce() throws Exception {
        ImageIO.write(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "jpg", new File(server.storage, "b.jpg"));
        server.write("posts.json", "{\"posts\":[" + post("First", "a.jpg") + "," + post("Second", "b.jpg") + "]}");
        server.write("likes.json", "{\"b.jpg\":[\"1\",\"2\"]}");
        LiveFeedActivity feed = openFeed();
        assertEquals(2, ((ViewPager) feed.findViewById(R.id.pager)).getAdapter().getCount());
        View page = page(feed, 0);
        assertEquals("Second|About Second|Ann|2 Likes", text(page, R.id.title) + "|" + text(page, R.id.desp) + "|"
                + text(page, R.id.name) + "|" + text(page, R.id.like));
        final ImageView photo = page.findViewById(R.id.photo);
        // Ion fetches the photo once the screen draws it.
        EventServer.until(() -> {
            photo.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
            return photo.getDrawable().getIntrinsicWidth() > 0;
        });
        openFeed();
        Thread.sleep(500);
        assertEquals("[{\"name\":\"Guest\",\"id\":\"7\",\"email\":\"g@x\",\"url\":\"http://dp\"}]", server.read("register.json"));
    }

    @Test
    public void storyDataSkipsIncompletePostsAndFlagsThisUsersLikes() throws Exception {
        server.write("posts.json", "{\"posts\":[" + post("Liked", "a.jpg") + ",{\"photoHead\":\"Broken\"},"
                + post("Fresh", "c.jpg") + "]}");
        server.write("likes.json", "{\"a.jpg\":[\"7\",\"9\"]}");
        LiveFeedActivity feed = openFeed();
        assertEquals(2, ((ViewPager) feed.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals("Fresh 0 Likes", text(page(feed, 0), R.id.title) + " " + text(page(feed, 0), R.id.like));
        assertFalse(page(feed, 0).findViewById(R.id.like).isSelected());
        assertEquals("Liked 2 Likes", text(page(feed, 1), R.id.title) + " " + text(page(feed, 1), R.id.like));
        assertTrue(page(feed, 1).findViewById(R.id.like).isSelected());
    }

    @Test
    public void likeTapSendsOneLikeAndCountsUp() throws Exception {
        server.write("posts.json", "{\"posts\":[" + post("Only", "a.jpg") + "]}");
        Button like = page(openFeed(), 0).findViewById(R.id.like);
        like.performClick();
        assertEquals("1 Likes", like.getText().toString());
        assertTrue(like.isSelected());
        EventServer.until(() -> server.read("likes.json").equals("{\"a.jpg\":[\"7\"]}"));
        like.performClick();
        assertEquals("1 Likes", like.getText().toString());
    }

    @Test
    public void musicPlaysAgainWhenTheGuestComesBack() throws Exception {
        ActivityController<LiveFeedActivity> feed = Robolectric.buildActivity(LiveFeedActivity.class).setup();
        EventServer.until(() -> ((ViewPager) feed.get().findViewById(R.id.pager)).getAdapter() != null);
        EventServer.until(() -> !server.read("register.json").isEmpty());
        MediaPlayer music = ReflectionHelpers.getField(feed.get(), "mp");
        // As on a phone, a player used in the wrong state goes into its error state.
        shadowOf(music).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        feed.pause().stop().restart().start().resume();
        assertTrue(music.isPlaying());
    }

    @Test
    public void isEmptyStringTakesNullBlankAndTheTextNull() {
        for (String empty : new String[] {null, "", "  ", " null "}) {
            assertTrue(LiveFeedActivity.isEmptyString(empty));
        }
        assertFalse(LiveFeedActivity.isEmptyString("Guest"));
    }

    @Test
    public void stoppedServerShowsTheToast() throws Exception {
        server.after();
        // Without a profile the feed opens no socket, which would go on reconnecting into later tests.
        profile.edit().clear().commit();
        Robolectric.setupActivity(LiveFeedActivity.class);
        EventServer.until(() -> "Server Error ".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void logoutClearsTheProfileAndTheStartThenOpensSignIn() throws Exception {
        LiveFeedActivity feed = openFeed();
        feed.findViewById(R.id.logout).performClick();
        assertTrue(profile.getAll().isEmpty());
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(feed).getNextStartedActivity().getComponent().getClassName());
        assertTrue(feed.isFinishing());
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        EventServer.until(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        assertEquals(SocialLoginActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }
}
