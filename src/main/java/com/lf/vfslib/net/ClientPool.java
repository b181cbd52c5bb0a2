package com.lf.vfslib.net;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Base pool for shared client objects. This implementation keeps no clients.
 *
 */
public class ClientPool
{
	/**
	 * Created lazily by getSharedInstance(). getFreeClient() always uses this instance, not the
	 * receiver.
	 */
	protected static ClientPool sharedInstance;

	private final Vector<ClientWrapper> cacheLocked = new Vector<ClientWrapper>(0);

	private final Hashtable<ClientWrapper, StackTraceElement[]> cacheLockedBy = new Hashtable<ClientWrapper, StackTraceElement[]>(0);
	
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
	}

	/**
	 * Creates the shared instance on first use.
	 */
	public static synchronized ClientPool getSharedInstance()
	{
		if (sharedInstance == null)
			sharedInstance = new ClientPool();
		return sharedInstance;
	}

	/**
	 * @param id The id of the requested object; non-String ids are converted with String.valueOf.
	 * @return The shared instance of the given id; always null in this implementation.
	 */
	public synchronized Object request(Object id)
	{
		// No lookup is made, so the result is always null.
		return null;
	}

	/**
	 * Returns a free client object, if one exists. null otherwise.
	 */
	public ClientWrapper getFreeClient(String url)
	{
		return (ClientWrapper) getSharedInstance().request(url);
	}

	public synchronized void addClient(ClientWrapper client)
	{
	}

	public synchronized boolean unlockClient(ClientWrapper client)
	{
		// A null client and any other client both give false, so nothing is ever unlocked.
		if (client == null)
			return false;

		return false;
	}

	private void findManagedObject(ClientWrapper client)
	{
	}

	public synchronized boolean canRelease(Object id)
	{
		// Releasing is always permitted, whatever the id.
		return true;
	}

	/**
	 * @param id The id, you used to get this object by request().
	 */
	public synchronized void release(Object id)
	{
	}

	public synchronized void releaseForced()
	{
	}


	public synchronized void releaseByStrategy()
	{
	}

	public synchronized void cleanup(Object id)
	{

	}


	public synchronized boolean hasSharedInstance(Object id)
	{
		// No id ever has a shared instance, matching request() returning null.
		return false;
	}

	
	public synchronized void getRegisteredObjects()
	{
	}

	public synchronized Object set(Object id, Object obj)
	{
		return null;
	}

	public String debugPrint()
	{
		return "";
	}

}
