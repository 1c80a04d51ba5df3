/*
 * Robolectric tests of RegionMapActivity on the bundled feed: each opens the map for a region ID,
 * waits for the map through getMapAsync and reads what the activity placed on the GoogleMap
 * (markers, route polylines, ground overlays, camera update, location layer) together with its
 * filter panel, point list and info window. A @Before step clears the shared JSONFeed.map, loads
 * the bundled feed and copies olddock.svg, so each test starts from the same data; one test swaps
 * in a trimmed feed afterwards. Tests that slide panels or pick a point idle the main looper for a
 * second so slides and posted work run before positions are read.
 */
package uk.ac.mitedor.merseysisters;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.ac.mitedor.merseysisters.Fixtures.*;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import uk.ac.mitedor.jsonfeed.Annotation;
import uk.ac.mitedor.jsonfeed.JSONFeed;

@RunWith(RobolectricTestRunner.class)
public class RegionMapActivityTest {
    @Before
    public void loadBundledFeed() throws Exception {
        // JSONFeed.map is static and one test assigns it directly, so it is cleared before the
        // bundled feed is loaded again.
        JSONFeed.map = null;
        JSONFeed.getPreloadedMapFeed(app());
        copyInit("olddock.svg", "olddock.svg");
    }

    private static RegionMapActivity open(String regionId) {
        Intent intent = new Intent(app(), RegionMapActivity.class).putExtra("RegionID", regionId);
        RegionMapActivity activity = Robolectric.buildActivity(RegionMapActivity.class, intent).setup().get();
        // Runs main-looper tasks due within the next 100 ms of the shadow clock, so work the
        // activity posts during setup has happened before a test looks at it.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return activity;
    }

    private static GoogleMap map(RegionMapActivity activity) {
        // A one-slot array lets the lambda store the map, since a lambda can only capture
        // effectively final locals; the looper is idled because the callback may be posted rather
        // than run at once, and null is returned if it never ran.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static Marker marker(GoogleMap map, String title) {
        // Returns the first marker with that exact title; a missing one fails the test with its
        // name instead of a NullPointerException later.
        for (Marker m : map.getMarkers()) if (m.getTitle().equals(title)) return m;
        throw new AssertionError("no marker " + title);
    }

    private static Switch filterSwitch(RegionMapActivity activity, String title) {
        ViewGroup filters = activity.findViewById(R.id.filterList);
        for (int i = 0; i < filters.getChildCount(); i++) {
            // Only direct Switch children are matched; group headers in the same list are skipped.
            View v = filters.getChildAt(i);
            if (v instanceof Switch && ((Switch) v).getText().toString().equals(title)) return (Switch) v;
        }
        throw new AssertionError("no switch " + title);
    }

