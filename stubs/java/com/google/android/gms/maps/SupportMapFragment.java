// Plain stand-in for com.google.android.gms.maps.SupportMapFragment (Google Maps Android API), written
// for this project, with only the members the app calls. Its view is a plain light-coloured
// FrameLayout (no tiles); a tap on it reaches the map's OnMapClickListener.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>();
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapSurface surface = new MapSurface(inflater.getContext());
        map = new GoogleMap(surface);
        surface.map = map;
        for (OnMapReadyCallback callback : waiting) {
            postMapReady(callback);
        }
        waiting.clear();
        return surface;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map = null;
    }

    /** onMapReady always comes later, on the main looper, once the map's view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        if (map != null) {
            postMapReady(callback);
        } else {
            waiting.add(callback);
        }
    }

    private void postMapReady(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (map != null) {
                    callback.onMapReady(map);
                } else {
                    waiting.add(callback);
                }
            }
        });
    }

    /** The map's view: a tap (down and up within the touch slop) is a map click. */
    private static final class MapSurface extends FrameLayout {
        GoogleMap map;
        private final int touchSlop;
        private float downX;
        private float downY;
        private boolean tap;

        MapSurface(Context context) {
            super(context);
            setBackgroundColor(0xFFEDEAE2);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    tap = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                        tap = false;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (tap) {
                        tap = false;
                        map.onTap(event.getX(), event.getY());
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    tap = false;
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
