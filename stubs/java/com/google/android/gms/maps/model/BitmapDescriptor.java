// Plain stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps Android API),
// written for this project, with only the members the app calls. It holds a drawable resource id.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Decodes the image when a marker takes it, as the real map does. */
    Bitmap decode(Resources resources) {
        Bitmap bitmap = null;
        try {
            // An XML drawable is no image file; checked here too because Robolectric's
            // BitmapFactory would make a bitmap of it.
            TypedValue value = new TypedValue();
            resources.getValue(resourceId, value, true);
            if (value.string == null || !value.string.toString().endsWith(".xml")) {
                bitmap = BitmapFactory.decodeResource(resources, resourceId);
            }
        } catch (Resources.NotFoundException e) {
            bitmap = null;
        }
        if (bitmap == null) {
            throw new IllegalArgumentException("failed to decode image. The provided image must be a Bitmap.");
        }
        return bitmap;
    }
}
