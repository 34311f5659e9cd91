// Plain stand-in for com.google.android.gms.maps.UiSettings (Google Maps Android API), written for
// this project, with only the members the app calls. The stand-in map has no gestures to switch.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean allGesturesEnabled = true;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        this.allGesturesEnabled = enabled;
    }
}
