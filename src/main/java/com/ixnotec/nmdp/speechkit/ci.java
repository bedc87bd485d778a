/*
 * Runs one server session and its per-session callbacks, queuing outgoing operations until a
 * session key arrives. Public send methods add `bj.a` events to `pending` while there is no key or
 * earlier items still wait. Otherwise they post the events to the queue `g`, which hands them back
 * to `a(Object, Object)` for dispatch to `bu`. Incoming messages reach `a(bn, byte[])`, which
 * routes replies to callbacks in `a` by request id, and stream data to handlers in `b`. A 3/257
 * message stores the key and replays the queue in order. A state change clears the listeners and
 * the queue and resets the key.
 */
package com.ixnotec.nmdp.speechkit;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class ci implements bj.b, bu.a
{
	/**
	 * Request id to the `cj` awaiting its reply; filled only by command sends that carry a
	 * callback.
	 */
	private Hashtable a;
	/**
	 * Stream id to the `bv` handler receiving that stream's data; an entry is removed on the
	 * stream's 1/1024 message.
	 */
	private Hashtable b;
	private Vector f;
	private Vector pending;
	private cd h;
	/**
	 * Session key; null before the 3/257 message and again after every state change, and most
	 * sends are skipped while it is null.
	 */
	private byte[] j = null;
	private bj g;
	private bu c;
	private bh l;
	private bh m;
	private String d;
	private short e;
	/**
	 * Shared by every instance and guarded by the class lock in `a()`.
	 */
	private static int n = 1;
	/**
	 * Set once a disconnect is posted, so the later state-1 notice also calls `g.c()`.
	 */
	private boolean o = false;
	private long p = 1;
	private byte q = 1;
	private static String[] r = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };

	public ci(String host, short port, String userId, byte[] appKey, String appId, Vector servers, bj eventQueue, cd stateListener)
	{
		this.d = host;
		this.e = port;
		this.g = eventQueue;
		this.h = stateListener;
		this.pending = new Vector();
		this.a = new Hashtable();
		this.b = new Hashtable();
		this.f = new Vector();
		this.c = new bu(this.d, this.e, userId, appKey, appId, this, servers, eventQueue);
	}

	public final int a()
	{
		// Example: with `n` at `Integer.MAX_VALUE` this returns that value, `n` overflows to
		// `MIN_VALUE` and is reset to 1, so ids stay positive.
		synchronized (ci.class)
		{
			int x = n++;
			if (n == Integer.MIN_VALUE) n = 1;

			return x;
		}
	}

	public final void a(cj listener)
	{
		if (!this.f.contains(listener)) this.f.addElement(listener);
	}

	public final void b(cj listener)
	{
		this.f.removeElement(listener);
	}

	public final void a(bh writer, bh reader)
	{
		// These must be set before event 1 is handled, since that case calls `l.a()` and `m.a()`.
		this.l = writer;
		this.m = reader;

		a((byte)1, (Object)null);
	}

	public final void b()
	{
		a((byte)3, (Object)null);
	}

	public final void a(short state)
	{
		if ((state == 1) && (this.o)) this.g.c();

		for (int i = 0; i < this.f.size(); i++) {
			((cj)this.f.elementAt(i)).a(state);
		}

		if (!this.pending.isEmpty()) this.pending.removeAllElements();
		this.f.removeAllElements();
		// States 4, 5 and 7, or 8 with no key, go to `h.a()`. Any other state goes to `h.b()` only
		// if a key was held; otherwise `h` is not told.
		if ((state == 4) || (state == 5) || (state == 7)) {
			this.h.a();
		} else if ((state == 8) && (this.j == null)) this.h.a();
		else if (this.j != null) { this.h.b();
		}
		this.j = null;
	}

	public final void a(byte resourceType, int resourceId, cj callback)
	{
		// Once its free request is sent, the callback stops hearing broadcasts from `f`.
		this.f.removeElement(callback);

		Object args = new Object[] { new Byte(resourceType), new Integer(resourceId) };

		// Operations are held back until the session key has been received.
		if ((this.j == null) || (!this.pending.isEmpty())) {
			this.pending.addElement(new bj.a((byte)4, args));
		} else
			a((byte)4, args);
	}

	public final void a(int streamId)
	{
		Object args = new Integer(streamId);
		if ((this.j == null) || (!this.pending.isEmpty())) {
			this.pending.addElement(new bj.a((byte)5, args));
		} else
			a((byte)5, args);
	}

	public final void a(byte[] data, int length)
	{
		Object args = new Object[] { data, new Integer(length) };
		if ((this.j == null) || (!this.pending.isEmpty())) {
			this.pending.addElement(new bj.a((byte)6, args));
		} else
			a((byte)6, args);
	}

	public final void b(int streamId)
	{
		Object args = new Integer(streamId);
		if ((this.j == null) || (!this.pending.isEmpty())) {
			this.pending.addElement(new bj.a((byte)7, args));
		} else
			a((byte)7, args);
	}

	public final void a(short command, String description, byte[] data, byte[] binaryData, byte audioSource, long callbackId, cj callback, boolean isBcpDelete)
	{
		Object args = new Object[] { new Short(command), description, data, binaryData, new Byte(audioSource), new Long(callbackId), callback, new Boolean(isBcpDelete) };

		if ((this.j == null) || (!this.pending.isEmpty())) {
			this.pending.addElement(new bj.a((byte)8, args));
		} else
			a((byte)8, args);
	}

	private void b(byte[] data)
	{
		// Resource type is byte 16 and the error code is the short at byte 17; every listener is
		// told, then all are dropped.
		byte resourceType = data[16];
		short errorCode = bi.i.a(data, 17);

		for (int i = 0; i < this.f.size(); i++) {
			((cj)this.f.elementAt(i)).a(resourceType, errorCode);
		}

		this.f.removeAllElements();
	}

	private void c(byte[] data)
	{
		// Layout: 4-byte stream id, 4-byte size, then the payload.
		int offset = 0;
		int streamId = bi.i.b(data, 0);
		offset += 4;

		if (this.b.size() == 0) return;
		bv handler = (bv)this.b.get(new Integer(streamId));
		if (handler == null) return;

		int dataSize = bi.i.b(data, offset);
		offset += 4;
		if (bq.b(this.m))
		{
			// Skip the variable-length prefix: bytes with the high bit set, then one terminating byte.
			while ((data[offset] & 0x80) > 0) {
				offset++;
				dataSize--;
			}
			offset++;
			dataSize--;
		}

		// Guards against a declared size running past the array; a `ca` thrown by the handler is
		// swallowed, so one bad chunk does not stop message handling.
		if ((dataSize > 0) && (dataSize <= data.length - offset))
			try
			{
				handler.a(data, offset, dataSize, false);
			}
			catch (ca ignored)
			{
			}
	}

	public final void a(bn header, byte[] data)
	{
		switch (header.a)
		{
		case 1:
			switch (header.c)
			{
			case 1024:
				int streamId = bi.i.b(data, 0);

				if (this.b.size() != 0) {
					bv handler = (bv)this.b.remove(new Integer(streamId));
					if (handler != null)
					{
						try
						{
							// The null buffer with the flag set is the handler's last call for
							// this stream.
							handler.a(null, 0, 0, true);
						}
						catch (ca ignored)
						{
						}
					}
				}
				break;
			case 512:
				c(data);
			}

			break;
		case 2:
			switch (header.c)
			{
			case 2578:
				break;
			case 2579:
			{
				// Reply messages put the 4-byte request id at byte 17 and, where present, a 2-byte
				// status at byte 21.
				long id = bi.i.b(data, 17);

				this.a.remove(new Long(id));
				break;
			}
			case 2580:
				break;
			case 2576:
			{
				long id = bi.i.b(data, 17);
				short status = bi.i.a(data, 21);

				cj callback = (cj)this.a.get(new Long(id));
				if (callback != null) {
					callback.a(id, status);
					// A 200 status keeps the callback registered for a later reply with the same
					// id; any other status ends the request.
					if (status != 200) this.a.remove(new Long(id));
				}
				break;
			}
			case 2582:
			{
				long id = bi.i.b(data, 17);
				short status = bi.i.a(data, 21);

				byte[] binaryData = null;
				int binDataLen = bi.i.b(data, 23);
				// Length sits at byte 23 and data at byte 27, so it must fit in `data.length -
				// 27`. A zero, negative or too-large length gives the callback null.
				if ((binDataLen > 0) && (binDataLen <= data.length - 27)) {
					binaryData = new byte[binDataLen];
					System.arraycopy(data, 23 + 4, binaryData, 0, binDataLen);
				}

				cj callback = (cj)this.a.remove(new Long(id));
				if (callback != null) callback.a(id, status, binaryData);
				break;
			}
			default:
				break;
			case 2577:
			{
				long id = bi.i.b(data, 17);

				this.a.remove(new Long(id));
				break;
			}
			case 2584:
			{
				long id = bi.i.b(data, 17);
				short status = bi.i.a(data, 21);

				byte[] binaryData = null;
				int binDataLen = bi.i.b(data, 23);
				if ((binDataLen > 0) && (binDataLen <= data.length - 27)) {
					binaryData = new byte[binDataLen];
					System.arraycopy(data, 23 + 4, binaryData, 0, binDataLen);
				}

				cj callback = (cj)this.a.remove(new Long(id));

				if (callback != null) callback.b(id, status, binaryData);
				break;
			}
			case 2600:
				b(data);
				break;
			case 2585:
			{
				byte eventType = data[16];
				int eventDataSize = bi.i.b(data, 21);

				if ((eventDataSize > 0) && (eventDataSize <= data.length - 25)) {
					byte[] eventData = new byte[eventDataSize];
					System.arraycopy(data, 25, eventData, 0, eventDataSize);

					// Event payloads go to the callback registered under id 0, since the event
					// carries no request id.
					cj callback = (cj)this.a.get(new Long(0));
					if (callback != null) callback.a(eventType, eventData);
				}
			}
			}

			break;
		case 3:
			switch (header.c)
			{
			case 512:
				return;
			case 768:
				return;
			case 257:
				// Listeners are told before the queue is replayed, and replayed items are posted
				// again rather than run here.
				this.j = this.c.sessionKey;
				this.h.a(a(this.j));

				for (int i = 0; i < this.f.size(); i++) {
					((cj)this.f.elementAt(i)).a(this.j);
				}
				// Replay the operations that were queued before the session key arrived.
				while (!this.pending.isEmpty()) {
					bj.a event = (bj.a)this.pending.firstElement();
					this.pending.removeElementAt(0);

					switch (event.a)
					{
					case 1:
						a((byte)1, event.b);
						break;
					case 2:
						a((byte)2, event.b);
						break;
					case 4:
						a((byte)4, event.b);
						break;
					case 5:
						a((byte)5, event.b);
						break;
					case 6:
						a((byte)6, event.b);
						break;
					case 7:
						a((byte)7, event.b);
						break;
					case 8:
						a((byte)8, event.b);
					}
				}
			}
		}
	}

	public final void a(Object object, Object parameter)
	{
		bj.a event = (bj.a)object;

		switch (event.a)
		{
		case 6:
		{
			// Each queued case re-checks the key because a state change may have cleared it after
			// posting.
			if (this.j == null) break;

			Object[] args = (Object[])event.b;
			byte[] data = (byte[])args[0];
			int length = ((Integer)args[1]).intValue();

			// Every listener's `b()` runs before each data send.
			for (int i = 0; i < this.f.size(); i++) {
				((cj)this.f.elementAt(i)).b();
			}

			this.c.a(data, length);

			break;
		}
		case 5:
		{
			if (this.j == null) break;

			int id = ((Integer)event.b).intValue();
			this.c.a(id);

			break;
		}
		case 7:
		{
			if (this.j == null) break;

			int id = ((Integer)event.b).intValue();
			this.c.b(id);

			break;
		}
		case 8:
			if (this.j != null)
			{
				Object[] args = (Object[])event.b;
				short command = ((Short)args[0]).shortValue();
				String description = (String)args[1];
				byte[] data = (byte[])args[2];
				byte[] binaryData = (byte[])args[3];
				byte audioSource = ((Byte)args[4]).byteValue();
				long callbackId = ((Long)args[5]).longValue();
				cj callback = (cj)args[6];
				boolean isBcpDelete = ((Boolean)args[7]).booleanValue();

				if (callback != null) this.a.put(new Long(callbackId), callback);

				// Layout: source byte, optional 4-byte callback id for 2585, 4-byte length, data.
				// Example: 10 data bytes and command 2581 give 15 bytes: byte 0 source, 1–4
				// length, 5–14 data.
				int size = 5 + data.length;
				if (command == 2585) size += 4;

				byte[] buf = new byte[size];

				int offset = 0;

				buf[0] = audioSource; offset++;
				if (command == 2585) { bi.i.a((int)callbackId, buf, 1); offset += 4; }

				bi.i.a(data.length, buf, offset); offset += 4;
				System.arraycopy(data, 0, buf, offset, data.length);
				byte[] encBuf = bd.a(buf, this.j);

				ByteArrayOutputStream toSend = new ByteArrayOutputStream();
				toSend.write(encBuf, 0, encBuf.length);
				// The binary part is appended after `bd.a` has processed `buf` with the key, so it
				// skips that step.
				if (binaryData != null) {
					toSend.write(binaryData, 0, binaryData.length);
				}

				buf = bd.a((byte)2, (byte)34, command, toSend.toByteArray());

				this.c.a(buf, description);

				if (isBcpDelete) {
					// Command 2581 gets an immediate 200 reply with no data. For 2608 the callback
					// leaves the listener list instead.
					if (command == 2581)
					{
						if (callback != null) callback.a(callbackId, (short)200, null);
					} else if ((command == 2608) && (callback != null))
						this.f.removeElement(callback);
				}
			} break;
		case 4:
		{
			if (this.j == null) break;

			Object[] args = (Object[])event.b;
			byte resourceType = ((Byte)args[0]).byteValue();
			int resourceId = ((Integer)args[1]).intValue();

			// One type byte followed by the 4-byte resource id.
			byte[] tag = new byte[5];

			tag[0] = resourceType;
			bi.i.a(resourceId, tag, 1);

			byte[] ct = bd.a(tag, this.j);
			byte[] msg = bd.a((byte)2, (byte)34, (short)2601, ct);
			this.c.a(msg, "SEND_BCP_FREE_RESOURCE");

			break;
		}
		case 2:
			this.c.b();

			break;
		case 3:
			// Sending the disconnect and setting `o` let `a(short)` react when state 1 follows.
			this.c.b();
			this.o = true;

			break;
		case 1:
			this.c.a(this.l.a(), this.m.a());
		}
	}

	private void a(byte command, Object data)
	{
		// Posts with this object as handler, so the event comes back through `a(Object, Object)`.
		this.g.a();
		this.g.a(new bj.a(command, data), this, Thread.currentThread());
	}

	public final void a(int streamId, bv handler)
	{
		this.b.put(new Integer(streamId), handler);
	}

	public final byte[] c()
	{
		return this.j;
	}

	public final long d()
	{
		long x = this.p++;
		// Per-instance and unsynchronized; after overflow to `Long.MIN_VALUE` it restarts at 1.
		if (this.p == Long.MIN_VALUE) this.p = 1;

		return x;
	}

	public final byte e()
	{
		byte x = this.q++;
		// Returns 1 to 127: after 127 the increment wraps to -128, which resets to 1.
		if (this.q == -128) this.q = 1;

		return x;
	}

	public final bh f()
	{
		return this.l;
	}

	// Formats the first 16 bytes as a lowercase, UUID-style hex string.
	public static String a(byte[] block)
	{
		// Needs at least 16 bytes. Example: bytes 0x00 to 0x0F give
		// "00010203-0405-0607-0809-0a0b0c0d0e0f".
		if (block == null) return "";

		StringBuffer buf = new StringBuffer();

		for (int i = 0; i < 16; i++)
		{
			int high = (block[i] & 0xF0) >>> 4;
			int low = block[i] & 0xF;

			buf.append(r[high] + r[low]);
			if ((i == 3) || (i == 5) || (i == 7) || (i == 9))
			{
				buf.append("-");
			}
		}

		return buf.toString().toLowerCase();
	}
}
