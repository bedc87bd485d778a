package com.ixnotec.nmdp.speechkit;

/**
 * Byte helpers for the wire format.
 */
public final class bi
{
	/**
	 * Reads and writes big-endian numbers in byte arrays.
	 */
	public static final class i
	{
		public static short a(byte[] buf, int offset)
		{
			return (short)(((buf[offset] & 0xFF) << 8) | (buf[offset + 1] & 0xFF));
		}

		public static int b(byte[] buf, int offset)
		{
			return ((buf[offset] & 0xFF) << 24) | ((buf[offset + 1] & 0xFF) << 16) | ((buf[offset + 2] & 0xFF) << 8) | (buf[offset + 3] & 0xFF);
		}

		public static void a(int value, byte[] buf, int offset)
		{
			buf[offset] = (byte)(value >>> 24);
			buf[offset + 1] = (byte)(value >>> 16);
			buf[offset + 2] = (byte)(value >>> 8);
			buf[offset + 3] = (byte)value;
		}
	}
}
