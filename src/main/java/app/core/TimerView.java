package app.core;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.text.DecimalFormat;

public class TimerView {
	private boolean visible;
	private boolean highlighted;
	private int fillColor = Color.argb(128, 128, 128, 64);
	private int alertColor = Color.argb(128, 128, 64, 64);

	private static final DecimalFormat tenthsFormat = new DecimalFormat("0.0s");
	private static final DecimalFormat wholeFormat = new DecimalFormat("0s");

	private RectF arcBounds;
	private Rect area;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private RectF buildArcBounds() {
		// Deduce a nice central rectangle for the pie
		// With the specified dimensions
		final int halfWidth = Math.min(area.width(), area.height())/2;
    	return new RectF(area.centerX()-halfWidth, area.centerY()-halfWidth,
                         area.centerX()+halfWidth, area.centerY()+halfWidth);
	}

  	public TimerView(Rect area) {
    	this.area = area;
    	this.visible = true;

    	// Might need to adapt font size if you allow area to change:
    	paint.setTextSize(area.height()/4);
  	}

	public boolean containsPoint(float x, float y) {
		// Returns false until an arc timer has been drawn, because the pie bounds are built lazily
		// there.
		return (arcBounds != null) && arcBounds.contains(x, y);
	}

	public void drawBar(Canvas cvs, long elapsed, long timeLimit) {
		if (!visible) {
			return;
		}

		long remaining = Math.max(0, timeLimit-elapsed);
		// The bar's top falls as time runs out: height 100 with 30 s of 60 s left reaches halfway.
		// timeLimit must be positive.
		Rect indicator = new Rect(area.left, (int)(area.bottom - area.height()*remaining / timeLimit),
								  area.right, area.bottom);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(remaining > 5000 ? fillColor : alertColor);
		cvs.drawRect(indicator, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.DKGRAY);
		cvs.drawRect(area, paint);
	}

	// Just draw the current time reading as a shaded pie arc.
	// Fill out partial revolutions
	public void drawArcTimer(Canvas cvs, long elapsed, long timeLimit) {
		if (!visible) {
			return;
		}

		if (arcBounds == null) {
			arcBounds = buildArcBounds();
		}

		// Draw in clockwise revolutions of
    	// 60 seconds per full circle:
    	long remaining = Math.max(0, timeLimit-elapsed);
    	// Long arithmetic truncates to whole degrees: 45 s gives 270. Beyond 60 s the sweep passes
    	// 360 and the circle is full.
    	float sweepAngle = (360*remaining/(60*1000));

    	paint.setColor(remaining > 5000 ? fillColor : alertColor);
    	paint.setStyle(Paint.Style.FILL);
    	// -90 starts at twelve o'clock; a positive sweep runs clockwise.
    	cvs.drawArc(arcBounds, -90, sweepAngle, true, paint);

    	// Last - print out the current reading
    	// in the middle of the circle:
    	paint.setColor(Color.DKGRAY);

    	String timerStr = tenthsFormat.format((float)remaining/1000);
    	float sx = area.centerX() - paint.measureText(timerStr)/2, sy = area.centerY() + area.height()/12f;
    	cvs.drawText(timerStr, sx, sy, paint);
	}

	// Just draw time elapsed since start as a solid shaded pie,
	// with text in the middle
	public void drawWholeTimer(Canvas cvs, long elapsed) {
      	if (!visible) {
        	return;
      	}

      	if (arcBounds == null) {
        	arcBounds = buildArcBounds();
      	}

      	// Wraps every minute: 75 s gives 90 degrees, and each whole minute gives an empty pie.
      	float sweepAngle = (360*elapsed/(60*1000))%360;
	    paint.setColor(highlighted ? fillColor : alertColor);
      	cvs.drawArc(arcBounds, -90, sweepAngle, true, paint);

      	paint.setTextSize(area.height()/5);
      	paint.setColor(Color.DKGRAY);

      	String timerStr = wholeFormat.format((float)elapsed/1000);
      	float sx = area.centerX() - paint.measureText(timerStr)/2, sy = area.centerY() + area.height()/12f;
      	cvs.drawText(timerStr, sx, sy, paint);
    }

	public void setHighlighted(final boolean highlighted) {
		this.highlighted = highlighted;
	}

	public void setVisible(final boolean visible) {
		this.visible = visible;
	}
}
