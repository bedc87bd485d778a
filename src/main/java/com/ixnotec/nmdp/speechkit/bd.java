package com.ixnotec.nmdp.speechkit;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Frames messages and encrypts command payloads with the session key.
 */
public final class bd
{
	// The frame is [protocol 1][version 1][command 2][payload length 4][payload].
	public static byte[] a(byte protocol, byte version, short command, byte[] payload)
	{
		byte[] message = new byte[8 + payload.length];

		message[0] = protocol;
		message[1] = version;
		message[2] = (byte)(command >> 8);
		message[3] = (byte)command;
		bi.i.a(payload.length, message, 4);
		System.arraycopy(payload, 0, message, 8, payload.length);

		return message;
	}

	// AES-128 in CTR mode with a zero IV: the output keeps the input's length.
	public static byte[] a(byte[] data, byte[] key)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(new byte[16]));

			return cipher.doFinal(data);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
