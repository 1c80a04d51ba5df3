/*
 * Shows one region's points, routes and image overlays on an interactive map, with a slide-in list
 * of point titles and a slide-in panel of switches that show or hide each filterable item.
 * onCreate reads the region ID from the launching intent and, after a short delay, builds the
 * region, fills the filter panel and point list, then requests the map asynchronously. The region
 * is either every feed region merged, the user's saved points, or one region from the loaded feed.
 * onMapReady creates a map object for each annotation, route and overlay, stores it back on the
 * model item so the filter switches can reach it, and fits the camera around them. Points made on
 * the add-point screen come back here as JSON and are placed as new markers.
 */
package uk.ac.mitedor.merseysisters;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.pixplicity.sharp.Sharp;
import com.pixplicity.sharp.SharpPicture;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import uk.ac.mitedor.jsonfeed.Annotation;
import uk.ac.mitedor.jsonfeed.Cluster;
import uk.ac.mitedor.jsonfeed.JSONFeed;
import uk.ac.mitedor.jsonfeed.LatLong;
import uk.ac.mitedor.jsonfeed.MapFilterable;
import uk.ac.mitedor.jsonfeed.Overlay;
import uk.ac.mitedor.jsonfeed.Region;
import uk.ac.mitedor.jsonfeed.Route;

public class RegionMapActivity extends AppCompatActivity implements OnMapReadyCallback {

    private GoogleMap mMap;
    private String regionID;
    private final Handler h = new Handler();
    private ScrollView poiListHolder;
    private Region r = null;
    /**
     * Every marker created in onMapReady, each tagged with its Annotation; the point list's click
     * handlers search it to find the marker for a tapped title.
     */
    private ArrayList<Marker> markers = new ArrayList<>();
    private LinearLayout poiList;
    private ImageView showListBtn;
    /**
     * Whether the filter panel is slid on screen; the filterToggle listener flips it after each
     * slide so the next tap moves the panel the other way.
     */
    private boolean filterVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
        setContentView(R.layout.activity_region_map);

        getSharedPreferences("addpoi", MODE_PRIVATE).edit().putString("photofile", "").apply();

        poiListHolder = findViewById(R.id.poiListHolder);
        poiList = findViewById(R.id.poiList);
        showListBtn = findViewById(R.id.showListBtn);

        //Start the list off screen
        poiListHolder.setX(getResources().getDisplayMetrics().widthPixels);

        showListBtn.setOnClickListener((v)->{
            toggleList(v);
        });

        // RegionID selects what is shown: the values "##all##" and "##custom##", or the ID of a
        // region in the loaded feed. It must be present, since a switch on a null string throws
        // NullPointerException.
        regionID = intent.getStringExtra("RegionID");

