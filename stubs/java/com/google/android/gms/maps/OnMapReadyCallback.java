// Stand-in for Google Maps (play-services-maps), whose renderer needs the Google Play services app.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
