/*
 * Draws a high-score card on a transparent SurfaceView from its own thread, started in
 * surfaceCreated and interrupted in surfaceDestroyed. Every 50 ms the thread calls updateScroll to
 * advance the slide, then drawScores paints the current page of the selected table. Swipe and
 * D-pad handlers only set swipeDirection; the thread moves the card off screen, changes the table
 * or page, and slides it back in. While the card is still, idleFrames counts up, reveals rows one
 * by one and eventually pages down by itself, moving to the next table after the last page.
 * surfaceChanged must set bounds and rowCount before anything is drawn.
 */
package com.melmerel.word;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import app.core.AppLog;
import app.core.HiScoreManager;

import flags.CountryFlags;

import java.text.SimpleDateFormat;

import app.hiscore.HiScoreEntry;
import app.hiscore.HiScoreTable;

public class HiScoresView extends SurfaceView implements Runnable,View.OnKeyListener,View.OnTouchListener,SwipeDetector.SwipeListener,SurfaceHolder.Callback {
	private static final int COLOR_DARK = Color.rgb(128,192,255);
	private static final int COLOR_LIGHT = Color.rgb(160,208,255);
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM dd");
	private MainActivity activity;
	private CountryFlags flags;
	private HiScoreManager scores;
	private Drawable cupDrawable;
	private RectF bounds;
	private SurfaceHolder holder;
	/**
	 * Volatile because the UI thread starts and clears it while the draw thread runs.
	 */
	private volatile Thread drawThread;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private SwipeDetector touchHandler;
	/**
	 * Frames since the card settled. It gates the status text, the staggered row reveal and
	 * automatic paging.
	 */
	private int idleFrames = 0;
	// slide offsets in fifths of the table size, from -5 to 5
	private int horizontalOffset = 5;
	private int verticalOffset = 0;
	// 'R', 'L', 'U', 'D' while sliding, '\0' when still
	private char swipeDirection = 'R';
	private int selectedIndex = 2;
	/**
	 * One-based rank of the first row on the page; it moves forward by rowCount.
	 */
	private int pageIndex = 1;
	/**
	 * Set in surfaceChanged from the card height; it stays 0 before that.
	 */
	private int rowCount;

