/*
 * Parses one region of the feed, with its id, custom-map flag and prefix, title, description and
 * non-empty clusters, and serves views over those clusters. getFilterNames groups each cluster's
 * filter overlays, filter annotations and all routes by group name. getResources joins the
 * clusters' resource lists in order, and toString nests each cluster's text under the region's
 * header.
 */
package uk.ac.mitedor.jsonfeed;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Region {
	private String id;
	private boolean hasCustomMap;
	private String customMapPrefix;
	private String title;
	private String description;

	private ArrayList<Cluster> clusters = new ArrayList<Cluster>();

	public static Region fromJSONObject(JSONObject jsonObject) {
		Region region = new Region();
		try {
			// Logs each region's raw JSON at debug level before parsing.
			Log.d("Region", jsonObject.toString());
			region.setId(jsonObject.getString("regionID"));
			// Only the exact string "1" counts as true, so "true" or "yes" give false.
			region.setHasCustomMap(jsonObject.getString("hasCustomMap").equals("1"));
			region.setCustomMapPrefix(jsonObject.getString("customMapPrefix"));
			region.setTitle(jsonObject.getString("regionTitle"));
			region.setDescription(jsonObject.getString("regionDescription"));

			ArrayList<Cluster> clusters = new ArrayList<Cluster>();
			JSONArray clusterArray = jsonObject.getJSONArray("clusters");
			for(int i = 0; i < clusterArray.length(); i++) {

				if(clusterArray.getJSONObject(i).toString().equals("{}")) {
					continue;
				}

				clusters.add(Cluster.fromJSONObject(clusterArray.getJSONObject(i)));
			}
			// Clusters are assigned only after the whole array parses. A JSONException partway
			// through therefore leaves the region with its initial empty list rather than a
			// partial one.
			region.setClusters(clusters);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return region;
	}

	/*
	Groups the filterable items of this region's clusters by their filter group name
	 */
	public HashMap<String, ArrayList<MapFilterable>> getFilterNames() {
		HashMap<String, ArrayList<MapFilterable>> retList = new HashMap<String, ArrayList<MapFilterable>>();
		for(Cluster c : clusters) {
			for(Overlay overlay : c.getOverlays()) {
				if(overlay.isAFilter()) {
					addItem(retList, overlay);
				}
			}
			for(Annotation annotation : c.getAnnotations()) {
				if(annotation.isAFilter()) {
					addItem(retList, annotation);
				}
			}
			for(Route route : c.getRoutes()) {
				// Routes skip the isAFilter check, and all of them land under the group "Routes".
				addItem(retList, route);
			}
		}
		return retList;
	}

	/**
	 * Appends the item to the list stored under its group name, creating that list on first use,
	 * so items keep the order they were added in.
	 */
	private void addItem(HashMap<String, ArrayList<MapFilterable>> hashMap, MapFilterable mapFilterable) {
		if(hashMap.containsKey(mapFilterable.getFilterGroupName())) {
			hashMap.get(mapFilterable.getFilterGroupName()).add(mapFilterable);
		}
		else {
			ArrayList<MapFilterable> newList = new ArrayList<MapFilterable>();
			newList.add(mapFilterable);
			hashMap.put(mapFilterable.getFilterGroupName(), newList);
		}
	}

	public String getId() {
		return id;
	}

	private void setId(String id) {
		this.id = id;
	}

	public boolean getHasCustomMap() {
		return hasCustomMap;
	}

	private void setHasCustomMap(boolean hasCustomMap) {
		this.hasCustomMap = hasCustomMap;
	}

	public String getCustomMapPrefix() {
		return customMapPrefix;
	}

	private void setCustomMapPrefix(String customMapPrefix) {
		this.customMapPrefix = customMapPrefix;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	private void setDescription(String description) {
		this.description = description;
	}

	public ArrayList<Cluster> getClusters() {
		return clusters;
	}

	private void setClusters(ArrayList<Cluster> clusters) {
		this.clusters = clusters;
	}

	@Override
	public String toString() {
		String str = "";
		str += "\tRegion: " + title + " ("+ id +")\n";
		str += "\t\t" + description + "\n";

		for(Cluster cluster: clusters){
			str += cluster.toString();
		}

		// The header makes str non-empty, so charAt stays in range. This step makes the text end
		// with a newline even when the last cluster's text does not.
		char lastChar = str.charAt(str.length() - 1);
		if(lastChar != '\n')
			str += "\n";

		return str;
	}

	public ArrayList<String> getResources() {
		ArrayList<String> ret = new ArrayList<String>();
		for(Cluster cluster: clusters){
			ret.addAll(cluster.getResources());
		}
		return ret;
	}
}