        // Runs 10 ms later on the handler created with this activity, so everything here happens
        // after onCreate returns. onMapReady reads this.r, and the map is requested only near the
        // end of this block, after r has been set.
        h.postDelayed(()->{
            switch (this.regionID) {
                case "##all##":
                    // Merges the clusters of every feed region into one new Region, then appends
                    // the saved custom points as one more cluster.
                    this.r = new Region();
                    for (Region region : JSONFeed.map.getRegions()) {
                        this.r.getClusters().addAll(region.getClusters());
                    }
                    Cluster customPoints = getCustomPoints();
                    if(customPoints != null) this.r.getClusters().add(customPoints);
                    this.r.setTitle("All regions");
                    break;
                case "##custom##":
                    this.r = new Region();
                    this.r.setTitle("My Points");
                    Cluster myPoints = getCustomPoints();
                    if(myPoints != null) this.r.getClusters().add(myPoints);
                    break;
                default:
                    // Looks the region up in the shared feed data; the title and filter code below
                    // assume a non-null result.
                    this.r = JSONFeed.map.getRegion(regionID);
                    break;
            }

            ((TextView) findViewById(R.id.mapTitle)).setText(this.r.getTitle());

            LayoutInflater inflater = getLayoutInflater();

            LinearLayout fl = findViewById(R.id.filterList);
            // Maps each group name to its filterable items; HashMap iteration gives the groups no
            // fixed order.
            HashMap<String, ArrayList<MapFilterable>> filternames = this.r.getFilterNames();


            // With more than one group, each group gets a header. Every item gets a click
            // listener, and routes start switched on, to match the polylines, which are drawn
            // visible.
            for (String groupName : filternames.keySet()) {
                if(filternames.size() > 1) {
                    View gt = inflater.inflate(R.layout.filter_group, fl, false);
                    ((TextView) gt.findViewById(R.id.filterTitleText)).setText(groupName);
                    fl.addView(gt, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                }
                for (MapFilterable mapAnnot : filternames.get(groupName)) {
                    View fi = inflater.inflate(R.layout.filter_item, fl, false);
                    ((Switch) fi.findViewById(R.id.filterItemSwitch)).setText(mapAnnot.getTitle());
                    if(mapAnnot instanceof Route) ((Switch) fi.findViewById(R.id.filterItemSwitch)).setChecked(true);
                    fl.addView(fi, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // The listener sits on the inflated item view, and togglePointFilter casts the
                    // clicked view to Switch, so the filter_item layout's root must be that
                    // Switch.
                    fi.setOnClickListener(new togglePointFilter(mapAnnot));
                }
            }


            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);

            //Update the POI list
            for(Cluster clus : r.getClusters()) {
                for(final Annotation a : clus.getAnnotations()) {
                    View vg = getLayoutInflater().inflate(R.layout.index_item, poiList, false);
                    // Gives each row a unique ID, since every row is inflated from the same
                    // layout.
                    vg.setId(View.generateViewId());
                    TextView t = vg.findViewById(R.id.body);
                    t.setText(a.getTitle());
                    vg.setOnClickListener((v)->{
                        for(Marker m : markers) {
                            // Matches by identity against the Annotation tagged in onMapReady, so
                            // a row finds its marker only once the map has loaded; a match opens
                            // its info window, slides the list away and pans the camera to it.
                            if(m.getTag() == a) {
                                m.showInfoWindow();
                                toggleList(poiListHolder);
                                mMap.animateCamera(CameraUpdateFactory.newLatLng(m.getPosition()));
                            }
                        }
                    });
                    poiList.addView(vg);
                }
            }


        }, 10);

        // Slides the filter panel by its own width: left to show and right to hide in
        // left-to-right layouts, mirrored in right-to-left ones. Each slide is relative to the
        // current position, so the panel and filterVisible agree only if the off-screen start
        // below has already happened.
        findViewById(R.id.filterToggle).setOnClickListener((v)->{
            View container = findViewById(R.id.filterList);

            if(!filterVisible) {
                if(container.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
                    container.animate().translationXBy(-container.getWidth()).setDuration(250);
                }
                else {
                    container.animate().translationXBy(container.getWidth()).setDuration(250);
                }
                filterVisible = true;
            }
            else {
                if(container.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
                    container.animate().translationXBy(container.getWidth()).setDuration(250);
                }
                else {
                    container.animate().translationXBy(-container.getWidth()).setDuration(250);
                }
                filterVisible = false;
            }

        });

        //Move the filter list off screen once the views have had a moment to load
        h.postDelayed(()-> {
            // Pushes the filter panel one width past its trailing edge; the delay matters because
            // getWidth returns 0 until the first layout pass.
            if(findViewById(R.id.filterList).getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
                findViewById(R.id.filterList).setTranslationX(findViewById(R.id.filterList).getWidth());
            }
            else {
                findViewById(R.id.filterList).setTranslationX(-findViewById(R.id.filterList).getWidth());
            }
        }, 10);

        findViewById(R.id.addPoiButton).setOnClickListener((v)->{
            // Opens the add-point screen for a result; onActivityResult checks for this same
            // request code.
            startActivityForResult(new Intent(this.getApplicationContext(), AddPOIActivity.class), 49374);
        });

    }

