// An example caller: opens a session with the speech server at HOST PORT, sends two commands,
// uploads audio and receives it back, frees a resource and closes, printing each callback.
// Run: java -cp target/classes example/Example.java HOST PORT

import com.ixnotec.nmdp.speechkit.*;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.CountDownLatch;

/**
 * Runs one session end to end and prints every callback. Two latches pass completion from callback
 * threads back to main: one listener callback releases the first, and either closing callback of
 * the session object releases the second. The 300 random audio bytes are sent in chunks and later
 * compared with what the download handler collects.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		// Main waits on both latches before returning, because the event queue's worker is a
		// daemon thread and the program could exit before the callbacks print.
		CountDownLatch freed = new CountDownLatch(1), ended = new CountDownLatch(1);
		cd session = new cd()
		{
			public void a() { System.out.println("no session could be opened"); ended.countDown(); }
			public void b() { System.out.println("session closed"); ended.countDown(); }
			public void a(String sessionId) { System.out.println("session " + sessionId); }
		};
		cj listener = new cj()
		{
			public void a(byte[] sessionKey) { }
			public void a(short state) { System.out.println("state " + state); }
			public void a(long requestId, short status) { System.out.println("request " + requestId + ": status " + status); }
			public void a(long requestId, short status, byte[] data) { System.out.println("request " + requestId + ": data \"" + new String(data) + "\""); }
			public void b(long requestId, short status, byte[] data) { System.out.println("request " + requestId + ": binary " + Arrays.toString(data)); }
			public void a(byte resourceType, short errorCode) { System.out.println("resource " + resourceType + ": error " + errorCode); freed.countDown(); }
			public void a(byte eventType, byte[] eventData) { System.out.println("event " + eventType + ": " + ByteBuffer.wrap(eventData).getInt() + " bytes uploaded"); }
			public void b() { }
		};
		byte[] audio = new byte[300];
		new Random().nextBytes(audio);
		ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
		// Per bv, the chunks come first and one final call carries no data, so bytes are appended
		// until last is set, then the collected copy is compared with the upload.
		bv download = (data, offset, length, last) ->
		{
			if (last) System.out.println("downloaded " + downloaded.size() + " bytes, equal to the upload: " + Arrays.equals(audio, downloaded.toByteArray()));
			else downloaded.write(data, offset, length);
		};

		// A port such as 40000 overflows the short cast to -25536 but keeps its 16 bits.
		ci connection = new ci(args[0], (short)Integer.parseInt(args[1]), "example-user", new byte[16], "example-app", new Vector(), new bj(), session);
		connection.a(listener);
		connection.a(bq.a, bq.c);

		// Calls made before the session key arrives are held, then replayed in order.
		connection.a((short)2585, "EVENTS", new byte[0], null, (byte)0, 0, listener, false);
		connection.a((short)2585, "DATA", "hello".getBytes(), null, (byte)0, connection.d(), listener, false);
		connection.a((short)2585, "BINARY", new byte[0], new byte[] { 1, 2, 3 }, (byte)0, connection.d(), listener, false);

		int stream = connection.a();
		connection.a(stream, download);
		connection.a(stream);
		// Three chunks of 100 go out, at offsets 0, 100 and 200; since 300 is a multiple of 100,
		// no range passes the end.
		for (int offset = 0; offset < audio.length; offset += 100)
			connection.a(Arrays.copyOfRange(audio, offset, offset + 100), 100);
		connection.b(stream);

		connection.a((byte)1, 7, null);
		freed.await();
		connection.b();
		ended.await();
	}
}
