package com.lorlevik.coe.synclocker;

import com.thingworx.logging.LogUtilities;
import com.thingworx.metadata.annotations.ThingworxBaseTemplateDefinition;
import com.thingworx.metadata.annotations.ThingworxPropertyDefinition;
import com.thingworx.metadata.annotations.ThingworxPropertyDefinitions;
import com.thingworx.metadata.annotations.ThingworxServiceDefinition;
import com.thingworx.metadata.annotations.ThingworxServiceResult;
import com.thingworx.things.Thing;
import com.thingworx.types.primitives.IntegerPrimitive;

import org.slf4j.Logger;

/**
 * 
 *         This is the code for the SLThingTemplate with the demo of the locking mechanism
 * 
 * 
 */
@ThingworxBaseTemplateDefinition(name = "GenericThing")
@ThingworxPropertyDefinitions(properties = { @ThingworxPropertyDefinition(name = "DemoCounter", description = "", category = "", baseType = "INTEGER", isLocalOnly = false, aspects = { "defaultValue:0", "dataChangeType:VALUE" }) })
public class SyncLockerThingTemplate extends Thing {

	// Kept fixed so serialized instances stay compatible with this class.
	private static final long serialVersionUID = 7172342608929219755L;

	/**
	 * Just doing some logging by using the TW logger from Utilities
	 */
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(SyncLockerThingTemplate.class);

	/**
	 * @return the incremented value of the INTEGER property "DemoCounter". The
	 *         method is synchronized so concurrent calls do not lose updates.
	 * 
	 * @throws Exception
	 *             if something goes wrong...
	 */
	@ThingworxServiceDefinition(name = "IncreaseCounter", description = "", category = "", isAllowOverride = false, aspects = { "isAsync:false" })
	@ThingworxServiceResult(name = "Result", description = "", baseType = "INTEGER", aspects = {})
	public synchronized Integer IncreaseCounter() throws Exception {

		_logger.trace("Entering Service: IncreaseCounter");
		final String counterPropertyName = "DemoCounter";
		// The read, increment and write must stay under this instance's monitor; without
		// synchronized, two concurrent calls could both read 5 and both write 6, losing one
		// update. The cast assumes DemoCounter holds an IntegerPrimitive, which the INTEGER base
		// type declared on the class provides.
		int current_value = ((IntegerPrimitive) getPropertyValue(counterPropertyName)).getValue(); //gets the current value of the counter
		// Plain int arithmetic, so a counter at Integer.MAX_VALUE wraps to Integer.MIN_VALUE
		// instead of failing.
		current_value++; //increments counter
		setPropertyValue(counterPropertyName, new IntegerPrimitive(current_value)); //sets the new value to the Property
		_logger.trace("Exiting Service: IncreaseCounter");
		return current_value;
	}

	/**
	 * @return the reset the value of the INTEGER property "DemoCounter" by
	 *         setting it to back to 0
	 * 
	 * @throws Exception
	 *             if something goes wrong...
	 */
	@ThingworxServiceDefinition(name = "ResetCounter", description = "", category = "", isAllowOverride = false, aspects = { "isAsync:false" })
	@ThingworxServiceResult(name = "Result", description = "", baseType = "INTEGER", aspects = {})
	public synchronized Integer ResetCounter() throws Exception {
		_logger.trace("Entering Service: ResetCounter");
		final String counterPropertyName = "DemoCounter";
		// Runs under the same monitor as IncreaseCounter, so a reset cannot land between another
		// call's read and write and then be overwritten by a stale increment.
		setPropertyValue(counterPropertyName, new IntegerPrimitive(0));
		_logger.trace("Exiting Service: ResetCounter");
		return 0;
	}

	/**
	 * @return the value of the INTEGER property "DemoCounter"
	 * 
	 * @throws Exception
	 *             if something goes wrong...
	 */
	@ThingworxServiceDefinition(name = "GetCounter", description = "", category = "", isAllowOverride = false, aspects = { "isAsync:false" })
	@ThingworxServiceResult(name = "Result", description = "", baseType = "INTEGER", aspects = {})
	public synchronized Integer GetCounter() throws Exception {
		_logger.trace("Entering Service: GetCounter");
		final String counterPropertyName = "DemoCounter";
		// Reading under the lock means this never returns a value that a running IncreaseCounter
		// is about to replace; the lock covers only calls made through these methods, not writes
		// to the property from elsewhere.
		int current_value = ((IntegerPrimitive) getPropertyValue(counterPropertyName)).getValue(); //gets the current value of the counter
		_logger.trace("Exiting Service: GetCounter");
		return current_value;
	}
}
