/*
 * Wraps a FIFO queue of strings and records when a message was last added, last taken or last seen
 * empty, so callers can judge idle time through the getters. All three times start at
 * construction, and clear sets them back to the current time.
 */
package app.game;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.logging.Logger;

public class MessageQueue {
	private static final Logger log = Logger.getAnonymousLogger();
		
    private Queue messages;
    private long lastAdded;
	private long lastTaken;
	private long lastEmptied;
	
	public MessageQueue() {
		this.messages = new ArrayDeque();
		this.resetTimestamps();
	}
	
	public boolean enqueue(String msg) {
		boolean res = this.messages.offer(msg);
		if (res)
			this.lastAdded = System.currentTimeMillis();
		else
			log.warning("MessageQueue failed to add message " + msg);
		return res;
	}
	
	public void clear() {
		this.messages.clear();
		this.resetTimestamps();
	}
	
	public long getLastAdded() {
		return this.lastAdded;
	}
	
	public long getLastEmptied() {
		return this.lastEmptied;
	}
	
	public long getLastTaken() {
		return this.lastTaken;
	}
	
	/**
	 * lastEmptied moves only when this call finds the queue empty, so it marks the latest check
	 * that saw no messages.
	 */
	public boolean checkEmpty() {
		boolean res = this.messages.isEmpty();
		if (res)
			this.lastEmptied = System.currentTimeMillis();
		return res;
	}
	
	/**
	 * Returns null when the queue is empty, and lastTaken is then left unchanged.
	 */
	public String take() {
		String ret = (String) this.messages.poll();
		if (ret != null)
			this.lastTaken = System.currentTimeMillis();
		return ret;
	}
	
	public void resetTimestamps() {
		this.lastAdded = System.currentTimeMillis();
		this.lastTaken = System.currentTimeMillis();
		this.lastEmptied = System.currentTimeMillis();		
	}
}
