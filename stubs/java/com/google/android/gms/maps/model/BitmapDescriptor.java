// Stand-in for Google Maps (play-services-maps): a marker's default pin in one hue, named as text.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    /**
     * Google's BitmapDescriptor keeps Object's toString; here the text names the marker lines'
     * colour.
     */
    @Override
    public String toString() {
        if (hue == BitmapDescriptorFactory.HUE_RED) {
            return "red";
        }
        return hue == BitmapDescriptorFactory.HUE_GREEN ? "green" : "hue " + hue;
    }
}
