package com.ixnotec.nmdp.speechkit;

import java.util.Vector;

/**
 * The event queue: one worker thread hands each queued event to its handler, one at a time and
 * in order.
 */
public final class bj implements Runnable
{
	private Vector e = new Vector();
	private Thread d;

	public static abstract interface b
	{
		public abstract void a(Object event, Object parameter);
	}

	static final class a
	{
		byte a;
		Object b;

		a(byte kind, Object args)
		{
			this.a = kind;
			this.b = args;
		}
	}

	// Starts the worker if it is not running. It is a daemon, so it does not keep a program alive.
	public final synchronized void a()
	{
		if (this.d != null) return;

		this.d = new Thread(this);
		this.d.setDaemon(true);
		this.d.start();
	}

	public final synchronized void a(Object event, b handler, Object parameter)
	{
		this.e.addElement(new Object[] { event, handler, parameter });
		notifyAll();
	}

	// Stops the worker once the event it is handling returns.
	public final synchronized void c()
	{
		this.d = null;
		notifyAll();
	}

	public final void run()
	{
		Thread self = Thread.currentThread();

		while (true)
		{
			Object[] entry;

			synchronized (this)
			{
				try
				{
					while ((this.d == self) && this.e.isEmpty()) wait();
				}
				catch (InterruptedException stopped)
				{
					return;
				}
				if (this.d != self) return;

				entry = (Object[])this.e.remove(0);
			}

			((b)entry[1]).a(entry[0], entry[2]);
		}
	}
}
