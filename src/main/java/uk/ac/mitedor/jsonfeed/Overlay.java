/*
 * Reads one overlay entry of the feed into fields: id, title, image and file strings, three corner
 * coordinates and filter settings. Through MapFilterable it exposes a title, a filter group and a
 * visibility flag that the caller toggles. It also holds an object the caller attaches to it,
 * which is transient and so left out of serialization. getResources wraps the file string in a
 * one-entry list.
 */
package uk.ac.mitedor.jsonfeed;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Overlay implements Serializable, MapFilterable {
	private String id;
	private String title;
	private String images;
	private String file;

	private LatLong centreCoordinate;
	private LatLong topRightCoordinate;
	private LatLong bottomLeftCoordinate;

	// Filter specific items
	private int sequenceNumber;
	private String filterGroupName;
	private boolean isAFilter;
	private boolean shouldBeIncludedInRoute;

	/**
	 * Plain overlays start shown, and fromJSONObject sets this to false for filters.
	 */
	private boolean visible = true;
	
	private transient Object mapObject;

	private Overlay() {}

	public static Overlay fromJSONObject(JSONObject jsonObject) {
		Overlay overlay = new Overlay();
		try {
			overlay.id = JSONUtil.getString(jsonObject, "clusterOverlayID");
			overlay.title = JSONUtil.getString(jsonObject, "clusterOverlayTitle");
			overlay.images = JSONUtil.getString(jsonObject, "clusterOverlayImages");
			overlay.file = JSONUtil.getString(jsonObject, "clusterOverlayFileAndroid");
			
			overlay.centreCoordinate = LatLong.fromJSONObject(jsonObject.getJSONObject("centreCoordinate"));
			overlay.topRightCoordinate = LatLong.fromJSONObject(jsonObject.getJSONObject("topRightCoordinate"));
			overlay.bottomLeftCoordinate = LatLong.fromJSONObject(jsonObject.getJSONObject("bottomLeftCoordinate"));

			// sequenceNumber arrives as a string, and a non-numeric value throws
			// NumberFormatException, which the JSONException handler below does not catch.
			overlay.sequenceNumber = Integer.valueOf(jsonObject.getString("sequenceNumber"));
			overlay.filterGroupName = JSONUtil.getString(jsonObject, "filterGroupName");
			overlay.isAFilter = JSONUtil.getBoolean(jsonObject, "isAFilter");
			// This is read after filterGroupName so the default can replace a null or empty group.
			// For example, a filter with group "" ends up hidden in group "General".
			if (overlay.isAFilter) {
				// Override 'visible' parameter
				overlay.visible = false;

				// Set to default value if not set
				if (overlay.filterGroupName == null || overlay.filterGroupName.length() == 0)
					overlay.filterGroupName = "General";
			}

			overlay.shouldBeIncludedInRoute = JSONUtil.getBoolean(jsonObject, "shouldBeIncludedInRoute");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return overlay;
	}
	
	public String getId() {
		return id;
	}

	@Override
	public String getTitle() {
		return title;
	}
	
	public String getImages() {
		return images;
	}
	
	public String getFile() {
		return file;
	}

	public LatLong getCentreCoordinate() {
		return centreCoordinate;
	}

	public LatLong getTopRightCoordinate() {
		return topRightCoordinate;
	}

	public LatLong getBottomLeftCoordinate() {
		return bottomLeftCoordinate;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	@Override
	public String getFilterGroupName() {
		return filterGroupName;
	}

	@Override
	public boolean isAFilter() {
		return isAFilter;
	}

	public boolean shouldBeIncludedInRoute() {
		return shouldBeIncludedInRoute;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void setVisible(boolean isVisible) {
		this.visible = isVisible;
	}

	@Override
	public String toString() {
		return "\t\t\tOverlay: " + title + " ("+ id +")\n";
	}

	@Override
	public Class getType() {
		return this.getClass();
	}
	
	@Override
	public Object getMapObject() {
		return mapObject;
	}

	@Override
	public void setMapObject(Object mapObject) {
		this.mapObject = mapObject; 
	}

	public ArrayList<String> getResources() {
		ArrayList<String> ret = new ArrayList<String>();
		// Always one entry; the feed's file, empty when the feed gives none.
		ret.add(file);
		return ret;
	}
}
