package com.lorlevik.coe.entrylocker;

import com.thingworx.logging.LogUtilities;
import com.thingworx.metadata.annotations.ThingworxBaseTemplateDefinition;
import com.thingworx.metadata.annotations.ThingworxPropertyDefinition;
import com.thingworx.metadata.annotations.ThingworxPropertyDefinitions;
import com.thingworx.metadata.annotations.ThingworxServiceDefinition;
import com.thingworx.metadata.annotations.ThingworxServiceResult;
import com.thingworx.things.Thing;
import com.thingworx.types.primitives.IntegerPrimitive;

import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;

@ThingworxBaseTemplateDefinition(name = "GenericThing")
@ThingworxPropertyDefinitions(properties = {
		@ThingworxPropertyDefinition(name = "DemoCounter", description = "", category = "", baseType = "INTEGER", isLocalOnly = false, aspects = { "defaultValue:0",
				"dataChangeType:VALUE" }) })
public class EntryLockerThingTemplate extends Thing {
	private static final long serialVersionUID = 4377961163895467545L;

	private static Logger _logger = LogUtilities.getInstance()
			.getApplicationLogger(EntryLockerThingTemplate.class);

	// Guards reads and writes of the DemoCounter property
	private ReentrantLock _locker;

	public EntryLockerThingTemplate() {
		// getName() is called before startThing, so the logged name depends on what the base class
		// has set by then.
		_logger.info(getName() + " initialized!");
	}

	@Override
	protected void startThing() throws Exception {
		// A new lock is created on every start, so a thread still holding the previous lock across
		// a restart does not block callers of the new one.
		_locker = new ReentrantLock();
		_logger.info(getName() + " started!");
	}

	@Override
	protected void stopThing() throws Exception {
		// After stop, any service call throws NullPointerException at locker.lock() until
		// startThing runs again.
		_locker = null;
		_logger.info(getName() + " stopped!");
	}

	@ThingworxServiceDefinition(name = "IncreaseCounter", description = "", category = "", isAllowOverride = false, aspects = { "isAsync:false" })
	@ThingworxServiceResult(name = "Result", description = "", baseType = "INTEGER", aspects = {})
	public Integer IncreaseCounter() throws Exception {
		_logger.trace("Entering Service: IncreaseCounter");
		// get the lock of the function

		// unlock must reach the lock taken here, even if a restart replaces _locker meanwhile
		ReentrantLock locker = _locker;
		locker.lock();
		// -1 is never returned: if the read or write throws, the exception propagates instead.
		int current_value = -1;
		// The lock makes the read, increment and write one step; without it two concurrent calls
		// could read the same value and one increment would be lost.
		try {
			// read current value from property
			current_value = ((IntegerPrimitive) getPropertyValue("DemoCounter")).getValue();
			// increase the counter
			current_value++;
			// write it back to the property
			setPropertyValue("DemoCounter", new IntegerPrimitive(current_value));

		} finally {
			// release the lock if something happened, even if it's a runtime
			// exception
			locker.unlock();
		}
		_logger.trace("Exiting Service: IncreaseCounter");
		// Returns the value written, e.g. 4 when the property held 3. At Integer.MAX_VALUE the
		// increment wraps to Integer.MIN_VALUE.
		return current_value;
	}

	@ThingworxServiceDefinition(name = "ResetCounter", description = "", category = "", isAllowOverride = false, aspects = { "isAsync:false" })
	@ThingworxServiceResult(name = "Result", description = "", baseType = "INTEGER", aspects = {})
	public Integer ResetCounter() throws Exception {
		_logger.trace("Entering Service: ResetCounter");
		// get the lock of the function

		ReentrantLock locker = _locker;
		locker.lock();
		try {
			setPropertyValue("DemoCounter", new IntegerPrimitive(0));

		} finally {
			// release the lock if something happened, even if it's a runtime
			// exception
			locker.unlock();
		}
		_logger.trace("Exiting Service: ResetCounter");
		return 0;
	}

	@ThingworxServiceDefinition(name = "GetCounter", description = "", category = "", isAllowOverride = false, aspects = { "isAsync:false" })
	@ThingworxServiceResult(name = "Result", description = "", baseType = "INTEGER", aspects = {})
	public Integer GetCounter() throws Exception {
		_logger.trace("Entering Service: GetCounter");
		// Reading under the same lock means a caller never sees a value in the middle of an
		// IncreaseCounter or ResetCounter call.
		int current_value = -1;
		// get the lock of the function
		ReentrantLock locker = _locker;
		locker.lock();
		try {
			// read current value from property
			current_value = ((IntegerPrimitive) getPropertyValue("DemoCounter")).getValue();

		} finally {
			// release the lock if something happened, even if it's a runtime
			// exception
			locker.unlock();
		}
		_logger.trace("Exiting Service: GetCounter");
		return current_value;
	}

}
