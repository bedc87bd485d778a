package com.ixnotec.nmdp.speechkit;

/**
 * An audio codec. Callers pick one of the constants in bq.
 */
public final class bh
{
	private final byte a;

	bh(byte id)
	{
		this.a = id;
	}

	public final byte a()
	{
		return this.a;
	}
}
