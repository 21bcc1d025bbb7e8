/*
 * Draws one statistics row inside fixed bounds: a square icon at one end, a half-height bubble
 * next to it along the bottom edge, a stat string on the upper line and a size string beside the
 * bubble on the lower line. The constructor derives both icon rectangles from the bounds height
 * and the chosen side. draw places the text against those rectangles, mirroring the positions for
 * the right-hand layout.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class StatRow {
	private boolean visible;

	private boolean iconOnLeft;
	private Rect firstIconBounds;
	private Rect secondIconBounds;
	private Rect bounds;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public StatRow(Rect bounds, boolean iconOnLeft) {
        this.bounds = bounds;
		this.iconOnLeft = iconOnLeft;
		this.visible = true;

        // For bounds (0,0,200,40) on the left this gives icon (0,0,40,40) and bubble
        // (40,20,60,40); on the right it gives icon (160,0,200,40) and bubble (140,20,160,40).
        int square = this.bounds.height();
		int half = this.bounds.height() / 2;

        if (iconOnLeft) {
          firstIconBounds = new Rect(this.bounds.left, this.bounds.top, this.bounds.left + square, this.bounds.bottom);
		  secondIconBounds = new Rect(this.bounds.left + square, this.bounds.bottom - half, this.bounds.left + square + half, this.bounds.bottom);
        } else { //icon on right
		  firstIconBounds = new Rect(this.bounds.right - square, this.bounds.top, this.bounds.right, this.bounds.bottom);
		  secondIconBounds = new Rect(this.bounds.right - square - half, this.bounds.bottom - half, this.bounds.right - square, this.bounds.bottom);
        }

        paint.setTextSize(this.bounds.height()/2);
      	paint.setTextScaleX(0.9f);
    }

    public void draw(Canvas cvs, String statString, String sizeString, Drawable bubble, Drawable icon) {
     	if (!visible) {
          return;
        }

		// With height 40 the stat baseline is 16 and the size baseline 36 below the top.
		int statBaseline = (bounds.top + (bounds.height() * 4)/10);
		int sizeBaseline = (bounds.top + (bounds.height() * 11)/12);

		float sx;
		if (iconOnLeft) {
        sx = firstIconBounds.right + firstIconBounds.width()/8;
        cvs.drawText(statString, sx, statBaseline, paint);
        sx += secondIconBounds.width();
      } else {
        sx = firstIconBounds.left - firstIconBounds.width()/8;
        // On the right, text ends an eighth of an icon width before the icon, so its measured
        // width is subtracted.
        cvs.drawText(statString, sx - paint.measureText(statString), statBaseline, paint);
        sx -= secondIconBounds.width();
        sx -= paint.measureText(sizeString);
      }

      cvs.drawText(sizeString, sx, sizeBaseline, paint);

      if (bubble != null) {
          bubble.setBounds(secondIconBounds);
          bubble.draw(cvs);
      }

      if (icon != null) {
          icon.setBounds(firstIconBounds);
          icon.draw(cvs);
      } else {
          paint.setStyle(Paint.Style.FILL);
          paint.setColor(Color.GRAY);
          cvs.drawRect(firstIconBounds, paint);

          paint.setStyle(Paint.Style.STROKE);
          paint.setColor(Color.BLACK);
          cvs.drawRect(firstIconBounds, paint);
          // Style goes back to FILL so the next call's text is filled, not outlined.
          paint.setStyle(Paint.Style.FILL);
      }
    }
}
