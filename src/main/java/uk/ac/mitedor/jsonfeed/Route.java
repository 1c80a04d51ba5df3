/*
 * Parses a named route whose coordinates come as one whitespace-separated string. It exposes the
 * route as a filter that starts hidden and always belongs to group "Routes". The attached map
 * object is transient, so it is not serialized.
 */
package uk.ac.mitedor.jsonfeed;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Route implements Serializable, MapFilterable {
	private String name;
	private final ArrayList<LatLong> coordinates;

	private transient Object mapObject;
	private boolean visible = false;

	private Route() {
		coordinates = new ArrayList<LatLong>();
	}

	public static Route fromJSONObject(JSONObject jsonObject) {
		Route route = new Route();
		try {
			route.name = jsonObject.getString("name");
			
			// Points are separated by white space, each given as "lon,lat"
			String rawCoordinates = jsonObject.getString("coordinates");
			// Trimming first stops leading white space from producing an empty first token. For
			// example, "1.5,2.5 3.5,4.5" yields two points, each built with the second number
			// first, so the first point is (2.5, 1.5).
			String[] pointsRaw = rawCoordinates.trim().split("\\s+");
			for(String rawPoint : pointsRaw) {
				String[] points = rawPoint.split(",");
				// A point without a comma throws ArrayIndexOutOfBoundsException, and a non-numeric
				// part throws NumberFormatException; neither is caught here.
				route.coordinates.add(new LatLong(Double.valueOf(points[1]), Double.valueOf(points[0])));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return route;
	}

	public String getName() {
		return name;
	}

	public ArrayList<LatLong> getCoordinates() {
		return coordinates;
	}

	@Override
	public String toString() {
		return "\t\t\tRoute: " + this.name + "\n"
				+ "\t\t\t\tNum points:" + this.coordinates.size() + "\n";
	}

	@Override
	public String getTitle() {
		return this.name;
	}

	@Override
	public boolean isVisible() {
		return this.visible;
	}

	@Override
	public void setVisible(boolean isVisible) {
		this.visible = isVisible;
	}

	@Override
	public Class getType() {
		return this.getClass();
	}

	@Override
	public Object getMapObject() {
		return this.mapObject;
	}

	@Override
	public void setMapObject(Object mapObject) {
		this.mapObject = mapObject;
	}

	@Override
	public String getFilterGroupName() {
		return "Routes";
	}

	@Override
	public boolean isAFilter() {
		return true;
	}
}
