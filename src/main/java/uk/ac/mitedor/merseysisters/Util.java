/*
 * Static helpers for screens: applying a cached asset font to a view tree, deriving local file
 * names from media URLs, scaling bitmaps, and animating a collapsed view open. Each font loads
 * once per asset path into a shared map that later calls reuse.
 */
package uk.ac.mitedor.merseysisters;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class Util {

    private static final Map<String, Typeface> fonts = new HashMap<>();

    static void setAllFonts(AssetManager mngr, View startView, String typefacePath) {
        if(!fonts.containsKey(typefacePath)) {
            loadFont(mngr, typefacePath);
        }

        for(View child : getAllChildren(startView)) {
            setFont(child, fonts.get(typefacePath));
        }

    }

    static void setFont(View child, Typeface font) {
        try {
            // Calls setTypeface(Typeface) by reflection, so any view class with that public method
            // gets the font; views without it throw inside the try and are left unchanged.
            final Method setTypeface = child.getClass().getMethod("setTypeface", Typeface.class);
            setTypeface.invoke(child, font);
        } catch (Exception e) {}
    }

    /**
     * A leaf yields itself. In a group, each child contributes the group followed by that child's
     * own list, so the group is added once per child, and an empty group yields an empty list.
     */
    private static ArrayList<View> getAllChildren(View v) {
        if (!(v instanceof ViewGroup)) {
            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);
            return viewArrayList;
        }

        ArrayList<View> result = new ArrayList<View>();

        ViewGroup vg = (ViewGroup) v;
        for (int i = 0; i < vg.getChildCount(); i++) {

            View child = vg.getChildAt(i);

            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);
            viewArrayList.addAll(getAllChildren(child));

            result.addAll(viewArrayList);
        }
        return result;
    }

    static Typeface loadFont(AssetManager mgr, String path) {
        if(!fonts.containsKey(path)) {
            Typeface f = Typeface.createFromAsset(mgr, path);
            fonts.put(path, f);
            return f;
        }
        return fonts.get(path);
    }

    static String getLocalName(String url) {
        // The greedy .* strips everything through the last slash, so a/b/map.svg becomes map.svg;
        // a name with no slash comes back unchanged.
        return url.replaceFirst(".*/", "");
    }

    static String getLocalMediumName(String url) {
        // The replace is literal and covers every .jpg, so photo.jpg becomes photo.medium.jpg.
        return url.replaceFirst(".*/", "").replace(".jpg",".medium.jpg");
    }

    static String getLocalThumbName(String url) {
        return url.replaceFirst(".*/", "").replace(".jpg",".thumbnail.jpg");
    }

    static Bitmap resizeImage(Bitmap realImage, int maxWidth) {

        // Scales both axes by maxWidth over the width, keeping the aspect ratio: 4000 by 3000 with
        // maxWidth 1000 gives ratio 0.25 and 1000 by 750.
        float ratio = (float) maxWidth / realImage.getWidth();

        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);

        Bitmap image = Bitmap.createBitmap(realImage, 0, 0,
                realImage.getWidth(), realImage.getHeight(), matrix,
                false);

        Log.d("Util", "Scaled image from " + realImage.getWidth() + "x" + realImage.getHeight() + " to " + image.getWidth() + "x" + image.getHeight());

        return image;
    }

    static void expand(View v) {
        v.setVisibility(View.VISIBLE);
        // Measures at the parent's width with no height limit, so wrapped content gives its full
        // height.
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        v.measure(widthSpec, heightSpec);

        final int targetHeight = v.getMeasuredHeight();

        // Height starts at 1 px and grows by the interpolated fraction of the measured height, for
        // example 200 px at 0.5 of 400. The last frame sets WRAP_CONTENT so later content changes
        // still resize the view.
        v.getLayoutParams().height = 1;
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(250);
        v.startAnimation(a);

    }



}
