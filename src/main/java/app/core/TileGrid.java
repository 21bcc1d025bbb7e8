/*
 * Shows a row of letter tiles as a 3 by N grid of Bubble cells, in which all three rows of a
 * column share one square on screen. bind copies letters from a CharGrid, and each slot's weight,
 * 0 to 2, chooses the row whose cell carries the letter and is enabled, while the other rows'
 * cells in that column are disabled. draw paints the non-null cells, row 0 first.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.game.CharGrid;

// Represents the blocks (called tiles here) in the game
public class TileGrid {
  private Rect bounds;
  private boolean visible;

  private Bubble[][] cells;
  private Drawable rowZeroDrawable;
  private Drawable[] rowOneDrawables;
  private Drawable[] rowTwoDrawables;
  private Drawable selectedDrawable;
  private Drawable disabledDrawable;

  public TileGrid(Rect bounds, Drawable rowZeroDrawable, Drawable selectedDrawable, Drawable disabledDrawable, Drawable[] rowOneDrawables, Drawable[] rowTwoDrawables, int maxLetters) {
    this.bounds = bounds;
    this.rowZeroDrawable = rowZeroDrawable;
    this.selectedDrawable = selectedDrawable;
    this.disabledDrawable = disabledDrawable;
    this.rowOneDrawables = rowOneDrawables;
    this.rowTwoDrawables = rowTwoDrawables;
    this.visible = true;

    layoutCells(maxLetters);
  }

  /**
   * Each square is the smaller of slot width and height, left-aligned in its slot: bounds 300 by
   * 40 with 5 tiles give 40-pixel squares at x offsets 0, 60, 120, 180 and 240.
   */
  private void layoutCells(int numTiles) {
    cells = new Bubble[3][numTiles];
    for (int i=0; i<numTiles; i++) {
      int halfSize = Math.min(bounds.width() / numTiles, bounds.height()) / 2;
      int cellX = bounds.left + halfSize + (bounds.width()*i)/numTiles;
      int cellY = bounds.centerY();

      Rect cellBounds = new Rect(cellX - halfSize, cellY - halfSize, cellX + halfSize, cellY + halfSize);

      // A row is left null when its drawables are null; rows 1 and 2 start disabled.
      if (rowZeroDrawable != null) {
        cells[0][i] = new Bubble("", new Drawable[]{rowZeroDrawable}, selectedDrawable, disabledDrawable, cellBounds);
      }

      if (rowOneDrawables != null) {
        cells[1][i] = new Bubble("", rowOneDrawables, selectedDrawable, disabledDrawable, cellBounds);
        cells[1][i].setEnabled(false);
      }

      if (rowTwoDrawables != null) {
        cells[2][i] = new Bubble("", rowTwoDrawables, selectedDrawable, disabledDrawable, cellBounds);
        cells[2][i].setEnabled(false);
      }
    }
  }

  public void draw(Canvas cvs) {
    if (!visible) {
      return;
    }

    for (int r=0; r<cells.length; r++) {
      for (int c=0; c<cells[0].length; c++) {
        if (cells[r][c] != null) {
        	cells[r][c].draw(cvs);
		}
      }
    }
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public void bind(CharGrid grid){
    for (int i=0; i<cells[0].length; i++) {
      // Slots beyond the grid's capacity get an empty label, which hides that tile.
      String letter = (i < grid.capacity()) ? String.valueOf(grid.letterAt(i)) : "";
      int weight = grid.weightAt(i);
      boolean marked = grid.isMarked(i);

      // Weight indexes the row directly, so it must be 0, 1 or 2.
      if (cells[weight][i] != null) {
        if (!cells[weight][i].getLabel().equals(letter)) {
          cells[weight][i].setLabel(letter);
        }
        cells[weight][i].setPressed(marked);
        cells[weight][i].setVisible(letter.length() > 0);
      }

      if (cells[0][i] != null) {
        cells[0][i].setEnabled(weight == 0);
      }

      if (cells[1][i] != null) {
        cells[1][i].setEnabled(weight == 1);
      }

      if (cells[2][i] != null) {
        cells[2][i].setEnabled(weight == 2);
      }
    }
  }
}
