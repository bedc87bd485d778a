package com.ixnotec.nmdp.speechkit;

/**
 * Receives a download registered with ci.a(int, bv): each chunk, then one final call with no data.
 */
public abstract interface bv
{
	public abstract void a(byte[] data, int offset, int length, boolean last) throws ca;
}
