// Stand-in for Google Play services' UiSettings: keeps the gesture settings the code sets.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean rotate = true;
    private boolean scroll = true;

    public boolean isRotateGesturesEnabled() {
        return rotate;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotate = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return scroll;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        rotate = enabled;
        scroll = enabled;
    }
}
