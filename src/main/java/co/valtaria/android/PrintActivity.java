/*
 * Lets the user build a printable sheet from one photo and send it to the server. openCamera or
 * openGallery supplies an image, and onActivityResult passes it to the crop screen at a fixed
 * 2700:3200 ratio. The cropped result is scaled to 2700×3200, shown in the preview, and marks
 * setImage. The upload menu item then paints a 3000×4500 white sheet with the photo and a banner
 * fetched from the server. uploadData saves the sheet as a JPEG and posts it with Ion, and on
 * success a Socket.IO "print" event names the file. Storage and camera permissions are requested
 * together under request code 101.
 */
package co.valtaria.android;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.theartofdev.edmodo.cropper.CropImage;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PrintActivity extends AppCompatActivity {

    /**
     * type is always "print"; it is both the file name prefix and the Socket.IO event name.
     */
    private String type, printName;
    private SharedPreferences sp;
    private Uri imageUri;
    private File cameraFile;
    private ImageView mSelfie;
    /**
     * Becomes true only after a crop succeeds; until then the menu only asks the user to select an
     * image.
     */
    private Boolean setImage = false;
    private static final int CAMERA_REQUEST = 1888, GALLERY_REQUEST = 1889;
    private ProgressBar pd;
    private Socket socket;
    private ProgressDialog upDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print);
        mSelfie = findViewById(R.id.selfie);
        sp = getSharedPreferences("profileDetails", MODE_PRIVATE);
        type = "print";
        // The name is fixed for the life of this screen, so a second upload overwrites the first
        // file and reports the same name, of the form print-<random UUID>.jpg.
        printName = type + "-" + UUID.randomUUID().toString() + ".jpg";
        pd = findViewById(R.id.uploading);
        upDialog = new ProgressDialog(this);
        upDialog.setMessage("Uploading...");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 101:
                // Results are checked by position in the order requestForSpecificPermission asks
                // for them, storage then camera. A denial only shows a toast, and the user must
                // retry the action.
                if (grantResults.length < 2 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), "Allow Permissions to Send Photo", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Both permissions must be granted; if either is missing, both callers make a new request.
     */
    private boolean checkIfAlreadyhavePermission() {
        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        return storagePermission == PackageManager.PERMISSION_GRANTED && cameraPermission == PackageManager.PERMISSION_GRANTED;
    }

    private void requestForSpecificPermission() {
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA }, 101);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_live_feed, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(setImage){

            int id = item.getItemId();

            // When permissions are missing on Android 6.0 and later, this tap only requests them
            // and falls through to super; the user has to tap upload again after granting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkIfAlreadyhavePermission()) {
                requestForSpecificPermission();
            }
            else {
                if (id == R.id.upload) {
                    // The preview holds the 2700×3200 scaled crop. Drawn at (160, 160), it spans x
                    // 160–2860 and y 160–3360, leaving margins of 160 px on the left and 140 px on
                    // the right of the 3000 px sheet, and a 90 px gap above the banner at y 3450.
                    Bitmap photo = ((BitmapDrawable)mSelfie.getDrawable()).getBitmap();
                    Bitmap sheet = Bitmap.createBitmap(3000, 4500, Bitmap.Config.ARGB_8888);
                    sheet.eraseColor(Color.WHITE);
                    Canvas canvas = new Canvas(sheet);
                    Paint paint = new Paint();
                    paint.setColor(Color.WHITE);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawPaint(paint);
                    // The banner is fetched synchronously on the UI thread. getBitmapFromURL
                    // returns null if the fetch throws an IOException, and the sheet then has no
                    // banner.
                    Bitmap banner = getBitmapFromURL(getString(R.string.ip_address)+"/template/banner-print.png");
                    canvas.drawBitmap(photo, 160, 160, null);
                    if (banner != null)
                        canvas.drawBitmap(banner, 0, 3450, null);
                    // uploadData only starts the upload, or returns false when the sheet can't be
                    // written, and this screen stays. The feed opens right away, and the server is
                    // notified later from the upload callback.
                    if (!uploadData(sheet)) {
                        upDialog.dismiss();
                        return true;
                    }
                    Intent intent = new Intent(this, LiveFeedActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    upDialog.dismiss();
                    return true;
                }
            }

        }
        else{
            Toast.makeText(getApplicationContext(), "Select the Image!", Toast.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Before fetching, it replaces the calling thread's StrictMode policy with one that permits
     * everything, which lets the network call run on the UI thread; the new policy stays in effect
     * for that thread afterwards. Any IOException, from a malformed URL to a failed connection,
     * yields null.
     */
    public static Bitmap getBitmapFromURL(String src){
        try {
            InputStream input = null;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                URL url = new URL(src);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                input = connection.getInputStream();
            }
            return BitmapFactory.decodeStream(input);

        }
        catch (IOException e) {return null;}
    }

    public void openCamera(View view){

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String path = Environment.getExternalStorageDirectory().toString();
        File dir = new File(path + "/Macha Machi");
        dir.mkdirs();
        String fileName = "/Macha Machi/ValtaRia-Story-" + (System.currentTimeMillis() / 1000) + ".jpg";
        cameraFile = new File(Environment.getExternalStorageDirectory(), fileName);
        imageUri = Uri.fromFile(cameraFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // The file and intent are prepared first, but if permissions are missing only the request
        // is made and the camera does not open on this tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkIfAlreadyhavePermission()) {
            requestForSpecificPermission();
        }
        else
            startActivityForResult(intent, CAMERA_REQUEST);

    }

    /**
     * Unlike openCamera, this does not check permissions; the picked image comes back as the data
     * Uri of the result intent.
     */
    public void openGallery(View view){

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        Intent it = new Intent(Intent.ACTION_GET_CONTENT);
        it.setType("image/*");
        startActivityForResult(it, GALLERY_REQUEST);

    }

    /**
     * Saves the sheet as a quality-100 JPEG in "Macha Machi" on external storage, replacing any
     * file of the same name. It asks the media scanner to index the file, then uploads it as the
     * multipart field "image". Returns false, with a toast, when the file can't be written.
     */
    private boolean uploadData(Bitmap sheet) {

        // The dialog is shown here and dismissed by the caller as soon as this returns, so it
        // covers the file write, not the network upload; the progress bar pd tracks the upload.
        upDialog.show();
        String path = Environment.getExternalStorageDirectory().toString();
        Context context = getApplicationContext();
        FileOutputStream out = null;
        File captureDir = new File(path+"/Macha Machi");
        captureDir.mkdirs();
        File captureFile = new File(captureDir, printName);
        if (captureFile.exists())
            captureFile.delete();
        try {
            out = new FileOutputStream(captureFile);
            sheet.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            Intent intent=new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(captureFile));
            context.sendBroadcast(intent);
            // Held final so the callback can build the socket from the same server address the
            // upload used.
            final String ipAddress = getString(R.string.ip_address);
            Ion.with(context)
                    .load(ipAddress+"/upload")
                    .uploadProgressBar(pd)
                    .setLogging("ION_VERBOSE_LOGGING", Log.VERBOSE)
                    .setMultipartParameter("name", "source")
                    .setMultipartFile("image", "image/jpeg", captureFile)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // A failed upload only shows a toast; the server is not notified.
                            if (e != null) {
                                Toast.makeText(getApplicationContext(), "Upload Failed!", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            try {
                                // A new socket is created for each completed upload and stored in
                                // the field. It emits one event on connect and then disconnects,
                                // the same way registration does in the feed.
                                socket = IO.socket(ipAddress);
                                socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {

                                    @Override
                                    public void call(Object... args) {
                                        JSONObject params = new JSONObject();
                                        try {
                                            params.put("name", sp.getString("nameKey", ""));
                                            params.put("uid", sp.getString("idKey", ""));
                                            // The event carries only printName, the name the sheet
                                            // was saved under, not a full URL.
                                            params.put("url", printName);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        socket.emit(type, params);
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
                                socket.connect();
                            } catch (URISyntaxException u) {
                                u.printStackTrace();
                            }

                            // This toast follows every successful upload, even when the socket
                            // could not be created.
                            Toast.makeText(getApplicationContext(), "Contact Booth for Printouts!!", Toast.LENGTH_SHORT).show();
                        }
                    });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Upload Failed!", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Scales to exactly 2700×3200 whatever the input size. Since the crop ratio is fixed at
     * 2700:3200, only the resolution changes; for example, a 1350×1600 crop is doubled.
     */
    public Bitmap scaleCropped(Bitmap b){
        return Bitmap.createScaledBitmap(b, 2700, 3200, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The captured file is scanned so it appears in the gallery, then cropped from imageUri,
        // which openCamera pointed at that file.
        if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
            Context context = getApplicationContext();
            Intent intent=new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(cameraFile));
            context.sendBroadcast(intent);
            CropImage.activity(imageUri)
                    .setAspectRatio(2700, 3200)
                    .setFixAspectRatio(true)
                    .start(this);
        }
        if(requestCode == GALLERY_REQUEST && resultCode == RESULT_OK){
            CropImage.activity(data.getData())
                    .setAspectRatio(2700, 3200)
                    .setFixAspectRatio(true)
                    .start(this);
        }
        // bitmap is set only for a crop result; camera and gallery results pass through with it
        // null, so the preview changes only after cropping.
        Bitmap bitmap = null;
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(getApplicationContext(), "Error !", Toast.LENGTH_SHORT).show();
            }
        }
        // A failed decode or a cancelled crop leaves the preview and setImage unchanged.
        if(bitmap != null){
            setImage = true;
            mSelfie.setImageBitmap(scaleCropped(bitmap));
        }
    }

}
