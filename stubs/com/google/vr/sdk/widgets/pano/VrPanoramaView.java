// Stand-in for Google VR's VrPanoramaView (not served; a renderer): shows the loaded bitmap flat
// and keeps whether rendering is paused.
package com.google.vr.sdk.widgets.pano;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class VrPanoramaView extends ImageView {
    private boolean paused;

    public VrPanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadImageFromBitmap(Bitmap bitmap, Options options) {
        // Options ignored; an over-under stereo image shows both halves.
        setImageBitmap(bitmap);
    }

    public void pauseRendering() {
        paused = true;
    }

    public void resumeRendering() {
        paused = false;
    }

    /** Lets go of the loaded image; the real view frees its renderer here. */
    public void shutdown() {
        setImageDrawable(null);
    }

    public boolean isRenderingPaused() {
        return paused;
    }

    public static class Options {
        public static final int TYPE_STEREO_OVER_UNDER = 2;
        public int inputType;
    }
}
