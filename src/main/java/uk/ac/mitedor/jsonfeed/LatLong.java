/*
 * Holds a latitude and longitude pair; fromJSONObject reads both through JSONUtil.getDouble, so a
 * missing or unparsable value becomes 0.0.
 */
package uk.ac.mitedor.jsonfeed;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class LatLong implements Serializable {
    private double longitude;
    private double latitude;

    /**
     * Used only by fromJSONObject, which sets the fields itself after constructing.
     */
    private LatLong() { }

    /**
     * Arguments are latitude then longitude, the reverse of the field order above.
     */
    public LatLong(double latitude, double longitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public static LatLong fromJSONObject(JSONObject json) {
        LatLong latLong = new LatLong();
        try {
            latLong.latitude = JSONUtil.getDouble(json,"latitude");
            latLong.longitude = JSONUtil.getDouble(json, "longitude");
        } catch (JSONException e) {
            // JSONUtil.getDouble throws nothing here in practice, since it checks the key first
            // and catches bad text.
            e.printStackTrace();
        }
        return latLong;
    }

    @Override
    public String toString() {
        return "Lat: " + latitude +"\tLong: "+longitude;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public void setLatitude(double latitude) { this.latitude = latitude; }

    public double getLongitude() {
        return this.longitude;
    }

    public void setLongitude(double longitude) { this.longitude = longitude; }
}
