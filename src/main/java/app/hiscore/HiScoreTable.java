/*
 * Keeps one table's rows and its load status. A reader passes the text to load, which parses,
 * sorts and numbers the rows, then swaps in the list and sets LOADED in one locked step; on error
 * the reader calls markFailed instead. clear, setUserScore and needsLoad decide when a reader runs
 * again, and getCount and getEntries serve pages by rank, counting from 1.
 */
package app.hiscore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

/**
 * One hi-score table: the player's own scores from the local file, or a top table or the ranking
 * from the score server. Both hold lines of tab-separated fields (name, nickname, score, date in
 * ms, country), ranked here by score, best first. The draw thread reads while a loader fills, so
 * the entries are swapped in whole under the lock.
 */
public class HiScoreTable {
	private static final Logger log = Logger.getLogger(HiScoreTable.class.getName());
	public static final int LOADING = 1;
	public static final int LOADED = 2;
	public static final int FAILED = 3;
	private String title;
	private String appName;
	/**
	 * version and count are package-visible because RemoteScoreReader sends them with its request.
	 */
	String version;
	int count;
	private int type;
	private boolean personal;
	/**
	 * volatile because loader threads set it and other threads read it outside the lock.
	 */
	private volatile int status;
	/**
	 * Only ever replaced whole, never changed after a load, so a page taken under the lock is
	 * consistent.
	 */
	private List entries = new ArrayList();

	private HiScoreTable(String title, String appName, String version, int count, int type) {
		this.title = title;
		this.appName = appName;
		this.version = version;
		this.count = count;
		this.type = type;
	}

	public static HiScoreTable createPersonal(String title, String appName, String version, int type) {
		// A personal table asks for no count, so 0.
		return new HiScoreTable(title, appName, version, 0, type);
	}

	public static HiScoreTable createTop(String title, String appName, String version, int count, int type) {
		return new HiScoreTable(title, appName, version, count, type);
	}

	/**
	 * The ranking has no score type: the server ranks players by their saved ratingmod.
	 */
	public static HiScoreTable createRanking(String title, String appName, String version, int count) {
		return new HiScoreTable(title, appName, version, count, -1);
	}

	public void setPersonal(boolean personal) {
		this.personal = personal;
	}

	public boolean isLocal() {
		return personal;
	}

	public int getType() {
		return type;
	}

	public String getAppName() {
		return appName;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * The local file is read again every time, as a score saved locally only marks no table. A
	 * server table loads once, again after a failure or after the user's new score reached it.
	 */
	public boolean needsLoad() {
		// Status 0 (never loaded, or after setUserScore) and FAILED load again; LOADING and LOADED
		// wait.
		return personal || (status != LOADING && status != LOADED);
	}

	public synchronized void clear() {
		entries = new ArrayList();
		// LOADING makes needsLoad turn down a second load of a server table while this one runs.
		status = LOADING;
	}

	public void markEmpty() {
		status = LOADED;
	}

	void markFailed() {
		status = FAILED;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * The number of entries from rank fromRank on.
	 */
	public synchronized int getCount(int fromRank) {
		// With 10 entries, fromRank 1 gives 10, 11 gives 0, and 12 gives 0 rather than -1.
		return Math.max(0, entries.size() - fromRank + 1);
	}

	/**
	 * One slot per rank from fromRank to toRank; the slots past the last entry are null.
	 */
	public synchronized HiScoreEntry[] getEntries(int fromRank, int toRank) {
		// Rank r sits at index r - 1: with 10 entries, ranks 9 to 12 give a page of 4 whose last
		// two slots are null.
		HiScoreEntry[] page = new HiScoreEntry[toRank - fromRank + 1];
		for (int i = 0; i < page.length && fromRank + i <= entries.size(); i++) {
			page[i] = (HiScoreEntry) entries.get(fromRank + i - 1);
		}
		return page;
	}

	public synchronized int getTotalEntries() {
		return entries.size();
	}

	/**
	 * The user's new score has been saved, so the table is fetched again on its next load.
	 */
	public void setUserScore(int score) {
		// 0 is none of the three status constants, so needsLoad returns true.
		status = 0;
	}

	/**
	 * Reads the lines and closes the reader. A line that does not parse is skipped, so one bad line
	 * costs only itself.
	 */
	void load(Reader in) throws IOException {
		List loaded = new ArrayList();
		BufferedReader reader = new BufferedReader(in);
		try {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				// The limit -1 keeps empty trailing fields, so an empty country still yields five
				// fields.
				String[] fields = line.split("\t", -1);
				try {
					loaded.add(new HiScoreEntry(0, fields[0], fields[1], Integer.parseInt(fields[2]),
						new Date(Long.parseLong(fields[3])), fields[4]));
				} catch (RuntimeException e) {
					log.warning("Skipping hi-score line \"" + line + "\": " + e);
				}
			}
		} finally {
			reader.close();
		}
		// A stable sort, so equal scores keep the server's (or the file's) order.
		Collections.sort(loaded, new Comparator() {
			public int compare(Object a, Object b) {
				// Higher scores come first.
				return ((HiScoreEntry) b).getScore() - ((HiScoreEntry) a).getScore();
			}
		});
		// Equal scores still get consecutive ranks.
		for (int i = 0; i < loaded.size(); i++) {
			((HiScoreEntry) loaded.get(i)).rank = i + 1;
		}
		// Parsing and sorting happen outside the lock, so readers are held up only for the swap.
		synchronized (this) {
			entries = loaded;
			status = LOADED;
		}
	}
}
