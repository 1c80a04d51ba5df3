package uk.ac.mitedor.jsonfeed;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of an annotation: an HTML description with an optional picture and audio file.
 */
public class AnnotationAsset implements Serializable {
    /**
     * Fields start as empty strings, so any field left unset by fromJSONObject stays "".
     */
    private String description = "";
    private String image = "";
    private String audio = "";

    /**
     * Used only by fromJSONObject, which fills the fields one by one.
     */
    private AnnotationAsset() {}

    public AnnotationAsset(String description, String image, String audio) {
        this.description = description;
        this.image = image;
        this.audio = audio;
    }

    /**
     * Missing or null fields become empty strings, so no getter returns null.
     */
    public static AnnotationAsset fromJSONObject(JSONObject json) {
        AnnotationAsset asset = new AnnotationAsset();
        try {
            asset.description = JSONUtil.getString(json, "clusterAnnotationAssetDescription");
            asset.image = JSONUtil.getString(json, "clusterAnnotationAssetImage");
            asset.audio = JSONUtil.getString(json, "clusterAnnotationAssetAudio");
        } catch (JSONException e) {
            // The asset is still returned. Fields read before the failure are kept and the rest
            // stay "".
            Log.d("AnnotationAsset", "Unable to parse JSON for asset: " + json.toString());
        }
        return asset;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getAudio() {
        return audio;
    }
}
