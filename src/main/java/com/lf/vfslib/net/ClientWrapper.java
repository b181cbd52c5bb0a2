package com.lf.vfslib.net;

/**
 * A connected client of one service, as kept by the ClientPool.
 */
public interface ClientWrapper
{
	/**
	 * @return If the client was disconnected.
	 */
	public boolean disconnectClient();

	/**
	 * @return The ID under which the pool keeps this client.
	 */
	public String getURLID();

}
