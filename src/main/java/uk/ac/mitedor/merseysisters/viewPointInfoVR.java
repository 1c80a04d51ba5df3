/*
 * Shows one annotation as a title over swipeable pages, one per asset, with indicator dots when
 * there is more than one asset. Pages whose image name contains a marker string are shown as VR
 * panoramas instead of a picture. onCreate reads the Annotation extra, reverses the assets for
 * right-to-left layouts and builds the adapter, whose constructor fills the dot row; a page-change
 * listener crossfades the dots using oldPage. Audio plays through the public player field, which
 * each new playback replaces with a fresh MediaPlayer. Every panorama view created is kept in
 * panoramas, so onPause, onResume and onDestroy can pause, resume and shut down its rendering.
 */
package uk.ac.mitedor.merseysisters;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.vr.sdk.widgets.pano.VrPanoramaView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import uk.ac.mitedor.jsonfeed.Annotation;
import uk.ac.mitedor.jsonfeed.AnnotationAsset;
import uk.co.senab.photoview.PhotoView;

public class viewPointInfoVR extends AppCompatActivity {

    /**
     * Root content view, used to look up the dot holder from the listener and the adapter.
     */
    private View main;

    /**
     * Dot index currently lit, starting at 0. It is replaced in onPageSelected after the old dot
     * is faded out.
     */
    private int oldPage;
    /**
     * Reassigned by the sound listener. It is null when MediaPlayer.create fails, which is why
     * each use checks for null.
     */
    public MediaPlayer player;
    /**
     * Panorama views of the pages created so far. destroyItem leaves them in the list, so the
     * lifecycle methods still reach every one.
     */
    private ArrayList<VrPanoramaView> panoramas = new ArrayList<VrPanoramaView>();
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
        setContentView(R.layout.activity_view_point_info_vr);

        // Created up front so the back and destroy handlers have a player even if no sound is ever
        // played.
        player = new MediaPlayer();

        Intent in = getIntent();
        // The extra must be present under the key "Annotation", since getTitle is called on it
        // directly.
        final Annotation annotation = (Annotation) in.getSerializableExtra("Annotation");
        main = findViewById(android.R.id.content);
        final TextView title = findViewById(R.id.pointTitle);
        title.setText(annotation.getTitle());

