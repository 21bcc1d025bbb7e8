/*
 * Models a rack of letter tiles plus a queue of pending letters used to replace them. A tile's
 * slot is -1 while it is unplaced. place gives a tile the slot after the highest one in use, so
 * placed tiles form the run 0, 1, 2 that orderedText reads back. The refill methods swap tiles for
 * pending letters and can send the old letters to the back of the queue. Each tile's stamp is set
 * to the clock by touch and raised by one by bump.
 */
package app.game;

import java.util.Iterator;
import java.util.LinkedList;

public class TileBoard {
	/**
	 * Every new tile starts unplaced and stamped with the current time.
	 */
	public class Tile {
		private char letter;
		private long stamp;
		private int slot;
		// the 'boxes' for the letters (like scrabble)
		public Tile(char letter) {
	    		super();
	    		this.letter = letter;
	    		this.slot = -1;
	    		this.touch();
	    	}
		public void bump() {
			stamp++;
		}
		public char getLetter() {
			return this.letter;
		}
		public long getStamp() {
			return this.stamp;
		}
		public int getSlot() {
			return this.slot;
		}
		public boolean isUppercase() {
			if (this.letter >= 'A' && this.letter <= 'Z')
				return true;
			return false;
		}
		public void touch() {
			this.stamp = System.currentTimeMillis();
		}
		public void clearSlot() {
			this.slot = -1;
		}
		public void setSlot(int slot) {
			this.slot = slot;
		}
	}	
    /**
     * Array positions stay fixed; replacing a tile puts a fresh, unplaced Tile in the same
     * position.
     */
    private Tile [] tiles;
    // this queue will be used to generate new char's when necessary later...
    private LinkedList pending;
    
    /*
     * Create a board with N tiles, the rest pending... (can be negative).
     */
    TileBoard(int tileCount, int pendingCount) {
        // A negative pendingCount leaves the queue empty, because the loop never runs.
        int iter;
        this.tiles = new Tile[tileCount];
        for (iter=0; iter<this.tiles.length; iter++) {
        	char c = this.drawLetter();
        	this.tiles[iter] = new Tile(c);
        }
        this.pending = new LinkedList();
        for (iter=0; iter<pendingCount; iter++) {
        	char c = this.drawLetter();
            this.pending.offer(c);        	
        }
    }
    
    private Tile findTile(int slot) {
        for (Tile tile : this.tiles) {
        	if (tile.getSlot() == slot)
        		return tile;
        }
        return null;
    }
    
    /**
     * Asks the shared LetterFactory. Once vowelStreak() is 4 or more, the letter comes from
     * nextVowel(). Otherwise, once consonantStreak() is 3 or more, it comes from nextConsonant().
     * In all other cases it comes from nextLetter().
     */
    private char drawLetter() {
    	LetterFactory factory = LetterFactory.instance();
		if (factory.vowelStreak() >= 4)
			return factory.nextVowel();
		else if (factory.consonantStreak() >= 3)
			return factory.nextConsonant();
		else return factory.nextLetter();
    }
    
    private Tile[] toTiles(CharSequence charString) {
    	Tile [] tiles = new Tile[charString.length()];
    	for (int iter=0; iter<charString.length(); iter++) {
    		char c = charString.charAt(iter);
    		tiles[iter] = new Tile(c);
    	}
    	return tiles;
    }
    
    /*
     * Release the highest allocated tile.
     */
    boolean releaseHighest() {
    	// Because highest starts at -1, unplaced tiles never win, so false is returned only when
    	// no tile is placed.
    	int highest = -1, which = -1;
        for (int iter=0; iter<this.tiles.length; iter++) {
        	if (this.tiles[iter].getSlot() > highest) {
        		highest = this.tiles[iter].getSlot(); 
        		which = iter;
        	}
        }
        if (which >= 0) {
        	this.tiles[which].clearSlot();
        	return true;
        }
        return false;
    }
    
    /**
     * Adds one to every stamp, changing all of them without reading the clock.
     */
    void refreshAll() {
        for (Tile tile : this.tiles) {
        	tile.bump();
    	}
    }
    
    public String pendingText() {
	    StringBuffer buffer = new StringBuffer();
	    if (this.pending != null) {
			Iterator iter = this.pending.iterator();
			while (iter.hasNext()) {
				Character ch = (Character) iter.next();
				buffer.append(ch);
			}
	    }
	    return buffer.toString();     		
    }
    
    /**
     * The argument is an array position, not a placement slot, and outside 0..size()-1 it gives
     * null.
     */
    public Tile tileAt(int slot) {
    	if (slot >= 0 && slot < this.tiles.length)
    		return this.tiles[slot];
    	return null;
    }
    
	public String tilesText() {
	    StringBuffer buffer = new StringBuffer();
	    for (Tile tile : this.tiles) {
	    	char ch = tile.getLetter();
	    	buffer.append(ch);
	    }
	    return buffer.toString();     
	}
	
	public String orderedText() {
	    StringBuffer buffer = new StringBuffer();
	    // Reads slots 0, 1, 2 and so on, and stops at the first slot no tile holds, so with
	    // nothing placed the result is empty.
	    for (int iter=0; ; iter++) {
	    	Tile tile = this.findTile(iter);
	    	if (tile != null) {
	    		char ch = tile.getLetter();
	    		buffer.append(ch);    		
	    	}
	    	if (tile == null)
	    		break;
	    }
	    return buffer.toString();
	}
	
