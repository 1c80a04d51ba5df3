/*
 * Robolectric tests that open viewPointInfo and viewPointInfoVR on an Annotation built from JSON
 * with feed keys, then check the title, pages, dots, pictures, sound buttons and full-screen
 * picture. annotation builds the input, view launches an activity with it under the "Annotation"
 * extra, page fetches a page view from the pager's adapter, and shown reduces an ImageView to the
 * resource its drawable came from, or to View.GONE when it is not visible. The first test copies
 * its media and registers it with ShadowMediaPlayer before its viewer is opened.
 */
package uk.ac.mitedor.merseysisters;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.ac.mitedor.merseysisters.Fixtures.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.vr.sdk.widgets.pano.VrPanoramaView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import uk.ac.mitedor.jsonfeed.Annotation;
import uk.ac.mitedor.jsonfeed.AnnotationAsset;

@RunWith(RobolectricTestRunner.class)
public class PointViewerTest {

    /** An annotation read from feed JSON with one asset per {description, image, audio}. */
    private static Annotation annotation(String title, String[]... assets) throws Exception {
        // Each String[] holds description, image path and audio path at indexes 0, 1 and 2, so a
        // shorter array throws ArrayIndexOutOfBoundsException; the tests pass an empty string
        // where an asset has no image or sound.
        JSONArray list = new JSONArray();
        for (String[] a : assets) {
            list.put(new JSONObject().put("clusterAnnotationAssetDescription", a[0])
                    .put("clusterAnnotationAssetImage", a[1]).put("clusterAnnotationAssetAudio", a[2]));
        }
        // The annotation ID is p1 in every test; only the title and assets vary.
        return Annotation.fromJSONObject(new JSONObject().put("clusterAnnotationID", "p1")
                .put("clusterAnnotationTitle", title).put("clusterAnnotationAssets", list));
    }

    private static <T extends Activity> ActivityController<T> view(Class<T> viewer, Annotation a) {
        // setup() drives the activity through create, start and resume; the controller is returned
        // rather than the activity, so a test can pause and resume it later.
        return Robolectric.buildActivity(viewer, new Intent(app(), viewer).putExtra("Annotation", a)).setup();
    }

