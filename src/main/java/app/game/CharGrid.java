package app.game;

/**
 * Three arrays of the same length, indexed from 0 to capacity() - 1; an index outside that range
 * throws.
 */
public class CharGrid {
	private char [] letters;
	private int [] weights;
	private boolean [] marked;
	
	public CharGrid(int dim2) {
		this.letters = new char[dim2];
		this.weights = new int[dim2];
		this.marked = new boolean[dim2];
	}
	
	public int countUpper() {
		int result = 0;
		for (int loop=0; loop<this.letters.length; loop++) {
			if (this.isUpper(loop))
				result++;
		}
		return result;
	}
	
	public int capacity() {
		return this.letters.length;
	}
	
	public char letterAt(int loop) {
		return this.letters[loop];
	}
	
	public int weightAt(int loop) {
		return this.weights[loop];
	}
	
	public boolean isMarked(int loop) {
		return this.marked[loop];
	}
	
	/**
	 * Only ASCII 'A' to 'Z' count as upper case.
	 */
	public boolean isUpper(int loop) {
		if (this.letters[loop] >= 'A' && this.letters[loop] <= 'Z')
			return true;
		return false;
	}
	
	public void setMarked(int loop, boolean flag) {
		this.marked[loop] = flag;
	}
	
	public void setLetter(int loop, char ch) {
		this.letters[loop] = ch;
	}
	
	public void setWeight(int loop, int weight) {
		this.weights[loop] = weight;
	}
}
