/*
 * Draws the wind arrow bitmap stretched over the whole view, rotated about the view's centre by
 * the angle last given to setDegrees.
 */
package mywx.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

public class WindView extends View {
	
	private int degrees;
	private BitmapDrawable arrow = null;
	
	public WindView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Bitmap arrowImage = BitmapFactory.decodeResource(getResources(), R.drawable.windarrow);
		arrow = new BitmapDrawable(arrowImage);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		// Integer division runs before the float conversion, so a width of 101 gives a cx of 50.
		float cx = getWidth()/2;
		float cy = getHeight()/2;
		
		Paint paint = new Paint();
		paint.setColor(0xFF333333);
		paint.setAntiAlias(true);
		
		// The canvas is rotated before drawing, so the arrow turns with it; positive degrees turn
		// it clockwise.
		canvas.rotate(degrees, cx, cy);
		
		if (arrow != null) {
			arrow.setBounds(0, 0, getWidth(), getHeight());
			arrow.draw(canvas);			
		}
	}

	/**
	 * Does not call invalidate, so the new angle shows only at the next redraw.
	 */
	public void setDegrees(int degrees) {
		this.degrees = degrees;
	}
	
	
}
