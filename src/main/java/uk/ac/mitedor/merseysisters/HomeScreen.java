/*
 * Runs the app's start screen: a main menu that slides sideways to show a region list, project
 * info or settings panel, all held in one layout and moved by translation. On create, work is
 * posted to a shared background HandlerThread. On the first run, bundled assets under init are
 * copied to internal storage and image variants are made before the map feed is loaded; later runs
 * load the saved, downloaded or preloaded feed. Both paths then queue getMissingFiles on the
 * background thread to fetch feed resources not yet on disk, and queue populateRegions on the UI
 * thread to build region buttons from JSONFeed.map. Saved user points in the savedPoints
 * preferences decide whether the my-points button shows, and they are merged into the site index.
 */
package uk.ac.mitedor.merseysisters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;

import uk.ac.mitedor.jsonfeed.Annotation;
import uk.ac.mitedor.jsonfeed.Cluster;
import uk.ac.mitedor.jsonfeed.JSONFeed;
import uk.ac.mitedor.jsonfeed.Map;
import uk.ac.mitedor.jsonfeed.Region;

public class HomeScreen extends AppCompatActivity {
    /**
     * Holds this activity, set in onCreate; anonymous listeners use it as the dialog context,
     * since inside them this is the listener.
     */
    Context ctx;

    /**
     * The panel now on screen; onBackPressed compares its id with mainMenu to choose between
     * leaving the activity and sliding back to the menu.
     */
    private View onScreen = null;

    /**
     * Static, so one background thread is shared by every instance in the process; onCreate starts
     * it only when it is not alive, because a thread can be started only once.
     */
    private static final HandlerThread ht = new HandlerThread("background");
    /**
     * Posts to the background looper and is replaced on each onCreate; the feed runnables post
     * getMissingFiles through it, so downloads run on the same thread after the feed load returns.
     */
    private static Handler handler = null;
    /**
     * Created with no looper in onCreate on the UI thread, so every runnable posted here may touch
     * views.
     */
    private Handler thisHandler;

