/*
 * Runs HomeScreen under Robolectric, waiting with Fixtures.settle for its background work. It
 * checks the first start from bundled files, a later start from a saved feed with media fetched
 * from a FeedServer, the sliding region list and pages, the index, clearing saved points and
 * returning from the add-point screen. Activities the home screen starts are only recorded and are
 * read back with getNextStartedActivity, and the static JSONFeed.map is cleared before each test.
 */
package uk.ac.mitedor.merseysisters;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.ac.mitedor.merseysisters.Fixtures.*;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import uk.ac.mitedor.jsonfeed.Annotation;
import uk.ac.mitedor.jsonfeed.JSONFeed;
import uk.ac.mitedor.jsonfeed.Map;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    @Before
    public void forgetFeed() {
        JSONFeed.map = null;
    }

    private static HomeScreen start() {
        // setup() runs create, start and resume; settle then lets the loading finish before any
        // assertion.
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        settle();
        return home;
    }

    /** The region list's buttons, by text; hidden ones in brackets. */
    private static List<String> buttons(HomeScreen home) {
        ViewGroup holder = home.findViewById(R.id.regionViewHolder);
        List<String> texts = new ArrayList<>();
        // Counting starts at the holder's second child, so the first is never read as a button.
        for (int i = 1; i < holder.getChildCount(); i++) {
            View b = holder.getChildAt(i);
            String text = ((TextView) b.findViewById(R.id.regionsButton)).getText().toString();
            texts.add(b.getVisibility() == View.VISIBLE ? text : "(" + text + ")");
        }
        return texts;
    }

    private static View button(HomeScreen home, String text) {
        ViewGroup holder = home.findViewById(R.id.regionViewHolder);
        for (int i = 1; i < holder.getChildCount(); i++) {
            TextView b = holder.getChildAt(i).findViewById(R.id.regionsButton);
            if (b.getText().toString().equals(text)) return b;
        }
        // A missing button fails the test with its text instead of a null pointer.
        throw new AssertionError("no button " + text);
    }

    private static String openedRegion(HomeScreen home) {
        // Takes the next recorded start off the queue, so each call checks a new click.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(RegionMapActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("RegionID");
    }

    @Test
    public void firstStartCopiesMediaLoadsBundledFeedAndBuildsRegionButtons() {
        HomeScreen home = start();

        File files = home.getFilesDir();
        for (String name : new String[]{"pier.jpg", "pier.medium.jpg", "pier.thumbnail.jpg", "pier.mp3", "olddock.svg"}) {
            // The bundled media is copied on the first run, with medium and thumbnail variants of
            // the picture.
            assertTrue(name, new File(files, name).exists());
        }
        // Variants are made only for pictures, not for the audio file.
        assertFalse(new File(files, "pier.mp3.medium.jpg").exists());
        // "My points" is hidden while no point is saved.
        assertEquals(List.of("Waterfront", "Coast", "(My points)", "Show all"), buttons(home));

        ProgressBar progress = home.findViewById(R.id.updateProgress);
        // The bar counts one step per resource of the feed and ends full.
        assertEquals(JSONFeed.map.getResources().size(), progress.getMax());
        assertEquals(progress.getMax(), progress.getProgress());
        assertEquals(home.getString(R.string.downloading_assets), ((TextView) home.findViewById(R.id.downloadModalText)).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.downloadModal).getVisibility());
        // getPreferences is the activity's own preference file, which the next test writes
        // directly under the name "HomeScreen".
        assertFalse(home.getPreferences(Context.MODE_PRIVATE).getBoolean("firstTimeRun", true));
    }

    @Test
    public void laterStartLoadsSavedFeedAndDownloadsMissingMedia() throws Exception {
        // The server answers every path with this picture.
        byte[] jpeg = app().getAssets().open("init/dock.jpg").readAllBytes();
        try (FeedServer server = new FeedServer(jpeg, "Wed, 01 Jan 2025 00:00:00 GMT")) {
            JSONObject feed = bundledFeed();
            // Only the second region is kept, renamed, and its first picture points at the server
            // while its sound points at an address expected to fail.
            JSONObject region = feed.getJSONArray("regions").getJSONObject(1);
            region.put("regionTitle", "Saved coast");
            region.getJSONArray("clusters").getJSONObject(0).getJSONArray("annotations").getJSONObject(0)
                    .getJSONArray("clusterAnnotationAssets").getJSONObject(0).put("clusterAnnotationAssetImage", server.url("/media/new.jpg"))
                    .put("clusterAnnotationAssetAudio", "http://127.0.0.1:9/media/gone.mp3");
            feed.put("regions", new org.json.JSONArray().put(region));
            saveFeed(feed.toString());
            // Marks the first run as done, so the bundled media is not copied.
            app().getSharedPreferences("HomeScreen", Context.MODE_PRIVATE).edit().putBoolean("firstTimeRun", false).commit();

            HomeScreen home = start();

            assertEquals(List.of("Saved coast", "(My points)", "Show all"), buttons(home));
            assertFalse(new File(home.getFilesDir(), "pier.jpg").exists());
            // The download is stored under the last segment of its path.
            assertArrayEquals(jpeg, Files.readAllBytes(new File(home.getFilesDir(), "new.jpg").toPath()));
            assertTrue(new File(home.getFilesDir(), "new.medium.jpg").exists());
            // The failed sound download leaves no file, and the modal still closes.
            assertFalse(new File(home.getFilesDir(), "gone.mp3").exists());
            // Only the picture was requested from the server.
            assertEquals(1, server.gets.get());
            assertEquals(View.GONE, home.findViewById(R.id.downloadModal).getVisibility());
        }
    }

    @Test
    public void regionListSlidesInAndItsButtonsOpenTheirMaps() {
        // A saved point makes "My points" visible.
        addPoint("Garden");
        HomeScreen home = start();
        assertEquals(List.of("Waterfront", "Coast", "My points", "Show all"), buttons(home));
        View regionView = home.findViewById(R.id.regionView);
        // The list starts off screen and slides to x 0 when opened.
        assertNotEquals(0f, regionView.getTranslationX());

        home.openRegionList(null);
        // Runs the slide animation on the main looper.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0f, regionView.getTranslationX(), 0);
        assertEquals(home.getString(R.string.title_activity_region_map), ((TextView) home.findViewById(R.id.regionsTitleBarText)).getText().toString());
        assertEquals(0f, home.findViewById(R.id.regionsTitleBar).getTranslationY(), 0.5);

        button(home, "Coast").performClick();
        // "2" is the region ID of the bundled Coast region.
        assertEquals("2", openedRegion(home));
        button(home, "My points").performClick();
        // "My points" and "Show all" pass fixed IDs rather than region IDs.
        assertEquals("##custom##", openedRegion(home));
        button(home, "Show all").performClick();
        assertEquals("##all##", openedRegion(home));
    }

    @Test
    public void oneRegionOpensItsMapAtOnce() throws Exception {
        HomeScreen home = start();
        JSONObject feed = bundledFeed();
        feed.getJSONArray("regions").remove(0);
        // Replaces the loaded map with one that has only Coast.
        JSONFeed.map = Map.fromJSONObject(feed);

        home.openRegionList(null);

        assertEquals("2", openedRegion(home));
        // With one region the map opens at once and the list never slides in.
        assertNotEquals(0f, home.findViewById(R.id.regionView).getTranslationX());
    }

    @Test
    public void indexListsFeedThenSavedPointsOncePerId() {
        addPoint("Garden");
        HomeScreen home = start();
        home.openIndex(null);
        Intent indexIntent = shadowOf(home).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        ArrayList<Annotation> listed = (ArrayList<Annotation>) indexIntent.getSerializableExtra("Annotations");
        // The first annotation is appended again, so the index must drop the repeated id.
        listed.add(listed.get(0));
        indexIntent.putExtra("Annotations", listed);

        IndexOfSites index = Robolectric.buildActivity(IndexOfSites.class, indexIntent).setup().get();
        ViewGroup rows = index.findViewById(R.id.indexContainer);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.body)).getText().toString());
        }
        // Feed points come first in feed order, then the saved point.
        assertEquals(List.of("Pier Head", "Old Dock Gate", "Lighthouse", "Garden"), titles);

        // Row 3 is "Garden", which opens the viewer with that annotation.
        rows.getChildAt(3).performClick();
        Intent viewer = shadowOf(index).getNextStartedActivity();
        assertEquals(viewPointInfo.class.getName(), viewer.getComponent().getClassName());
        assertEquals("Garden", ((Annotation) viewer.getSerializableExtra("Annotation")).getTitle());
    }

    @Test
    public void projectInfoAndSettingsSlideInAndBackReturnsToTheMenu() {
        HomeScreen home = start();
        View menu = home.findViewById(R.id.mainMenu);
        for (int page : new int[]{R.id.projectInfo, R.id.settingsPage}) {
            if (page == R.id.projectInfo) home.openProjectInfo(null); else home.openAppSettings(null);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(0f, home.findViewById(page).getTranslationX(), 0);
            // The menu slides left by its full width while the page slides in.
            assertEquals(-menu.getWidth(), menu.getTranslationX(), 0);
            int[] text = new int[2], bar = new int[2];
            home.findViewById(page == R.id.projectInfo ? R.id.aboutTextHtml : R.id.settingsContent).getLocationInWindow(text);
            home.findViewById(R.id.regionsTitleBar).getLocationInWindow(bar);
            // The page's text begins below the title bar rather than under it.
            assertTrue(text[1] >= bar[1] + home.findViewById(R.id.regionsTitleBar).getHeight());

            home.onBackPressed();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(0f, menu.getTranslationX(), 0);
            // Back slides the page out by its width and the menu back in, without closing the
            // activity.
            assertEquals(home.findViewById(page).getWidth(), home.findViewById(page).getTranslationX(), 0);
            assertFalse(home.isFinishing());
        }
        // The title bar still shows the last page's title after going back.
        assertEquals(home.getString(R.string.settings_page_title), ((TextView) home.findViewById(R.id.regionsTitleBarText)).getText().toString());
        assertTrue(((TextView) home.findViewById(R.id.settingsContent)).getText().toString().contains("kept on this device"));

        home.onBackPressed();
        // Back with no page open closes the activity.
        assertTrue(home.isFinishing());
    }

    @Test
    public void clearPointsAsksThenDeletesOrKeepsThem() {
        addPoint("Garden");
        HomeScreen home = start();

        home.findViewById(R.id.clearPoints).performClick();
        // Cancelling the dialog keeps the saved points.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(home.getSharedPreferences("savedPoints", Context.MODE_PRIVATE).contains("cluster"));
        assertEquals(List.of("Waterfront", "Coast", "My points", "Show all"), buttons(home));

        home.findViewById(R.id.clearPoints).performClick();
        // Confirming removes the "cluster" key and hides "My points" again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(home.getSharedPreferences("savedPoints", Context.MODE_PRIVATE).contains("cluster"));
        assertEquals(List.of("Waterfront", "Coast", "(My points)", "Show all"), buttons(home));
    }

    @Test
    public void submitButtonOpensAddPointAndASavedPointShowsMyPointsOnReturn() {
        // The controller is kept so the home screen can be paused and resumed around the add-point
        // screen.
        org.robolectric.android.controller.ActivityController<HomeScreen> controller = Robolectric.buildActivity(HomeScreen.class).setup();
        settle();
        HomeScreen home = controller.get();
        home.findViewById(R.id.submitSiteButton).performClick();
        Intent add = shadowOf(home).getNextStartedActivity();
        assertEquals(AddPOIActivity.class.getName(), add.getComponent().getClassName());

        controller.pause();
        locateAt(53.41, -2.98);
        // The add-point screen is built from the intent the home screen started, and saves while
        // the home screen is paused.
        addPoint(add, "Garden", "");
        controller.resume();
        // Resuming refreshes the buttons, so "My points" appears without a restart.
        assertEquals(List.of("Waterfront", "Coast", "My points", "Show all"), buttons(home));
    }
}
