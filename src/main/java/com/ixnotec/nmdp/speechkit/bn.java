package com.ixnotec.nmdp.speechkit;

/**
 * The 8-byte header in front of every message: protocol, version, command and payload length.
 */
public final class bn
{
	// 1 audio, 2 command, 3 control.
	public byte a;
	public byte b;
	public short c;
	public int d;

	bn(byte[] header)
	{
		this.a = header[0];
		this.b = header[1];
		this.c = bi.i.a(header, 2);
		this.d = bi.i.b(header, 4);
	}
}
