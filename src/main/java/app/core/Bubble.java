/*
 * Draws one round labelled button on a canvas from a set of animation-frame drawables plus a
 * selected and a disabled drawable. Each image is pre-rendered with the label text into an
 * offscreen bitmap the size of the bounds. setLabel marks these bitmaps stale, and the next draw
 * repaints them all before choosing one. draw chooses the disabled image when the bubble is not
 * clickable, the selected image when it is pressed, and otherwise an animation frame. hitTest
 * accepts touches only while the bubble is enabled and clickable.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class Bubble {
	private static final int TEXT_COLOR = Color.rgb(0, 0, 192); 
	
	private Rect bounds;
	private String label;
	private Drawable[] frameDrawables;
	private Drawable selectedDrawable;
	private Drawable disabledDrawable;
	private Bitmap[] frames;
	private Bitmap selectedBitmap;
	private Bitmap disabledBitmap;
	private Paint paint;
	private int frameIndex;
	private boolean enabled;
	private boolean selected;
	private boolean clickable;
	/**
	 * Set whenever the bitmaps are built or rebuilt. draw repaints every bitmap while it is set,
	 * so rendering waits until the bubble is next drawn.
	 */
	private boolean needsRender;
	private boolean visible = true;
	private int alpha = 255;
	
	public Bubble(String label, Drawable[] frameDrawables, Drawable selectedDrawable, Drawable disabledDrawable, Rect bounds) {
		this.label = label;
		this.frameDrawables = frameDrawables;
		this.selectedDrawable = selectedDrawable;
		this.disabledDrawable = disabledDrawable;
		this.bounds = bounds;
		enabled = true;
		selected = false;
		clickable = true;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		rebuildBitmaps();
	}
	
	private Bitmap createBitmap() {
		return Bitmap.createBitmap(
			bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888
		);
	}
	
	/**
	 * Bitmaps are reused when the frame count is unchanged, so a label change only marks them for
	 * repainting. frameIndex goes back to 0, which stops any running animation.
	 */
	private void rebuildBitmaps() {
		if (frames == null || frames.length != frameDrawables.length) {
			frames = new Bitmap[frameDrawables.length];
			
			for (int i = 0; i < frames.length; ++i) {
				frames[i] = createBitmap();
			}
		}
		
		if (selectedBitmap == null) {
			selectedBitmap = createBitmap();
		}
		
		if (disabledBitmap == null) {
			disabledBitmap = createBitmap();
		}
		
		frameIndex = 0;
		needsRender = true;
	}
	
	private void renderFrame(Bitmap bitmap, int index, boolean sel, boolean dis) {
		Canvas canvas = new Canvas(bitmap);
		
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		
		Drawable d;
		
		if (dis) {
			d = disabledDrawable;
		} else if (sel) {
			d = selectedDrawable;
		} else {
			d = frameDrawables[index];
		}
		
		if (d != null) {
			d.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
			d.draw(canvas);
		}
		
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		// Integer maths sizes the text from the height: a 60-pixel-tall bitmap gives 40-pixel text
		// on baseline 44, centred horizontally by its measured width.
		paint.setTextSize(bitmap.getHeight() * 2 / 3);
		float textWidth = paint.measureText(label);
		float textX = bitmap.getWidth() / 2 - textWidth / 2;
		float textY = bitmap.getHeight() * 3 / 4 - 1;
		
		// Outline first, then the filled text on top
		paint.setColor(dis ? Color.LTGRAY : Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2.0f);
		canvas.drawText(label, textX, textY, paint);
		paint.setColor(TEXT_COLOR);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0);
		canvas.drawText(label, textX, textY, paint);
	}
	
	public boolean hitTest(float x, float y) {
		return enabled && clickable && bounds.contains((int) x, (int) y);
	}

	public void draw(Canvas canvas) {
		// Disabled and hidden bubbles draw nothing. A disabled bubble also fails hitTest, but a
		// hidden one still accepts touches.
		if (!enabled || !visible) return;
		
		if (needsRender) {
			for (int i = 0; i < frames.length; ++i) {
				renderFrame(frames[i], i, false, false);
			}
			
			renderFrame(selectedBitmap, 0, true, false);
			renderFrame(disabledBitmap, 0, false, true);
			
			needsRender = false;
		}
		
		// Set after any repaint because renderFrame's setColor calls on the shared paint replace
		// its alpha.
		paint.setAlpha(alpha);
		
		Bitmap bitmap;
		
		if (!clickable) {
			bitmap = disabledBitmap;
		} else if (selected) {
			bitmap = selectedBitmap;
		} else {
			// At frameIndex 0 the first frame stays. Once setAnimFrame(true) sets 1, each draw
			// advances one step, so with 3 frames successive draws show frames 2, 0, 1, 2.
			if (frameIndex > 0) {
				++frameIndex;
			}
			
			bitmap = frames[frameIndex % frames.length];
		}
		
		canvas.drawBitmap(bitmap, bounds.left, bounds.top, paint);
	}

	public String getLabel() {
		return label;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setAlpha(int a) {
		// Only the upper limit of 255 is applied here.
		alpha = Math.min(255, a);
	}

	public void setAnimFrame(boolean x) {
		frameIndex = x ? 1 : 0;
	}

	public void setClickable(boolean b) {
		clickable = b;
	}

	public void setLabel(String l) {
		if (!label.equals(l)) {
			label = l;
			rebuildBitmaps();
		}
	}

	public void setEnabled(boolean b) {
		enabled = b;
	}

	public void setPressed(boolean b) {
		selected = b;
	}

	public void setVisible(boolean b) {
		visible = b;
	}
}
