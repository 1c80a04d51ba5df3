/*
 * Parses one feed cluster: its id, title, flags, custom route file with three corner coordinates,
 * then lists of routes, overlays and annotations, each child built by its own fromJSONObject.
 * Scalar keys are required; the first missing one throws a JSONException that is caught at the
 * end, so later fields and all three lists stay at their defaults. The three arrays are read
 * through JSONUtil.getArray, so an absent or null array just gives an empty list. toString and
 * getResources walk the child lists: the first concatenates their text, and the second gathers the
 * custom route file plus overlay and annotation resources. Routes add nothing to getResources.
 */
package uk.ac.mitedor.jsonfeed;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cluster implements Serializable {
    private String id;
    private String title;
    private boolean isOn;
    private String description;
    private boolean shouldShowPlottedRoute;
    private boolean shouldShowCustomRoute;
    private String customRouteFile;
    private LatLong customRouteCentreCoordinate;
    private LatLong customRouteBottomLeftCoordinate;
    private LatLong customRouteTopRightCoordinate;

    /**
     * The three lists are final and filled only during parsing; the getters return them live, so
     * callers that add or remove items change this cluster.
     */
    private final ArrayList<Route> routes = new ArrayList<>();
    private final ArrayList<Overlay> overlays = new ArrayList<>();
    private final ArrayList<Annotation> annotations = new ArrayList<>();

    public static Cluster fromJSONObject(JSONObject json) {
        Cluster cluster = new Cluster();

        try {
            cluster.id = json.getString("clusterID");
            cluster.title = json.getString("clusterTitle");

            // Only the exact string "1" turns the cluster on; any other value, including "true",
            // leaves it off.
            cluster.isOn = json.getString("isOn").equals("1");

            cluster.description = json.getString("clusterDescription");
            cluster.shouldShowPlottedRoute = json.getString("shouldShowPlottedRoute").equals("1");
            cluster.shouldShowCustomRoute = json.getString("shouldShowCustomRoute").equals("1");

            cluster.customRouteFile = json.getString("customRouteFile");
            // getJSONObject throws if the key is absent or not an object, so all three coordinates
            // must be objects; inside them, missing latitude or longitude just give 0 through
            // LatLong.
            cluster.customRouteCentreCoordinate = LatLong.fromJSONObject(json.getJSONObject("customRouteCentreCoordinate"));
            cluster.customRouteBottomLeftCoordinate = LatLong.fromJSONObject(json.getJSONObject("customRouteBottomLeftCoordinate"));
            cluster.customRouteTopRightCoordinate = LatLong.fromJSONObject(json.getJSONObject("customRouteTopRightCoordinate"));

            // If "routes" is missing or null, this gives an empty array and the loop does nothing.
            JSONArray routes = JSONUtil.getArray(json, "routes");
            for (int i = 0; i < routes.length(); i++) {
                // An empty object serializes to "{}", exactly 2 characters, so only objects with
                // at least one key pass; {"a":1} is 7 characters and is kept.
                if (routes.getJSONObject(i).toString().length() > 2) {
                    // skip empty routes
                    cluster.routes.add(Route.fromJSONObject(routes.getJSONObject(i)));
                }
            }

            JSONArray overlays = JSONUtil.getArray(json, "overlays");
            for (int i = 0; i < overlays.length(); i++) {
                if (overlays.getJSONObject(i).toString().length() > 2) {
                    // skip empty overlays
                    cluster.overlays.add(Overlay.fromJSONObject(overlays.getJSONObject(i)));
                }
            }

            JSONArray annotations = JSONUtil.getArray(json, "annotations");
            for (int i = 0; i < annotations.length(); i++) {
                if (annotations.getJSONObject(i).toString().length() > 2) {
                    // skip empty annotations
                    cluster.annotations.add(Annotation.fromJSONObject(annotations.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return cluster;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isOn() {
        return isOn;
    }

    public String getDescription() {
        return description;
    }

    public boolean shouldShowPlottedRoute() {
        return shouldShowPlottedRoute;
    }

    public boolean shouldShowCustomRoute() {
        return shouldShowCustomRoute;
    }

    public String getCustomRouteFile() {
        return customRouteFile;
    }

    public LatLong getCustomRouteCentreCoordinate() {
        return customRouteCentreCoordinate;
    }

    public LatLong getCustomRouteBottomLeftCoordinate() {
        return customRouteBottomLeftCoordinate;
    }

    public LatLong getCustomRouteTopRightCoordinate() {
        return customRouteTopRightCoordinate;
    }

    public ArrayList<Route> getRoutes() {
        return routes;
    }

    public ArrayList<Overlay> getOverlays() {
        return overlays;
    }

    public ArrayList<Annotation> getAnnotations() {
        return annotations;
    }

    @Override
    public String toString() {
        String str = "";
        // The fixed prefix means str is never empty, so the last-character check further down
        // cannot index -1.
        str += "\t\tCluster: " + title +"(" + id + ")";
        str += "\t\t\t" + description + "\n";
        for (Route r: routes) {
            str += r.toString();
        }
        for (Overlay o : overlays) {
            str += o.toString();
        }
        for (Annotation a : annotations) {
            str += a.toString();
        }
        // make sure the text ends with a newline
        if (str.charAt(str.length() - 1) != '\n') {
            str += "\n";
        }

        return str;
    }

    /**
     * Order is the custom route file first, then each overlay's resources, then each annotation's;
     * the file is added even when it is an empty string or null.
     */
    public ArrayList<String> getResources() {
        ArrayList<String> resources = new ArrayList<>();

        resources.add(customRouteFile);

        for (Overlay o : overlays) {
            resources.addAll(o.getResources());
        }

        for (Annotation a : annotations) {
            resources.addAll(a.getResources());
        }

        return resources;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setOn(boolean on) {
        isOn = on;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setShouldShowPlottedRoute(boolean shouldShowPlottedRoute) {
        this.shouldShowPlottedRoute = shouldShowPlottedRoute;
    }

    public void setShouldShowCustomRoute(boolean shouldShowCustomRoute) {
        this.shouldShowCustomRoute = shouldShowCustomRoute;
    }

    public void setCustomRouteFile(String customRouteFile) {
        this.customRouteFile = customRouteFile;
    }

    public void setCustomRouteCentreCoordinate(LatLong customRouteCentreCoordinate) {
        this.customRouteCentreCoordinate = customRouteCentreCoordinate;
    }

    public void setCustomRouteBottomLeftCoordinate(LatLong customRouteBottomLeftCoordinate) {
        this.customRouteBottomLeftCoordinate = customRouteBottomLeftCoordinate;
    }

    public void setCustomRouteTopRightCoordinate(LatLong customRouteTopRightCoordinate) {
        this.customRouteTopRightCoordinate = customRouteTopRightCoordinate;
    }

}
