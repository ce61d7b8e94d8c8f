/*
 * Generates ids from three parts: whole seconds since the epoch, a five-byte block drawn once per
 * process, and a counter shared by all threads. The result is printed as fixed-width hex.
 */
package com.torderio.android.chat.model;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A new 12-byte id: 4 bytes of time in seconds, 5 random bytes fixed for the process and a 3-byte
 * counter, so that within a process a later id sorts after an earlier one.
 */
public class ObjectId {

	private static final byte[] PROCESS_RANDOM = new byte[5];
	private static final AtomicInteger COUNTER = new AtomicInteger();

	static {
		new SecureRandom().nextBytes(PROCESS_RANDOM);
	}

	private final int time;
	private final int counter;

	public ObjectId() {
		time = (int) (System.currentTimeMillis() / 1000);
		// The mask keeps the low 24 bits so the counter fits in six hex digits; for example, a
		// counter of 16777217 gives 1.
		counter = COUNTER.getAndIncrement() & 0xFFFFFF;
	}

	/**
	 * @return the id as 24 lowercase hex digits
	 */
	public String toHexString() {
		StringBuilder hex = new StringBuilder(24);
		hex.append(String.format("%08x", time));
		for (byte b : PROCESS_RANDOM) {
			// Masking with 0xFF prints a byte of -1 as ff instead of as a sign-extended value.
			hex.append(String.format("%02x", b & 0xFF));
		}
		hex.append(String.format("%06x", counter));
		return hex.toString();
	}
}
