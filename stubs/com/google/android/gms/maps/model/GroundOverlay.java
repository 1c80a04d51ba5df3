// Stand-in for Google Maps' GroundOverlay (see SupportMapFragment): its image, bounds and
// visibility.
package com.google.android.gms.maps.model;

public final class GroundOverlay {
    private final GroundOverlayOptions options;
    private boolean visible = true;

    public GroundOverlay(GroundOverlayOptions options) {
        this.options = options;
    }

    public BitmapDescriptor getImage() {
        return options.getImage();
    }

    public LatLngBounds getBounds() {
        return options.getBounds();
    }

    /**
     * Only records the flag, so nothing is drawn or hidden, unlike Google Maps.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
