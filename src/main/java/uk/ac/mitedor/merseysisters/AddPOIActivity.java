package uk.ac.mitedor.merseysisters;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import uk.ac.mitedor.jsonfeed.Annotation;
import uk.ac.mitedor.jsonfeed.AnnotationAsset;
import uk.ac.mitedor.jsonfeed.Cluster;
import uk.ac.mitedor.jsonfeed.LatLong;

/**
 * Lets the user add a point of their own at the device's location, with a title, a description
 * and an optional photo. Saved points are one Gson-serialised Cluster in the "savedPoints"
 * preferences, which the map, the index and the home screen read.
 */
public class AddPOIActivity extends AppCompatActivity {

    /**
     * Request code of the camera intent; onActivityResult only acts on this value.
     */
    private static final int TAKE_PHOTO = 1;

    /**
     * Holds the path of the photo under "photofile"; RegionMapActivity empties it so the screen
     * starts without a photo.
     */
    private SharedPreferences photoPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_poi);
        photoPrefs = getSharedPreferences("addpoi", MODE_PRIVATE);
        // The photo path lives in preferences rather than in the activity, so a photo taken before
        // the activity was recreated shows again here.
        showPhoto();

        // As on the map, the location permission is asked for here when it is not granted yet.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The answer is not awaited. Until permission is granted, getLocation catches the
            // SecurityException and saving reports no location.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1234);
        }

        findViewById(R.id.takePhotoButton).setOnClickListener(v -> {
            // The camera writes into a new file in the files dir, shared with it through the
            // FileProvider; its path is kept before the camera opens.
            File photo = new File(getFilesDir(), "poi_" + System.currentTimeMillis() + ".jpg");
            // Kept in preferences so the path outlives this activity if it is destroyed while the
            // camera is in front.
            photoPrefs.edit().putString("photofile", photo.getAbsolutePath()).apply();
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photo);
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Without this grant the camera app could not write to the content URI.
            camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(camera, TAKE_PHOTO);
        });

        findViewById(R.id.savePoiButton).setOnClickListener(v -> savePoint());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TAKE_PHOTO) {
            // The result code is not checked. A cancelled capture leaves the file empty or absent,
            // and getPhoto then treats it as no photo.
            showPhoto();
        }
    }

    /**
     * The kept photo, or null when there is none or the camera wrote nothing into its file.
     */
    private File getPhoto() {
        // An unset or cleared path names no existing file, and its length of 0 makes this null.
        File photo = new File(photoPrefs.getString("photofile", ""));
        return photo.length() > 0 ? photo : null;
    }

    private void showPhoto() {
        ImageView view = findViewById(R.id.poiPhoto);
        File photo = getPhoto();
        if (photo != null) {
            view.setImageURI(Uri.fromFile(photo));
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * The newest last known location of any enabled provider, or null without one or without
     * permission.
     */
    private Location getLocation() {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                // Newest fix by time wins; on equal times the provider listed first is kept.
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
        } catch (SecurityException e) {
            Log.d("AddPOI", "No location permission", e);
        }
        return best;
    }

    private void savePoint() {
        // The title is trimmed, so a title of spaces counts as missing; the description is kept as
        // typed.
        String title = ((EditText) findViewById(R.id.poiTitle)).getText().toString().trim();
        if (title.isEmpty()) {
            Toast.makeText(this, R.string.no_title, Toast.LENGTH_LONG).show();
            return;
        }
        Location location = getLocation();
        if (location == null) {
            Toast.makeText(this, R.string.no_location, Toast.LENGTH_LONG).show();
            return;
        }

        // The viewer opens a file: picture as it is and shows its .medium.jpg copy in its page,
        // so that copy is made here as HomeScreen.makeVariants does for feed pictures.
        String image = "";
        File photo = getPhoto();
        if (photo != null) {
            // The point refers to the original photo by its file: URI; the medium copy is looked
            // up from that string.
            image = Uri.fromFile(photo).toString();
            // Any failure while making the copy is only logged, and the point is saved anyway.
            try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), Util.getLocalMediumName(image)))) {
                Bitmap scaled = Util.resizeImage(BitmapFactory.decodeFile(photo.getPath()), getResources().getDisplayMetrics().widthPixels);
                // Scaled to the screen width in pixels, then stored as JPEG at quality 80.
                scaled.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // "custom.png" is how the map recognises the user's points and gives them their own pin.
        Annotation point = new Annotation();
        // Each point gets its own random id, so adding points one after another never merges them.
        point.setId("custom-" + UUID.randomUUID());
        point.setTitle(title);
        point.setFile("custom.png");
        point.setCentreCoordinate(new LatLong(location.getLatitude(), location.getLongitude()));
        String description = ((EditText) findViewById(R.id.poiDescription)).getText().toString();
        // Audio is empty, so the viewer hides its sound button for these points.
        point.getAssets().add(new AnnotationAsset(description, image, ""));

        Gson gson = new Gson();
        SharedPreferences saved = getSharedPreferences("savedPoints", MODE_PRIVATE);
        String json = saved.getString("cluster", "");
        // Read, add, write back the whole cluster. An empty stored value means no points yet, so a
        // fresh Cluster is started.
        Cluster cluster = json.length() > 0 ? gson.fromJson(json, Cluster.class) : new Cluster();
        cluster.getAnnotations().add(point);
        saved.edit().putString("cluster", gson.toJson(cluster)).apply();
        // Cleared so the next visit to this screen starts without the previous photo.
        photoPrefs.edit().putString("photofile", "").apply();

        // The caller also gets the new point, as Gson JSON under "point".
        setResult(RESULT_OK, new Intent().putExtra("point", gson.toJson(point)));
        finish();
    }
}
