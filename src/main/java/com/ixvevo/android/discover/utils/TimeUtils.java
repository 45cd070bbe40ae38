package com.ixvevo.android.discover.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TimeUtils {
	@Inject
	public TimeUtils() {
	}

	/**
	 * Get the current timestamp in milliseconds.
	 *
	 * @return a timestamp.
	 */
	public long currentTimeMillis() {
		// Wall-clock time, which can jump if the device clock is changed.
		return System.currentTimeMillis();
	}

}
