package com.ixnotec.nmdp.speechkit;

/**
 * The audio codecs.
 */
public final class bq
{
	// PCM, 16 kHz.
	public static final bh a = new bh((byte)1);
	// Speex, 16 kHz.
	public static final bh c = new bh((byte)2);

	// Speex frames arrive behind a length prefix.
	public static boolean b(bh codec)
	{
		return codec.a() == c.a();
	}
}
