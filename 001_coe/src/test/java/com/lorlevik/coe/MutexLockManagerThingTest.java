/*
 * Tests a manager of named locks. A second request for a held name has to wait until that name is
 * released, and the lock list reports it as held with a waiter. Releasing a name that is not held
 * fails, and so does requesting or releasing a null or empty name. Releasing all locks frees every
 * name, and eight threads taking turns on one name never hold it at the same time. JUnit 4 builds
 * a new test instance for each test method, so each test starts with a fresh thing and no locks.
 */
package com.lorlevik.coe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.thingworx.types.collections.ValueCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class MutexLockManagerThingTest {

	private final MutexLockManagerThing _thing = new MutexLockManagerThing();

	/**
	 * Turns each row of the lock table into "name: description" and keeps the row order, so
	 * comparing with a list also checks the order of the names.
	 */
	private List<String> lockList() {
		List<String> rows = new ArrayList<String>();
		for (ValueCollection row : _thing.GetLockList().getRows()) {
			rows.add(row.get("name") + ": " + row.get("description"));
		}
		return rows;
	}

	@Test(timeout = 5000)
	public void secondRequestWaitsForReleaseAndIsListed() throws Exception {
		assertTrue(_thing.RequestLock("A"));
		assertTrue(_thing.RequestLock("B"));
		// The request runs on its own thread because it is expected to block while A is held. The
		// FutureTask lets the test check isDone and later read the result with a time limit.
		FutureTask<Boolean> waiter = new FutureTask<Boolean>(() -> _thing.RequestLock("A"));
		new Thread(waiter).start();
		// Polls until the table shows a waiter on A. If one never appears, the 5000 ms test
		// timeout ends the loop with a failure.
		while (!lockList().contains("A: Locked = Yes, Threads Waiting = Yes")) {
			Thread.sleep(10);
		}
		assertEquals(Arrays.asList("A: Locked = Yes, Threads Waiting = Yes", "B: Locked = Yes, Threads Waiting = No"), lockList());
		assertFalse(waiter.isDone());

		assertTrue(_thing.ReleaseLock("A"));
		// The waiter must return true within a second of the release, which means it got A once it
		// was freed.
		assertTrue(waiter.get(1, TimeUnit.SECONDS));
	}

	@Test
	public void releaseOfUnheldOrUnnamedLockFails() {
		assertFalse(_thing.ReleaseLock("A"));
		// Null and empty names are both rejected. The empty list afterwards shows that rejected
		// requests leave no entries behind.
		for (String name : new String[] { null, "" }) {
			assertFalse(_thing.RequestLock(name));
			assertFalse(_thing.ReleaseLock(name));
		}
		assertTrue(lockList().isEmpty());
	}

	@Test(timeout = 5000)
	public void releaseAllLocksFreesEveryName() {
		assertTrue(_thing.RequestLock("A"));
		assertTrue(_thing.RequestLock("B"));
		assertTrue(_thing.ReleaseAllLocks());
		assertTrue(lockList().isEmpty());
		// If either name were still held, this request could block, and the timeout would then
		// fail the test instead of letting it hang.
		assertTrue(_thing.RequestLock("A"));
		assertTrue(_thing.RequestLock("B"));
	}

	@Test(timeout = 10000)
	public void threadsTakingTurnsOnOneNameNeverHoldItTogether() throws Exception {
		AtomicInteger holders = new AtomicInteger();
		// Each of eight tasks runs 50000 request and release cycles, 400000 in total. holders
		// counts the threads inside the section, so any value other than 1 means two threads held
		// A together. A failed assert throws inside the task, and thread.get() rethrows it, which
		// fails the test.
		Callable<Boolean> turns = () -> {
			for (int i = 0; i < 50000; i++) {
				assertTrue(_thing.RequestLock("A"));
				assertEquals(1, holders.incrementAndGet());
				holders.decrementAndGet();
				assertTrue(_thing.ReleaseLock("A"));
			}
			return true;
		};
		ExecutorService pool = Executors.newFixedThreadPool(8);
		for (Future<Boolean> thread : pool.invokeAll(Collections.nCopies(8, turns))) {
			assertTrue(thread.get());
		}
		pool.shutdown();
		assertTrue(lockList().isEmpty());
	}
}
