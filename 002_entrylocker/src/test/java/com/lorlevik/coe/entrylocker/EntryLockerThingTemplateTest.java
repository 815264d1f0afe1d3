/*
 * Tests a counter thing. Each increase returns the new count, and a reset returns 0. Twenty
 * thousand increases spread over eight pool threads must all be counted. Each test calls
 * startThing before any counter service.
 */
package com.lorlevik.coe.entrylocker;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class EntryLockerThingTemplateTest {

	private final EntryLockerThingTemplate _thing = new EntryLockerThingTemplate();

	@Test
	public void countsUpAndResets() throws Exception {
		_thing.startThing();
		assertEquals(1, (int) _thing.IncreaseCounter());
		assertEquals(2, (int) _thing.IncreaseCounter());
		assertEquals(2, (int) _thing.GetCounter());
		assertEquals(0, (int) _thing.ResetCounter());
		assertEquals(0, (int) _thing.GetCounter());
	}

	@Test
	public void concurrentIncreasesLoseNoUpdate() throws Exception {
		_thing.startThing();
		ExecutorService pool = Executors.newFixedThreadPool(8);
		// Every task calls IncreaseCounter once, and get() rethrows any failure. A lost update
		// would leave the final count below 20000.
		for (Future<Integer> call : pool.invokeAll(Collections.nCopies(20000, (Callable<Integer>) _thing::IncreaseCounter))) {
			call.get();
		}
		pool.shutdown();
		assertEquals(20000, (int) _thing.GetCounter());
	}
}
