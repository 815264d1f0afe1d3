package com.lorlevik.coe;

import ch.qos.logback.classic.Logger;

import com.thingworx.data.util.InfoTableInstanceFactory;
import com.thingworx.logging.LogUtilities;
import com.thingworx.metadata.annotations.ThingworxBaseTemplateDefinition;
import com.thingworx.metadata.annotations.ThingworxServiceDefinition;
import com.thingworx.metadata.annotations.ThingworxServiceParameter;
import com.thingworx.metadata.annotations.ThingworxServiceResult;
import com.thingworx.things.Thing;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;
import com.thingworx.types.primitives.StringPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

@ThingworxBaseTemplateDefinition(name="GenericThing")
public class MutexLockManagerThing extends Thing {

	private static final long serialVersionUID = 3128091986731503485L;

	private static final String LIST_DATASHAPE = "EntityList";
	private static final String NAME = "name";
	private static final String DESCRIPTION = "description";
	
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(MutexLockManagerThing.class);
	
	/**
	 * Maps each lock name to a one-permit semaphore. An entry exists from the first request until
	 * a release finds no other request for it.
	 */
	private HashMap<String, Semaphore> _semaphores = new HashMap<String,Semaphore>();
	
	/** Counts, per lock name, the RequestLock calls that found the lock and whose acquire has not returned. */
	private HashMap<String, Integer> _requesters = new HashMap<String,Integer>();
	
	public MutexLockManagerThing()
	{
		super();
	}
	
	@ThingworxServiceDefinition(name = "RequestLock", description = "Request a mutex lock", category = "", isAllowOverride = false, aspects = {"isAsync:false" })
    @ThingworxServiceResult(name = "result", description = "True if successful", baseType = "BOOLEAN", aspects = {  })
    public Boolean RequestLock(
        @ThingworxServiceParameter(name = "LockName", description = "The name to be given to the requested lock", baseType = "STRING", aspects = {"isRequired:true" }) String LockName)
	{
		// A null or empty name makes the service return false without touching any lock.
		LockName = (LockName == null ? "" : LockName); 			//Make sure we have a non-null string value 
		Boolean success = (LockName.length() != 0);				//Requesting a lock without specifying a name is not valid
		
		if (success == true)
		{
			Semaphore existingLock = null;
			synchronized (this)										//No other request or release runs between the check and the count or create below
			{
				if (_semaphores.containsKey(LockName) == true)		//Check to see if a lock with this name already exists
				{
					//We found an existing lock with the providde name, let's try to pick it up.
					existingLock = _semaphores.get(LockName);
					_requesters.merge(LockName, 1, Integer::sum);	//Counted until its acquire returns, so ReleaseLock keeps the entry meanwhile
				}
				else
				{
					//We could not find an existing lock with this name so let's create a new one
					try
					{
						// One permit makes this a mutex. It is taken at once, so this acquire never
						// blocks and the caller holds the lock as soon as it is stored.
						Semaphore newLock = new Semaphore(1);
						newLock.acquire();
					
						_semaphores.put(LockName, newLock);		//Add our new lock to our set
					}
					catch(InterruptedException e)
					{
						success = false;							//This will only happen if we are interrupted while waiting for mutex lock 
					}
				}
			}
			if (existingLock != null)
			{
				try
				{
					// This blocks until the current holder calls ReleaseLock. On return the caller
					// holds the lock.
					existingLock.acquire();
				}
				catch(InterruptedException e)
				{
					success = false;							//This will only happen if we are interrupted while waiting for mutex lock
				}
				synchronized (this)
				{
					_requesters.computeIfPresent(LockName, (name, count) -> (count == 1 ? null : count - 1));
				}
			}
		}
		
		return success;
	}
	
