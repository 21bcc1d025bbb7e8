/*
 * Records one word played by a player at a timestamp, with a status and two scores that setScores
 * fills in later. The static helpers pick a player's earliest, latest or longest submission from a
 * list. They also compute two scores, one from word length and one from summed letter values. Both
 * give -50 for PENALTY and 0 for UNCONFIRMED and BAD.
 */
package app.game;

import java.util.Iterator;
import java.util.List;

public class Submission {
	
	public enum SubmissionStatus { UNCONFIRMED, GOOD, BAD, PENALTY };
	
	private Player player;
	private String word;
	private long timestamp;
	private int wordScore;
	private int extraScore;
	private SubmissionStatus status;
	
	public Submission(Player player, String word, long timestamp, SubmissionStatus status) {		
		this.player = player;
		this.word = word;
		this.timestamp = timestamp;
		this.wordScore = 0;
		this.extraScore = 0;
		this.status = status;
	}
	
	/**
	 * Only GOOD words of 3 to 8 characters score. For example, a GOOD 6-letter word gives 50 and a
	 * GOOD 9-letter word gives 0.
	 */
	public static int lengthScore(Submission submission) {
		if (submission.status == SubmissionStatus.GOOD) {
			switch (submission.word.length()) {
			case 6:
				return 50;
			case 7:
				return 70;
			case 3:
				return 10;
			case 4:
				return 20;
			case 5:
				return 30;
			case 8:
				return 100;
			default:
				return 0;
			}
		}
		else if (submission.status == SubmissionStatus.PENALTY)
			return -50;
		return 0;		
	}
	
	/**
	 * A null player matches every submission; otherwise players are compared by reference. On ties
	 * the first one found is kept, and an empty list gives null.
	 */
	public static Submission earliestFor(List submissions, Player player) {
		Submission best = null;
		Iterator submIter = submissions.iterator();		
		while (submIter.hasNext()) {
			Submission s = (Submission) submIter.next();
			if (player != s.getPlayer() && player != null)
				continue;
			if (best == null || s.getTimestamp() < best.getTimestamp())
				best = s;
		}			
		return best;
	}
	
	public static Submission latestFor(List submissions, Player player) {
		Submission best = null;
		Iterator submIter = submissions.iterator();		
		while (submIter.hasNext()) {
			Submission s = (Submission) submIter.next();
			if (player != s.getPlayer() && player != null)
				continue;
			if (best == null || s.getTimestamp() > best.getTimestamp())
				best = s;
		}			
		return best;
	}
	
	/**
	 * Finds the letter among the LetterFactory.LetterFrequency entries by exact char, case
	 * included. A frequency below 1000 scores 40, below 5000 scores 30, and anything higher scores
	 * 20. A letter with no entry scores 0.
	 */
	private static int letterValue(char letter) {		
		LetterFactory.LetterFrequency [] letterFrequencies = 
			LetterFactory.LetterFrequency.values();
		for (LetterFactory.LetterFrequency info : letterFrequencies) {
			if (info.getLetter() == letter) {
				if (info.getFrequency() < 1000)
					return 40;
				if (info.getFrequency() < 5000)
					return 30;
				else
					return 20;
			}
		}		
		return 0;
	}
		
	public static int letterSum(Submission submission) {
		if (submission.status == SubmissionStatus.GOOD) {
			int sum = 0;
			char [] letters = submission.word.toCharArray();
			for (char letter : letters)
				sum += letterValue(letter);
			return sum;
		}
		else if (submission.status == SubmissionStatus.PENALTY)
			return -50;
		return 0;		
	}
	
	/**
	 * On equal lengths the earlier element in the list wins, not the earlier timestamp.
	 */
	public static Submission longestFor(List submissions, Player player) {
		Submission best = null;
		Iterator submIter = submissions.iterator();		
		while (submIter.hasNext()) {
			Submission s = (Submission) submIter.next();
			if (player != s.getPlayer() && player != null)
				continue;
			if (best == null || s.word.length() > best.word.length())
				best = s;
		}			
		return best;
	}
	
	public String getWord() {
		return word;
	}

	public Player getPlayer() {
		return player;
	}
	
	/**
	 * Both parts stay 0 until setScores runs.
	 */
	public int getTotalScore() {
		return this.wordScore + this.extraScore;
	}

	public int getWordScore() {
		return this.wordScore;
	}

	public int getExtraScore() {
		return extraScore;
	}

	public SubmissionStatus getStatus() {
		return status;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public void setScores(int wordScore, int extraScore) {
		this.wordScore = wordScore;
		this.extraScore = extraScore;
	}

	public void setStatus(SubmissionStatus newStatus) {
		this.status = newStatus;
	}
}
