/*
 * Hands out random letters from one shared instance, weighting each letter by its LetterFrequency
 * value and limiting a draw to vowels or consonants on request. Every draw goes through one
 * synchronized method that also updates the two streak counters, so callers can read the streaks
 * to decide which kind of letter to ask for next. letters and pool turn the alphabet into a list,
 * and a list back into a string.
 */
package app.game;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws upper-case letters at their English frequencies. vowelStreak() counts the letters drawn
 * since the last vowel and consonantStreak() those since the last consonant, so a board can ask
 * for a vowel after four consonants and for a consonant after three vowels.
 */
public class LetterFactory {

    /**
     * Letter frequencies in English text, per 100,000 letters.
     */
    public enum LetterFrequency {
        A('A', 8167), B('B', 1492), C('C', 2782), D('D', 4253), E('E', 12702), F('F', 2228),
        G('G', 2015), H('H', 6094), I('I', 6966), J('J', 153), K('K', 772), L('L', 4025),
        M('M', 2406), N('N', 6749), O('O', 7507), P('P', 1929), Q('Q', 95), R('R', 5987),
        S('S', 6327), T('T', 9056), U('U', 2758), V('V', 978), W('W', 2360), X('X', 150),
        Y('Y', 1974), Z('Z', 74);

        private char letter;
        private int frequency;

        LetterFrequency(char letter, int frequency) {
            this.letter = letter;
            this.frequency = frequency;
        }

        public char getLetter() {
            return letter;
        }

        public int getFrequency() {
            return frequency;
        }

        /**
         * Null for anything but 'A' to 'Z'.
         */
        public static LetterFrequency of(char c) {
            // values() is in declaration order, A to Z, so c - 'A' is the index: 'C' gives 2.
            return (c >= 'A' && c <= 'Z') ? values()[c - 'A'] : null;
        }
    }

    /**
     * Y is not listed, so it counts as a consonant.
     */
    private static final String VOWELS = "AEIOU";
    private static final LetterFactory factory = new LetterFactory();

    private int vowelStreak;
    private int consonantStreak;

    public static LetterFactory instance() {
        return factory;
    }

    /**
     * A new list holding each letter once, in alphabetical order.
     */
    public List letters() {
        List list = new ArrayList();
        for (LetterFrequency info : LetterFrequency.values()) {
            list.add(Character.valueOf(info.getLetter()));
        }
        return list;
    }

    public static String pool(List letters) {
        StringBuilder text = new StringBuilder();
        for (Object letter : letters) {
            // Appends each element's toString, so the Characters from letters() give the alphabet
            // as one string.
            text.append(letter);
        }
        return text.toString();
    }

    public char nextLetter() {
        return draw(null);
    }

    public char nextVowel() {
        return draw(Boolean.TRUE);
    }

    public char nextConsonant() {
        return draw(Boolean.FALSE);
    }

    public int vowelStreak() {
        return vowelStreak;
    }

    public int consonantStreak() {
        return consonantStreak;
    }

    /**
     * Weighted draw among all letters (null), the vowels (true) or the consonants (false).
     */
    private synchronized char draw(Boolean vowel) {
        int total = 0;
        for (LetterFrequency info : LetterFrequency.values()) {
            if (vowel == null || isVowel(info.getLetter()) == vowel.booleanValue()) {
                total += info.getFrequency();
            }
        }
        // pick runs from 0 to total - 1, and the allowed weights add up to total, so the second
        // loop always stops by the last allowed letter.
        int pick = (int) (Math.random() * total);
        // Only gives letter a value before the loop.
        char letter = 'E';
        for (LetterFrequency info : LetterFrequency.values()) {
            if (vowel == null || isVowel(info.getLetter()) == vowel.booleanValue()) {
                pick -= info.getFrequency();
                if (pick < 0) {
                    letter = info.getLetter();
                    break;
                }
            }
        }
        // A vowel restarts the count of draws since a vowel and extends the count since a
        // consonant; a consonant does the reverse.
        if (isVowel(letter)) {
            vowelStreak = 0;
            consonantStreak++;
        } else {
            consonantStreak = 0;
            vowelStreak++;
        }
        return letter;
    }

    private static boolean isVowel(char c) {
        return VOWELS.indexOf(c) >= 0;
    }
}
