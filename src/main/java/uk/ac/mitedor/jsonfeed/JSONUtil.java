/*
 * Lenient readers for feed values: a missing key, and for most readers a JSON null, gives a fixed
 * default instead of an exception.
 */
package uk.ac.mitedor.jsonfeed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JSONUtil {
    /**
     * Any text Double.valueOf rejects gives 0, as does a missing key; "51.5" gives 51.5 and ""
     * gives 0.
     */
    static double getDouble(JSONObject json, String val) throws JSONException {
        if (json.has(val)) {
            String str = json.getString(val);
            try {
                return Double.valueOf(str);
            } catch (Exception e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    static boolean getBoolean(JSONObject json, String val) throws JSONException {
        if (json.has(val)) {
            return json.getString(val).equals("1");
        } else {
            return false;
        }
    }

    /**
     * Missing or null gives "" rather than the text "null".
     */
    static String getString(JSONObject json, String val) throws JSONException {
        if (json.has(val) && !json.isNull(val)) {
            return json.getString(val);
        } else {
            return "";
        }
    }

    static JSONArray getArray(JSONObject json, String val) throws JSONException {
        if (json.has(val) && !json.isNull(val)) {
            return json.getJSONArray(val);
        } else {
            return new JSONArray();
        }
    }

    /**
     * Missing, null or "" give -1; "12" gives 12; "abc" throws NumberFormatException to the
     * caller.
     */
    static int getInt(JSONObject json, String val) throws JSONException {
        if (json.has(val) && !json.isNull(val)) {
            if (json.getString(val).length() == 0) {
                return -1;
            } else {
                return Integer.valueOf(json.getString(val));
            }
        } else {
            return -1;
        }
    }
}
