/*
 * Shows one annotation as a title over swipeable pages, one page per asset, each with a picture,
 * an HTML description and an optional sound button, plus a row of indicator dots when there are
 * several assets. onCreate reads the Annotation from the launching intent and reverses the asset
 * list for right-to-left layouts. It then builds the adapter, whose constructor fills the dot row,
 * and attaches a page-change listener that crossfades the dots using oldPage. One MediaPlayer
 * owned by the activity is shared by every page through the adapter's mpAsset. Tapping a picture
 * opens a full-screen overlay that closeImage hides again.
 */
package uk.ac.mitedor.merseysisters;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import uk.ac.mitedor.jsonfeed.Annotation;
import uk.ac.mitedor.jsonfeed.AnnotationAsset;
import uk.co.senab.photoview.PhotoView;

public class viewPointInfo extends AppCompatActivity {

    /**
     * Root content view, kept so the listener and the adapter can look up the dot holder without a
     * reference to the pager.
     */
    private View main;

    /**
     * Index in dotHolder of the dot currently lit, starting at 0. onPageSelected fades this dot
     * out and then stores the new one.
     */
    private int oldPage;
    /**
     * One player shared by every page; a page's sound button loads that page's audio into it, see
     * mpAsset in the adapter.
     */
    private MediaPlayer mp = new MediaPlayer();


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
        setContentView(R.layout.activity_view_point_info);

        Intent in = getIntent();
        // The caller must put a Serializable Annotation under the key "Annotation"; getTitle is
        // called on it straight away, so the extra has to be present.
        final Annotation annotation = (Annotation) in.getSerializableExtra("Annotation");
        Log.d("viewPointInfo", "Annotation title: " + annotation.getTitle());
        main = findViewById(android.R.id.content);

        final TextView title = findViewById(R.id.pointTitle);
        title.setText(annotation.getTitle());

