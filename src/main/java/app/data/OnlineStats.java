/*
 * Keeps keyed string entries in one list that is searched front to back, so set updates an entry
 * already present in place and otherwise appends a new one. put reads an entry back from the text
 * that getSerialized writes. toProperties hands the key-value pairs to code that takes Properties.
 * flush removes the entries marked temporary and keeps the others.
 */
package app.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * The user's stats and achievements as keyed entries, each with its value, the date it was set and
 * a temporary flag, kept in the order they were first set.
 */
public class OnlineStats {

	/**
	 * OnlineStats.set writes these fields directly, so an update keeps the same object and its
	 * place in the list.
	 */
	public static class StoredProperty {
		private String key;
		private String value;
		private Date date;
		private boolean temporary;

		StoredProperty(String key, String value, Date date, boolean temporary) {
			this.key = key;
			this.value = value;
			this.date = date;
			this.temporary = temporary;
		}

		public String getKey() {
			return key;
		}

		public String getValue() {
			return value;
		}

		public Date getDate() {
			return date;
		}

		/**
		 * Date in milliseconds, the flag as 1 or 0, then the value: "1300000000000,0,1520". The
		 * value comes last, so it may hold commas.
		 */
		public String getSerialized() {
			return date.getTime() + "," + (temporary ? "1" : "0") + "," + value;
		}
	}

	private List entries = new ArrayList();

	public void clear() {
		entries.clear();
	}

	/**
	 * Reads an entry back from getSerialized's form. A string not in that form is kept whole as
	 * the value, dated now.
	 */
	public void put(String key, String serialized) {
		// The limit 3 leaves every comma after the second in the value: "1300000000000,0,15,20"
		// gives the value "15,20".
		String[] parts = serialized.split(",", 3);
		if (parts.length == 3) {
			try {
				set(key, parts[2], new Date(Long.parseLong(parts[0])), parts[1].equals("1"));
				return;
			} catch (NumberFormatException e) {
				// not a serialized entry
			}
		}
		set(key, serialized, new Date(), false);
	}

	public void set(String key, String value, Date date, boolean temporary) {
		// Updating in place keeps the entry's first-set position, which is the order that size and
		// getPropertyAt index by.
		StoredProperty entry = getProperty(key);
		if (entry == null) {
			entries.add(new StoredProperty(key, value, date, temporary));
		} else {
			entry.value = value;
			entry.date = date;
			entry.temporary = temporary;
		}
	}

	public void setProperty(String key, String value) {
		set(key, value, new Date(), false);
	}

	/**
	 * Linear search; keys stay unique because set never appends a key that is already present.
	 */
	public StoredProperty getProperty(String key) {
		for (Iterator i = entries.iterator(); i.hasNext();) {
			StoredProperty entry = (StoredProperty) i.next();
			if (entry.key.equals(key)) {
				return entry;
			}
		}
		return null;
	}

	public String getValue(String key) {
		StoredProperty entry = getProperty(key);
		return entry == null ? null : entry.value;
	}

	/**
	 * A missing or non-numeric value gives the default.
	 */
	public int getInt(String key, int defaultValue) {
		String value = getValue(key);
		if (value != null) {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
				// falls through to the default
			}
		}
		return defaultValue;
	}

	public boolean contains(String key) {
		return getProperty(key) != null;
	}

	public void remove(String key) {
		// A missing key gives null, and the list never holds null, so nothing is removed.
		entries.remove(getProperty(key));
	}

	public int size() {
		return entries.size();
	}

	/**
	 * Index in first-set order, from 0 to size() - 1.
	 */
	public StoredProperty getPropertyAt(int index) {
		return (StoredProperty) entries.get(index);
	}

	public Properties toProperties() {
		Properties properties = new Properties();
		for (Iterator i = entries.iterator(); i.hasNext();) {
			StoredProperty entry = (StoredProperty) i.next();
			properties.setProperty(entry.key, entry.value);
		}
		return properties;
	}

	/**
	 * Drops the temporary entries.
	 */
	public void flush() {
		// Removing through the iterator is what allows deleting during the walk; entries.remove
		// here would end the iteration with a ConcurrentModificationException.
		for (Iterator i = entries.iterator(); i.hasNext();) {
			if (((StoredProperty) i.next()).temporary) {
				i.remove();
			}
		}
	}
}