	private void drawScores(Canvas c) {
		// Clears the whole surface to transparent each frame, so the card is all that shows over
		// what lies beneath.
		c.drawColor(Color.TRANSPARENT,PorterDuff.Mode.SRC_OUT);
		// surfaceChanged has not sized the card yet.
		if(bounds == null) {
			return;
		}
		HiScoreTable scoreTable = scores.getTable(selectedIndex);
		// Offset times width, divided by 5: offset 3 on a 300 px card shifts it 180 px.
		int horizontalShift = (horizontalOffset == 0) ? 0 : horizontalOffset * (int)bounds.width() / 5;
		int verticalShift = (verticalOffset == 0) ? 0 : verticalOffset * (int)bounds.height() / 5;
		RectF quad = bounds;
        if(horizontalShift != 0) {
            quad = new RectF(bounds);
            quad.offset(horizontalShift, 0);
        }
		float density = getResources().getDisplayMetrics().density;
		paint.setStrokeWidth(quad.width() / 32);
		paint.setColor(Color.GRAY);
		paint.setStyle(Paint.Style.STROKE);
		c.drawRoundRect(quad,5*density,5*density,paint);
		paint.setStrokeWidth(0);
		paint.setColor(COLOR_LIGHT);
		paint.setStyle(Paint.Style.FILL);
		c.drawRoundRect(quad,5*density,5*density,paint);
		// Clips later drawing to the card, so rows shifted by a vertical slide are cut off at its
		// edges.
		c.clipRect(quad);
		// With a 450 px view and 12 rows, rowHeight is 450/15 = 30, lineHeight 210, the cup 26 px
		// and the title text 24 px.
		final int rowHeight = getHeight() / (rowCount+3);
		int x = (int) quad.left + (int)quad.width()/32;
		int y = (int) quad.top + rowHeight + verticalShift;
		int lineHeight = rowHeight * 7;
		int labelSize = lineHeight / 8;
		cupDrawable.setBounds(x,y-labelSize,x+labelSize,y);
		cupDrawable.draw(c);
		paint.setColor(Color.BLUE);
		paint.setTextSize(rowHeight * 8 / 10);
		c.drawText(scoreTable.getTitle(),x+labelSize*3/2,y,paint);
		y += rowHeight;
		paint.setTextSize(lineHeight / 10);
		if(idleFrames > 10) {
			if(scoreTable.getStatus() == HiScoreTable.LOADED) {
				paint.setColor(Color.DKGRAY);
				if(scoreTable.getCount(1) <= 0) {
					c.drawText("(no high-scores found)",x,y,paint);
					return;
				}
				HiScoreEntry entries[] = scoreTable.getEntries(pageIndex,pageIndex+rowCount-1);
				for(int i=0; i<entries.length; i++) {
					// Row i appears only after 10 + 10*i idle frames, so rows fade in one per half
					// second at 50 ms a frame.
					if(entries[i] != null && idleFrames > 10 + (i*10)) {
						c.drawText(entries[i].getRank()+".",x,y,paint);
						// Text starts at 45/320 of the view width, leaving room for the flag,
						// which is drawn between 22/320 and 42/320.
						c.drawText(formatEntry(entries[i]),x+getWidth()*45/320,y,paint);
						Bitmap image = flags.loadFlag(entries[i].getCountry());
						if(image != null) {
							Drawable imageDrawable = new BitmapDrawable(getResources(),image);
							imageDrawable.setBounds(x+getWidth()*22/320,y-(getWidth()*10/320),
									x+getWidth()*42/320,y);
							imageDrawable.draw(c);
						}
					}
					y += rowHeight;
				}
			}
			else if(scoreTable.getStatus() == HiScoreTable.LOADING) {
				c.drawText("Loading high-scores...",x,y,paint);
			}
			else if(scoreTable.getStatus() == HiScoreTable.FAILED) {
				c.drawText("[Unable to load high-scores]",x,y,paint);
			}
		}
	}
	/**
	 * Each frame moves the active slide one fifth of the card. A left swipe ('R') takes 0 to -5,
	 * then wraps to 5 with the next table and runs down to 0, so 11 frames. 'U' wraps to page one
	 * and 'D' to the next page, sliding vertically. Any non-zero offset returns early; reaching 0
	 * clears the direction.
	 */
	private void updateScroll() {
		if(swipeDirection == 'R') {			
			horizontalOffset--;
			if(horizontalOffset < -5) {
				horizontalOffset = 5;
				nextTable();
				verticalOffset = 0;
			}
			if(horizontalOffset != 0) {
				return;
			}
		}
		else if(swipeDirection == 'L') {
			horizontalOffset++;
			if(horizontalOffset > 5) {
				horizontalOffset = -5;
				previousTable();
				verticalOffset = 0;
			}
			if(horizontalOffset != 0) {
				return;
			}
		}
		else if(swipeDirection == 'U') {
			verticalOffset++;
			if(verticalOffset > 5) {
				verticalOffset = -5;
				// Setting idleFrames to 10 shows the status text at once instead of after the
				// usual wait.
				resetPaging();
				horizontalOffset = 0;
			}
			if(verticalOffset != 0) {
				return;
			}
		}
		else if(swipeDirection == 'D') {
			verticalOffset--;
			if(verticalOffset < -5) {
				verticalOffset = 5;
				nextPage();
				horizontalOffset = 0;
			}
			if(verticalOffset != 0) {
				return;
			}
		}
		else {
			// Idle time counts only while focused and not loading. After rowCount * 15 frames (12
			// rows: 180 frames, 9 s) it pages down.
			HiScoreTable scoreTable = scores.getTable(selectedIndex);
			if(hasWindowFocus() && scoreTable.getStatus() != HiScoreTable.LOADING) {
				idleFrames++;
				if(idleFrames > rowCount * 15) {
					swipeDirection = 'D';
				}
			}
			return;
		}
		swipeDirection = '\0';
	}
	private void loadSelected() {
		scores.loadTable(selectedIndex);
	}
	private String formatEntry(HiScoreEntry entry) {
		// Tables 1 and 3 store an index into PLAYER_NAMES as the score and show that name; an
		// index at or past the array length shows "?".
		if(selectedIndex == 1 || selectedIndex == 3) {
			int playerIndex = entry.getScore();
			String playerName = (playerIndex < PlayComputerView.PLAYER_NAMES.length) ? PlayComputerView.PLAYER_NAMES[entry.getScore()] : "?";
			return entry.getName()+"  "+entry.getNickname()+"  "+playerName+"  "+DATE_FORMAT.format(entry.getDate());
		}
		if(selectedIndex == 0 || selectedIndex == 2) {
			return entry.getName()+"  "+entry.getScore()+"  "+DATE_FORMAT.format(entry.getDate());
		}
		if(selectedIndex == 4) {
			// The star prefix is added only for a non-empty nickname.
			String nickname = ((entry.getNickname() == null) || entry.getNickname().length() <= 0) ? "" : ("\u2605"+entry.getNickname()+"  ");
			return entry.getName()+"  "+nickname+DATE_FORMAT.format(entry.getDate());
		}
		return "???";
	}
	private void nextPage() {
		HiScoreTable scoreTable = scores.getTable(selectedIndex);
		// With 12 rows and 30 entries, pages start at 1, 13 and 25. After 25, 37 > 30, so it
		// slides on to the next table.
		if(pageIndex+rowCount <= scoreTable.getTotalEntries()) {
			pageIndex += rowCount;
			idleFrames = 0;
		}
		else {
			swipeDirection = 'R';
		}
	}
	private void previousTable() {
		selectedIndex--;
		if(selectedIndex < 0) {
			// Wraps backwards from the first table to the last; nextTable wraps forwards.
			selectedIndex = scores.getTables().length - 1;
		}
		loadSelected();
		pageIndex = 1;
		idleFrames = 0;
	}
	private void nextTable() {
		selectedIndex++;
		if(selectedIndex >= scores.getTables().length) {
			selectedIndex = 0;
		}
		loadSelected();
		pageIndex = 1;
		idleFrames = 0;
	}
	private void resetPaging() {
		pageIndex = 1;
		idleFrames = 10;
	}
	@Override
	public void onSwipeDown(int deltaX,int deltaY) {
		touchHandler.reset();
		swipeDirection = 'U';
	}
	@Override
	public void onSwipeRight(int deltaX,int deltaY) {
		touchHandler.reset();
		swipeDirection = 'L';
	}
	@Override
	public void onSwipeUp(int deltaX,int deltaY) {
		touchHandler.reset();
		swipeDirection = 'D';
	}
	@Override
	public void onSwipeLeft(int deltaX,int deltaY) {
		touchHandler.reset();
		swipeDirection = 'R';
	}
	public void setHiSelected(int table) {
		selectedIndex = table;
		loadSelected();
		pageIndex = 1;
		idleFrames = 0;
	}
	public void drawFrame() {
		// lockCanvas returns null while the surface is not ready; that frame is skipped.
		Canvas c = holder.lockCanvas(null);
		if(c != null) {
			drawScores(c);
			holder.unlockCanvasAndPost(c);
		}
	}
	public HiScoresView(Context context,AttributeSet attrs) {
		super(context,attrs);
		flags = CountryFlags.getInstance();
		activity = (MainActivity) context;
		scores = activity.getHiScoreManager();
		cupDrawable = activity.getResources().getDrawable(R.drawable.cup_web);
		touchHandler = new SwipeDetector(this);
		holder = getHolder();
		holder.setFormat(PixelFormat.TRANSPARENT);
		holder.addCallback(this);
		setZOrderOnTop(true);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setOnTouchListener(this);
		setOnKeyListener(this);
		loadSelected();
		AppLog.logDebug("HiScoresView","Created HiScoresView");
	}
	public int getCurrentHiSelected() {
		return selectedIndex;
	}
	public boolean onKey(View v,int keyCode,KeyEvent e) {
		if(e.getAction() == KeyEvent.ACTION_UP) {
			char direction;
			switch(keyCode) {
				case KeyEvent.KEYCODE_DPAD_UP: direction='U'; break;
				case KeyEvent.KEYCODE_DPAD_DOWN: direction='D'; break;
				case KeyEvent.KEYCODE_DPAD_LEFT: direction='L'; break;
				case KeyEvent.KEYCODE_DPAD_RIGHT: direction='R'; break;
				default: direction = 0; break;
			}
			if(direction != 0) {
				swipeDirection = direction;
				return true;
			}
		}
		return false;
	}
	public boolean onTouch(View v,MotionEvent e) {
		if(touchHandler.onTouch(e)) {
			return true;
		}
		return false;
	}
	public void run() {
		long prevFrameTime = System.currentTimeMillis();
		final long FRAME_INTERVAL = 50;
		while(true) {
			// Elapsed time since the last frame, despite the name. Sleeping the remainder keeps
			// frames about 50 ms apart.
			long nextFrameTime = System.currentTimeMillis() - prevFrameTime;
			long sleepTime = FRAME_INTERVAL - nextFrameTime;
			if(sleepTime > 0) {
				try {
					Thread.sleep(sleepTime);
				}
				catch(InterruptedException e) {
					AppLog.logInfo("HiScoresView","Exit thread : interrupted");
					break;
				}
			}
			prevFrameTime = System.currentTimeMillis();
			updateScroll();
			// Scrolling advances without focus, but frames are drawn only when the window has
			// focus.
			if(hasWindowFocus()) {
				drawFrame();
			}
		}
	}
	public void surfaceChanged(SurfaceHolder holder,int format,int width,int height) {
		// The card keeps a margin of 1/24 of the width: 20 px on a 480 px view.
		int margin = getWidth()/24;
		bounds = new RectF(margin,margin,getWidth()-margin,getHeight()-margin);
		float density = getResources().getDisplayMetrics().density;
		// Row count is chosen from the card height in dp. A 400 px card at density 1.5 is below
		// 450 but above 360, so it gets 12 rows.
		rowCount = (bounds.height() > 300*density) ? 15 : (bounds.height() > 240*density) ? 12 :
			(bounds.height() > 200*density) ? 10 : 8;
	}
	public void surfaceCreated(SurfaceHolder holder) {
		AppLog.logInfo("HiScoresView","HiScoresView surfaceCreated "+getWidth()+"x"+getHeight());
		drawThread = new Thread(this);
		drawThread.start();
	}
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(drawThread != null) {
			drawThread.interrupt();
			Thread.yield();
			drawThread = null;
		}
	}
}
