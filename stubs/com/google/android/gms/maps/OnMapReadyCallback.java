// Stand-in for Google Maps' OnMapReadyCallback: the real map draws only through Google Play
// services, which these machines lack.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
