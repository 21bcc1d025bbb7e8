/*
 * Stores text as one byte per character and exposes it as a CharSequence, reading each byte back
 * as an unsigned value from 0 to 255. The String constructor keeps only the low 8 bits of each
 * char, so characters above 255 do not come back unchanged. equals accepts any CharSequence and
 * compares content.
 */
package app.game;

import java.io.Serializable;

public class ByteCharSequence implements CharSequence, Serializable {

    /**
     * The byte[] constructor keeps the caller's array itself, so later writes to that array show
     * through this sequence.
     */
    private final byte[] bytes;

    public ByteCharSequence(String s) {
        bytes = new byte[s.length()];
        for (int i = 0; i < s.length(); i++) {
            bytes[i] = (byte)s.charAt(i);
        }
    }

    /**
     * Only the upper bound is checked here; a negative index reaches the array and raises
     * ArrayIndexOutOfBoundsException.
     */
    public byte byteAt(int index) {
        if (index >= bytes.length) {
            throw new StringIndexOutOfBoundsException("Invalid index " + index + " length " + length());
        }
        return bytes[index];
    }

    public byte[] toBytes() {
        byte[] result = new byte[length()];
        for (int i = 0; i < length(); i++) {
            result[i] = byteAt(i);
        }
        return result;
    }

    public char[] toCharArray() {
        char[] result = new char[length()];
        for (int i = 0; i < length(); i++) {
            result[i] = charAt(i);
        }
        return result;
    }

    @Override
    public char charAt(int index) {
        if (index >= bytes.length) {
            throw new StringIndexOutOfBoundsException("Invalid index " + index + " length " + length());
        }
        // Masking with 0xFF maps negative bytes to 128 to 255, e.g. byte -23 becomes char 233.
        return (char) (bytes[index] & 0xFF);
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (!(other instanceof CharSequence)) {
            return false;
        }
        CharSequence x = (CharSequence)other;
        if (x.length() != length()) {
            return false;
        }
        for (int i = 0; i < x.length(); i++) {
            if (x.charAt(i) != charAt(i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int code = 0;
        for (int i = 0; i < length(); i++) {
            // Multiplication binds tighter than XOR, so each term is (char * 31) XOR the distance
            // from the end; e.g. AB gives (2015 ^ 1) + (2046 ^ 0) = 2014 + 2046 = 4060.
            code += charAt(i) * 31  ^  (length() - i - 1);
        }
        return code;
    }

    @Override
    public int length() {
        return bytes.length;
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        // start equal to end is allowed and gives an empty sequence; the result is a copy, not a
        // view.
        if (start < 0 || end > length() || start > end) {
            throw new IllegalArgumentException("Illegal range " + start + "-" + end + " for sequence of length " + length());
        }
        byte[] result = new byte[end - start];
        for (int i = 0; i < result.length; i++) {
            result[i] = byteAt(start + i);
        }
        return new ByteCharSequence(result);
    }

    @Override
    public String toString() {
        return new String(toCharArray());
    }

    public ByteCharSequence(byte[] bytes) {
        this.bytes = bytes;
    }

}