	@ThingworxServiceDefinition(name = "ReleaseLock", description = "Release the specified lock", category = "", isAllowOverride = false, aspects = {"isAsync:false" })
    @ThingworxServiceResult(name = "result", description = "True if successful", baseType = "BOOLEAN", aspects = {  })
    public synchronized Boolean ReleaseLock(
        @ThingworxServiceParameter(name = "LockName", description = "Name of the lock to release", baseType = "STRING", aspects = {"isRequired:true" }) String LockName)
	{
		LockName = (LockName == null ? "" : LockName); 			//Make sure we have a non-null string value 
		Boolean success = (LockName.length() != 0);				//Releasing a lock without specifying a name is not valid
		
		if (success == true)
		{
			if (_semaphores.containsKey(LockName))				//Check to see if a lock with this name already exists
			{
				//We found an existing lock with the provide name, let's try to release it.
				if (_semaphores.get(LockName).availablePermits() == 0)	//We can only release a lock that is currently held
				{
					// This returns the single permit, so availablePermits goes back to 1 unless a
					// queued thread takes it first.
					_semaphores.get(LockName).release();
					
					if (_requesters.containsKey(LockName) == false)
					{
						// The entry is kept while requests that found it are waiting or about to
						// wait, so they pick up the freed permit on this same Semaphore object
						// and a later release finds it by name.
						_semaphores.remove(LockName);					//Remove the lock from our set if there are no more threads waiting on it
					}
				}
				else
				{
					success = false;									//We cannot release a lock that is not currently being held
				}
			}
			else
			{
				success = false; 									//We found no existing lock with this name
			}
		}
		
		return success;
	}
	
	@ThingworxServiceDefinition(name = "GetLockList", description = "Returns a list of all current locks", category = "", isAllowOverride = false, aspects = {"isAsync:false" })
    @ThingworxServiceResult(name = "result", description = "List of all locks", baseType = "INFOTABLE", aspects = { "isEntityDataShape:true","dataShape:EntityList"})
    public synchronized InfoTable GetLockList()
	{
		InfoTable results = null;
		try
		{
			// Rows are filled in the "name" and "description" fields of the EntityList data shape.
			results = InfoTableInstanceFactory.createInfoTableFromDataShape(LIST_DATASHAPE);
			
			for(Map.Entry<String,Semaphore> lockEntry : _semaphores.entrySet())
			{
				String name = lockEntry.getKey();
				Semaphore lock = lockEntry.getValue();
				
				// For example, a held lock with a blocked requester gives "Locked = Yes, Threads
				// Waiting = Yes".
				String description = String.format("Locked = %s, Threads Waiting = %s", (lock.availablePermits() == 0 ? "Yes" : "No"), (lock.hasQueuedThreads() ? "Yes" : "No"));
				
				ValueCollection newRow = new ValueCollection();
				newRow.put(NAME, new StringPrimitive(name));
				newRow.put(DESCRIPTION, new StringPrimitive(description));
				
				results.addRow(newRow);
			}
		}
		catch (Exception e)
		{
			_logger.error("GetLockList (" + getName() + "): Exception occurred " + e.getMessage());
			// On any failure the service returns null rather than a partial table.
			results = null;
		}
		
		return results;
	}
	
	@ThingworxServiceDefinition(name = "ReleaseAllLocks", description = "Function to release all existing locks (use with care)", category = "", isAllowOverride = false, aspects = {"isAsync:false" })
    @ThingworxServiceResult(name = "result", description = "True if all locks were released successfully", baseType = "BOOLEAN", aspects = {  })
    public synchronized Boolean ReleaseAllLocks()
	{
		Boolean allReleased = true;
		
		// Names are copied out first because ReleaseLock may remove map entries, and removing
		// during iteration over the entry set would throw ConcurrentModificationException.
		ArrayList<String> names = new ArrayList<String>();
		
		for(Map.Entry<String,Semaphore> lockEntry : _semaphores.entrySet())
		{
			names.add(lockEntry.getKey());
		}
		
		for(String name: names)
		{
			try
			{
				// ReleaseLock comes first so that a failed release does not skip the remaining names.
				allReleased = ReleaseLock(name) && allReleased;
			}
			catch(Exception e)
			{
				allReleased = false;
			}
		}
		
		return allReleased;
	}
}
