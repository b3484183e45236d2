package com.mivorio.dev349673.app607991;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. The system treats two PendingIntents with the same
 * code and equal intents as one and keeps the first one's extras, so every PendingIntent the
 * screens make needs a code of its own.
 */
public final class IdGenerator {

	/**
	 * PendingIntents outlive the process, so the count starts from the clock rather than from 0:
	 * a restarted app does not hand out the codes of the PendingIntents it left behind.
	 */
	private static final AtomicInteger lastId = new AtomicInteger((int) System.currentTimeMillis());

	private IdGenerator() {
	}

	public static int next() {
		return lastId.incrementAndGet();
	}
}
