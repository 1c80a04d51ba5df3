/*
 * Holds a two-number point, built directly or from a JSON object's "x" and "y" keys. A
 * JSONException is printed and leaves any coordinate not yet read at 0.
 */
package uk.ac.mitedor.jsonfeed;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class XY implements Serializable {
	private double x;
	private double y;
	

	public XY(double x, double y) {
		this.x = x;
		this.y = y;
	}
	
	private XY() {}
	
	public static XY fromJSONObject(JSONObject jsonObject) {
		XY xy = new XY();
		try {
			xy.x = JSONUtil.getDouble(jsonObject, "x");
			xy.y = JSONUtil.getDouble(jsonObject, "y");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return xy;
	}
	
	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}
