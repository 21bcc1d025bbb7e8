/*
 * Compares two character sequences one character at a time, so any CharSequence types can be
 * compared with each other.
 */
package app.game;

import java.util.Comparator;

/**
 * Orders words by their letters alone, ignoring their kind, so a lookup built with any kind finds
 * the stored word.
 */
public class WordComparator implements Comparator {
    @Override
    public int compare(Object first, Object second) {
        CharSequence a = (CharSequence) first;
        CharSequence b = (CharSequence) second;
        int common = Math.min(a.length(), b.length());
        for (int i = 0; i < common; i++) {
            if (a.charAt(i) != b.charAt(i)) {
                // The difference of the character codes: 'A' against 'C' gives -2.
                return a.charAt(i) - b.charAt(i);
            }
        }
        // When the shorter one is a prefix of the longer, the shorter sorts first: "CAT" against
        // "CATS" gives -1. Equal content gives 0.
        return a.length() - b.length();
    }
}
