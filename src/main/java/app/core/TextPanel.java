/*
 * Draws a panel that shows a drawable, centred multi-line text, or both, with the drawable painted
 * first so text lies over it. Text gets a one-pixel black shadow. If the panel is bordered, a
 * translucent dark fill with a rounded grey outline goes behind the text.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

// Basic panel with just text or a drawable
public class TextPanel {
  private boolean visible;
  private boolean bordered;
  private String text;
  private int textColor = Color.DKGRAY;

  private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Drawable drawable;
  private Rect bounds;

  /**
   * The drawable's bounds are set when it is assigned, so it fills the panel's rectangle.
   */
  private void updateDrawableBounds() {
	if (drawable != null) {
      drawable.setBounds(bounds);
    }
  }

  public TextPanel(Rect bounds, boolean bordered) {
    this.bounds = bounds;
    this.bordered = bordered;
    this.visible = true;
  }

  public void draw(Canvas cvs) {
	if (!visible) {
      return;
	}

    if (drawable != null) {
	  drawable.draw(cvs);
    }

    if (text != null) {
      if (bordered) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(0x20, 0x00, 0x00, 0x00));
        cvs.drawRect(bounds, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.DKGRAY);
        cvs.drawRoundRect(new RectF(bounds), bounds.height()/8f, bounds.height()/8f, paint);
      }

      String[] lines = text.split("\n");
	  // Each line gets an equal slice of the height: at height 90 with three lines the slice is 30
	  // and the text size 20, and baselines sit 30 apart around the centre, shifted down by 5.
	  int lineSize = bounds.height() / lines.length;
      int centerY = bounds.centerY() + lineSize /6;
      paint.setStyle(Paint.Style.FILL);

      paint.setTextSize(lineSize*2/3);

      for (int i=0; i<lines.length; i++) {
        // The scale resets for each line because the Paint keeps the previous line's squeeze.
        paint.setTextScaleX(1);
        float lineWidth = paint.measureText(lines[i]);
        if (lineWidth > bounds.width()) {
          paint.setTextScaleX(bounds.width() / lineWidth);
        }

        int lineXPos = (int)(bounds.centerX() - paint.measureText(lines[i])/2f);
        int lineYPos = centerY - (lines.length-1)*lineSize/2 + i * lineSize;

        paint.setColor(Color.BLACK);
        cvs.drawText(lines[i], lineXPos+1, lineYPos+1, paint);

        paint.setColor(textColor);
        cvs.drawText(lines[i], lineXPos, lineYPos, paint);
      }
    }
  }

  public void setDrawable(Drawable drawable) {
    this.drawable = drawable;
	updateDrawableBounds();
  }

  public void setText(String text) {
	this.text = text;
  }

  public void setTextColor(int textColor) {
    this.textColor = textColor;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }
}
