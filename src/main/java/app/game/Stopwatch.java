/*
 * Measures elapsed milliseconds across several start/stop runs by adding each finished run to a
 * stored total.
 */
package app.game;

public class Stopwatch {
	private boolean running;

	private long startTime;

	private long accumulatedMillis;

	public Stopwatch() {
		this.reset();
	}

	/**
	 * While running, the current run is added on top of the total without being stored.
	 */
	public long elapsedMillis() {
		if (this.running)
			return this.accumulatedMillis
					+ (System.currentTimeMillis() - this.startTime);
		// don't count things while not running
		else
			return this.accumulatedMillis;
	}

	public void reset() {
		this.running = false;
		this.accumulatedMillis = 0;
	}

	/**
	 * Also stops the watch, so the value stays fixed until the next start.
	 */
	public void setAccumulated(long millis) {
		this.running = false;
		this.accumulatedMillis = millis;
	}
	
	public void start() {
		if (this.running == false) {
			this.startTime = System.currentTimeMillis();
			this.running = true;
		}
	}

	public void stop() {
		if (this.running) {
			// Math.abs keeps a backwards clock step from lowering the total.
			this.accumulatedMillis += Math.abs(System.currentTimeMillis() - this.startTime);
			this.running = false;
		}
	}
}
