// Stand-in for Google Play services (a program on the phone that cannot be had here): only the members that
// the app calls. The fused location provider hands on to android.location.LocationManager's GPS provider.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