    private static float width(Activity activity) {
        // Screen width in pixels, the x position the point list is expected to hold while it is
        // off screen to the right.
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    @Test
    public void regionMapDrawsMarkersRouteAndOverlayAndFramesThem() {
        RegionMapActivity activity = open("1");
        GoogleMap map = map(activity);

        // Region 1 is titled Waterfront and the title's first line must not be ellipsized.
        assertEquals("Waterfront", ((TextView) activity.findViewById(R.id.mapTitle)).getText().toString());
        assertEquals(0, ((TextView) activity.findViewById(R.id.mapTitle)).getLayout().getEllipsisCount(0));
        // Region 1 has two points: Pier Head shows at once, Old Dock Gate starts hidden, and each
        // marker keeps its Annotation as its tag.
        assertEquals(2, map.getMarkers().size());
        assertTrue(marker(map, "Pier Head").isVisible());
        assertFalse(marker(map, "Old Dock Gate").isVisible());
        assertEquals(R.drawable.pin, marker(map, "Pier Head").getIcon().getResourceId());
        assertEquals("a1", ((Annotation) marker(map, "Pier Head").getTag()).getId());

        // One red route whose first point is (53.4040, -2.9950), shown from the start.
        assertEquals(1, map.getPolylines().size());
        assertEquals(Color.RED, map.getPolylines().get(0).getColor());
        assertEquals(new LatLng(53.4040, -2.9950), map.getPolylines().get(0).getPoints().get(0));
        assertTrue(map.getPolylines().get(0).isVisible());

        // The overlay is drawn from a bitmap, has its southwest corner at (53.3990, -2.9950) and
        // starts hidden.
        assertEquals(1, map.getGroundOverlays().size());
        assertNotNull(map.getGroundOverlays().get(0).getImage().getBitmap());
        assertEquals(new LatLng(53.3990, -2.9950), map.getGroundOverlays().get(0).getBounds().southwest);
        assertFalse(map.getGroundOverlays().get(0).isVisible());

        // The camera must last have been moved with bounds, or getBounds would be null; the frame
        // runs from (53.3990, -2.9950), which matches the hidden overlay's southwest corner, up to
        // (53.4040, -2.9900).
        LatLngBounds framed = map.getCamera().getBounds();
        assertEquals(new LatLng(53.3990, -2.9950), framed.southwest);
        assertEquals(new LatLng(53.4040, -2.9900), framed.northeast);
        // Padding is 60 dp truncated to whole pixels, e.g. 120 at density 2.0 or 90 at density
        // 1.5.
        assertEquals((int) (60 * activity.getResources().getDisplayMetrics().density), map.getCamera().getPadding());
    }

    @Test
    public void filterPanelSlidesAndItsSwitchesShowAndHideTheirItems() {
        RegionMapActivity activity = open("1");
        GoogleMap map = map(activity);
        ViewGroup filters = activity.findViewById(R.id.filterList);

        // Non-Switch children are read as headers; sorting with null uses String's natural order,
        // so the check does not depend on layout order.
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < filters.getChildCount(); i++) {
            if (!(filters.getChildAt(i) instanceof Switch)) headers.add(((TextView) filters.getChildAt(i)).getText().toString());
        }
        headers.sort(null);
        assertEquals(List.of("History", "Landmarks", "Routes"), headers);
        // Three headers plus one switch per item: the route, the Old Dock Gate point and the Old
        // dock overlay.
        assertEquals(6, filters.getChildCount());
        // The route switch starts on, matching its visible polyline.
        assertTrue(filterSwitch(activity, "Waterfront walk").isChecked());

        // Each click flips one item's visibility; switching the point on and then off again
        // returns it to hidden.
        filterSwitch(activity, "Old Dock Gate").performClick();
        assertTrue(marker(map, "Old Dock Gate").isVisible());
        filterSwitch(activity, "Old dock").performClick();
        assertTrue(map.getGroundOverlays().get(0).isVisible());
        filterSwitch(activity, "Waterfront walk").performClick();
        assertFalse(map.getPolylines().get(0).isVisible());
        filterSwitch(activity, "Old Dock Gate").performClick();
        assertFalse(marker(map, "Old Dock Gate").isVisible());

        // The closed panel sits one panel width to the right; a toggle slides it to 0 and a second
        // toggle back, each given a second of looper time.
        assertEquals(filters.getWidth(), filters.getTranslationX(), 0);
        activity.findViewById(R.id.filterToggle).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0f, filters.getTranslationX(), 0);
        activity.findViewById(R.id.filterToggle).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(filters.getWidth(), filters.getTranslationX(), 0);
    }

    @Test
    public void aSingleFilterGroupHasWorkingSwitchesAndAMapWithNothingToFrameStillOpens() throws Exception {
        JSONObject feed = bundledFeed();
        // Empties the annotations and overlays of the first region's first cluster, leaving its
        // route, then builds the shared map from the edited feed before the activity opens.
        JSONObject cluster = feed.getJSONArray("regions").getJSONObject(0).getJSONArray("clusters").getJSONObject(0);
        cluster.put("annotations", new JSONArray()).put("overlays", new JSONArray());
        JSONFeed.map = uk.ac.mitedor.jsonfeed.Map.fromJSONObject(feed);
        RegionMapActivity activity = open("1");
        GoogleMap map = map(activity);

        // With only the route left, the filter list holds the single switch and no group header.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.filterList)).getChildCount());
        assertTrue(filterSwitch(activity, "Waterfront walk").isChecked());
        filterSwitch(activity, "Waterfront walk").performClick();
        assertFalse(map.getPolylines().get(0).isVisible());

        // The My Points map shows no markers here, leaving nothing to frame; opening it must still
        // succeed.
        RegionMapActivity mine = open("##custom##");
        assertEquals(0, map(mine).getMarkers().size());
    }

    @Test
    public void showAllAndMyPointsMapsHoldTheSavedPointsWithCustomPins() {
        // A saved point named Garden is added before either map opens.
        addPoint("Garden");

        RegionMapActivity all = open("##all##");
        GoogleMap allMap = map(all);
        assertEquals("All regions", ((TextView) all.findViewById(R.id.mapTitle)).getText().toString());
        // The all-regions map is expected to hold four markers, Garden among them with the
        // custompin icon rather than pin.
        assertEquals(4, allMap.getMarkers().size());
        assertEquals(R.drawable.custompin, marker(allMap, "Garden").getIcon().getResourceId());

        RegionMapActivity mine = open("##custom##");
        GoogleMap myMap = map(mine);
        assertEquals("My Points", ((TextView) mine.findViewById(R.id.mapTitle)).getText().toString());
        // My Points holds only the saved point, at (53.41, -2.98).
        assertEquals(1, myMap.getMarkers().size());
        assertEquals(new LatLng(53.41, -2.98), marker(myMap, "Garden").getPosition());
    }

    @Test
    public void pointListSlidesInAndATapOpensThatMarkersWindowAndBackClosesItFirst() {
        RegionMapActivity activity = open("1");
        GoogleMap map = map(activity);
        View list = activity.findViewById(R.id.poiListHolder);
        ImageView listButton = activity.findViewById(R.id.showListBtn);
        // The point list starts off screen at x equal to the display width; the button slides it
        // to 0 and turns its own icon into map_icon.
        assertEquals(width(activity), list.getX(), 0);

        listButton.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0f, list.getX(), 0);
        assertEquals(R.drawable.map_icon, shadowOf(listButton.getDrawable()).getCreatedFromResId());

        ViewGroup rows = activity.findViewById(R.id.poiList);
        // Both of region 1's points are listed, the hidden Old Dock Gate included; tapping its row
        // shows its info window, centres the camera on the marker and slides the list away.
        assertEquals(2, rows.getChildCount());
        rows.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Old Dock Gate", ((TextView) activity.findViewById(R.id.infoTitle)).getText().toString());
        assertEquals(marker(map, "Old Dock Gate").getPosition(), map.getCamera().getTarget());
        assertEquals(width(activity), list.getX(), 0);

        // With the list open again, the first Back only closes the list and keeps the activity;
        // the second Back finishes it.
        listButton.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(width(activity), list.getX(), 0);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTapOnTheInfoWindowOpensThePointViewer() {
        RegionMapActivity activity = open("1");
        // showInfoWindow puts the activity's info window view into the map fragment's view, so
        // infoTitle can then be found from the activity.
        marker(map(activity), "Pier Head").showInfoWindow();

        ((View) activity.findViewById(R.id.infoTitle).getParent()).performClick();

        // Clicking the window's root view, infoTitle's parent, fires the info window listener,
        // which is expected to start viewPointInfo with Pier Head's Annotation, id a1, as a
        // Serializable extra.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(viewPointInfo.class.getName(), viewer.getComponent().getClassName());
        assertEquals("a1", ((Annotation) viewer.getSerializableExtra("Annotation")).getId());
    }

    @Test
    public void myLocationLayerIsTurnedOnOnceLocationIsGranted() {
        // Region 2's map asks for fine location only, and the location layer stays off until a
        // granted result arrives.
        RegionMapActivity activity = open("2");
        GoogleMap map = map(activity);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        assertFalse(map.isMyLocationEnabled());

        // A denial leaves the layer off; before the granted result the permission is also granted
        // on the application, because setMyLocationEnabled checks it and throws SecurityException
        // otherwise.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(map.isMyLocationEnabled());
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(map.isMyLocationEnabled());
    }

    @Test
    public void aPointAddedFromTheMapShowsAtOnceAsACustomPin() {
        RegionMapActivity activity = open("2");
        GoogleMap map = map(activity);
        // Adding a point starts AddPOIActivity for a result.
        activity.findViewById(R.id.addPoiButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AddPOIActivity.class.getName(), started.intent.getComponent().getClassName());

        // A device location is set before AddPOIActivity runs; the new point is expected at
        // exactly these coordinates.
        locateAt(53.45, -3.05);
        AddPOIActivity add = addPoint(started.intent, "Beach hut", "Blue");
        // Hands the add screen's result code and data back to the map activity as a result, after
        // which the point must appear as a custompin marker with the camera moved onto it.
        shadowOf(activity).receiveResult(started.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

        Marker added = marker(map, "Beach hut");
        assertEquals(R.drawable.custompin, added.getIcon().getResourceId());
        assertEquals(new LatLng(53.45, -3.05), added.getPosition());
        assertEquals(added.getPosition(), map.getCamera().getTarget());
    }
}
