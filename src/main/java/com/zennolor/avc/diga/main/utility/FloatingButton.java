/*
 * Custom view that draws a round button face anchored on one corner of its bounds: a filled circle
 * with a border, a bold white label and an optional scaled icon. setContent stores the mode, label
 * and icon resource and requests a redraw. onDraw reads those values each time and first forces
 * the view's layout params to a fixed size in dp. The mode picks the corner the circle is centered
 * on, so only the quarter of the disc inside the view is visible.
 */
package com.zennolor.avc.diga.main.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.zennolor.avc.diga.moj.R;

public class FloatingButton extends View {
	/**
	 * Size in dp: the view is made diameter+1 dp wide and diameter dp tall, and the circle radius
	 * is diameter minus the 1 dp padding.
	 */
	public final int diameter = 100;
	/**
	 * Corner selector read by onDraw: 0 is bottom-left, 2 is top-right, 3 is bottom-right, and any
	 * other value is top-left.
	 */
	private int mode = 0;
	private String label = "";
	/**
	 * Drawable resource id; 0 means no icon, and in mode 3 it also changes where the label is
	 * placed.
	 */
	private int iconRes = 0;
	private Paint paint = new Paint();

	public FloatingButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Converts dp to pixels with the current display density, so 101 dp at density 2.0 becomes 202
	 * px. It needs layout params to be present, as they are once the view sits in a layout.
	 */
	private void applyDpSize(int widthInDp, int heightInDp) {
		ViewGroup.LayoutParams p = getLayoutParams();
		p.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthInDp, getResources().getDisplayMetrics());
		p.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightInDp, getResources().getDisplayMetrics());
		setLayoutParams(p);
		invalidate();
	}

	public void setContent(int mode, String label, int iconRes) {
		this.mode = mode;
		this.label = label;
		this.iconRes = iconRes;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Runs on every draw, keeping the view at 101x100 dp whatever size the layout declared.
		applyDpSize(diameter + 1, diameter);

		int barColor = ContextCompat.getColor(getContext(), R.color.floating_button);

		paint.setColor(barColor);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);

		int padding = 1;
		int startX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		int startY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, getResources().getDisplayMetrics());
		// Used as the radius, 99 dp, which reaches almost the full 100 dp height from a corner
		// center, so a quarter disc fills the view.
		int circleWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, diameter - padding, getResources().getDisplayMetrics());
		// Moves the circle's center onto a view corner using the pixel width and height; the
		// default case leaves it near the top-left at (1 dp, 1 dp).
		switch (mode) {
			case 0:
				startY = getHeight();
				break;
			case 2:
				startX = getWidth();
				break;
			case 3:
				startX = getWidth();
				startY = getHeight();
				break;
			default:
				break;
		}

		//circle
		canvas.drawCircle(startX, startY, circleWidth, paint);

		//border
		int borderColor = ContextCompat.getColor(getContext(), R.color.menu_blue1);
		// Stroking the same center and radius 2 dp wide draws the border, which straddles the edge
		// of the fill.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
		paint.setColor(borderColor);
		canvas.drawCircle(startX, startY, circleWidth, paint);

		//text
		int textWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(ContextCompat.getColor(getContext(), R.color.white));
		paint.setTextSize(textWidth);
		paint.setTypeface(Typeface.DEFAULT_BOLD);

		int textX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		int textY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics());

		//right/center align
		if ((mode == 3) && (iconRes == 0)) {
			textX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
			textY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
		} else if (mode == 3) {
			textX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
		}

		canvas.drawText(this.label, textX, textY, paint);

		//image
		int iconWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
		if (iconRes != 0) {
			Bitmap source = BitmapFactory.decodeResource(getResources(), iconRes);
			int width = source.getWidth();
			int height = source.getHeight();
			// Uniform scale to a 40 dp width, with the height following in proportion: a 120 px
			// wide bitmap at density 2.0 (an 80 px target) scales by about 0.667.
			float scale = (float) iconWidth / width;
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			Bitmap outBitmap = Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
			// createBitmap can return the source itself when nothing changes, so the source is
			// recycled only when it is a different object from the bitmap about to be drawn.
			if (outBitmap != source) {
				source.recycle();
			}

			// The icon sits below the label at 51 dp; x is 33 dp in mode 3 to follow the shifted
			// text, and 18 dp otherwise.
			int iconX = (int) (mode != 3 ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics()) :
					TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 33, getResources().getDisplayMetrics()));
			int iconY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 51, getResources().getDisplayMetrics());

			canvas.drawBitmap(outBitmap, iconX, iconY, paint);
			// The icon is decoded, scaled and freed again on every draw.
			outBitmap.recycle();
		}
	}
}
