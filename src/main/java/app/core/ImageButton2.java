/*
 * Draws a labelled button from three pre-rendered faces (normal, pressed and disabled), each held
 * as a bitmap the size of its bounds. The constructor allocates the bitmaps and marks them dirty.
 * The first visible draw renders all three faces, and every draw then copies the one chosen by the
 * enabled and pressed flags to the bounds' top-left corner. State changes only switch which bitmap
 * is copied, so they cost no rendering.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class ImageButton2 {
	private Rect bounds;
	private String label;
	private boolean enabled, pressed, visible;
	private int alpha = 255;

	private Drawable normalDrawable;
	private Drawable pressedDrawable;
	private Drawable disabledDrawable;

	private Bitmap normalBitmap;
	private Bitmap pressedBitmap;
	private Bitmap disabledBitmap;
	private boolean needsRedraw;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ImageButton2(String label, Drawable normalDrawable, Drawable pressedDrawable, Drawable disabledDrawable, Rect bounds) {
		this.label = label;

		this.normalDrawable = normalDrawable;
		this.pressedDrawable = pressedDrawable;
		this.disabledDrawable = disabledDrawable;
		this.bounds = bounds;

		this.visible = true;
		this.pressed = false;
		this.enabled = true;

		// Bounds must have positive width and height here, or Bitmap.createBitmap throws
		// IllegalArgumentException.
		ensureBitmaps();
	}

	private Bitmap createBlankBitmap() {
		return Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
	}

	private void ensureBitmaps() {
		if (normalBitmap == null) {
			normalBitmap = createBlankBitmap();
		}
		if (pressedBitmap == null) {
			pressedBitmap = createBlankBitmap();
		}
		if (disabledBitmap == null) {
			disabledBitmap = createBlankBitmap();
		}
		needsRedraw = true;
	}

	private void renderFace(Bitmap bitmap, boolean pressed, boolean disabled) {
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		// Disabled wins over pressed, matching the bitmap choice in draw.
		Drawable drawable = disabled ? disabledDrawable : (pressed ? pressedDrawable : normalDrawable);
		if (drawable != null) {
			drawable.setBounds(0,0,bitmap.getWidth(), bitmap.getHeight());
			drawable.draw(canvas);
		}

		// Draw text at the bottom
		paint.setTextSize(bitmap.getHeight()*2/3);
		// The shared Paint keeps the previous face's squeeze, so the scale is reset before
		// measuring. A label wider than seven eighths of the width is squeezed to fit: at width 80
		// the limit is 70, so a 100-pixel label gets scale 0.7.
		paint.setTextScaleX(1);

		float textWidth = paint.measureText(label);
		if (textWidth > bounds.width()*7/8) {
			paint.setTextScaleX(bounds.width()*7/8 / textWidth);
		}

		float sx = bitmap.getWidth()/2 - paint.measureText(label)/2f;
		float sy = bitmap.getHeight()*3/4 - 1;

		paint.setColor(Color.BLACK);
		// A black copy one pixel down and right gives the dark-grey label a shadow.
		canvas.drawText(label, sx+1, sy+1, paint);

		paint.setColor(Color.DKGRAY);
		canvas.drawText(label, sx, sy, paint);
	}

	/**
	 * Hidden or disabled buttons never report a hit; coordinates are truncated to int before the
	 * bounds check.
	 */
	public boolean hitTest(float x, float y) {
		return visible && enabled &&
			bounds.contains((int)x, (int)y);
	}

	public void draw(Canvas cvs) {
		if (!visible) {
			return;
		}

		if (needsRedraw) {
			renderFace(normalBitmap, false, false);
			renderFace(pressedBitmap, true, false);
			renderFace(disabledBitmap, false, true);
			needsRedraw = false;
		}

		paint.setAlpha(alpha);
		Bitmap bm = enabled ? (pressed ? pressedBitmap : normalBitmap) : disabledBitmap;
		cvs.drawBitmap(bm, bounds.left, bounds.top, paint);
	}

	public boolean getEnabled() {
		return enabled;
	}

	public boolean getPressed() {
		return pressed;
	}

	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	public void setPressed(final boolean pressed) {
		this.pressed = pressed;
	}

	public void setVisible(final boolean visible) {
		this.visible = visible;
	}
}
