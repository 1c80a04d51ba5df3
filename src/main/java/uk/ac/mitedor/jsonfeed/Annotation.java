/*
 * Builds one map annotation from a feed JSON object, holding its assets, centre position, filter
 * and route flags, plus a map marker set later by the caller. fromJSONObject reads keys in a fixed
 * order, and the first missing or mistyped key ends the parse, so the returned annotation keeps
 * defaults for every later field. Filter annotations start hidden and get a group name of
 * "General" when theirs is blank. getMapObject, setMapObject and setMarker all share the one
 * transient marker field, so a serialized copy comes back with no marker. getResources flattens
 * asset media references for Cluster.getResources.
 */
package uk.ac.mitedor.jsonfeed;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Annotation implements Serializable, MapFilterable {
    private String id;
    private String title;

    /**
     * Final and filled only by fromJSONObject; getAssets hands out this live list, so changes made
     * through it change the annotation.
     */
    private final ArrayList<AnnotationAsset> assets = new ArrayList<>();

    private String file;

    private LatLong centreCoordinate;
    private int sequenceNumber;
    private String filterGroupName;
    private boolean isAFilter;
    private boolean shouldBeIncludedInRoute;
    private XY centreOffset;

    /**
     * Starts true, so ordinary annotations show at once; fromJSONObject sets it false for filter
     * annotations.
     */
    private boolean visible = true;
    /**
     * Transient because the map object is not part of the saved data and may not be serializable.
     */
    private transient Object marker;

    public static Annotation fromJSONObject(JSONObject json) {
        Annotation annotation = new Annotation();
        try {
            annotation.id = json.getString("clusterAnnotationID");
            annotation.title = json.getString("clusterAnnotationTitle");

            JSONArray assets = json.getJSONArray("clusterAnnotationAssets");
            for (int i = 0; i < assets.length(); i++) {
                // only add assets with a description
                if (!assets.getJSONObject(i).optString("clusterAnnotationAssetDescription", "").isEmpty()) {
                    // getJSONObject throws if the array element is not an object, and that aborts
                    // the rest of this annotation's parse, not just this asset.
                    annotation.assets.add(AnnotationAsset.fromJSONObject(assets.getJSONObject(i)));
                }
            }

            annotation.file = json.getString("clusterAnnotationFile");

            annotation.centreCoordinate = LatLong.fromJSONObject(json.getJSONObject("centreCoordinate"));

            // Gives -1 when the key is missing, null or empty; non-numeric text throws
            // NumberFormatException, which the JSONException catch below does not handle.
            annotation.sequenceNumber = JSONUtil.getInt(json, "sequenceNumber");
            annotation.filterGroupName = json.getString("filterGroupName");
            // Only the exact string "1" counts as true, so "true" or "yes" give false.
            annotation.isAFilter = json.getString("isAFilter").equals("1");

            if (annotation.isAFilter()) {
                // filter annotations start hidden
                annotation.visible = false;

                if (annotation.filterGroupName == null || annotation.filterGroupName.length() == 0) {
                    annotation.filterGroupName = "General";
                }
            }

            annotation.shouldBeIncludedInRoute = json.getString("shouldBeIncludedInRoute").equals("1");

            annotation.centreOffset = XY.fromJSONObject(json.getJSONObject("centreOffset"));
        } catch (JSONException e) {
            Log.d("Annotation", "Unable to parse JSON for annotation.");
            Log.d("Annotation", "Offending JSON:" + json.toString());
            e.printStackTrace();
        }
        return annotation;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<AnnotationAsset> getAssets() {
        return assets;
    }

    public String getFile() {
        return file;
    }

    public LatLong getCentreCoordinate() {
        return centreCoordinate;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public String getFilterGroupName() {
        return filterGroupName;
    }

    public boolean isAFilter() {
        return isAFilter;
    }

    public boolean isShouldBeIncludedInRoute() {
        return shouldBeIncludedInRoute;
    }

    public XY getCentreOffset() {
        return centreOffset;
    }

    @Override
    public String toString() {
        String str = "";
        str += "\t\t\tAnnotation: " + title +" (" + id + ")\n";
        return str;
    }

    @Override
    public Class getType() {
        return this.getClass();
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public Object getMapObject() {
        return this.marker;
    }

    @Override
    public void setMapObject(Object obj) {
        this.marker = obj;
    }

    /**
     * Adds each asset's image, then its audio unless the audio equals the fixed URL string below;
     * two assets, one with that audio value, give three entries.
     */
    public ArrayList<String> getResources() {
        ArrayList<String> resources = new ArrayList<>();

        for (AnnotationAsset asset: assets) {
            resources.add(asset.getImage());
            if (!asset.getAudio().equals("https://www.university.example")) {
                resources.add(asset.getAudio());
            }
        }

        return resources;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setCentreCoordinate(LatLong centreCoordinate) {
        this.centreCoordinate = centreCoordinate;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public void setFilterGroupName(String filterGroupName) {
        this.filterGroupName = filterGroupName;
    }

    public void setAFilter(boolean AFilter) {
        isAFilter = AFilter;
    }

    public void setShouldBeIncludedInRoute(boolean shouldBeIncludedInRoute) {
        this.shouldBeIncludedInRoute = shouldBeIncludedInRoute;
    }

    public void setCentreOffset(XY centreOffset) {
        this.centreOffset = centreOffset;
    }

    /**
     * Writes the same field as setMapObject.
     */
    public void setMarker(Object marker) {
        this.marker = marker;
    }
}
