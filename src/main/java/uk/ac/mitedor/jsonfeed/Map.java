/*
 * Builds a list of regions from a JSON object's "regions" array and answers lookups on it. It can
 * find a region by id, print the whole tree, and gather every region's resource strings. Resources
 * starting with "/app" are turned into absolute addresses. A JSONException is printed, and the map
 * keeps the regions parsed up to that point.
 */
package uk.ac.mitedor.jsonfeed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Map {
	private final ArrayList<Region> regions;
	
	private Map() {
		regions = new ArrayList<Region>();
	}
	
	public static Map fromJSONObject(JSONObject jsonObject) {
		Map map = new Map();
		try {
			JSONArray regions = jsonObject.getJSONArray("regions");
			// Entries whose JSON text is two characters or fewer, that is "{}", are skipped rather
			// than parsed.
			for(int i = 0; i < regions.length(); i++)
				if(regions.getJSONObject(i).toString().length() > 2)
					map.regions.add(Region.fromJSONObject(regions.getJSONObject(i)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map;
	}
	
	public ArrayList<Region> getRegions() {
		return regions;
	}
	
	/**
	 * Linear scan that returns the first region with an equal id, or null when none matches.
	 */
	public Region getRegion(String regionID) {
		for(Region region : regions) {
			if(region.getId().equals(regionID)) {
				return region;
			}
		}
		
		return null;
	}
	
	@Override
	public String toString() {
		String str = "Map:\n";
		for(Region r: regions) {
			str += r.toString();
		}
		return str;
	}

	public ArrayList<String> getResources() {
		// Get all the resources for the regions
		ArrayList<String> resources = new ArrayList<String>();
		for(Region region : regions) {
			resources.addAll(region.getResources());
		}

		// Convert content URLs to proper ones
		final int len = resources.size();
		ArrayList<String> properResources = new ArrayList<String>(len);
		for (String res : resources) {
			if (res.startsWith("/app")) {
				properResources.add("https://www.university.example" + res);
			}
			else {
				properResources.add(res);
			}
		}

		return properResources;
	}
}
