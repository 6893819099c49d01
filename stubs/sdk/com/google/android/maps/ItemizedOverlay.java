// A plain stand-in for the Google Maps v1 SDK's ItemizedOverlay, written for this app.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * Draws one marker per item at the item's point, the marker's bounds placed relative to that point.
 * A tap on a marker goes to onTap(index).
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable mDefaultMarker;
    private final ArrayList<Item> mItems = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        mDefaultMarker = defaultMarker;
    }

    /** Sets the bounds of the drawable so that it is centred on its point; returns it. */
    protected static Drawable boundCenter(Drawable d) {
        int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
        d.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
        return d;
    }

    /** Sets the bounds of the drawable so that its bottom centre sits on its point; returns it. */
    protected static Drawable boundCenterBottom(Drawable d) {
        int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
        d.setBounds(-w / 2, -h, w - w / 2, 0);
        return d;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Builds the items from size() and createItem(i). */
    protected final void populate() {
        mItems.clear();
        for (int i = 0; i < size(); i++) {
            mItems.add(createItem(i));
        }
    }

    /** Maps the drawing position to the item index; items are drawn in that order. */
    protected int getIndexToDraw(int drawingOrder) {
        return drawingOrder;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // The shadow pass draws nothing here, and every item gets the default marker; the Maps
        // SDK's ItemizedOverlay also draws a marker shadow in that pass.
        if (shadow || mDefaultMarker == null) {
            return;
        }
        Point p = new Point();
        for (int i = 0; i < mItems.size(); i++) {
            Item item = mItems.get(getIndexToDraw(i));
            if (item != null && item.getPoint() != null) {
                mapView.getProjection().toPixels(item.getPoint(), p);
                canvas.save();
                canvas.translate(p.x, p.y);
                mDefaultMarker.draw(canvas);
                canvas.restore();
            }
        }
    }

    /** Hands a tap inside a marker to onTap(index), the marker drawn last first. */
    @Override
    public boolean onTap(GeoPoint tap, MapView mapView) {
        if (mDefaultMarker == null || tap == null) {
            return false;
        }
        Point t = mapView.getProjection().toPixels(tap, null);
        Point p = new Point();
        Rect r = new Rect();
        for (int i = mItems.size() - 1; i >= 0; i--) {
            int index = getIndexToDraw(i);
            Item item = mItems.get(index);
            if (item != null && item.getPoint() != null) {
                mapView.getProjection().toPixels(item.getPoint(), p);
                r.set(mDefaultMarker.getBounds());
                r.offset(p.x, p.y);
                if (r.contains(t.x, t.y)) {
                    return onTap(index);
                }
            }
        }
        return false;
    }

    /** Called with the index of the tapped item; returns true when the tap is handled. */
    protected boolean onTap(int index) {
        return false;
    }
}
