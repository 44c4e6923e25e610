/*
 * Measures milliseconds elapsed since a start point on the monotonic clock that counts from boot.
 */
package com.obranex;

import android.os.SystemClock;

/**
 * Keeps track of a start timestamp.
 */
public class Timekeeper {
	private long start = 0;
	
	Timekeeper(long start_time) {
		this.start = start_time;
	}
	
	public static Timekeeper start() {
		return new Timekeeper(SystemClock.elapsedRealtime());
	}
	
	public long get_ms_timestamp() {
		// elapsedRealtime includes deep sleep, so time asleep is counted.
		return SystemClock.elapsedRealtime() - start;
	}
}