    /**
     * View id of the my-points button, -1 until populateRegions creates it; the checks against -1
     * keep findViewById from being called before the button exists.
     */
    private int myPOIid = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!ht.isAlive()) ht.start();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Width in density-independent pixels, e.g. 1080 px at density 2.625 gives about 411; it
        // is only logged.
        float width = dm.widthPixels / dm.density;
        Log.d("SCREEN", "width:" + width);

        // Fetch the instance ID token; only whether it exists is logged.
        Log.d("GCM", "Directly got token " + (FirebaseInstanceId.getInstance().getToken() != null));
        Intent intent = getIntent();
        Log.d("GCM", "Action " + intent.getAction());
        Log.d("GCM", "Data string " + intent.getDataString());

        // Each extra is logged only; nothing here changes behaviour.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Set<String> keys = extras.keySet();
            for (String k : keys) {
                Log.d("GCM", "Extra[" + k + "]=" + extras.get(k));
            }

        }

        ctx = this;

        // The thread has been started above, so getLooper returns its looper for this handler.
        handler = new Handler(ht.getLooper());
        thisHandler = new Handler();

        setContentView(R.layout.activity_home_screen);

        findViewById(R.id.submitSiteButton).setOnClickListener(v -> {
            Intent i = new Intent(this, AddPOIActivity.class);
            startActivity(i);
        });

        ((TextView) findViewById(R.id.aboutTextHtml)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) findViewById(R.id.settingsContent)).setText(Html.fromHtml(getString(R.string.settings_page_body)));
        ((TextView) findViewById(R.id.settingsContent)).setMovementMethod(LinkMovementMethod.getInstance());

        // The first run copies bundled assets before fetching the feed; later runs go straight to
        // the feed. getFirstFeed clears this flag once the copy is done.
        SharedPreferences myPrefs = getPreferences(MODE_PRIVATE);
        if (myPrefs.getBoolean("firstTimeRun", true)) {
            Log.d("FIRST", "First run true");
            handler.post(getFirstFeed);
        } else {
            Log.d("FIRST", "First run false");
            handler.post(getFeed);
        }

        // Each secondary panel starts one screen width to the right, off screen, so switchTo can
        // slide it in by animating translationX to 0.
        int viewportWidth = getResources().getDisplayMetrics().widthPixels;
        View regionView = findViewById(R.id.regionView);
        regionView.setTranslationX(viewportWidth);
        findViewById(R.id.projectInfo).setTranslationX(viewportWidth);
        findViewById(R.id.settingsPage).setTranslationX(viewportWidth);

        onScreen = findViewById(R.id.mainMenu);

        // The title bar starts 64dp above its place (192 px at density 3); switchTo lowers it by
        // 64dp and onBackPressed raises it by the same amount, so those moves must stay paired.
        findViewById(R.id.regionsTitleBar).setTranslationY(-64 * getResources().getDisplayMetrics().density);

        findViewById(R.id.clearPoints).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle("Delete points");
                builder.setMessage("are you sure? This cannot be undone.");
                builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Every saved-points check tests this cluster key, so removing it hides
                        // the my-points button now and keeps it hidden on resume.
                        getSharedPreferences("savedPoints", MODE_PRIVATE).edit().remove("cluster").apply();
                        if (myPOIid != -1)
                            findViewById(myPOIid).setVisibility(View.GONE);
                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }

        });
    }


    @Override
    public void onResume(){

        // Shows the my-points button again when points were saved while another screen was open;
        // the id check skips this before populateRegions has run.
        if (myPOIid != -1 && this.getSharedPreferences("savedPoints", MODE_PRIVATE).getString("cluster", "").length() > 0) {
            findViewById(myPOIid).setVisibility(View.VISIBLE);
        }
        super.onResume();
    }

    public void openRegionList(View v) {
        // With exactly one region, its map opens directly and the list is skipped; with more, the
        // region panel is sized and slid in. Nothing happens when no map with regions is
        // available.
        Map preloaded = JSONFeed.getBestMap(this, getResources().getString(R.string.main_feed_url));

        if (preloaded != null && preloaded.getRegions() != null) {
            if (preloaded.getRegions().size() == 1) {
                Intent regionIntent = new Intent(this, RegionMapActivity.class);
                regionIntent.putExtra("RegionID", preloaded.getRegions().get(0).getId());
                startActivity(regionIntent);
            } else {
                setHeader(getString(R.string.title_activity_region_map));
                int topOfLastRegion = findViewById(R.id.another_middle).getTop();
                Log.d("BOTTOM", "" + topOfLastRegion);
                int bottomOfScrollView = findViewById(R.id.belowScroll).getTop();
                Log.d("BOTTOM", Integer.toString(bottomOfScrollView));
                int bottomMax = findViewById(R.id.bottomMax).getTop();
                Log.d("BOTTOM", "MAX: " + Integer.toString(bottomMax));
                // When the lower marker is past bottomMax, the scroll view's height is set from
                // the distance between the last-region marker and bottomMax; otherwise only the
                // footer image gets an 8dp top margin.
                if (bottomOfScrollView > bottomMax) {
                    ScrollView v2 = findViewById(R.id.regionViewScroll);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v2.getLayoutParams();
                    Log.d("BOTTOM", "Old height " + lp.height);
                    Log.d("BOTTOM", "New height " + (topOfLastRegion - bottomMax));
                    lp.height = bottomMax - topOfLastRegion;

                    findViewById(R.id.regionViewScroll).setLayoutParams(lp);
                } else {
                    ImageView iv = findViewById(R.id.mapsFooter);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iv.getLayoutParams();

                    lp.setMargins(0, (int) (8 * getResources().getDisplayMetrics().density), 0, 0);

                    findViewById(R.id.mapsFooter).setLayoutParams(lp);
                }
                switchTo(findViewById(R.id.regionView));
            }
        }

    }

    /**
     * Gathers every annotation of every cluster in every region, plus the user's saved points,
     * into one serializable list for IndexOfSites; repeated ids are removed there, not here.
     */
    public void openIndex(View v) {
        Intent indexIntent = new Intent(this, IndexOfSites.class);
        SharedPreferences poiPrefs = this.getSharedPreferences("savedPoints", MODE_PRIVATE);

        ArrayList<Annotation> annotationArrayList = new ArrayList<>();

        // The return value is not used; the next check reads JSONFeed.map again.
        if (JSONFeed.map == null) {
            JSONFeed.getBestMap(this, getString(R.string.main_feed_url));
        }

        if (JSONFeed.map != null) {

            for (Region r : JSONFeed.map.getRegions()) {
                for (Cluster c : r.getClusters())
                    for (Annotation a : c.getAnnotations()) {
                        annotationArrayList.add(a);
                    }
            }

            if (poiPrefs.getString("cluster", "").length() > 0) {
                // Saved points are stored as one Gson-serialized Cluster under the key cluster.
                Cluster cluster = new Gson().fromJson(poiPrefs.getString("cluster", "{}"), Cluster.class);
                for (Annotation a : cluster.getAnnotations()) {
                    annotationArrayList.add(a);
                }
            }
            indexIntent.putExtra("Annotations", annotationArrayList);
            startActivity(indexIntent);
        } else {
            // Reached while no map is held, e.g. while the background feed load has not yet
            // finished.
            Toast.makeText(this, "Unable to load feed, please wait...", Toast.LENGTH_LONG).show();
        }
    }

    public void openProjectInfo(View v) {
        switchTo(findViewById(R.id.projectInfo));
        setHeader(getString(R.string.project_info_title));
    }

    public void openAppSettings(View v) {
        switchTo(findViewById(R.id.settingsPage));
        setHeader(getString(R.string.settings_page_title));
    }

    /**
     * Always slides mainMenu left by its own width, whichever panel is showing, and brings newView
     * to translationX 0 over 250 ms; the title bar drops 64dp after an 80 ms delay.
     */
    private void switchTo(View newView) {

        View oldView = findViewById(R.id.mainMenu);

        oldView.animate().translationX(-oldView.getWidth()).setStartDelay(0);
        newView.animate().translationX(0).setDuration(250).setStartDelay(0);
        onScreen = newView;
        findViewById(R.id.regionsTitleBar).animate().translationYBy(64 * getResources().getDisplayMetrics().density).setStartDelay(80);
    }

    @Override
    public void onBackPressed() {
        // From a panel, back reverses switchTo: the panel slides right off screen, the menu
        // returns to 0 and the title bar rises 64dp.
        if (onScreen.getId() == R.id.mainMenu) {
            super.onBackPressed();
        } else {
            onScreen.animate().translationX(onScreen.getWidth()).setStartDelay(80).start();
            View nextView = findViewById(R.id.mainMenu);
            nextView.animate().translationX(0).setStartDelay(80).start();
            onScreen = nextView;
            findViewById(R.id.regionsTitleBar).animate().translationYBy(-64 * getResources().getDisplayMetrics().density).setStartDelay(0);
        }
    }

    private void setHeader(String header) {
        TextView text = findViewById(R.id.regionsTitleBarText);
        text.setText(header);
    }

    /**
     * Tries the saved feed, then a network fetch of the main feed URL, then the preloaded copy;
     * the local map only decides whether to try the next source, while the posted steps read
     * JSONFeed.map.
     */
    private final Runnable getFeed = new Runnable() {
        @Override
        public void run() {
            Map map = JSONFeed.getSavedMapFeed(getApplicationContext());
            if(map == null) {
                URL mainFeedUrl;
                try {
                    mainFeedUrl = new URL(getResources().getString(R.string.main_feed_url));
                } catch (MalformedURLException e) {
                    Log.e("JSONFeed", "Bad URL ");
                    // A malformed URL ends the runnable before getMissingFiles and populateRegions
                    // are queued, so no region buttons are built.
                    return;
                }
                map = JSONFeed.getMapFeed(getApplicationContext(), mainFeedUrl);
            }
            if(map == null) {
                map = JSONFeed.getPreloadedMapFeed(getApplicationContext());
            }
            // getMissingFiles is queued on this same background thread, so it starts only after
            // this runnable returns; populateRegions runs on the UI thread and may finish before
            // the downloads do.
            handler.post(getMissingFiles);
            thisHandler.post(populateRegions);
        }
    };

    /**
     * Copies every asset under init into the files directory with a progress bar, making image
     * variants for each, then fetches the feed from the network and falls back to the preloaded
     * one.
     */
    private final Runnable getFirstFeed = new Runnable() {

        @Override
        public void run() {
            thisHandler.post(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.downloadModal).setVisibility(View.VISIBLE);
                    ((TextView)findViewById(R.id.downloadModalText)).setText("Updating resources");
                }
            });
            Log.d("COPYING", "copying files");
            try {
                // sourceFiles is effectively final, which lets the UI runnable below capture it.
                String[] sourceFiles = getAssets().list("init");

                thisHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((ProgressBar) findViewById(R.id.updateProgress)).setMax(sourceFiles.length);
                        ((ProgressBar) findViewById(R.id.updateProgress)).setProgress(0);
                    }
                });

                for (String filename : sourceFiles) {
                    Log.d("COPYING", "Trying to open init/" + filename);
                    InputStream in = getAssets().open("init/" + filename);
                    File outFile = new File(getFilesDir(), filename);
                    // createNewFile returns false when the file already exists; the copy still
                    // goes ahead, because FileOutputStream truncates and overwrites it.
                    if (!outFile.createNewFile())
                        Log.d("COPYING", "Unable to create file");
                    Log.d("COPYING", filename);
                    FileOutputStream out = new FileOutputStream(outFile);
                    copyFile(in, out);
                    in.close();
                    out.close();
                    // Runs after both streams are closed, so the decoder reads the complete file.
                    makeVariants(outFile, filename);
                    thisHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((ProgressBar) findViewById(R.id.updateProgress)).setProgress(
                                    ((ProgressBar) findViewById(R.id.updateProgress)).getProgress() + 1
                            );
                        }
                    });
                }
                // The flag is cleared only after every file has been copied; an IOException skips
                // this line, so the next launch copies again.
                getPreferences(MODE_PRIVATE).edit().putBoolean("firstTimeRun", false).apply();
            } catch(IOException e) {
                e.printStackTrace();
            }
            URL mainFeedUrl;
            try {
                mainFeedUrl = new URL(getResources().getString(R.string.main_feed_url));
            } catch (MalformedURLException e) {
                Log.e("JSONFeed", "Bad URL ");
                return;
            }
            Map m = JSONFeed.getMapFeed(getApplicationContext(), mainFeedUrl);
            if(m == null) {
                JSONFeed.getPreloadedMapFeed(getApplicationContext());
            }
            handler.post(getMissingFiles);
            thisHandler.post(populateRegions);
           }
    };

    private void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 32 KB chunks until read returns -1; neither stream is closed here, so the
        // caller must close both.
        byte[] buffer = new byte[32768];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Walks every resource URL in JSONFeed.map, advancing the progress bar once per item, and
     * downloads each one whose local name is absent from the files directory.
     */
    public final Runnable getMissingFiles = new Runnable() {
        // Belongs to this single Runnable instance and is never reset, so it stays true for later
        // runs of it.
        private boolean missingFile = false; // set once the download modal has been shown
        @Override
        public void run() {
            Log.d("getMissingFiles", "We're running!");
            Map m = JSONFeed.map;

            thisHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((ProgressBar) findViewById(R.id.updateProgress)).setMax(m.getResources().size());
                    ((ProgressBar) findViewById(R.id.updateProgress)).setProgress(0);
                    ((TextView)findViewById(R.id.downloadModalText)).setText(R.string.downloading_assets);
                }
            });

            int i = 0;
            for (String resource : m.getResources()) {
                i++;
                // The UI runnable needs a final copy of the counter; e.g. the third resource sets
                // the progress to 3.
                final int progress = i;
                thisHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((ProgressBar)findViewById(R.id.updateProgress)).setProgress(progress);
                    }
                });

                // Util.getLocalName maps the URL to its on-disk name; makeVariants receives the
                // full URL and applies the same mapping.
                File file = new File(getFilesDir(), Util.getLocalName(resource));
                if (!file.exists()) {
                    Log.d("getMissingFiles", "We are missing file" + resource);
                    if(!missingFile) {
                        showModal();
                        missingFile = true;
                    }
                    // A failed download is logged and the partly written file deleted, so the
                    // next run downloads it again.
                    try {
                        URL url = new URL(resource);
                        try (FileOutputStream fos = new FileOutputStream(file);
                             InputStream urlStream = url.openConnection().getInputStream()) {
                            byte[] buffer = new byte[1024];
                            int read;
                            // The loop stops when read returns 0 or -1.
                            while ((read = urlStream.read(buffer)) > 0) {
                                fos.write(buffer, 0, read);
                            }
                        }
                        // Audio files get no variants; makeVariants itself acts only on names
                        // ending in .jpg.
                        if(!resource.endsWith("mp3")) {
                            makeVariants(file, resource);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        file.delete();
                    }
                }
            }
            // hide the modal once all files downloaded
            thisHandler.post(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.downloadModal).setVisibility(View.GONE);
                }
            });

        }
        private void showModal() {
            thisHandler.post(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.downloadModal).setVisibility(View.VISIBLE);
                }
            });
        }
    };

    /**
     * For .jpg names, writes two quality-80 JPEG copies beside the local file: one resized to the
     * screen width in pixels, the other resized with 192, e.g. a.jpg gives a.medium.jpg and
     * a.thumbnail.jpg. The file is decoded once for each size. Any exception is caught and logged,
     * which leaves any variant already written in place.
     */
    private void makeVariants(File outFile, String filename) {
        Bitmap scaled;
        String newName;
        try {
            if (filename.endsWith(".jpg")) {
                // images only
                int width = getResources().getDisplayMetrics().widthPixels;
                scaled = BitmapFactory.decodeFile(outFile.getPath());
                scaled = Util.resizeImage(scaled, width);
                newName = Util.getLocalName(filename).replace(".jpg", ".medium.jpg");
                Log.d("COMPRESS", "New filename: " + newName);
                FileOutputStream out2 = new FileOutputStream(new File(getFilesDir(), newName));
                scaled.compress(Bitmap.CompressFormat.JPEG, 80, out2);
                out2.close();
                scaled = BitmapFactory.decodeFile(outFile.getPath());
                scaled = Util.resizeImage(scaled, 192);
                newName = Util.getLocalName(filename).replace(".jpg", ".thumbnail.jpg");
                Log.d("COMPRESS", "New filename: " + newName);
                FileOutputStream out3 = new FileOutputStream(new File(getFilesDir(), newName));
                scaled.compress(Bitmap.CompressFormat.JPEG, 80, out3);
                out3.close();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread. Adds one inflated button per region, each placed BELOW the previous
     * one, starting from the middle marker, then a my-points button and a show-all button chained
     * the same way. Each button opens RegionMapActivity with the region id or with ##custom## or
     * ##all##.
     */
    private final Runnable populateRegions = () -> {
        Map m = JSONFeed.map;
        ViewGroup vh = findViewById(R.id.regionViewHolder);
        int lastChild = R.id.middle;
        for (Region r : m.getRegions()) {
            // Each button gets a unique generated id so the next one can be placed below it.
            int id = View.generateViewId();
            View tmp = this.getLayoutInflater().inflate(R.layout.menu_button, vh, false);
            TextView b = tmp.findViewById(R.id.regionsButton);
            tmp.setId(id);
            b.setText(r.getTitle());
            b.setOnClickListener(new viewRoute(this.getApplicationContext(), r.getId()));
            vh.addView(tmp);
            // Inflating with vh as parent gives RelativeLayout params, so the cast holds; the rule
            // chains this button under the previous one.
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) tmp.getLayoutParams();
            rl.addRule(RelativeLayout.BELOW, lastChild);
            tmp.setLayoutParams(rl);
            lastChild = id;
        }

        //Add mypoints button
        myPOIid = View.generateViewId();
        View tmp = this.getLayoutInflater().inflate(R.layout.menu_button, vh, false);
        TextView b = tmp.findViewById(R.id.regionsButton);
        tmp.setId(myPOIid);
        b.setText(getString(R.string.my_points));
        b.setOnClickListener(new viewRoute(this.getApplicationContext(), "##custom##"));
        vh.addView(tmp);
        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) tmp.getLayoutParams();
        rl.addRule(RelativeLayout.BELOW, lastChild);
        tmp.setLayoutParams(rl);
        // The show-all button below is placed under the my-points button.
        lastChild = myPOIid;

        // only show the my points button when saved points exist
        SharedPreferences myPrefs = getSharedPreferences("savedPoints", MODE_PRIVATE);
        if (myPrefs.getString("cluster", "").length() > 0) {
            findViewById(myPOIid).setVisibility(View.VISIBLE);
        } else {
            findViewById(myPOIid).setVisibility(View.GONE);
        }


        //Add show all button
        int id = View.generateViewId();
        tmp = this.getLayoutInflater().inflate(R.layout.menu_button, vh, false);
        b = tmp.findViewById(R.id.regionsButton);
        tmp.setId(id);
        b.setText(getString(R.string.show_all));
        b.setOnClickListener(new viewRoute(this.getApplicationContext(), "##all##"));
        RelativeLayout rv = findViewById(R.id.regionViewHolder);
        rv.addView(tmp);
        rl = (RelativeLayout.LayoutParams) tmp.getLayoutParams();
        rl.addRule(RelativeLayout.BELOW, lastChild);
        tmp.setLayoutParams(rl);
    };

    /**
     * Opens RegionMapActivity with the stored id as the RegionID extra; startActivity is the
     * enclosing activity's, so the stored context only builds the Intent.
     */
    private class viewRoute implements View.OnClickListener {
        private final Context ctx;
        private final String regionID;
        viewRoute(Context c, String id) {
            ctx = c;
            regionID=id;
        }
        @Override
        public void onClick(View v) {
            Intent regionIntent = new Intent(ctx, RegionMapActivity.class);
            regionIntent.putExtra("RegionID", regionID);
            startActivity(regionIntent);
        }
    }
}
