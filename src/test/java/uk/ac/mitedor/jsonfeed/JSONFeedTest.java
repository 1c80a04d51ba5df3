/*
 * Checks the jsonfeed parsers and JSONFeed's choice and download of the map under Robolectric, so
 * a test app's files, assets and preferences exist. Maps come from small feeds built here, from a
 * file written with Fixtures.saveFeed, from the app's bundled feed or from a FeedServer on the
 * loopback address. JSONFeed.map is a static cache shared by every call, so each test clears it
 * first and some clear it again midway to force a reload.
 */
package uk.ac.mitedor.jsonfeed;

import static org.junit.Assert.*;
import static uk.ac.mitedor.merseysisters.Fixtures.app;
import static uk.ac.mitedor.merseysisters.Fixtures.saveFeed;

import android.content.Context;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.ac.mitedor.merseysisters.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class JSONFeedTest {
    /**
     * A feed address whose fetch the tests expect to fail, so only an in-memory, saved or bundled
     * map can come back.
     */
    private static final String NOWHERE = "http://127.0.0.1:9/feed.json";

    @Before
    public void forgetFeed() {
        // Without this a map cached by an earlier test would be returned and hide the saved and
        // bundled feeds.
        JSONFeed.map = null;
    }

    /**
     * Each region is empty and its ID equals its title, which is why getRegion("R") finds the
     * region that feed("R") made.
     */
    private static String feed(String... regionTitles) throws Exception {
        JSONArray regions = new JSONArray();
        for (String title : regionTitles) {
            regions.put(new JSONObject().put("regionID", title).put("hasCustomMap", "0").put("customMapPrefix", "")
                    .put("regionTitle", title).put("regionDescription", "").put("clusters", new JSONArray()));
        }
        return new JSONObject().put("regions", regions).toString();
    }

    private static String titles(Map map) {
        StringBuilder s = new StringBuilder();
        for (Region r : map.getRegions()) s.append(s.length() == 0 ? "" : ",").append(r.getTitle());
        return s.toString();
    }

    @Test
    public void bestMapIsTheOneInMemoryThenTheSavedOneThenTheBundledOne() throws Exception {
        // Nothing is cached or saved yet, so the bundled feed's two regions come back, and that
        // map is now held in JSONFeed.map.
        assertEquals("Waterfront,Coast", titles(JSONFeed.getBestMap(app(), NOWHERE)));

        saveFeed(feed("Saved"));
        // The saved file is ignored while the bundled map from the call above is still held.
        assertEquals("Waterfront,Coast", titles(JSONFeed.getBestMap(app(), NOWHERE)));
        JSONFeed.map = null;
        assertEquals("Saved", titles(JSONFeed.getBestMap(app(), NOWHERE)));

        // A malformed address gives null even with a map held in memory.
        assertNull(JSONFeed.getBestMap(app(), "not a url"));
    }

    @Test
    public void mapFeedIsDownloadedCachedAndFetchedAgainOnlyWhenModified() throws Exception {
        try (FeedServer server = new FeedServer(feed("Online"), "Wed, 01 Jan 2025 00:00:00 GMT")) {
            URL url = new URL(server.url("/app/feed.json"));
            Map online = JSONFeed.getMapFeed(app(), url);

            assertEquals("Online", titles(online));
            assertSame(online, JSONFeed.map);
            assertEquals(feed("Online"), new String(Files.readAllBytes(new File(app().getFilesDir(), "feed.json").toPath()), StandardCharsets.UTF_8));
            // The server's Last-Modified header is kept as epoch milliseconds under "lastCheck" in
            // the "main" preferences.
            assertEquals(1735689600000L, app().getSharedPreferences("main", Context.MODE_PRIVATE).getLong("lastCheck", 0));

            server.body = feed("Newer").getBytes(StandardCharsets.UTF_8);
            // The header is unchanged, so the cached map comes back although the body changed, and
            // the server counts no second GET.
            assertSame(online, JSONFeed.getMapFeed(app(), url));
            assertEquals(1, server.gets.get());

            server.lastModified = "Thu, 02 Jan 2025 00:00:00 GMT";
            // A later Last-Modified makes the feed be fetched and parsed again.
            assertEquals("Newer", titles(JSONFeed.getMapFeed(app(), url)));
            assertEquals(2, server.gets.get());
        }
        // The server is closed by now, so the fetch fails and null is returned even with a map
        // still held.
        assertNull(JSONFeed.getMapFeed(app(), new URL(NOWHERE)));
    }

    @Test
    public void annotationsKeepDescribedAssetsAndFiltersStartHiddenInGeneral() throws Exception {
        // org.json accepts the single quotes and unquoted keys. The first asset has an empty
        // description, sequenceNumber and filterGroupName are empty and longitude is missing, to
        // check the defaults below.
        JSONObject json = new JSONObject("{clusterAnnotationID:'a', clusterAnnotationTitle:'T', clusterAnnotationAssets:["
                + "{clusterAnnotationAssetDescription:'', clusterAnnotationAssetImage:'/app/x.jpg'},"
                + "{clusterAnnotationAssetDescription:'d', clusterAnnotationAssetImage:'/app/y.jpg', clusterAnnotationAssetAudio:null},"
                + "{clusterAnnotationAssetDescription:'e', clusterAnnotationAssetAudio:'https://www.university.example'}],"
                + "clusterAnnotationFile:'pin.png', centreCoordinate:{latitude:'53.5'}, sequenceNumber:'',"
                + "filterGroupName:'', isAFilter:'1', shouldBeIncludedInRoute:'true', centreOffset:{x:'1', y:'2'}}");
        Annotation a = Annotation.fromJSONObject(json);

        // The asset with the empty description is dropped, so index 0 is the "d" asset, whose JSON
        // null audio reads as an empty string.
        assertEquals(2, a.getAssets().size());
        assertEquals("", a.getAssets().get(0).getAudio());
        assertEquals("", a.getAssets().get(1).getImage());
        // Empty paths stay in the resource list rather than being filtered out.
        assertEquals(List.of("/app/y.jpg", "", ""), a.getResources());
        assertEquals(53.5, a.getCentreCoordinate().getLatitude(), 0);
        assertEquals(0, a.getCentreCoordinate().getLongitude(), 0);
        assertEquals(-1, a.getSequenceNumber());
        assertTrue(a.isAFilter());
        assertFalse(a.isVisible());
        assertEquals("General", a.getFilterGroupName());
        // The string "true" is read as false here.
        assertFalse(a.isShouldBeIncludedInRoute());
        assertEquals(2, a.getCentreOffset().getY(), 0);

        json.remove("clusterAnnotationAssets");
        // Without the assets array only part of the annotation is read: the title is set and the
        // file stays null.
        Annotation partial = Annotation.fromJSONObject(json);
        assertEquals("T", partial.getTitle());
        assertNull(partial.getFile());
    }

    @Test
    public void clustersSkipEmptyEntriesAndListResourcesCustomRouteFirst() throws Exception {
        JSONObject overlay = new JSONObject("{clusterOverlayID:'o', clusterOverlayTitle:'Old', clusterOverlayFileAndroid:'/app/media/old.svg',"
                + "centreCoordinate:{}, topRightCoordinate:{}, bottomLeftCoordinate:{}, sequenceNumber:'3', isAFilter:'1'}");
        JSONObject cluster = new JSONObject("{clusterID:'c', clusterTitle:'C', isOn:'1', clusterDescription:'', shouldShowPlottedRoute:'0',"
                + "shouldShowCustomRoute:'0', customRouteFile:'/app/route.kml', customRouteCentreCoordinate:{},"
                + "customRouteBottomLeftCoordinate:{}, customRouteTopRightCoordinate:{}, annotations:[{}],"
                + "routes:[{}, {name:'Walk', coordinates:' -2.98,53.40  -2.97,53.41\\n-2.96,53.42'}]}");
        cluster.put("overlays", new JSONArray().put(new JSONObject()).put(overlay));
        Cluster c = Cluster.fromJSONObject(cluster);

        // Empty annotations, routes and overlays are skipped rather than added with default
        // values.
        assertEquals(0, c.getAnnotations().size());
        assertEquals(1, c.getRoutes().size());
        assertEquals(3, c.getRoutes().get(0).getCoordinates().size());
        assertEquals(53.40, c.getRoutes().get(0).getCoordinates().get(0).getLatitude(), 0);
        // Any run of whitespace splits the pairs into three points, each read longitude first:
        // "-2.98,53.40" gives latitude 53.40 and longitude -2.98.
        assertEquals(-2.98, c.getRoutes().get(0).getCoordinates().get(0).getLongitude(), 0);
        Overlay o = c.getOverlays().get(0);
        assertEquals("/app/media/old.svg", o.getFile());
        // Like annotations, filter overlays start hidden and fall into "General" when no group is
        // given.
        assertFalse(o.isVisible());
        assertEquals("General", o.getFilterGroupName());
        // The custom route file comes before the overlay files.
        assertEquals(List.of("/app/route.kml", "/app/media/old.svg"), c.getResources());

        JSONObject region = new JSONObject(feed("R")).getJSONArray("regions").getJSONObject(0);
        region.getJSONArray("clusters").put(new JSONObject()).put(cluster);
        // An empty region and an empty cluster are put first to check that these are skipped too.
        Map map = Map.fromJSONObject(new JSONObject().put("regions", new JSONArray().put(new JSONObject()).put(region)));
        assertEquals(1, map.getRegions().size());
        assertEquals(1, map.getRegion("R").getClusters().size());
        assertNull(map.getRegion("nowhere"));
        // The map's list expects each relative path with the site's base address in front.
        assertEquals(List.of("https://www.university.example/app/route.kml", "https://www.university.example/app/media/old.svg"),
                map.getResources());
        java.util.Map<String, java.util.ArrayList<MapFilterable>> groups = map.getRegion("R").getFilterNames();
        // The annotation was dropped, so only the overlay under "General" and the route under
        // "Routes" are grouped.
        assertEquals(2, groups.size());
        assertEquals("Old", groups.get("General").get(0).getTitle());
        assertEquals("Walk", groups.get("Routes").get(0).getTitle());
    }
}
