/*
 * Callbacks from a session: the session key, state changes, request replies by id and status,
 * resource errors, unsolicited events, and a notice before each data send.
 */
package com.ixnotec.nmdp.speechkit;

public abstract interface cj
{
	public abstract void a(byte[] sessionKey);

	public abstract void a(short state);

	public abstract void a(long requestId, short status);

	public abstract void a(long requestId, short status, byte[] data);

	public abstract void b(long requestId, short status, byte[] data);

	public abstract void a(byte resourceType, short errorCode);

	public abstract void a(byte eventType, byte[] eventData);

	public abstract void b();
}