    private void toggleList(View v) {
        // The list counts as open only when its x is exactly 0; any other position, including
        // mid-animation, makes a tap slide it open. Closing moves it to the screen width, where
        // onCreate starts it, and the button icon swaps between list and map.
        if(poiListHolder.getX() == 0) {
            poiListHolder.animate().x(getResources().getDisplayMetrics().widthPixels).setDuration(250).start();
            showListBtn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.list_icon));
        }
        else {
            poiListHolder.animate().x(0).setDuration(250).start();
            showListBtn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.map_icon));
        }
    }

    /**
     * Adds the region's points, routes and overlays to the map once it is available
     * and fits the camera around them.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Without fine location permission it asks for it, and onRequestPermissionsResult turns on
        // the location layer if granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1234);
        } else {
            mMap.setMyLocationEnabled(true);
        }

        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // Returning a view here replaces the whole default info window with
                // map_info_window showing only the marker title, so getInfoContents is not
                // consulted.
                View v = getLayoutInflater().inflate(R.layout.map_info_window, null);
                TextView t = v.findViewById(R.id.infoTitle);
                t.setText(marker.getTitle());
                return v;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });

        mMap.setOnInfoWindowClickListener(marker -> {
            // The tag is the Annotation set when the marker was added; it travels to the detail
            // screen as an intent extra, so Annotation must be Serializable or Parcelable.
            Annotation a = (Annotation) marker.getTag();
            Intent intent = new Intent(getApplicationContext(), viewPointInfo.class);
            intent.putExtra("Annotation", a);
            startActivity(intent);

        });

        // One builder collects every marker position and route vertex across all clusters, while
        // overlays are left out. framed records whether anything was included, because building
        // empty bounds throws IllegalStateException.
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        boolean framed = false;
        for (Cluster c : r.getClusters()) {

            for (Annotation a : c.getAnnotations()) {
                LatLng p = new LatLng(a.getCentreCoordinate().getLatitude(), a.getCentreCoordinate().getLongitude());
                int pinimage = R.drawable.pin;
                // Annotations whose file is custom.png get the custom pin; getFile must not return
                // null here.
                if(a.getFile().equals("custom.png")) pinimage = R.drawable.custompin;
                Marker m = mMap.addMarker(new MarkerOptions().position(p).title(a.getTitle()).icon(BitmapDescriptorFactory.fromResource(pinimage)));
                m.setTag(a);
                markers.add(m);
                // Links the marker to its annotation so that annotation's filter switch can show
                // or hide it; the marker starts with the annotation's own visibility.
                a.setMapObject(m);
                m.setVisible(a.isVisible());
                bounds.include(p);
                framed = true;
            }

            for (Route rt : c.getRoutes()) {
                PolylineOptions opts = new PolylineOptions();
                for (LatLong ll : rt.getCoordinates()) {
                    LatLng coord = new LatLng(ll.getLatitude(), ll.getLongitude());
                    opts.add(coord);
                    bounds.include(coord);
                    framed = true;
                }
                // Routes are drawn red at 3 dp, for example 9 px at density 3.0, and start visible
                // to match their switches, which onCreate checks.
                Polyline l = mMap.addPolyline(opts.color(Color.RED).width(3 * getResources().getDisplayMetrics().density));
                l.setVisible(true);
                rt.setMapObject(l);
            }

            for (Overlay o : c.getOverlays()) {
                // The overlay image is stretched between its bottom-left and top-right corners;
                // these bounds are kept apart from the camera bounds.
                LatLngBounds.Builder overlayBounds = LatLngBounds.builder();
                overlayBounds.include(new LatLng(o.getTopRightCoordinate().getLatitude(), o.getTopRightCoordinate().getLongitude()));
                overlayBounds.include(new LatLng(o.getBottomLeftCoordinate().getLatitude(), o.getBottomLeftCoordinate().getLongitude()));

                try {
                    // The SVG is read from app-private storage under the last path segment of its
                    // URL. If loading or rendering fails, that overlay is skipped and gets no map
                    // object, so its switch changes only the item's visible flag.
                    File svg = new File(this.getFilesDir(), Util.getLocalName(o.getFile()));
                    SharpPicture sp = Sharp.loadFile(svg).getSharpPicture();
                    GroundOverlayOptions opt = new GroundOverlayOptions();
                    opt.image(BitmapDescriptorFactory.fromBitmap(pictureToBitmap(sp.getPicture())));
                    opt.positionFromBounds(overlayBounds.build());
                    GroundOverlay go = mMap.addGroundOverlay(opt);
                    // Overlays start hidden, matching their switches, which onCreate leaves
                    // unchecked.
                    go.setVisible(false);
                    o.setMapObject(go);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // 60 dp of padding around the framed points, which is 180 px at density 3.0. With no
        // points or routes there is nothing to frame, and the camera stays where it is.
        if (framed) {
            int padding = (int) (60 * getResources().getDisplayMetrics().density);
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds.build(), padding);
            mMap.moveCamera(cu);
        }

        mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {

            }
        });

    }

    @Override
    public void onBackPressed() {
        // Any list position short of the screen width counts as open, so back first closes the
        // list; only once it is fully off screen does back leave, with the reverse of the entry
        // animation.
        if(poiListHolder.getX() < getResources().getDisplayMetrics().widthPixels) {
            toggleList(null);
        }
        else {
            super.onBackPressed();
            overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right);
        }
    }

    /**
     * Click handler for one filter switch. The switch has already toggled when onClick runs, so
     * isChecked gives the new state. It sets the model's visible flag and the same visibility on
     * whichever Marker, Polyline or GroundOverlay the item holds; a null or other map object
     * changes only the flag.
     */
    private class togglePointFilter implements View.OnClickListener {

        final MapFilterable item;
        togglePointFilter(MapFilterable item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            Switch s = (Switch) v;
            Object o = this.item.getMapObject();
            if(s.isChecked()) {
                this.item.setVisible(true);
                if(o instanceof Marker) {
                    ((Marker)o).setVisible(true);
                }
                else if(o instanceof Polyline) {
                    ((Polyline)o).setVisible(true);
                }
                else if(o instanceof GroundOverlay) {
                    ((GroundOverlay)o).setVisible(true);
                }
            }
            else {
                this.item.setVisible(false);
                if(o instanceof Marker) {
                    ((Marker)o).setVisible(false);
                }
                else if(o instanceof Polyline) {
                    ((Polyline)o).setVisible(false);
                }
                else if(o instanceof GroundOverlay) {
                    ((GroundOverlay) o).setVisible(false);
                }
            }
        }
    }

    private static Bitmap pictureToBitmap(Picture picture) {
        // Renders the picture scaled into a fixed 2000 by 2000 ARGB bitmap, about 16 MB (2000 ×
        // 2000 × 4 bytes), regardless of the picture's own aspect ratio; the ground overlay then
        // stretches it to its bounds.
        Bitmap bitmap = Bitmap.createBitmap(2000, 2000, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect rect = new Rect();
        rect.set(0,0,2000,2000);
        canvas.drawPicture(picture, rect);
        return bitmap;
    }


    /***
     * Get saved points
     */
    private Cluster getCustomPoints() {
        Gson gson = new Gson();
        // Saved points are one Cluster stored as JSON under cluster in the savedPoints
        // preferences; a missing or empty entry yields a new empty Cluster rather than null.
        if(this.getSharedPreferences("savedPoints", Context.MODE_PRIVATE).getString("cluster", "").length() > 0 ) {
            return gson.fromJson(this.getSharedPreferences("savedPoints", Context.MODE_PRIVATE).getString("cluster", ""), Cluster.class);
        }
        return new Cluster();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only results from the add-point screen started in onCreate, with the point as
        // JSON in the point extra. A missing extra, bad JSON or an unloaded map ends in an
        // exception that is caught and printed.
        if(requestCode == 49374 && resultCode == Activity.RESULT_OK) {
            Gson gson = new Gson();
            try {
                Annotation a = gson.fromJson(data.getStringExtra("point"), Annotation.class);
                final LatLng p = new LatLng(a.getCentreCoordinate().getLatitude(), a.getCentreCoordinate().getLongitude());
                Log.d("RMA", "Point position is" + a.getCentreCoordinate().toString());
                int pinimage = R.drawable.pawpin;
                if(a.getFile().equals("custom.png")) pinimage = R.drawable.custompin;
                Marker m = mMap.addMarker(new MarkerOptions().position(p).title(a.getTitle()).icon(BitmapDescriptorFactory.fromResource(pinimage)));
                // The marker is tagged and linked to its Annotation like those from onMapReady,
                // and the camera jumps straight to it.
                m.setTag(a);
                a.setMapObject(m);
                m.setVisible(a.isVisible());
                mMap.moveCamera(CameraUpdateFactory.newLatLng(p));
            }
            catch(Exception e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Permission is requested only from onMapReady, so mMap is already set here. Only a
        // granted fine-location entry turns on the location layer, and a SecurityException from
        // that call is caught.
        for(int i = 0; i < permissions.length; i++) {
            boolean gotLocation = permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION);
            if(gotLocation && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                try {
                    mMap.setMyLocationEnabled(gotLocation);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
