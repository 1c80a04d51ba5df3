/*
 * Runs AddPOIActivity under Robolectric and reads back what it stores in the "savedPoints"
 * preferences. The first test plays the camera's part by writing a picture into the file the
 * activity asked for, saves the point and opens it in viewPointInfo; the others check that points
 * are appended and that nothing is stored without a title or a location.
 */
package uk.ac.mitedor.merseysisters;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.ac.mitedor.merseysisters.Fixtures.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import uk.ac.mitedor.jsonfeed.Annotation;
import uk.ac.mitedor.jsonfeed.AnnotationAsset;
import uk.ac.mitedor.jsonfeed.Cluster;

@RunWith(RobolectricTestRunner.class)
public class AddPOIActivityTest {

    /**
     * Null means the key is absent or empty, that is, no point has been saved yet.
     */
    private static Cluster saved() {
        String json = app().getSharedPreferences("savedPoints", Context.MODE_PRIVATE).getString("cluster", "");
        return json.isEmpty() ? null : new Gson().fromJson(json, Cluster.class);
    }

    @Test
    public void aPointWithAPhotoIsSavedAtTheDeviceLocationAndShownByTheViewer() throws Exception {
        // Set before the activity starts, so the permission is granted and getLocation finds this
        // fix.
        locateAt(53.40, -2.97);
        AddPOIActivity add = Robolectric.buildActivity(AddPOIActivity.class).setup().get();
        // No photo file is kept yet, so the image view is hidden.
        assertEquals(View.GONE, add.findViewById(R.id.poiPhoto).getVisibility());

        add.findViewById(R.id.takePhotoButton).performClick();
        // Robolectric records the camera intent instead of opening a camera.
        ShadowActivity.IntentForResult camera = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri target = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output file is shared through the FileProvider named after the package.
        assertEquals("uk.ac.mitedor.merseysisters.fileprovider", target.getAuthority());
        File photo = new File(app().getSharedPreferences("addpoi", Context.MODE_PRIVATE).getString("photofile", ""));
        // Writes a real JPEG into the path the activity kept, as the camera would.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(app().getAssets().open("init/dock.jpg").readAllBytes());
        }
        // Delivering the result calls showPhoto, which now finds a non-empty file.
        shadowOf(add).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, add.findViewById(R.id.poiPhoto).getVisibility());

        ((TextView) add.findViewById(R.id.poiTitle)).setText("Old well");
        ((TextView) add.findViewById(R.id.poiDescription)).setText("A <i>deep</i> well");
        add.findViewById(R.id.savePoiButton).performClick();

        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        Annotation returned = new Gson().fromJson(shadowOf(add).getResultIntent().getStringExtra("point"), Annotation.class);
        // Index 0 is this point, since nothing was saved before this test.
        Annotation point = saved().getAnnotations().get(0);
        assertEquals(returned.getId(), point.getId());
        assertEquals("custom.png", point.getFile());
        assertEquals(53.40, point.getCentreCoordinate().getLatitude(), 1e-9);
        assertEquals(-2.97, point.getCentreCoordinate().getLongitude(), 1e-9);
        AnnotationAsset asset = point.getAssets().get(0);
        assertEquals(Uri.fromFile(photo).toString(), asset.getImage());
        assertEquals("", asset.getAudio());
        // The medium copy that the viewer shows was written into the files dir.
        assertTrue(new File(app().getFilesDir(), Util.getLocalMediumName(asset.getImage())).exists());

        viewPointInfo viewer = Robolectric.buildActivity(viewPointInfo.class,
                new Intent(app(), viewPointInfo.class).putExtra("Annotation", point)).setup().get();
        assertEquals("Old well", ((TextView) viewer.findViewById(R.id.pointTitle)).getText().toString());
        // The description is HTML, so the viewer shows its text without the tags.
        assertEquals("A deep well", ((TextView) viewer.findViewById(R.id.pointBody)).getText().toString());
        assertNotNull(((ImageView) viewer.findViewById(R.id.pointImage)).getDrawable());
        // The asset has no audio, so the viewer hides its sound button.
        assertEquals(View.GONE, viewer.findViewById(R.id.soundButton).getVisibility());
    }

    @Test
    public void secondPointIsAppendedWithItsOwnId() {
        addPoint("One");
        addPoint("Two");
        Cluster points = saved();
        assertEquals(2, points.getAnnotations().size());
        assertEquals("Two", points.getAnnotations().get(1).getTitle());
        // Each point gets a random UUID in its id, so the two differ.
        assertNotEquals(points.getAnnotations().get(0).getId(), points.getAnnotations().get(1).getId());
    }

    @Test
    public void nothingIsSavedWithoutATitleOrWithoutALocation() {
        // A title of spaces is empty after trimming.
        AddPOIActivity noTitle = addPoint(new Intent(app(), AddPOIActivity.class), "  ", "text");
        assertEquals(app().getString(R.string.no_title), ShadowToast.getTextOfLatestToast());
        // The activity stays open so the user can correct the input.
        assertFalse(noTitle.isFinishing());

        // This test never calls locateAt, so no last known location exists.
        AddPOIActivity noLocation = addPoint(new Intent(app(), AddPOIActivity.class), "Nowhere", "text");
        assertEquals(app().getString(R.string.no_location), ShadowToast.getTextOfLatestToast());
        assertFalse(noLocation.isFinishing());
        // Neither attempt wrote anything.
        assertNull(saved());
    }
}
