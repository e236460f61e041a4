package co.valtaria.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Shown once, on the first pass through the Wi-Fi gate: the guest sets a DP or skips to the feed.
 */
public class SkipActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skip);
    }

    public void openDP(View view) {
        open(SetDpActivity.class);
    }

    public void skip(View view) {
        open(LiveFeedActivity.class);
    }

    private void open(Class<?> screen) {
        Intent intent = new Intent(this, screen);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
