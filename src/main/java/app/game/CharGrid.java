/*
 * Holds three parallel arrays of one fixed capacity, so a letter, its weight and its mark share an
 * index. Setters fill those slots, getters read them, and countUpper scans every letter.
 */
package app.game;

public class CharGrid {
	private char [] letters;
	private int [] weights;
	private boolean [] marked;
	
	/**
	 * Slots start as '\0', weight 0 and unmarked, and the capacity cannot change later.
	 */
	public CharGrid(int capacity) {
		this.letters = new char[capacity];
		this.weights = new int[capacity];
		this.marked = new boolean[capacity];
	}
	
	public int countUpper() {
		int result = 0;
		for (int index=0; index<this.letters.length; index++) {
			if (this.isUpper(index))
				result++;
		}
		return result;
	}
	
	public int capacity() {
		return this.letters.length;
	}
	
	public char letterAt(int index) {
		return this.letters[index];
	}
	
	public int weightAt(int index) {
		return this.weights[index];
	}
	
	public boolean isMarked(int index) {
		return this.marked[index];
	}
	
	/**
	 * Only ASCII 'A' to 'Z' count, so '\0' slots and lowercase letters are not upper.
	 */
	public boolean isUpper(int index) {
		if (this.letters[index] >= 'A' && this.letters[index] <= 'Z')
			return true;
		return false;
	}
	
	public void setMarked(int index, boolean flag) {
		this.marked[index] = flag;
	}
	
	public void setLetter(int index, char ch) {
		this.letters[index] = ch;
	}
	
	public void setWeight(int index, int weight) {
		this.weights[index] = weight;
	}
}
