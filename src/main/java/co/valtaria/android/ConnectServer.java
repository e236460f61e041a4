/*
 * Gates entry to the app on the Wi-Fi network the device is joined to. onCreate runs serverCheck
 * once at start, and again on each tap of the refresh icon, which also spins it. When the SSID
 * matches one of three names, serverCheck opens the live feed if the "skipDP" preference flag is
 * set. Otherwise it opens SkipActivity and sets that flag, so the skip screen shows only on the
 * first successful check, and either way this screen closes. When no name matches, it only shows a
 * toast.
 */
package co.valtaria.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.Objects;

public class ConnectServer extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_server);
        serverCheck();
        final ImageView connect = findViewById(R.id.connect_refresh);
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation animation = AnimationUtils.loadAnimation(ConnectServer.this, R.anim.rotate);
                connect.startAnimation(animation);
                serverCheck();
            }
        });
    }

    private void serverCheck(){
        if (isConnectedToServer(this)) {
            SharedPreferences sp = getSharedPreferences("skipDP", MODE_PRIVATE);
            if (sp.getBoolean("activity_executed", false)) {
                Intent intent = new Intent(ConnectServer.this, LiveFeedActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(ConnectServer.this, SkipActivity.class);
                startActivity(intent);
                finish();
                // The flag is written after the skip screen is started, so every later check on a
                // matching network goes straight to the feed.
                SharedPreferences.Editor ed = sp.edit();
                ed.putBoolean("activity_executed", true);
                ed.apply();
            }
        }
        else {
            Toast.makeText(getApplicationContext(), "Turn On GPS and Connect to the Macha Machi WiFI Network and Try Again ", Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isConnectedToServer(Context context) {
        WifiInfo connection = Objects.requireNonNull((WifiManager) context.getApplicationContext()
                .getSystemService(WIFI_SERVICE)).getConnectionInfo();
        if (connection != null) {
            String connectedWifiId = connection.getSSID();
            // getSSID returns the network name wrapped in double quotes, so each name is compared
            // with its quotes included.
            return "\"MachaMachi\"".equals(connectedWifiId) || "\"MachaMachi_One\"".equals(connectedWifiId) || "\"MachaMachi_Two\"".equals(connectedWifiId);
        }
        return false;
    }

}
