/*
 * A ThingWorx Thing template keeps an integer property, DemoCounter, and offers services that
 * increment it, reset it to zero and read it. All three services hold the same one-permit
 * semaphore while they touch the property, so on one Thing they run one at a time. The semaphore
 * exists only between startThing and stopThing, so the services need a started Thing: otherwise
 * acquire is called on null and throws a NullPointerException.
 */
package com.lorlevik.coe.simplelocker;

import ch.qos.logback.classic.Logger;

import com.thingworx.logging.LogUtilities;
import com.thingworx.metadata.annotations.ThingworxBaseTemplateDefinition;
import com.thingworx.metadata.annotations.ThingworxPropertyDefinition;
import com.thingworx.metadata.annotations.ThingworxPropertyDefinitions;
import com.thingworx.metadata.annotations.ThingworxServiceDefinition;
import com.thingworx.metadata.annotations.ThingworxServiceResult;
import com.thingworx.things.Thing;
import com.thingworx.types.primitives.IntegerPrimitive;

import java.util.concurrent.Semaphore;

/**
 * The services reach this property through the string literal "DemoCounter", so renaming it means
 * changing each of those literals too.
 */
@ThingworxPropertyDefinitions(properties = 
	{
		@ThingworxPropertyDefinition(name = "DemoCounter", description = "", category = "", baseType = "INTEGER", isLocalOnly = false, aspects = { "defaultValue:0", "dataChangeType:VALUE"}) 
	})

@ThingworxBaseTemplateDefinition(name = "GenericThing")
public class SimpleLockerThingTemplate extends Thing {
    
    private static final long serialVersionUID = -80521996887569517L;
    // Static, so all instances of this template write to one application logger.
    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(SimpleLockerThingTemplate.class);
    
    // Null before startThing and again after stopThing.
    private Semaphore _semaphore;

    public SimpleLockerThingTemplate() {
        _logger.info(this.getName() + " is being initialized!");
    }
    
    @Override
    protected void startThing() throws Exception {
    	// A new one-permit semaphore on each start, so a restarted Thing begins with its permit
    	// free.
    	_semaphore = new Semaphore(1);
        _logger.info(this.getName() + " started!");
    }
    
    @Override
    protected void stopThing() throws Exception {
        // Service calls made from here until the next start throw at acquire.
        _semaphore = null;
        _logger.info(this.getName() + " stopped!");
    }
    
    @ThingworxServiceDefinition(name = "IncreaseCounter", description = "", category = "", isAllowOverride = true, aspects = { "isAsync:false" })
    @ThingworxServiceResult(name = "Result", description = "Increase counter one and return latest value.", baseType = "INTEGER", aspects = {})
    public Integer IncreaseCounter() throws Exception {
    	_logger.trace("Entering Service: IncreaseCounter");
    	
    	int current_value = -1;
    	
    	// Binary semaphore (one permit) serialises read-modify-write of DemoCounter across
    	// concurrent service calls on this Thing; without it two IncreaseCounter calls could both
    	// read 5 and both write 6.
    	// release must reach the semaphore taken here, even if a restart replaces _semaphore meanwhile
    	Semaphore semaphore = _semaphore;
    	// Blocks until the permit is free. Because it sits outside the try, an interrupted wait
    	// never releases a permit it did not take.
    	semaphore.acquire();
    	
    	try {
        	// The cast assumes the property holds an IntegerPrimitive, as its INTEGER base type
        	// gives.
        	current_value = ((IntegerPrimitive)getPropertyValue("DemoCounter")).getValue();
        	// For example, a stored 5 becomes 6, and 6 is both written back and returned.
        	current_value++;
        	setPropertyValue("DemoCounter", new IntegerPrimitive(current_value));
    	} finally {
    		// The permit is released even if the get or set throws; otherwise every later service
    		// call would block forever.
    		semaphore.release();
    	}
    	_logger.trace("Exiting Service: IncreaseCounter");
    	return current_value;
    }
    
    @ThingworxServiceDefinition(name = "ResetCounter", description = "", category = "", isAllowOverride = false, aspects = { "isAsync:false" })
    @ThingworxServiceResult(name = "Result", description = "Reset counter to 0 and return latest value of counter", baseType = "INTEGER", aspects = {})
    public Integer ResetCounter() throws Exception {
    	_logger.trace("Entering Service: ResetCounter");
    	
    	Semaphore semaphore = _semaphore;
    	// Holding the same permit stops a reset from landing between an increment's read and its
    	// write.
    	semaphore.acquire();
    	
    	try {
        	setPropertyValue("DemoCounter", new IntegerPrimitive(0));
    	} finally {
    		semaphore.release();
    	}
    	_logger.trace("Exiting Service: ResetCounter");
    	// Returns the constant it wrote rather than reading the property back.
    	return 0;
    }

    @ThingworxServiceDefinition(name = "GetCounter", description = "", category = "", isAllowOverride = false, aspects = { "isAsync:false" })
    @ThingworxServiceResult(name = "Result", description = "return latest value of counter", baseType = "INTEGER", aspects = {})
    public Integer GetCounter() throws Exception {
    	_logger.trace("Entering Service: GetCounter");
    	
    	int current_value = -1;
    	
    	Semaphore semaphore = _semaphore;
    	// Waits for any running increment or reset to finish, so the read sees a completed update.
    	semaphore.acquire();
    	
    	try {
        	current_value = ((IntegerPrimitive)getPropertyValue("DemoCounter")).getValue();
    	} finally {
    		semaphore.release();
    	}
    	
    	_logger.trace("Exiting Service: GetCounter");
    	return current_value;
    }
}
