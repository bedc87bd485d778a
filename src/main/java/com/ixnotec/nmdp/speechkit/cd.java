package com.ixnotec.nmdp.speechkit;

/**
 * Told when a session opens, closes, or could not be opened.
 */
public abstract interface cd
{
	public abstract void a();

	public abstract void b();

	public abstract void a(String sessionId);
}
