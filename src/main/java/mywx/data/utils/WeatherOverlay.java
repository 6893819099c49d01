/*
 * Shows one weather bitmap on the map as a single-item itemized overlay, centred on a fixed geo
 * point, drawn with the given alpha and without a shadow. Taps are not handled. cleanup recycles
 * the bitmap and drops the reference, after which getOrgBt returns null.
 */
package mywx.data.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public class WeatherOverlay extends ItemizedOverlay<OverlayItem> {

	private GeoPoint navPoint;

	private BitmapDrawable mOrgImage;

	public WeatherOverlay(BitmapDrawable image, GeoPoint navPoint, int alpha) {
		super(image);

		// The alpha is set on the drawable itself, so it applies wherever this drawable is drawn.
		image.setAlpha(alpha);

		this.navPoint = navPoint;

		// Sets the bounds so the image's centre, not its bottom edge, sits on the item's point.
		boundCenter(image);

		mOrgImage = image;

		// Must run after navPoint is set, because it builds the item through size and createItem.
		populate();
	}

	public Bitmap getOrgBt() {
		return mOrgImage != null ? mOrgImage.getBitmap() : null;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The shadow flag is ignored, so the image is never drawn a second time as a shadow.
		super.draw(canvas, mapView, false);
	}

	@Override
	protected boolean onTap(int pIndex) {
		// Returning false leaves the tap for other overlays.
		return false;
	}

	@Override
	protected OverlayItem createItem(int index) {
		return new OverlayItem(navPoint, "", "");
	}

	@Override
	public int size() {
		return 1;
	}

	/**
	 * The isRecycled check makes repeated calls harmless.
	 */
	public void cleanup() {
		Bitmap map = getOrgBt();
		if ((map != null) && (!map.isRecycled())) {
			map.recycle();
		}
		mOrgImage = null;
	}
}
