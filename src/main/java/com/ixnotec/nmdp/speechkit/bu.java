package com.ixnotec.nmdp.speechkit;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

/**
 * The transport: one TCP connection to the speech server. A reader thread hands each message, and
 * the closing state, to the listener through the event queue, in arrival order.
 */
public final class bu implements bj.b, Runnable
{
	// The session key, from control message 257.
	public byte[] sessionKey;
	private String c;
	private short d;
	private String e;
	private byte[] f;
	private String g;
	private a h;
	private Vector i;
	private bj j;
	private Socket k;
	private OutputStream l;
	private DataInputStream m;
	private volatile boolean n = false;
	private int o;

	public static abstract interface a
	{
		public abstract void a(short state);

		public abstract void a(bn header, byte[] data);
	}

	public bu(String host, short port, String userId, byte[] appKey, String appId, a listener, Vector servers, bj queue)
	{
		this.c = host;
		this.d = port;
		this.e = userId;
		this.f = appKey;
		this.g = appId;
		this.h = listener;
		this.i = servers;
		this.j = queue;
	}

	/**
	 * Connects to the host, else to each "host:port" of the server list in turn, sends the codecs
	 * and the caller's ids, and starts the reader. State 4 tells that no server answered.
	 */
	public final void a(byte writerCodec, byte readerCodec)
	{
		this.k = a(this.c, this.d & 0xFFFF);
		for (int index = 0; (this.k == null) && (index < this.i.size()); index++)
		{
			String server = (String)this.i.elementAt(index);
			int colon = server.lastIndexOf(':');
			this.k = a(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
		}
		if (this.k == null)
		{
			c((short)4);
			return;
		}

		try
		{
			this.l = this.k.getOutputStream();
			this.m = new DataInputStream(this.k.getInputStream());

			ByteArrayOutputStream connect = new ByteArrayOutputStream();
			DataOutputStream fields = new DataOutputStream(connect);
			fields.writeByte(writerCodec);
			fields.writeByte(readerCodec);
			fields.writeUTF(this.e);
			fields.writeShort(this.f.length);
			fields.write(this.f);
			fields.writeUTF(this.g);
			this.l.write(bd.a((byte)3, (byte)34, (short)256, connect.toByteArray()));
		}
		catch (IOException lost)
		{
			c((short)8);
			return;
		}

		Thread reader = new Thread(this);
		reader.setDaemon(true);
		reader.start();
	}

	private static Socket a(String host, int port)
	{
		try
		{
			return new Socket(host, port);
		}
		catch (IOException refused)
		{
			return null;
		}
	}

	// A write that fails is left to the reader, which then finds the connection closed.
	public final void a(byte[] message, String description)
	{
		try
		{
			this.l.write(message);
		}
		catch (IOException lost)
		{
		}
	}

	// Audio begin, chunk and end carry the stream id, and a chunk its length and bytes.
	public final void a(int id)
	{
		this.o = id;
		a((short)256, id, null, 0);
	}

	public final void a(byte[] data, int length)
	{
		a((short)512, this.o, data, length);
	}

	public final void b(int id)
	{
		a((short)1024, id, null, 0);
	}

	private void a(short command, int id, byte[] data, int length)
	{
		byte[] payload = new byte[(data == null) ? 4 : 8 + length];

		bi.i.a(id, payload, 0);
		if (data != null)
		{
			bi.i.a(length, payload, 4);
			System.arraycopy(data, 0, payload, 8, length);
		}
		a(bd.a((byte)1, (byte)34, command, payload), "SEND_AUDIO");
	}

	// Closing makes the reader report state 1.
	public final void b()
	{
		this.n = true;
		try
		{
			this.k.close();
		}
		catch (IOException ignored)
		{
		}
	}

	public final void run()
	{
		try
		{
			while (true)
			{
				byte[] head = new byte[8];
				this.m.readFully(head);
				bn header = new bn(head);
				byte[] data = new byte[header.d];
				this.m.readFully(data);

				// The key is stored before the message that carries it is handed on.
				if ((header.a == 3) && (header.c == 257)) this.sessionKey = data;
				this.j.a(header, this, data);
			}
		}
		catch (IOException closed)
		{
			c(this.n ? (short)1 : (short)8);
		}
	}

	private void c(short state)
	{
		this.j.a(new Short(state), this, null);
	}

	// Runs on the queue's worker.
	public final void a(Object message, Object data)
	{
		if (message instanceof bn) this.h.a((bn)message, (byte[])data);
		else this.h.a(((Short)message).shortValue());
	}
}