        ArrayList<AnnotationAsset> assets = annotation.getAssets();

        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            Log.d("vPI", "We are reversed!");
            // After reversing, the first asset sits at the last index. The pager is moved there
            // below so that asset is still the first page shown.
            Collections.reverse(assets);
        }


        // The constructor adds one dot per asset to dotHolder, so it has to run before any of the
        // dot lookups below.
        AnnotationAssetPagerAdapter pagerAdapter = new AnnotationAssetPagerAdapter(assets);
        final ViewPager pager = findViewById(R.id.annotationPager);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Log.d("RTL", "we are now showing page " + position + " old page was " + oldPage);

                // Switch on the dot representing this page
                LinearLayout dots = main.findViewById(R.id.dotHolder);
                int dotToUse = position;
                // If the layout is right-to-left, the positions are reversed
                if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    // Dot indices run opposite to pager positions here. For example, with 4 dots,
                    // pager position 3 maps to dot 4 - 1 - 3 = 0.
                    dotToUse = dots.getChildCount() - 1 - position;
                    Log.d("RTL", "New position is " + dotToUse);
                }
                ImageView thisDot = (ImageView) dots.getChildAt(dotToUse);
                TransitionDrawable image = (TransitionDrawable) thisDot.getDrawable();
                // startTransition fades the dot from the empty circle to the full one over 250 ms;
                // reverseTransition below fades the old dot back.
                image.startTransition(250);
                // Switch off the previous page
                ImageView oldDot = (ImageView) dots.getChildAt(oldPage);
                TransitionDrawable oldImage = (TransitionDrawable) oldDot.getDrawable();
                oldImage.reverseTransition(250);
                // oldPage stores the dot index, not the pager position, so the next call turns off
                // the right dot in both layout directions.
                oldPage = dotToUse;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        pager.setAdapter(pagerAdapter);
        // Dots are created only for two or more assets, so a single page skips all indicator
        // setup.
        if (assets.size() > 1) {
            // Set up the page indicator
            if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                // In right-to-left layouts this is the page holding the first asset.
                pager.setCurrentItem(assets.size() - 1);
            }
            // Light up the dot for the page shown first
            LinearLayout dots = main.findViewById(R.id.dotHolder);
            if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                // getCurrentItem is size - 1 here, which maps to dot 0. For example, with 3 assets
                // that is 3 - 1 - 2 = 0.
                ImageView currentDot = (ImageView) dots.getChildAt(dots.getChildCount() - 1 - pager.getCurrentItem());
                TransitionDrawable start = (TransitionDrawable) currentDot.getDrawable();
                // A duration of 0 shows the starting dot already full, with no fade.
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
        // The player is only stopped and released here if it is playing. A paused player is
        // released in onDestroy.
        if (mp.isPlaying()) {
            mp.stop();
            mp.release();
        }
        // super finishes the activity first, so the overridePendingTransition call that follows
        // sets the slide-out for this exit.
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        // Releases the player whatever state it is in; it cannot be used after this.
        mp.release();
        super.onDestroy();
    }

    /**
     * Hides the full-screen picture overlay. It is set on both the blackout view and the close
     * button when a picture is opened.
     */
    private final View.OnClickListener closeImage = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            findViewById(R.id.blackout).setVisibility(View.GONE);
            findViewById(R.id.galleryImage).setVisibility(View.GONE);
            findViewById(R.id.closeImage).setVisibility(View.GONE);
        }
    };

    // This class is responsible for setting up the view pages. Crucially, it is an "Inner class"
    // so it has access to stuff from the enclosing activity but in order to do this it needs
    // a reference to the activity, e.g. viewPointInfo.this
    private class AnnotationAssetPagerAdapter extends PagerAdapter {

        /**
         * The same list onCreate built, already reversed for right-to-left layouts, so page
         * positions index it directly.
         */
        private final ArrayList<AnnotationAsset> assets;
        /**
         * The asset whose audio the shared player holds. Its page's sound button toggles the
         * player; another page's button loads that page's audio in its place.
         */
        private AnnotationAsset mpAsset = null;

        AnnotationAssetPagerAdapter(ArrayList<AnnotationAsset> anAssets) {
            assets = anAssets;
            if (assets.size() > 1) {
                for (int i = 0; i < assets.size(); i++) {
                    ImageView image = new ImageView(getApplicationContext());
                    Drawable[] layers = new Drawable[2];
                    layers[0] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.circle_empty);
                    // Layer 0 is the empty circle and layer 1 the full one, so startTransition
                    // lights a dot and reverseTransition dims it. Padding is in pixels.
                    layers[1] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.circle_full);
                    TransitionDrawable crossfader =
                            new TransitionDrawable(layers);
                    image.setImageDrawable(crossfader);
                    image.setPadding(4, 4, 4, 4);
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
            Log.d("POINT", "assets size " + getCount());
            // The view is inflated unattached and added to the container further down, so
            // destroyItem can remove exactly this view.
            result = getLayoutInflater().inflate(R.layout.annotation_asset, container, false);
            final AnnotationAsset asset = assets.get(position);

            // The sound button is hidden when the audio string is empty or equals one fixed URL.
            // getAudio must not return null, since isEmpty is called on it.
            if (asset.getAudio().isEmpty() || asset.getAudio().equals("https://www.university.example")) {
                result.findViewById(R.id.soundButton).setVisibility(View.GONE);

            }

            if (asset.getImage() != null && !asset.getImage().isEmpty()) {
                // Load the image for this location
                Log.d("IMAGE", "Image is " + asset.getImage());
                // The page shows the medium-size local copy named by Util.getLocalMediumName, read
                // from the app's files directory.
                Uri imageUri = Uri.fromFile(new File(getFilesDir(), Util.getLocalMediumName(asset.getImage())));
                ((ImageView) result.findViewById(R.id.pointImage)).setImageURI(imageUri);
            } else {
                // Depends on the visibility set above: a page with audio but no image gets a
                // banner, and a page with neither hides the image view.
                if (result.findViewById(R.id.soundButton).getVisibility() == View.VISIBLE) {
                    // There is sound but no picture
                    ((ImageView) result.findViewById(R.id.pointImage)).setImageResource(R.drawable.nopicturebanner);
                } else {
                    result.findViewById(R.id.pointImage).setVisibility(View.GONE);
                }
            }
            result.findViewById(R.id.soundButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Once this page's audio is in the player, the button just toggles pause and
                    // resume. The same icons mean the opposite state: sound_off while playing,
                    // sound_on while paused.
                    if (mpAsset == asset) {
                        // If we are currently playing then pause.
                        if (getActivity().mp.isPlaying()) {
                            getActivity().mp.pause();
                            ((ImageView) result.findViewById(R.id.soundButton)).setImageResource(R.drawable.sound_on);
                        } else {
                            // We are currently paused so start playing
                            getActivity().mp.start();
                            ((ImageView) result.findViewById(R.id.soundButton)).setImageResource(R.drawable.sound_off);
                        }

                    } else {
                        // This is the first time we have clicked on this page's button so we
                        // need to get its sound and set everything up; it is kept only once it
                        // plays, so a failed load is tried again on the next press.

                        // Play the locally stored copy of the audio
                        Uri fileUri = Uri.fromFile(new File(getActivity().getFilesDir(), Util.getLocalName(asset.getAudio())));
                        Log.d("AUDIO", "Going to try to get " + fileUri.toString());
                        try {
                            // reset returns the shared player to idle so a new source can be set,
                            // whichever page's audio it held before.
                            getActivity().mp.reset();
                            getActivity().mp.setDataSource(getActivity().getApplicationContext(), fileUri);
                            // prepare is synchronous and throws IOException if the file can't be
                            // read. Control then goes to the catch, and mpAsset keeps its old
                            // value.
                            getActivity().mp.prepare();
                            getActivity().mp.start();
                            mpAsset = asset;
                            ImageView button = result.findViewById(R.id.soundButton);
                            button.setImageResource(R.drawable.sound_off);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity().getApplicationContext(), "Unable to load file", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            ((TextView) result.findViewById(R.id.pointBody)).setMovementMethod(LinkMovementMethod.getInstance());
            // Strips both the two characters backslash and n and real line breaks before parsing.
            // For example, "a\nb" typed with a literal backslash becomes "ab", so any breaks have
            // to come from HTML tags.
            String thisDescription = asset.getDescription().replace("\\n","");
            thisDescription = thisDescription.replace("\n","");
            thisDescription = thisDescription.replace("\r","");

            // On API 24 and above the legacy mode keeps the parsing of the older one-argument
            // fromHtml.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ((TextView) result.findViewById(R.id.pointBody)).setText(Html.fromHtml(thisDescription, Html.FROM_HTML_MODE_LEGACY));

            } else {
                ((TextView) result.findViewById(R.id.pointBody)).setText(Html.fromHtml(thisDescription));
            }

            // The full-screen view loads the full-size local copy from Util.getLocalName rather
            // than the page's medium copy. A string starting with file: or content: is used as a
            // URI directly.
            result.findViewById(R.id.pointImage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.blackout).setVisibility(View.VISIBLE);
                    findViewById(R.id.blackout).setOnClickListener(closeImage);
                    findViewById(R.id.galleryImage).setVisibility(View.VISIBLE);
                    if (asset.getImage().startsWith("file:") || asset.getImage().startsWith("content:"))
                        ((PhotoView) findViewById(R.id.galleryImage)).setImageURI(Uri.parse(asset.getImage()));
                    else {
                        Uri imageUri = Uri.fromFile(new File(getFilesDir(), Util.getLocalName(asset.getImage())));
                        ((PhotoView) findViewById(R.id.galleryImage)).setImageURI(imageUri);
                    }
                    findViewById(R.id.closeImage).setVisibility(View.VISIBLE);
                    findViewById(R.id.closeImage).setOnClickListener(closeImage);
                }
            });
            // Following the PagerAdapter contract, the view is added here and also returned as the
            // page key, which isViewFromObject compares by identity.
            container.addView(result);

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
         * Gives the listeners an explicit handle to the enclosing activity and its mp field.
         */
        private viewPointInfo getActivity() {
            return viewPointInfo.this;
        }

    }
}
