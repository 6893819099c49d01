// A plain stand-in for the Google Maps v1 SDK's MapView, written for this app.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

/**
 * A map without tiles: a plain background (one colour for the map, one for satellite), the
 * overlays drawn over it in list order, and child views placed at their GeoPoint. The projection
 * is Web Mercator with 256-pixel tiles for the view's size, centre and zoom level. A drag pans
 * the map; a tap (released without moving, before a long press) is offered to the overlays'
 * onTap from the last overlay to the first until one handles it.
 */
public class MapView extends ViewGroup {
    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private final MapController mController = new MapController(this);
    private GeoPoint mCenter = new GeoPoint(0, 0);
    private int mZoom = 1;
    private boolean mSatellite;
    private View mZoomControls;
    private float mLastX, mLastY;
    private boolean mMoved;

    private final Projection mProjection = new Projection() {
        @Override
        public Point toPixels(GeoPoint in, Point out) {
            double world = worldSize();
            double dx = lonToX(in.getLongitudeE6() / 1E6) - lonToX(mCenter.getLongitudeE6() / 1E6);
            dx -= world * Math.round(dx / world);
            double dy = latToY(in.getLatitudeE6() / 1E6) - latToY(mCenter.getLatitudeE6() / 1E6);
            if (out == null) {
                out = new Point();
            }
            out.set((int) Math.round(getWidth() / 2.0 + dx), (int) Math.round(getHeight() / 2.0 + dy));
            return out;
        }

        @Override
        public GeoPoint fromPixels(int x, int y) {
            double world = worldSize();
            double wx = lonToX(mCenter.getLongitudeE6() / 1E6) + x - getWidth() / 2.0;
            double wy = latToY(mCenter.getLatitudeE6() / 1E6) + y - getHeight() / 2.0;
            double lon = wx / world * 360.0 - 180.0;
            lon -= 360.0 * Math.floor((lon + 180.0) / 360.0);
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / world))));
            return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
        }
    };

    public MapView(Context context, AttributeSet attrs) {
        // The attributes go only to ViewGroup here; the Maps SDK's MapView reads an apiKey
        // attribute from them and throws when it is missing.
        super(context, attrs);
        setWillNotDraw(false);
    }

    private double worldSize() {
        return 256.0 * Math.pow(2, mZoom);
    }

    private double lonToX(double lon) {
        return (lon + 180.0) / 360.0 * worldSize();
    }

    private double latToY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * worldSize();
    }

    void moveTo(GeoPoint center, int zoom) {
        mCenter = center;
        mZoom = zoom;
        requestLayout();
        invalidate();
    }

    public MapController getController() {
        return mController;
    }

    public Projection getProjection() {
        return mProjection;
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    public int getZoomLevel() {
        return mZoom;
    }

    public void setSatellite(boolean on) {
        mSatellite = on;
        invalidate();
    }

    public boolean isSatellite() {
        return mSatellite;
    }

    /** The zoom buttons, for the caller to place and wire. */
    public View getZoomControls() {
        if (mZoomControls == null) {
            mZoomControls = new ZoomControls(getContext());
        }
        return mZoomControls;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(mSatellite ? Color.rgb(46, 74, 52) : Color.rgb(236, 230, 214));
        for (Overlay o : new ArrayList<Overlay>(mOverlays)) {
            o.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mMoved = false;
            break;
        case MotionEvent.ACTION_MOVE:
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (!mMoved && Math.hypot(x - mLastX, y - mLastY) <= slop) {
                return true;
            }
            mMoved = true;
            moveTo(mProjection.fromPixels(Math.round(getWidth() / 2f + mLastX - x),
                    Math.round(getHeight() / 2f + mLastY - y)), mZoom);
            break;
        case MotionEvent.ACTION_UP:
            if (!mMoved && event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
                GeoPoint p = mProjection.fromPixels((int) x, (int) y);
                List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
                for (int i = overlays.size() - 1; i >= 0; i--) {
                    if (overlays.get(i).onTap(p, this)) {
                        break;
                    }
                }
            }
            break;
        default:
            return true;
        }
        mLastX = x;
        mLastY = y;
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /** Places each child by its alignment at its GeoPoint, or within the view when it has none. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Rect anchor = new Rect(), out = new Rect();
        Point p = new Point();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            int gravity = Gravity.TOP | Gravity.LEFT;
            anchor.set(0, 0, getWidth(), getHeight());
            if (lp instanceof LayoutParams) {
                gravity = ((LayoutParams) lp).alignment;
                if (((LayoutParams) lp).point != null) {
                    mProjection.toPixels(((LayoutParams) lp).point, p);
                    anchor.set(p.x, p.y, p.x, p.y);
                }
            }
            Gravity.apply(gravity, child.getMeasuredWidth(), child.getMeasuredHeight(), anchor, out);
            child.layout(out.left, out.top, out.right, out.bottom);
        }
    }

    /** Layout parameters of a child placed at a GeoPoint with an alignment. */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        public GeoPoint point;
        public int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
            this.point = point;
            this.alignment = alignment;
        }
    }
}