        ArrayList<AnnotationAsset> assets = annotation.getAssets();

        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            Log.d("vPI","We are reversed!");
            // With the list reversed, the first asset is at the last index; the pager is moved
            // there after setAdapter.
            Collections.reverse(assets);
        }


        // The constructor adds the dots, so it must run before the dot lookups further down.
        AnnotationAssetPagerAdapter pagerAdapter = new AnnotationAssetPagerAdapter(assets);
        final ViewPager pager = findViewById(R.id.annotationPager);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Switch on the dot representing this page
                LinearLayout dots = main.findViewById(R.id.dotHolder);
                int dotToUse = position;
                // If the layout is right-to-left, the positions are reversed
                if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    // Maps pager position to dot. For example, with 3 dots, position 0 maps to dot
                    // 3 - 1 - 0 = 2.
                    dotToUse = dots.getChildCount()-1-position;
                    Log.d("RTL", "New position is " + dotToUse);
                }
                ImageView thisDot = (ImageView) dots.getChildAt(dotToUse);
                TransitionDrawable image = (TransitionDrawable) thisDot.getDrawable();
                image.startTransition(250);
                // Switch off the previous page
                ImageView oldDot = (ImageView) dots.getChildAt(oldPage);
                TransitionDrawable oldImage = (TransitionDrawable) oldDot.getDrawable();
                oldImage.reverseTransition(250);
                // A dot index is stored, not a pager position, so the reverse call on the next
                // page change targets the right dot.
                oldPage = dotToUse;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        pager.setAdapter(pagerAdapter);
        // With a single asset no dots exist, so there is nothing to light.
        if (assets.size() > 1) {
            // Set up the page indicator
            if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
               pager.setCurrentItem(assets.size()-1);
            }
            // Light up the dot for the page shown first
            LinearLayout dots = main.findViewById(R.id.dotHolder);
            if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                // The pager is at size - 1 here, so this always picks dot 0.
                ImageView currentDot = (ImageView) dots.getChildAt(dots.getChildCount()-1-pager.getCurrentItem());
                TransitionDrawable start = (TransitionDrawable) currentDot.getDrawable();
                // A duration of 0 shows the dot full at once.
                start.startTransition(0);
            } else {
                ImageView currentDot = (ImageView) dots.getChildAt(pager.getCurrentItem());
                TransitionDrawable start = (TransitionDrawable) currentDot.getDrawable();
                start.startTransition(0);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Only a playing player is stopped and released here. A paused one is released in
        // onDestroy.
        if (player != null && player.isPlaying()) {
            player.stop();
            player.release();
        }
        // super finishes the activity before the exit animation is chosen.
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right);
    }



    private class AnnotationAssetPagerAdapter extends PagerAdapter {

        private final ArrayList<AnnotationAsset> assets;
        /**
         * Fills dotHolder with one two-layer TransitionDrawable per asset, empty circle then full
         * circle, but only when there are at least two assets.
         */
        AnnotationAssetPagerAdapter(ArrayList<AnnotationAsset> anAssets) {
            assets = anAssets;
            if (assets.size() > 1) {
                for (int i=0; i < assets.size() ; i++) {
                    ImageView image = new ImageView(getApplicationContext());
                    Drawable[] layers = new Drawable[2];
                    layers[0] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.circle_empty);
                    layers[1] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.circle_full);
                    TransitionDrawable crossfader =
                            new TransitionDrawable(layers);
                    image.setImageDrawable(crossfader);
                    image.setPadding(4,4,4,4);
                    final LinearLayout dotHolder = main.findViewById(R.id.dotHolder);
                    dotHolder.addView(image);
                }
            }

        }

        @Override
        public int getCount() {
            return assets.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            final View result;
            LayoutInflater inflater = getLayoutInflater();
            final AnnotationAsset asset = assets.get(position);
            // An asset without an image is no panorama; the null check further down hides its
            // picture.
            boolean isVRImage = asset.getImage() != null && asset.getImage().contains("animalsinwar");
            // Assets whose image name contains "animalsinwar" are shown as VR panoramas
            if (isVRImage) {
                // This layout must contain pano_view, pointBody and soundButton, because all three
                // are looked up on it.
                result = inflater.inflate(R.layout.annotation_asset_vr, container, false);

            } else {
                // The view is added explicitly with addView below.
                result = inflater.inflate(R.layout.annotation_asset, container, false);

            }
            // Panorama and picture pages share this sound button. It stays visible even when
            // there is no audio; it simply gets no listener.
            if (asset.getAudio() != null) {
                Log.d("AUDIO", "Enabling sound button");
                result.findViewById(R.id.soundButton).setOnClickListener(v -> {
                    Log.d("AUDIO", "Button clicked");

                    // A playing player is paused and its icon set to sound_on. Any other state,
                    // including paused, builds a new player, so playback starts again from the
                    // beginning of this asset's file.
                    if (getActivity().player != null && getActivity().player.isPlaying()) {
                        Log.d("AUDIO", "Stopped");
                        getActivity().player.pause();
                        ((ImageView) v).setImageDrawable(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.sound_on));
                    } else {
                        try {

                            Uri fileUri = Uri.fromFile(new File(getActivity().getFilesDir(), Util.getLocalName(asset.getAudio())));
                            Log.d("AUDIO","File uri is " + fileUri.toString());
                            // The existence check only feeds the log; playback is attempted either
                            // way.
                            File theFile = new File(fileUri.getPath());
                            Log.d("AUDIO","Actual file " + theFile.getAbsolutePath()+ " exists? "+ theFile.exists());

                            if (getActivity().player != null) {
                                // The old player is released before the field is replaced, so only
                                // one player holds native resources.
                                getActivity().player.release();
                            }
                            // MediaPlayer.create prepares synchronously and returns null on
                            // failure. start then throws on null, the exception is logged, and
                            // player stays null until the next press.
                            getActivity().player = MediaPlayer
                                    .create(getActivity().getApplicationContext(), fileUri);
                            getActivity().player.start();
                            ((ImageView) v).setImageDrawable(ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.sound_off));
                            Log.d("AUDIO", "Started");

                        } catch (Exception e) {
                            Log.e("AUDIO", e.toString());
                        }

                    }

                });
            }
            if (!isVRImage) {

                if (asset.getImage() != null ) {
                    // Load the image for this location
                    Uri imageUri = Uri.fromFile(new File(getFilesDir(), Util.getLocalMediumName(asset.getImage())));
                    ((ImageView) result.findViewById(R.id.pointImage)).setImageURI(imageUri);

                } else {
                    result.findViewById(R.id.pointImage).setVisibility(View.GONE);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    ((TextView) result.findViewById(R.id.pointBody)).setText(Html.fromHtml(asset.getDescription(), Html.FROM_HTML_MODE_LEGACY));

                } else {
                    ((TextView) result.findViewById(R.id.pointBody)).setText(Html.fromHtml(asset.getDescription()));
                }
                result.findViewById(R.id.pointImage).setOnClickListener(v -> {
                    getActivity().findViewById(R.id.blackout).setVisibility(View.VISIBLE);
                    getActivity().findViewById(R.id.blackout).setOnClickListener(closeImage);
                    getActivity().findViewById(R.id.galleryImage).setVisibility(View.VISIBLE);

                    if (asset.getImage().startsWith("file:") || asset.getImage().startsWith("content:"))
                        ((PhotoView) getActivity().findViewById(R.id.galleryImage)).setImageURI(Uri.parse(asset.getImage()));
                    else {
                        // The full-screen view uses the full-size local copy named by
                        // Util.getLocalName.
                        Uri imageUri = Uri.fromFile(new File(getActivity().getFilesDir(), Util.getLocalName(asset.getImage())));
                        ((PhotoView) getActivity().findViewById(R.id.galleryImage)).setImageURI(imageUri);

                    }
                    getActivity().findViewById(R.id.closeImage).setVisibility(View.VISIBLE);
                    getActivity().findViewById(R.id.closeImage).setOnClickListener(closeImage);
                });
                container.addView(result);
            } else {
                // Each created page adds its panorama view once; the contains check skips a view
                // already tracked.
                VrPanoramaView panoView = result.findViewById(R.id.pano_view);


                if (!panoramas.contains(panoView)) {
                    panoramas.add(panoView);
                }


                // Load the panorama image from the app's assets
                try {
                    // Every panorama page loads the same bundled asset file, not the asset's own
                    // image, and decodes it as a stereo over-under image.
                    InputStream streamIn = getAssets().open("andes.jpg");
                    VrPanoramaView.Options options = new VrPanoramaView.Options();
                    options.inputType = VrPanoramaView.Options.TYPE_STEREO_OVER_UNDER;
                    panoView.loadImageFromBitmap(BitmapFactory.decodeStream(streamIn),options);
                    streamIn.close();
                } catch (Exception e) {
                    // A failed load leaves the panorama empty, but the page still gets its
                    // description below.
                    e.printStackTrace();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    ((TextView) result.findViewById(R.id.pointBody)).setText(Html.fromHtml(asset.getDescription(), Html.FROM_HTML_MODE_LEGACY));

                } else {
                    ((TextView) result.findViewById(R.id.pointBody)).setText(Html.fromHtml(asset.getDescription()));
                }

                // Both branches add the view and return it as the page key, matching
                // isViewFromObject's identity check.
                container.addView(result);

            }
            return result;

        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The key is the page view itself, so it can be removed directly.
            container.removeView((View) object);
        }

        /**
         * Gives the lambdas a named reference to the enclosing activity for its player field and
         * views.
         */
        private viewPointInfoVR getActivity() {
            return viewPointInfoVR.this;
        }

    }
    @Override
    protected void onPause() {
        // Rendering of every tracked panorama stops before the activity pauses and restarts only
        // after super.onResume.
        for (VrPanoramaView vpv : panoramas) {
            vpv.pauseRendering();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (VrPanoramaView vpv : panoramas) {
            vpv.resumeRendering();
        }
    }

    @Override
    protected void onDestroy() {
        if (player != null) {
            // Releasing here also covers a player that was paused, which onBackPressed leaves
            // alone.
            player.release();
        }
        for (VrPanoramaView vpv : panoramas) {
            // Frees each panorama's renderer; the views are not used after this.
            vpv.shutdown();
        }
        super.onDestroy();
    }

    /**
     * A field initializer, so it is set when the activity object is built, before onCreate creates
     * any page listener that uses it.
     */
    private final View.OnClickListener closeImage = view -> {
        findViewById(R.id.blackout).setVisibility(View.GONE);
        findViewById(R.id.galleryImage).setVisibility(View.GONE);
        findViewById(R.id.closeImage).setVisibility(View.GONE);
    };
}
