// A plain stand-in for the speech server, so that the library's tests and example can run here.
// It is not the real server: it speaks the same framing and computes every answer from what the
// client sent. Run: java stubs/SpeechServer.java PORT (0 picks a free port); it listens on
// 127.0.0.1 only and prints its port as the first line.

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.*;
import javax.crypto.Cipher;
import javax.crypto.spec.*;

public class SpeechServer
{
	public static void main(String[] args) throws Exception
	{
		ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println(listener.getLocalPort());
		while (true)
		{
			Socket socket = listener.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	// Serves one connection until the client closes it.
	static void serve(Socket socket)
	{
		byte[] key = null;
		boolean speex = false;
		Map<Integer, List<byte[]>> uploads = new HashMap<>();
		try (socket)
		{
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true)
			{
				int protocol = in.readByte();
				in.readByte();
				int command = in.readShort();
				byte[] payload = new byte[in.readInt()];
				in.readFully(payload);
				ByteBuffer message = ByteBuffer.wrap(payload);

				if (protocol == 3 && command == 256)
				{
					// Connect: [writer codec][reader codec]...; answer with a fresh session key.
					key = new byte[16];
					new SecureRandom().nextBytes(key);
					speex = payload[1] == 2;
					send(out, 3, 257, key);
				}
				else if (protocol == 2 && command == 2601)
				{
					// Free resource: this server holds none.
					byte[] tag = crypt(key, payload);
					send(out, 2, 2600, ByteBuffer.allocate(19).put(16, tag[0]).putShort(17, (short)404).array());
				}
				else if (protocol == 2)
				{
					// Command: encrypted [audio source][callback id, for 2585][length][data], then plain binary.
					ByteBuffer plain = ByteBuffer.wrap(crypt(key, payload));
					int start = command == 2585 ? 5 : 1;
					int end = start + 4 + plain.getInt(start);
					byte[] data = Arrays.copyOfRange(plain.array(), start + 4, end);
					byte[] binary = Arrays.copyOfRange(payload, end, payload.length);
					int id = command == 2585 ? plain.getInt(1) : ByteBuffer.wrap(data).getInt();
					send(out, 2, 2576, reply(id, new byte[0]));
					if (id != 0) send(out, 2, binary.length > 0 ? 2584 : 2582, reply(id, binary.length > 0 ? binary : data));
				}
				else if (command == 256)
					uploads.put(message.getInt(0), new ArrayList<>());
				else if (command == 512)
					uploads.get(message.getInt(0)).add(Arrays.copyOfRange(payload, 8, 8 + message.getInt(4)));
				else if (command == 1024)
				{
					// Upload ended: an event with the byte count, then the chunks played back.
					int id = message.getInt(0);
					List<byte[]> chunks = uploads.remove(id);
					int count = chunks.stream().mapToInt(chunk -> chunk.length).sum();
					send(out, 2, 2585, ByteBuffer.allocate(29).put(16, (byte)1).putInt(21, 4).putInt(25, count).array());
					for (byte[] chunk : chunks)
					{
						ByteArrayOutputStream body = new ByteArrayOutputStream();
						int rest = chunk.length;
						while (speex && rest >= 128)
						{
							body.write(rest & 0x7F | 0x80);
							rest >>>= 7;
						}
						if (speex) body.write(rest);
						body.write(chunk);
						send(out, 1, 512, ByteBuffer.allocate(8 + body.size()).putInt(id).putInt(body.size()).put(body.toByteArray()).array());
					}
					send(out, 1, 1024, ByteBuffer.allocate(4).putInt(id).array());
				}
			}
		}
		catch (IOException ended)
		{
		}
	}

	// Reply: bytes 0-15 zero, 17 id, 21 status 200, 23 binary length, 27 binary.
	static byte[] reply(int id, byte[] binary)
	{
		return ByteBuffer.allocate(27 + binary.length).position(17).putInt(id).putShort((short)200).putInt(binary.length).put(binary).array();
	}

	static void send(OutputStream out, int protocol, int command, byte[] payload) throws IOException
	{
		out.write(ByteBuffer.allocate(8 + payload.length).put((byte)protocol).put((byte)34).putShort((short)command).putInt(payload.length).put(payload).array());
	}

	// AES-128 in CTR mode with a zero IV: the same call encrypts and decrypts.
	static byte[] crypt(byte[] key, byte[] data) throws IOException
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
			return cipher.doFinal(data);
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
	}
}
