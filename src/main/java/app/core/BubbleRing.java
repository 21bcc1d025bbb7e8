/*
 * Lays out a fixed number of single-frame Bubbles on an ellipse and ties bubble i to the board
 * tile at index i. updateLabels copies each tile's letter and clickability into its bubble. draw
 * fades each bubble in from 400 ms after its tile's timestamp, then draws them all.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.game.TileBoard;

public class BubbleRing {
	private Rect bounds;
	private Drawable bubbleDrawable;
	private Drawable selectedDrawable;
	private Drawable disabledDrawable;
	private Bubble bubbles[];
	private boolean visible;

	public BubbleRing(Rect bounds, Drawable bubbleDrawable, Drawable selectedDrawable, Drawable disabledDrawable, int count) {
		this.bounds = bounds;
		this.bubbleDrawable = bubbleDrawable;
		this.selectedDrawable = selectedDrawable;
		this.disabledDrawable = disabledDrawable;

		visible = true;
		
		createBubbles(count);
	}

	// Places the bubbles evenly on an ellipse inside the bounds
	private void createBubbles(int count) {
		bubbles = new Bubble[count];

		for (int i = 0; i < count; ++i) {
			// sin drives x and cos drives y, so bubble 0 sits directly below the centre and the
			// following ones move toward the right-hand side first.
			double angle = 2. * Math.PI * i / count;
			
			int hw = bounds.width() / 2;
			int hh = bounds.height() / 2;
			// For 600x400 bounds the bubbles are 100x100 squares (radius 50), centred on an
			// ellipse with half-axes 200 and 133.
			int radiusW = Math.min(hw, hh) / 4;
			int radiusH = radiusW;
			int radiusX = hw * 2 / 3;
			int radiusY = hh * 2 / 3;
			int centerX = bounds.centerX() + (int) (radiusX * Math.sin(angle));
			int centerY = bounds.centerY() + (int) (radiusY * Math.cos(angle));
			Rect bubbleBounds = new Rect(
				centerX - radiusW,
				centerY - radiusH,
				centerX + radiusW,
				centerY + radiusH
			);
			
			bubbles[i] = new Bubble("", new Drawable[] {bubbleDrawable}, selectedDrawable, disabledDrawable, bubbleBounds);
		}
	}
	
	public void draw(Canvas canvas, TileBoard tb) {
		if (!visible) return;
		
		for (int i = 0; i < bubbles.length; ++i) {
			TileBoard.Tile tile = tb.tileAt(i);

			if (tile != null) {
				// Show the bubble 400ms after the tile's timestamp and fade it in
				int timed = (int) (System.currentTimeMillis() - tile.getStamp());
				bubbles[i].setEnabled(timed > 400);
				
				if (timed > 400) {
					// Alpha climbs by one every 2 ms, so 600 ms gives 100; Bubble.setAlpha caps it
					// at 255 from about 910 ms.
					bubbles[i].setAlpha((timed - 400) / 2);
				}
			}
		}
		
		for (Bubble b : bubbles) {
			b.draw(canvas);
		}
	}
	
	public Bubble[] getBubbles()  {
		return bubbles;
	}
	
	public void setVisible(boolean v) {
		visible = v;
	}

	public void updateLabels(TileBoard tb, boolean clickable) {
		for (int i = 0; i < bubbles.length; ++i) {
			TileBoard.Tile tile = tb.tileAt(i);
			
			if (tile != null && tile.isUppercase()) {
				bubbles[i].setLabel(String.valueOf(tile.getLetter()));
				// Only tiles with a negative slot can be pressed. Any other tile leaves a blank,
				// unclickable bubble.
				bubbles[i].setClickable(clickable && tile.getSlot() < 0);
			} else {
				bubbles[i].setLabel("");
				bubbles[i].setClickable(false);
			}
		}
	}
}
