/*
 * Lets the user take or pick a photo, crop it to a fixed 3:4 frame, give it a heading and publish
 * it as a story. The camera and gallery handlers pass their image to the crop library, and
 * onActivityResult decodes the crop, scales it to 1200x1600, shows it in the preview and clears
 * noImage. The upload menu action checks the heading and noImage, writes the preview bitmap as a
 * JPEG named by storyName and sends it as a multipart request to the server's upload path. On
 * success it opens a socket and emits an event named by type, carrying the profile name and id
 * from the profileDetails preferences.
 */
package co.valtaria.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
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
import android.widget.EditText;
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
import java.net.URISyntaxException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends AppCompatActivity {

    private Uri imageUri;
    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery pick; the
     * crop result comes back under the crop library's own code.
     */
    private final static int CAMERA_REQUEST = 1888, GALLERY_REQUEST = 1889;
    private File cameraFile;
    /**
     * Created anew for each successful upload inside the Ion callback, and used to emit one event.
     */
    private Socket socket;
    private EditText mhead;
    private ImageView mSelfie;
    /**
     * Progress bar that Ion fills while the multipart body is sent.
     */
    private ProgressBar pd;
    /**
     * Profile preferences holding the name and id keys declared in WelcomeActivity.
     */
    private SharedPreferences sp;

    /**
     * Stays true until a cropped bitmap has been decoded and shown; the upload action refuses to
     * run while it is true.
     */
    private Boolean noImage = true;
    private String postHeading;
    /**
     * Used both as the file name prefix and as the socket event name, so with "story" the file is
     * "story-<uuid>.jpg" and the event is "story".
     */
    private String type;
    /**
     * Fixed for the life of this activity, so a second upload from the same screen reuses this
     * file name; the server is also told this name as the url.
     */
    private String storyName;
    private ProgressDialog upDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);

        mhead = findViewById(R.id.heading);
        mSelfie = findViewById(R.id.selfie);
        sp = getSharedPreferences("profileDetails", MODE_PRIVATE);

        // onOptionsItemSelected reads the heading again, so this early value is replaced before it
        // is ever sent.
        postHeading = mhead.getText().toString();
        type = "story";
        storyName = type + "-" + UUID.randomUUID().toString() + ".jpg";
        pd = findViewById(R.id.uploading);
        upDialog = new ProgressDialog(this);
        upDialog.setMessage("Uploading...");
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (permsRequestCode) {

            // 101 matches requestForSpecificPermission; results arrive in the order requested,
            // storage first and camera second.
            case 101:

                // A cancelled request delivers an empty array, and with fewer than two results
                // both flags are false, so the toast is shown.
                boolean writeExtPermission = grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean cameraPermission = grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED;

                // A grant triggers nothing further; the user has to tap the camera or upload
                // action again.
                if (writeExtPermission && cameraPermission) {
                } else {
                    Toast.makeText(getApplicationContext(), "Allow Permissions to Send Photo", Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
                break;
        }
    }


    /**
     * True only when both storage and camera are granted; if either is missing the callers request
     * both again.
     */
    private boolean checkIfAlreadyhavePermission() {
        int storagePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int cameraPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
        return storagePermission == PackageManager.PERMISSION_GRANTED && cameraPermission == PackageManager.PERMISSION_GRANTED;
    }

    private void requestForSpecificPermission() {
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA}, 101);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_live_feed, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The heading is read here because this is the value sent later in the socket event.
        postHeading = mhead.getText().toString();
        // This check runs before the item id is looked at, so any menu item picked with no image
        // or an empty heading only shows the toast.
        if (noImage || postHeading.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Select Image and Fill all the fields!!", Toast.LENGTH_SHORT).show();
        } else {

            int id = item.getItemId();
            // Runtime permissions exist from Marshmallow on; older devices grant them at install,
            // so the check is skipped there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkIfAlreadyhavePermission()) {

                requestForSpecificPermission();

            } else {

                if (id == R.id.upload) {
                    upDialog.show();
                    // The cast holds because the view only gets a bitmap through
                    // setImageBitmap after a crop, which noImage has already confirmed.
                    BitmapDrawable drawable = (BitmapDrawable) mSelfie.getDrawable();
                    Bitmap theImage = drawable.getBitmap();
                    // True once the JPEG is written and the upload is queued; the server's
                    // response arrives later in the Ion callback, after this screen may already
                    // have finished.
                    boolean saved = uploadData(theImage);
                    upDialog.dismiss();
                    // A post that can't be written stays on this screen.
                    if (!saved) return true;
                    Intent i = new Intent(UploadActivity.this, LiveFeedActivity.class);
                    // CLEAR_TOP brings back an existing feed instance by clearing the activities
                    // above it, and finish also removes this screen.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                    return true;
                }

            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void openCamera(View v) {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        String filePath = Environment.getExternalStorageDirectory().toString();
        File fileDir = new File(filePath + "/Macha Machi");
        fileDir.mkdirs();
        // Seconds since epoch, e.g. 1700000000 gives "ValtaRia-Story-1700000000.jpg". Two shots
        // within the same second share one path.
        String imagePath = "/Macha Machi/ValtaRia-Story-" + (System.currentTimeMillis() / 1000) + ".jpg";
        cameraFile = new File(Environment.getExternalStorageDirectory(), imagePath);

        // The camera app writes the full-size photo to this Uri, which is why onActivityResult
        // reads imageUri rather than the returned intent.
        imageUri = Uri.fromFile(cameraFile);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        // The target file is chosen even when permission is missing; in that case the camera is
        // not launched and the user must tap again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkIfAlreadyhavePermission()) {

            requestForSpecificPermission();

        } else {

            startActivityForResult(takePictureIntent, CAMERA_REQUEST);

        }


    }

    public void openGallery(View v) {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        // Any app that provides images can answer this request; its content Uri comes back as the
        // data of the result intent.
        Intent pickPhoto = new Intent(Intent.ACTION_GET_CONTENT);
        pickPhoto.setType("image/*");
        startActivityForResult(pickPhoto, GALLERY_REQUEST);
    }

    /** Returns false, with a toast, when the image file can't be written. */
    private boolean uploadData(Bitmap bitmap) {

        String filePath = Environment.getExternalStorageDirectory().toString();

        final Context context = getApplicationContext();
        File fileDir = new File(filePath + "/Macha Machi");
        fileDir.mkdirs();
        // Same folder as camera shots but named by storyName, so the camera original is not
        // overwritten.
        final File path = new File(fileDir, storyName);
// Delete any previous image in this filename
        if (path.exists()) path.delete();
// Then write the new image
        try {
            FileOutputStream out = new FileOutputStream(path);
            // Quality 100 is the highest JPEG setting, so the 1200x1600 preview is kept at full
            // quality.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();

            out.close();

            // Scanning makes the new JPEG visible in the media store until the callback deletes
            // it.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(path);
            mediaScanIntent.setData(contentUri);
            context.sendBroadcast(mediaScanIntent);

            final String ipAddress = getString(R.string.ip_address);
            // The request carries a text part name=source and the JPEG as the image part;
            // uploadProgressBar drives pd as the bytes go out.
            Ion.with(context).load(ipAddress + "/upload").uploadProgressBar(pd)
                    .setLogging("ION_VERBOSE_LOGGING", Log.VERBOSE)
                    .setMultipartParameter("name", "source").setMultipartFile("image", "image/jpeg", path).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {

                    // A failed upload keeps the local copy and sends no event.
                    if (e != null) {
                        Toast.makeText(getApplicationContext(), "Upload Failed!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        // The socket is opened only in this success path, so the event is never
                        // sent for a failed upload.
                        socket = IO.socket(ipAddress);
                        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                            @Override
                            public void call(Object... args) {
                                // A missing profile name or id is sent as an empty string.
                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("name", sp.getString(WelcomeActivity.Name, ""));
                                    obj.put("uid", sp.getString(WelcomeActivity.id, ""));
                                    obj.put("title", postHeading);
                                    obj.put("desp", "");
                                    obj.put("url", storyName);
                                } catch (JSONException err) {
                                    err.printStackTrace();
                                }
                                // Disconnecting right after the emit means each socket carries
                                // just this one message.
                                socket.emit(type, obj);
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
                        // connect returns at once; the connect listener above runs later, when the
                        // connection is made.
                        socket.connect();
                    } catch (URISyntaxException err) {
                        err.printStackTrace();
                    }

                    // Shown as soon as connect is called, before the connect event fires and even
                    // when creating the socket threw.
                    Toast.makeText(getApplicationContext(), "Casted to TV!", Toast.LENGTH_SHORT).show();

                    // The local copy is removed once the upload has succeeded, and it is scanned
                    // again so the media store drops its entry.
                    path.delete();
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(path);
                    mediaScanIntent.setData(contentUri);
                    context.sendBroadcast(mediaScanIntent);
                }
            });
            // Reached once the file write succeeds, whatever the later network outcome.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Upload Failed!", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    public Bitmap scaleCropped(Bitmap b) {
        // 1200x1600 is 3:4, the same ratio the cropper enforces, so the image is resized without
        // distortion; smaller crops are scaled up, and true turns on bilinear filtering.
        return Bitmap.createScaledBitmap(b, 1200, 1600, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {

            final Context context = getApplicationContext();
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            // The camera file is scanned so the photo shows in the gallery before cropping starts.
            Uri contentUri = Uri.fromFile(cameraFile);
            mediaScanIntent.setData(contentUri);
            context.sendBroadcast(mediaScanIntent);

            // The crop result comes back to this activity under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            CropImage.activity(imageUri)
                    .setAspectRatio(3, 4)
                    .setFixAspectRatio(true)
                    .start(this);

        }
        if (requestCode == GALLERY_REQUEST && resultCode == RESULT_OK) {

            // The gallery's content Uri goes straight to the cropper, with no local copy.
            CropImage.activity(data.getData())
                    .setAspectRatio(3, 4)
                    .setFixAspectRatio(true)
                    .start(this);

        }

        // Stays null unless a crop succeeds and decodes; then noImage and the view are left
        // unchanged.
        Bitmap bitmap = null;

        // The three checks run in turn, but only this branch can set bitmap, so camera and gallery
        // results change nothing until the crop returns.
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
                // A cancelled crop matches neither result code and leaves the preview as it was.
                Toast.makeText(getApplicationContext(), "Error !", Toast.LENGTH_SHORT).show();
            }
        }

        if(bitmap != null){
            noImage = false;
            mSelfie.setImageBitmap(scaleCropped(bitmap));
        }

    }
}
