/*
 * Shows the shared photo feed as swipeable pages with background music. onCreate reads the saved
 * profile. If all four fields are present and the user has not been registered before, it opens a
 * Socket.IO connection that sends a "register" event and then disconnects; an incomplete profile
 * logs the user out of Facebook instead. It then fetches posts.json and, only after that succeeds,
 * likes.json, and storyData turns the two into parallel lists for StoryAdapter. A pull-to-refresh
 * relaunches the activity, the lifecycle methods start and pause the music, and the open* and
 * logout handlers move to other screens.
 */
package co.valtaria.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveFeedActivity extends AppCompatActivity {

    private String UID, userName, userEmail, userDP, likeURL;
    private SwipeRefreshLayout mySwipeRefreshLayout;
    /**
     * The seven lists are parallel: index i in each one describes the same post, so they must
     * always be appended together.
     */
    private ArrayList<String> titleList = new ArrayList<>(), fbUIDList = new ArrayList<>();
    private ArrayList<Boolean> flagList = new ArrayList<>();
    private ArrayList<String> likeList = new ArrayList<>(), despList = new ArrayList<>();
    private ArrayList<String> nameList = new ArrayList<>(), imageList = new ArrayList<>();
    private MediaPlayer mp;
    private Socket socket;
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_feed);
        mp = MediaPlayer.create(this, R.raw.bgm);
        sp = getSharedPreferences("profileDetails", MODE_PRIVATE);
        // Missing keys read as empty strings, which isEmptyString treats as absent.
        UID = sp.getString("idKey", "");
        userName = sp.getString("nameKey", "");
        userEmail = sp.getString("emailKey", "");
        userDP = sp.getString("dpKey", "");
        String registered = sp.getString("regKey", "");
        String serverURL = getString(R.string.ip_address);
        if(!isEmptyString(UID) && !isEmptyString(userName) && !isEmptyString(userEmail) && !isEmptyString(userDP)){
            if(registered.isEmpty()) { // Register the user with the server only once
                try {
                    socket = IO.socket(serverURL);
                    socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {

                        @Override
                        public void call(Object... args) {
                            JSONObject params = new JSONObject();
                            try {
                                params.put("name", userName);
                                params.put("id", UID);
                                params.put("email", userEmail);
                                params.put("url", userDP);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The event is sent from the connect callback, so it goes out only
                            // once the socket is up, and the socket is closed right after. The
                            // listeners for "event" and for disconnect do nothing.
                            socket.emit("register", params);
                            socket.disconnect();
                        }

                    }).on("event", new Emitter.Listener() {

                        @Override
                        public void call(Object... args) {
                        }

                    }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                        }
                    });
                    // The "Registered" mark is stored before connect is called, so a later launch
                    // skips this block whatever the outcome of the connection.
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putString("regKey", "Registered");
                    ed.apply();
                    socket.connect();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            // A blank or "null" value in any of the four profile fields ends the Facebook session;
            // the feed below still loads.
            LoginManager.getInstance().logOut();
        }
        mySwipeRefreshLayout = findViewById(R.id.swiperefresh);
        mySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Refresh stops the music and relaunches this activity with its own
                        // intent, with transitions turned off so the swap doesn't animate. The new
                        // instance refetches everything and creates a new player.
                        mp.stop();
                        finish();
                        overridePendingTransition( 0, 0);
                        startActivity(getIntent());
                        overridePendingTransition( 0, 0);
                    }
                }
        );
        final String postsURL = serverURL+"/storage/posts.json";
        likeURL = serverURL+"/storage/likes.json";
        // The two requests are chained: likes are requested from inside the posts callback, so
        // storyData runs only when both succeed. If either request fails, getString only toasts
        // and the pager is never filled.
        getString(new VolleyCallback() {
            @Override
            public void onSuccess(final String storyJSON) {
                getString(new VolleyCallback() {
                    @Override
                    public void onSuccess(final String likeJSON) {
                        storyData(storyJSON, likeJSON);
                    }
                }, likeURL);
            }
        }, postsURL);


    }

    @Override
    public void onResume(){
        super.onResume();
        mp.start();
    }

    @Override
    public void onPause(){
        super.onPause();
        mp.pause();
    }

    @Override
    public void onStop(){
        super.onStop();
        mp.pause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        mp.stop();
    }

    /**
     * Trims before checking, so null, "", "   " and " null " all count as empty, while "nul" does
     * not.
     */
    public static boolean isEmptyString(String text) {
        return(text == null || text.trim().equals("null") || text.trim().length() <= 0 );
    }

    public interface VolleyCallback{
        void onSuccess(String result);
    }

    /**
     * Each call builds a new Volley request queue for one GET. The callback is invoked only on
     * success, with the response body; on error the caller is never called back.
     */
    public void getString(final VolleyCallback callback, String url){
        StringRequest stringRequest = new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        callback.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getApplicationContext(), "Server Error ", Toast.LENGTH_SHORT).show();
                    }
                });
        Volley.newRequestQueue(this).add(stringRequest);
    }

    /**
     * Parses both bodies, fills the lists, then binds the pager. A post with a missing field
     * throws inside the inner try and is skipped before any list is touched, which keeps the lists
     * aligned. A bad posts body skips the loop but still binds a pager over whatever the lists
     * hold.
     */
    private void storyData(String storyJSON, String likeJSON){
        try {
            JSONObject jsonObject = new JSONObject(storyJSON);
            JSONArray jsonArray = jsonObject.getJSONArray("posts");
            // The loop walks the posts array from the end toward index 0, so the pager shows later
            // entries first.
            for(int i=jsonArray.length(); i>=0; i--) {
                try {
                    JSONObject j = jsonArray.getJSONObject(i);
                    JSONObject o = new JSONObject(likeJSON);
                    String photoHead = j.getString("photoHead");
                    String photoDesp = j.getString("photoDesp");
                    String photoName = j.getString("photoName");
                    String fbUID = j.getString("userID");
                    String photoURL = j.getString("photoURL");

                    //Likes
                    String likeCount;
                    Boolean flag;
                    // The likes object is keyed by photo URL, and each value is an array whose
                    // length is the like count; for example, a URL mapped to an array of two IDs
                    // gives likeCount "2".
                    if(o.has(photoURL)) {
                        JSONArray jsonL = o.getJSONArray(photoURL);
                        likeCount = String.valueOf(jsonL.length());
                        // flag is false when the user's ID is one of the strings in that like
                        // array, and true otherwise. A URL with no entry shows 0 likes with flag
                        // true.
                        flag = !jsonL.toString().contains("\"" + UID + "\"");
                    }
                    else {
                        likeCount = "0";
                        flag = true;
                    }
                    titleList.add(photoHead);
                    flagList.add(flag);
                    likeList.add(likeCount);
                    despList.add(photoDesp);
                    nameList.add(photoName);
                    fbUIDList.add(fbUID);
                    imageList.add(photoURL);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ViewPager viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(new StoryAdapter(this, titleList, likeList, despList, nameList,
                imageList, flagList, fbUIDList));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {}

            @Override
            public void onPageScrollStateChanged(int state) {
                // Pull-to-refresh is off while the pager is dragging or settling and back on only
                // when it is idle, so a horizontal swipe with some vertical motion does not
                // trigger a relaunch.
                enableDisableSwipeRefresh(state == ViewPager.SCROLL_STATE_IDLE);
            }
        });
        // Music starts here as well as in onResume, once the feed is bound.
        mp.start();
    }

    private void enableDisableSwipeRefresh(boolean enable) {
        if (mySwipeRefreshLayout != null) {
            mySwipeRefreshLayout.setEnabled(enable);
        }
    }

    /**
     * Each open* handler takes a View, the form Android uses for onClick attributes. Each starts
     * its screen with FLAG_ACTIVITY_CLEAR_TOP and leaves this activity running.
     */
    public void openUpload(View view) {
        Intent intent = new Intent(this, UploadActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void openTextCast(View view) {
        Intent intent = new Intent(this, TextPostActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void openPrint(View view){
        Intent intent = new Intent(this, PrintActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void openDP(View view){
        Intent intent = new Intent(this, SetDpActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Clearing "profileDetails" also removes "regKey", so the next login registers the user with
     * the server again. The Facebook token is dropped, and the user returns to the welcome screen
     * with this activity finished.
     */
    public void logoutApp(View view) {
        sp.edit().clear().apply();
        mp.stop();
        AccessToken.setCurrentAccessToken(null);
        if (LoginManager.getInstance() != null)
            LoginManager.getInstance().logOut();
        Intent intent = new Intent(this, WelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

}
