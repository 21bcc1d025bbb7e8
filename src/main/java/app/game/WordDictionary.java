/*
 * Loads word lists from resource files, each file tagged with a level byte, into one list sorted
 * by WordComparator, then answers queries against it: exact lookup by binary search, words that
 * can be spelled from a set of letters, and a random word of a given length. Loading runs either
 * on the caller's thread through loadDictionary or on a background thread through loadAsync. The
 * loaded flag becomes true only after sorting, and the query methods read the list without
 * checking it, so they need loading to have finished.
 */
package app.game;

import java.io.BufferedInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WordDictionary {

    private static final Logger LOGGER = Logger.getAnonymousLogger();

    private ResourceOpener source;
    private String[] filenames;
    /**
     * Parallel to filenames: levels[i] becomes the kind of every word read from filenames[i].
     */
    private byte[] levels;
    private List words;
    /**
     * Volatile so a thread calling isLoaded sees the flag written by the loading thread.
     */
    private volatile boolean loaded;
    private volatile Thread loadingThread;

    public WordDictionary(ResourceOpener source, String[] filenames, byte[] levels) {
        this.source = source;
        this.filenames = filenames;
        this.levels = levels;
        this.loaded = false;
    }

    /**
     * Reads one byte at a time; a line ending (10 or 13) closes the current word, and other bytes
     * are kept only above 64. Empty lines and CR LF pairs add nothing, and a final word with no
     * line ending after it is not added.
     */
    private void loadFile(String fileName, byte level) {
        long fileStartTime = System.currentTimeMillis();
        try {
            BufferedInputStream is = source.open(fileName);
            try {
                // Holds at most 9 bytes; a longer word makes put throw BufferOverflowException,
                // which the catch below logs and which stops reading the rest of that file.
                ByteBuffer buf = ByteBuffer.allocateDirect(9);

                int ch;
                while ((ch = is.read()) != -1) {
                    if (ch != 10 && ch != 13) {
                        if (ch > 64) {
                            buf.put((byte)ch);
                        }
                    } else if (buf.position() > 0) {
                        byte[] bytes = new byte[buf.position()];
                        buf.position(0);
                        buf.get(bytes, 0, bytes.length);
                        this.words.add(new TypedText(bytes, level));
                        buf.clear();
                    }
                }

                long elapsedTime = System.currentTimeMillis() - fileStartTime;
                LOGGER.info("read " + fileName + " in " + elapsedTime + "ms - dictionary contains " + this.words.size() + " words");
            } finally {
                is.close();
            }
        } catch (Exception e) {
            // The word number counts words from all files read so far, not just this one.
            LOGGER.log(Level.SEVERE, "Error: cannot parse dictionary file " + fileName + " at word #" + (this.words.size() + 1), e);
        }

    }

    /**
     * Builds a random permutation by repeatedly removing a random remaining character; the
     * dictionary is not touched.
     */
    public String shuffle(TypedText word) {
        List chars = new ArrayList();
        char[] temp = word.toCharArray();
        for (int i = 0; i < temp.length; i++) {
            chars.add(Character.valueOf(temp[i]));
        }
        StringBuffer buf = new StringBuffer(word.length());
        while (chars.size() != 0) {
            int i = (int)(Math.random() * chars.size());
            buf.append(chars.remove(i));
        }
        return buf.toString();
    }

    /**
     * Skips words of kind above level. For each word a fresh copy of the letters is taken and each
     * word letter claims the first equal unused pool letter; e.g. letters TEA accept EAT but
     * reject TEE, whose second E finds none. A negative maxResult means no limit.
     */
    public List findDerivedWords(String letters, byte level, int maxResult) {
        LOGGER.info("Generating derived words level " + level + " for " + letters);
        long startTime = System.currentTimeMillis();
        ByteCharSequence copy = new ByteCharSequence(letters);
        List result = new ArrayList();
        for (Iterator it = this.words.iterator(); it.hasNext();) {
            TypedText word = (TypedText) it.next();
            if (word.getKind() > level) {
                continue;
            }
            byte[] t = copy.toBytes();
            byte[] w = word.toBytes();
            int matched = 0;
            for (int i = 0; i < w.length; i++) {
                boolean results = false;
                for (int j = 0; j < t.length; j++) {
                    if (w[i] != t[j]) {
                        continue;
                    }
                    w[i] = 0;
                    // 1 can never equal a stored letter, since loadFile keeps only bytes above 64,
                    // so a claimed pool letter cannot match again.
                    t[j] = 1;
                    matched++;
                    if (matched == w.length) {
                        result.add(word);
                        // Forces the outer loop to end once the word has been added.
                        i = w.length;
                    }
                    results = true;
                    break;
                }
                if (!results) {
                    break;
                }
            }
            // Checked after each word, so maxResult 0 stops after the first word with whatever was
            // found.
            if (maxResult >= 0 && result.size() >= maxResult) {
                break;
            }
        }
        long elapsedTime = System.currentTimeMillis() - startTime;
        LOGGER.info("found " + result.size() + " derived words in " + elapsedTime + "ms");
        return result;
    }

    /**
     * Picks uniformly among words of exactly that length and kind at most maxKind; with no match
     * the list is empty and get throws IndexOutOfBoundsException.
     */
    public TypedText randomWord(byte maxKind, int length) {
        List list = new ArrayList();
        for (Iterator it = this.words.iterator(); it.hasNext();) {
            TypedText word = (TypedText)it.next();
            if (word.length() == length && word.getKind() <= maxKind) {
                list.add(word);
            }
        }
        int idx = (int)(Math.random() * list.size());
        return (TypedText)list.get(idx);
    }

    /**
     * Starts at most one loader: loadingThread is set before start and cleared by the thread after
     * loading, and isLoaded stops any start once loading is done.
     */
    public synchronized void loadAsync() {
        if (!isLoaded() && this.loadingThread == null) {
            this.loadingThread = new Thread() {
                @Override
                public void run() {
                    WordDictionary.this.loadDictionary();
                    WordDictionary.this.loadingThread = null;
                }
            };
            this.loadingThread.start();
        }

    }

    /**
     * Does nothing once loaded; otherwise replaces the list, and a file that fails to read still
     * leaves loaded true with whatever words were read.
     */
    public synchronized void loadDictionary() {
        if (!isLoaded()) {
            LOGGER.info("initializing dictionary");
            this.words = new ArrayList(81000);

            for (int i = 0; i < filenames.length; i++) {
                this.loadFile(this.filenames[i], this.levels[i]);
            }

            long startTime = System.currentTimeMillis();
            // find's binary search depends on this order and uses the same comparator.
            Collections.sort(this.words, new WordComparator());
            long elapsedTime = System.currentTimeMillis() - startTime;
            LOGGER.info("sorted " + this.words.size() + " words in " + elapsedTime + "ms");
            this.loaded = true;
        }

    }

    public boolean isLoaded() {
        return this.loaded;
    }

    /**
     * Builds a probe of kind 0 and returns the stored instance, so the returned kind is the one
     * its file gave it.
     */
    public TypedText find(String text) {
        TypedText word = new TypedText(text, (byte) 0);
        int idx = Collections.binarySearch(this.words, word, new WordComparator());
        return idx >= 0 ? (TypedText)this.words.get(idx) : null;
    }

}
