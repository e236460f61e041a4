package co.valtaria.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Casts a heading and a description to the TV as a "text" event.
 */
public class TextPostActivity extends AppCompatActivity {

    private EditText mhead, mdesp;
    private SharedPreferences sp;
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_post);
        mhead = findViewById(R.id.heading);
        mdesp = findViewById(R.id.desp);
        sp = getSharedPreferences("profileDetails", MODE_PRIVATE);
        type = "text";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_live_feed, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String title = mhead.getText().toString(), desp = mdesp.getText().toString();
        if (title.isEmpty() || desp.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Fill all the fields!!", Toast.LENGTH_SHORT).show();
        } else if (item.getItemId() == R.id.upload) {
            sendText(title, desp);
            Toast.makeText(getApplicationContext(), "Casted to TV!", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, LiveFeedActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void sendText(String title, String desp) {
        JSONObject params = new JSONObject();
        try {
            params.put("name", sp.getString(WelcomeActivity.Name, ""));
            params.put("uid", sp.getString(WelcomeActivity.id, ""));
            params.put("title", title);
            params.put("desp", desp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ServerEvent.send(this, type, params);
    }
}
