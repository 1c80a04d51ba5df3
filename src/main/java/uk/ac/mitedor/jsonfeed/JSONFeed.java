package uk.ac.mitedor.jsonfeed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Loads the map feed from a process-wide static cache, internal storage, bundled assets or the
 * network, in that order of preference.
 */
public class JSONFeed {
    public static Map map = null;
    private static final String TAG = "JSONFeed";
    /**
     * The best map available.
     * either what we downloaded or what we copied from cache or what is in assets;
     *
     * Disk cache has last modified time saved as preference.
     * If cache last modified time is the same as online one no need to refetch
     * */
    public static Map getBestMap(final Context ctx, String location) {
        URL url;
        try {
            url = new URL(location);
        } catch (MalformedURLException e) {
            Log.e(TAG, "Bad URL " + location, e);
            return null;
        }


        // Once any map is loaded it is returned for the rest of the process, whatever URL is
        // passed.
        if (map != null) {
            Log.d(TAG, "Returned pre-loaded map");
            return map;
        }

        // get saved map from cache
        Map savedMap = getSavedMapFeed(ctx);
        if (savedMap == null) {
            // there is none, get the local one the bundled with app
            Map bundledMap =  getPreloadedMapFeed(ctx);
            if (bundledMap == null) {
                // this is the initial run, so checking for updated file should happen
                ctx.getSharedPreferences("main", Context.MODE_PRIVATE).edit().putLong("lastCheck", 0).apply();
                // as we don't have anything in cache, get the updated file.
                bundledMap = getMapFeed(ctx, url);
            } else {
                // fetch updated map feed from server
                Log.d(TAG, "Got original version, going to get updated one in background.");
                // run() is called directly on this thread, so the update happens synchronously
                // before returning, not in the background. A newer feed that it downloads has
                // replaced the static map, and is the one returned.
                new Runnable() {

                    @Override
                    public void run() {
                        getMapFeed(ctx, url);
                    }
                }.run();
                bundledMap = map;
            }

            if (bundledMap == null) {
                // something went badly wrong, there's no feeds available!
                Log.e(TAG, "No feed available!");
                return null;
            } else {
                Log.d(TAG, "Got bundled version");
                map = bundledMap;
                return bundledMap;
            }

        }else {
            // fetch updated map feed from server
            Log.d(TAG, "Got cached version going to get updated one in background.");
            // Also runs synchronously; a newer feed that getMapFeed downloads replaces the static
            // map and is returned in place of savedMap.
            new Runnable() {

                @Override
                public void run() {
                    getMapFeed(ctx, url);
                }
            }.run();
            savedMap = map;
            return savedMap;
        }
    }

    /**
     * App copy in assets
     */
    public static Map getPreloadedMapFeed(Context ctx) {

        try{
            // get name of file
            int resId = ctx.getResources().getIdentifier("init_file", "string", ctx.getPackageName());
            String resource = ctx.getString(resId);

            AssetManager am = ctx.getAssets();
            InputStream is = am.open(resource);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder total = new StringBuilder();
            String line;
            // readLine strips line breaks; the lines are joined without them, which JSON parsing
            // tolerates.
            while ((line = bufferedReader.readLine()) != null) {
                total.append(line);
            }
            bufferedReader.close();
            JSONObject jsonObject = new JSONObject(total.toString());
            // Side effect: also sets the static map cache.
            map = Map.fromJSONObject(jsonObject);

        }catch(Exception e){
            Log.e(TAG, "Unable to get local asset version of JSON",e);
            return null;
        }

        return map;
    }

    /**
     * Internal storage copy
     */
    public static Map getSavedMapFeed(Context ctx) {

        try{
            // get name of file
            int resId = ctx.getResources().getIdentifier("init_file", "string", ctx.getPackageName());
            String resource = ctx.getString(resId);

            FileInputStream fis = ctx.openFileInput(resource);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                total.append(line);
            }
            bufferedReader.close();
            JSONObject jsonObject = new JSONObject(total.toString());
            // Side effect: also sets the static map cache, so a later getBestMap call returns it
            // directly.
            map = Map.fromJSONObject(jsonObject);

        }catch(Exception e){
            Log.e(TAG, "Unable to get local cache version of JSON",e);
            return null;
        }

        return map;
    }

    public static Map getMapFeed(Context ctx, URL url) {
        Map map = null;
        JSONObject json = null;

        Calendar lastUpdated = Calendar.getInstance();
        SharedPreferences sp = ctx.getSharedPreferences("main", Context.MODE_PRIVATE);
        long lastCheckTime = sp.getLong("lastCheck", 0);
        lastUpdated.setTimeInMillis(lastCheckTime);

        // check if online version was last updated after saved version
        Calendar lastModified = getURLLastModified(url);
        Log.d(TAG, "Online version of feed was last modified "+lastModified.getTime().toString());
        Log.d(TAG, "lastUpdated " + lastUpdated.getTime().toString() + " URL last mod " + lastModified.getTime().toString());

        // Skips the download only when the saved check time is at or after the server's
        // modification time and a map is already held in memory.
        if (lastUpdated.getTimeInMillis() >= lastModified.getTimeInMillis() && JSONFeed.map != null) {
            return JSONFeed.map;
        }

        try {
            // download the feed
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            try {

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuilder total = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    total.append(line);
                }

                json = new JSONObject(total.toString());

            } catch (Exception e) {
                Log.d(TAG, "unable to get map feed", e);
            } finally {
                urlConnection.disconnect();
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to download file", e);
            e.printStackTrace();
        }

        if (json == null) {
            return null;
        }else {
            Log.d(TAG, "Downloaded jsonObject:" + json.toString());
        }
        // we got a json file
        map = Map.fromJSONObject(json);

        // cache file to disk
        try{
            // get name of file
            int resId = ctx.getResources().getIdentifier("init_file", "string", ctx.getPackageName());
            String filename = ctx.getString(resId);

            FileOutputStream fos = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
            fos.write(json.toString().getBytes("UTF-8"));
            fos.close();
            // save last modifies time
            sp.edit().putLong("lastCheck", lastModified.getTimeInMillis()).apply();
        }catch(Exception e){
            e.printStackTrace();
        }

        JSONFeed.map = map;
        return map;
    }

    /**
     * Returns the time of the Last-Modified header from a HEAD request, or the current time if the
     * request or header parsing fails.
     */
    private static Calendar getURLLastModified(URL url)
    {
        Calendar lastModified = Calendar.getInstance();

        try {
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("HEAD");

            urlConnection.connect();
            java.util.Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
            Log.d("HEADER", "Last Modified" + headerFields.get("last-modified").get(0));
            // Header lookup is by the lowercase key; a missing header causes a
            // NullPointerException that the catch turns into the current-time fallback.
            Date d = new Date(headerFields.get("last-modified").get(0));
            lastModified.setTime(d);
        }catch (Exception e) {
            e.printStackTrace();
        }

        return lastModified;
    }

}
