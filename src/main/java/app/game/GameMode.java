/*
 * Lists the game modes, each with a short code, a time limit in milliseconds and a turn-based
 * flag, and converts lists of modes to and from comma-separated text. The text uses constant names
 * such as CHAIN rather than the short codes, so toCsv output can be passed back to parseList.
 */
package app.game;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public enum GameMode {
    MOST_WORDS("mw", 60000, false),
    LONGEST_WORD("lw", 30000, false),
    SCRAMBLE("sc", 60000, false),
    CHAIN("ch", 45000, true),
    REVEAL("rv", 45000, true); 
    
    /**
     * Null gives all modes in declaration order. Otherwise each comma-separated piece must match a
     * constant name exactly, untrimmed and case-sensitive, and other pieces are dropped:
     * "CHAIN,xx, REVEAL" gives only CHAIN, and "" gives an empty list.
     */
    public static List parseList(String modes) {
    	List ret = new ArrayList();    	
    	if (modes == null) {
            for (GameMode mode : GameMode.values()) 
            	ret.add(mode);
    	}	
    	else {
            for (String m : modes.split(",")) {
            	try {
            		GameMode gm = GameMode.valueOf(m);
            		ret.add(gm);
            	}
            	catch (IllegalArgumentException exc) {}
            }		
    	}
        return ret;    	
    }
    
    /**
     * An empty list gives the empty string, and a comma goes before every name except the first.
     */
    public static String toCsv(List gameModes) {
    	StringBuffer buffer = new StringBuffer();
    	Iterator iter = gameModes.iterator();
    	while (iter.hasNext()) {
    		GameMode mode = (GameMode) iter.next();
    		if (buffer.length() > 0)
    			buffer.append(',');
    		buffer.append(mode.name());
    	}
    	return buffer.toString();
    }
    
    public static String toCsv(GameMode [] gameModes) {
    	StringBuffer buffer = new StringBuffer();
    	for (GameMode mode : gameModes) {
    		if (buffer.length() > 0)
        		buffer.append(',');
    		buffer.append(mode.name());
    	}
    	return buffer.toString();    	
    }
    
    private String code;
    private long timeoutMillis;
    private boolean turnBased;
    private GameMode(String code, long timeoutMillis, boolean turnBased) {
        this.code = code;
        this.timeoutMillis = timeoutMillis;
        this.turnBased = turnBased;
    }
    public String getCode() {
        return code;
    }

	public long getTimeoutMillis() {
		return timeoutMillis;
	}

	public boolean isTurnBased() {
		return turnBased;
	}	
}
