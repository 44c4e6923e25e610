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
	
	/**
	 * elapsedRealtime counts from boot, including deep sleep, and is unaffected by changes to the
	 * wall clock.
	 */
	public static Timekeeper start() {
		long st_time = SystemClock.elapsedRealtime();
		return new Timekeeper(st_time);
	}
	
	public long get_ms_timestamp() {
		// Milliseconds elapsed since start.
		long ret = SystemClock.elapsedRealtime() - start;
		return ret;
	}
}