    /** The page of the pager at that position. */
    private static View page(Activity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.annotationPager);
        // Asks the adapter for the page directly, so a test can reach a page that is not the
        // current one; the cast holds only while the adapter's items are Views.
        return (View) pager.getAdapter().instantiateItem(pager, position);
    }

    private static int shown(View page, int id) {
        ImageView image = page.findViewById(id);
        // For a VISIBLE ImageView this gives the drawable resource Robolectric recorded, e.g.
        // R.drawable.sound_off; any other visibility gives View.GONE, so one call lets a test
        // assert either a resource id or hidden.
        return image.getVisibility() == View.VISIBLE ? shadowOf(image.getDrawable()).getCreatedFromResId() : View.GONE;
    }

    @Test
    public void viewerShowsAPagePerAssetWithPictureSoundDotsAndFullScreenPicture() throws Exception {
        copyInit("pier.jpg", "pier.jpg");
        copyInit("pier.jpg", "pier.medium.jpg");
        File audio = copyInit("pier.mp3", "pier.mp3");
        File horn = copyInit("pier.mp3", "horn.mp3");
        for (File f : new File[]{audio, horn}) {
            // ShadowMediaPlayer needs media info for a data source before it can be played, so
            // each audio file is registered with a 500 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.fromFile(f)), new ShadowMediaPlayer.MediaInfo(500, 0));
        }
        // The first asset mixes HTML with a literal backslash-n (the Java escape gives a backslash
        // and n), and its body is expected as plain "Ferries leave" with one space. The second
        // asset's audio is a web address and its page is expected to have no sound button; the
        // third has local audio.
        Annotation pier = annotation("Pier Head", new String[]{"<b>Ferries</b>\\n leave", "/app/media/pier.jpg", "/app/media/pier.mp3"},
                new String[]{"Gone", "", "https://www.university.example"}, new String[]{"Horn", "", "/app/media/horn.mp3"});
        viewPointInfo activity = view(viewPointInfo.class, pier).get();

        assertEquals("Pier Head", ((TextView) activity.findViewById(R.id.pointTitle)).getText().toString());
        // One pager page and one dot per asset: three of each here.
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.annotationPager)).getAdapter().getCount());
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.dotHolder)).getChildCount());

        View first = page(activity, 0);
        assertEquals("Ferries leave", ((TextView) first.findViewById(R.id.pointBody)).getText().toString());
        assertNotNull(((ImageView) first.findViewById(R.id.pointImage)).getDrawable());
        assertEquals(View.VISIBLE, first.findViewById(R.id.soundButton).getVisibility());
        assertEquals(View.GONE, page(activity, 1).findViewById(R.id.soundButton).getVisibility());

        // Tapping the page picture opens the full-screen view: blackout, gallery image and close
        // button all become visible, and the close button hides the picture and blackout again.
        first.findViewById(R.id.pointImage).performClick();
        for (int id : new int[]{R.id.blackout, R.id.galleryImage, R.id.closeImage}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertNotNull(((ImageView) activity.findViewById(R.id.galleryImage)).getDrawable());
        activity.findViewById(R.id.closeImage).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.galleryImage).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.blackout).getVisibility());

        // The first tap turns the icon to sound_off and the second back to sound_on; a third tap
        // on the first page is followed by a tap on the third page, whose button is then expected
        // to show sound_off.
        first.findViewById(R.id.soundButton).performClick();
        assertEquals(R.drawable.sound_off, shown(first, R.id.soundButton));
        first.findViewById(R.id.soundButton).performClick();
        assertEquals(R.drawable.sound_on, shown(first, R.id.soundButton));
        first.findViewById(R.id.soundButton).performClick();
        View third = page(activity, 2);
        third.findViewById(R.id.soundButton).performClick();
        assertEquals(R.drawable.sound_off, shown(third, R.id.soundButton));

        ViewPager pager = activity.findViewById(R.id.annotationPager);
        // false skips smooth scrolling, so the pager is on page 2 at once.
        pager.setCurrentItem(2, false);
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void noPictureBannerOnlyWhenThereIsSoundAndNoDotsForOnePage() throws Exception {
        // The first asset has sound but no picture, the second has neither: only the first is
        // expected to show the nopicturebanner drawable, while the second hides its image.
        viewPointInfo both = view(viewPointInfo.class, annotation("Quiet",
                new String[]{"Heard", "", "/app/media/pier.mp3"}, new String[]{"Plain", "", ""})).get();
        assertEquals(R.drawable.nopicturebanner, shown(page(both, 0), R.id.pointImage));
        assertEquals(View.GONE, shown(page(both, 1), R.id.pointImage));

        // With a single asset the dot row stays empty rather than holding one dot.
        viewPointInfo one = view(viewPointInfo.class, annotation("One", new String[]{"Only", "", ""})).get();
        assertEquals(0, ((ViewGroup) one.findViewById(R.id.dotHolder)).getChildCount());
    }

    /**
     * The ar-ldrtl qualifier runs this test under an Arabic locale with right-to-left layout
     * direction.
     */
    @Test
    @Config(qualifiers = "ar-ldrtl")
    public void rightToLeftLayoutsReverseThePages() throws Exception {
        viewPointInfo activity = view(viewPointInfo.class, annotation("Reversed",
                new String[]{"First", "", ""}, new String[]{"Second", "", ""}, new String[]{"Third", "", ""})).get();
        ViewPager pager = activity.findViewById(R.id.annotationPager);

        // Pages are reversed: the pager starts on the last index, 2, which holds the first asset,
        // while index 0 holds the third.
        assertEquals(2, pager.getCurrentItem());
        assertEquals("First", ((TextView) page(activity, 2).findViewById(R.id.pointBody)).getText().toString());
        assertEquals("Third", ((TextView) page(activity, 0).findViewById(R.id.pointBody)).getText().toString());
    }

    @Test
    public void vrViewerShowsAnimalsInWarAssetsAsPanoramas() throws Exception {
        // The first asset's picture is animalsinwar.jpg and the second's pier.jpg; only the first
        // page is expected to carry a panorama view, the second an ordinary pointImage.
        Annotation war = annotation("War",
                new String[]{"Horses", "/app/media/animalsinwar.jpg", ""}, new String[]{"Ships", "/app/media/pier.jpg", ""});
        // A third asset with a null image is added straight to the parsed asset list; its page is
        // expected to hide pointImage.
        war.getAssets().add(new AnnotationAsset("Unseen", null, ""));
        ActivityController<viewPointInfoVR> controller = view(viewPointInfoVR.class, war);
        viewPointInfoVR activity = controller.get();

        assertEquals("War", ((TextView) activity.findViewById(R.id.pointTitle)).getText().toString());
        VrPanoramaView pano = page(activity, 0).findViewById(R.id.pano_view);
        assertNotNull(pano.getDrawable());
        assertEquals("Horses", ((TextView) page(activity, 0).findViewById(R.id.pointBody)).getText().toString());
        assertNull(page(activity, 1).findViewById(R.id.pano_view));
        assertNotNull(page(activity, 1).findViewById(R.id.pointImage));
        ((ViewPager) activity.findViewById(R.id.annotationPager)).setCurrentItem(2, false);
        // With the pager moved to the last page, the null-image asset's picture is expected to be
        // GONE.
        assertEquals(View.GONE, page(activity, 2).findViewById(R.id.pointImage).getVisibility());

        // Pausing the activity must pause the panorama's rendering and resuming must restart it.
        controller.pause();
        assertTrue(pano.isRenderingPaused());
        controller.resume();
        assertFalse(pano.isRenderingPaused());
    }
}
