/*
 * Launch screen that routes the user: when the profileDetails preferences hold both the name and
 * id keys it opens ConnectServer, otherwise SocialLoginActivity, and in both cases it finishes
 * itself.
 */
package co.valtaria.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

public class WelcomeActivity extends AppCompatActivity {

    /**
     * Preference keys that UploadActivity also reads when it builds the socket event.
     */
    public static final String Name = "nameKey", id = "idKey";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // A zero delay still defers routing until after onCreate returns, so the welcome layout is
        // set first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                SharedPreferences sp = getSharedPreferences("profileDetails", MODE_PRIVATE);
                if(sp.contains(Name) && sp.contains(id)){
                    Intent homeIntent = new Intent(WelcomeActivity.this, ConnectServer.class);
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(homeIntent);
                    finish();
                }else{
                    Intent homeIntent = new Intent(WelcomeActivity.this, SocialLoginActivity.class);
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(homeIntent);
                    finish();
                }
            }
        }, 0);
    }

}
