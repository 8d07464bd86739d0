/*
 * Stand-in for the AMap location SDK, whose client needs AMap's servers: one position fix. Here
 * every fix is a plain copy of a fix from Android's GPS provider.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    public AMapLocation(Location location) {
        super(location);
    }
}
