// Stand-in for Google Play services' fused LocationListener (see LocationServices).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
