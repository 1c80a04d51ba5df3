package uk.ac.mitedor.merseysisters;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Shared steps of the tests: waiting for the app's threads, media files, adding a point. */
public final class Fixtures {
    private Fixtures() { }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs every looper, the home screen's worker thread included, until all are idle. */
    public static void settle() {
        // A fixed four rounds, because idling one looper can post work to one already idled; a
        // longer chain of hand-offs would not finish.
        for (int i = 0; i < 4; i++) {
            for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
        }
    }

    /** Copies a bundled file of assets/init into the files dir under the given name. */
    public static File copyInit(String name, String as) throws IOException {
        // Any file of that name is overwritten.
        File out = new File(app().getFilesDir(), as);
        try (InputStream in = app().getAssets().open("init/" + name); OutputStream os = new FileOutputStream(out)) {
            in.transferTo(os);
        }
        return out;
    }

    /** The bundled feed, as JSON to change. */
    public static JSONObject bundledFeed() throws Exception {
        return new JSONObject(new String(app().getAssets().open("feed.json").readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Writes the feed that the app keeps in its files dir (the init_file, feed.json). */
    public static void saveFeed(String json) throws IOException {
        // Same name and place as the file JSONFeed reads back as its saved feed.
        try (OutputStream out = app().openFileOutput("feed.json", Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Grants the location permission and gives the device a last known location. */
    public static void locateAt(double lat, double lon) {
        // Granted first, so getLocation does not hit a SecurityException.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Stamped with the current time so it is the newest fix getLocation finds.
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    /** Types a title and description into the add-point screen and presses save. */
    public static AddPOIActivity addPoint(Intent intent, String title, String description) {
        // setup() runs the activity through create, start and resume before typing.
        AddPOIActivity add = Robolectric.buildActivity(AddPOIActivity.class, intent).setup().get();
        ((EditText) add.findViewById(R.id.poiTitle)).setText(title);
        ((EditText) add.findViewById(R.id.poiDescription)).setText(description);
        add.findViewById(R.id.savePoiButton).performClick();
        return add;
    }

    public static AddPOIActivity addPoint(String title) {
        // Set on every call, since Robolectric resets the location between tests.
        locateAt(53.41, -2.98);
        AddPOIActivity add = addPoint(new Intent(app(), AddPOIActivity.class), title, "<b>mine</b>");
        // The point counts as saved only if the activity finished with RESULT_OK.
        if (!add.isFinishing() || shadowOf(add).getResultCode() != Activity.RESULT_OK) {
            throw new AssertionError("point not saved");
        }
        return add;
    }
}