	public int size() {
		return this.tiles.length;
	}
	
	/**
	 * With recycling, tiles "abc" and pending "XY" become tiles "XYa" with pending "bc". Once the
	 * queue runs dry, the remaining tiles become '\0' tiles without recycling, or are kept with
	 * it. Replaced tiles come back unplaced.
	 */
	void refill(boolean withRecycle) {
		// Boards built from a letter string no longer than the tile count have no queue, so
		// nothing happens for them.
		if (this.pending != null) {
			for (int iter=0; iter<this.tiles.length; iter++) {
				Character nextChar = (Character) this.pending.poll();
				if (nextChar != null) {		
					if (withRecycle)
						this.pending.offer(this.tiles[iter].getLetter());
					this.tiles[iter] = new Tile(nextChar);						
				}
				else {
					if (withRecycle == false)
						this.tiles[iter] = new Tile('\0');
				}
			}
		}
	}
	
	/**
	 * Works like refill but only on tiles that hold a slot. Afterwards no tile is placed, unless
	 * the queue ran dry with recycling on.
	 */
	void refillPlaced(boolean withRecycle) {
		if (this.pending != null) {
			for (int iter=0; iter<this.tiles.length; iter++) {
				if (this.tiles[iter].getSlot() < 0)
					continue;
				Character nextChar = (Character) this.pending.poll();
				if (nextChar != null) {		
					if (withRecycle)
						this.pending.offer(this.tiles[iter].getLetter());
					this.tiles[iter] = new Tile(nextChar);						
				}
				else {
					if (withRecycle == false)
						this.tiles[iter] = new Tile('\0');
				}
			}
		}
	}
	
	/**
	 * Works like refill but only on unplaced tiles, so the spelled sequence stays as it is.
	 */
	void refillUnplaced(boolean withRecycle) {
		if (this.pending != null) {
			for (int iter=0; iter<this.tiles.length; iter++) {
				if (this.tiles[iter].getSlot() >= 0)
					continue;
				Character nextChar = (Character) this.pending.poll();
				if (nextChar != null) {		
					if (withRecycle)
						this.pending.offer(this.tiles[iter].getLetter());
					this.tiles[iter] = new Tile(nextChar);							
				}
				else
					if (withRecycle == false)
						this.tiles[iter] = new Tile('\0');				
			}
		}
	}
	
	void stampPlaced() {
		for (Tile tile : this.tiles) {
			if (tile.getSlot() != -1)
				tile.touch();
		}
	}
	
	void releaseAll() {
        for (Tile tile : this.tiles) {
        	tile.clearSlot();        	
        }		
	}
	
	/**
	 * With slots 0 and 1 in use, the newly placed tile gets slot 2; a tile that is already placed
	 * is left alone and false is returned.
	 */
	boolean place(int which) {	
		if (this.tiles[which].getSlot() != -1) {
			// already placed
			return false;
		}
		int maxOrder = -1;
        for (Tile tile : this.tiles) {
        	if (tile.getSlot() > maxOrder)
        		maxOrder = tile.getSlot();
        }
        this.tiles[which].setSlot(maxOrder + 1);
        return true;
	}
	
	/*
	 * spell a particular word with the tiles. return true if the placed
	 * tiles spell the word, or false if they don't.
	 */
	boolean spell(CharSequence word) {
        // For each character, the first unplaced tile with that letter is placed, and a character
        // with no such tile is skipped. Tiles placed before the call stay at the front of
        // orderedText, so the result is true only when they and the new tiles together read as
        // word.
        for (int iter=0; iter<word.length(); iter++) {
        	char ch = word.charAt(iter);
        	for (int match=0; match<this.tiles.length; match++) {
        		Tile tile = this.tiles[match];
        		if (tile.getLetter() == ch && tile.getSlot()==-1) {
        			this.place(match);
        			break;
        		}        		
        	}        	
        }
		return this.orderedText().equals(word);
	}
	
    /*
     * Create a board with the first N given letters as tiles, the rest pending.
     */
    TileBoard(int tileCount, CharSequence letters) {
        // When the letters fit, pending stays null rather than empty, which the refill methods and
        // pendingText check for.
        if (letters.length() <= tileCount)
        	this.tiles = this.toTiles(letters);
        else {
        	// For example, tileCount 3 with "abcde" gives tiles "abc" and pending "de".
        	this.tiles = this.toTiles(letters.subSequence(0, tileCount));
        	CharSequence pending = letters.subSequence(tileCount, letters.length());
        	this.pending = new LinkedList();
            for (int iter=0; iter<pending.length(); iter++)
                this.pending.offer(pending.charAt(iter));        	
        }
    }
    
    // create a board from given tiles and pending letters...
    TileBoard(CharSequence tiles, CharSequence pending) {
        int iter;
        // Nothing is drawn from LetterFactory; both strings are used as given, in order.
        this.tiles = this.toTiles(tiles);
        this.pending = new LinkedList();
        for (iter=0; iter<pending.length(); iter++)
            this.pending.offer(pending.charAt(iter));
    }
}
