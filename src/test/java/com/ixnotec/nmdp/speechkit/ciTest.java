/*
 * Starts the stub speech server as a child process and checks ci against it, mostly by the exact
 * order of callback lines. Each test builds a Recorder, which turns every callback into a text
 * line in a blocking queue. Tests that need an open session go through open(), which connects,
 * sends the codecs and throws away the first two lines. Some tests skip the network and hand
 * headers built by header() straight to the connection, or set private counters by reflection.
 */
package com.ixnotec.nmdp.speechkit;

import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;

// Each use of the library end to end through ci, bu and bj against stubs/SpeechServer.java, then the rules they rest on.
public class ciTest
{
	static Process server;
	static int port;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Port 0 lets the stub pick a free port; readLine blocks until the stub prints that port
		// as its first line.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SpeechServer.java", "0").start();
		port = Integer.parseInt(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
	}

	@AfterClass
	public static void stopServer()
	{
		// The stub loops on accept forever, so it only ends when it is killed here.
		server.destroy();
	}

	// Writes each call it gets, as a line, in the order they come.
	static class Recorder implements cj, bv
	{
		final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
		/**
		 * Each Recorder owns its queue, so a test can still use it after the connection closes.
		 */
		final bj queue = new bj();
		final cd session = new cd()
		{
			public void a() { lines.add("no session"); }
			public void b() { lines.add("closed"); }
			public void a(String sessionId) { lines.add("session " + sessionId); }
		};

		public void a(byte[] sessionKey) { lines.add("key " + ci.a(sessionKey)); }
		public void a(short state) { lines.add("state " + state); }
		public void a(long requestId, short status) { lines.add("reply " + requestId + " " + status); }
		public void a(long requestId, short status, byte[] data) { lines.add("data " + requestId + " " + status + " " + Arrays.toString(data)); }
		public void b(long requestId, short status, byte[] data) { lines.add("binary " + requestId + " " + status + " " + Arrays.toString(data)); }
		public void a(byte resourceType, short errorCode) { lines.add("resource " + resourceType + " " + errorCode); }
		public void a(byte eventType, byte[] eventData) { lines.add("event " + eventType + " " + Arrays.toString(eventData)); }
		public void b() { lines.add("chunk"); }
		public void a(byte[] data, int offset, int length, boolean last) { lines.add(last ? "download end" : "download " + Arrays.toString(Arrays.copyOfRange(data, offset, offset + length))); }

		/**
		 * After five seconds poll returns null, so a missing callback fails an assertion instead
		 * of hanging the test.
		 */
		String next() throws InterruptedException { return lines.poll(5, TimeUnit.SECONDS); }
	}

	static ci connect(Recorder recorder, int port, Vector servers)
	{
		ci connection = new ci("127.0.0.1", (short)port, "user", new byte[16], "app", servers, recorder.queue, recorder.session);
		connection.a(recorder);
		return connection;
	}

	static ci open(Recorder recorder, bh reader) throws Exception
	{
		ci connection = connect(recorder, port, new Vector());
		connection.a(bq.a, reader);
		// The two lines thrown away are the session line and then the key line, the order
		// opensASessionAndHandsOutItsKey asserts.
		recorder.next();
		recorder.next();
		return connection;
	}

	static int deadPort() throws Exception
	{
		// Binds port 0 and closes it again, so nothing normally listens on the port that is
		// returned.
		try (ServerSocket socket = new ServerSocket(0)) { return socket.getLocalPort(); }
	}

	// The stand-in takes a request's id from the first four bytes of its data.
	static byte[] request(int id, String text)
	{
		// For example, request(1, "text") gives 8 bytes: 0, 0, 0, 1 and then the four bytes of
		// "text".
		return ByteBuffer.allocate(4 + text.length()).putInt(id).put(text.getBytes()).array();
	}

	static void send(ci connection, Recorder recorder, short command, int id, byte[] binary, boolean isBcpDelete)
	{
		connection.a(command, "TEST", request(id, "text"), binary, (byte)0, id, recorder, isBcpDelete);
	}

	static bn header(int protocol, int command)
	{
		// The command goes high byte first: 2576 is 0x0A10, so bytes 2 and 3 are 10 and 16; the
		// version is 34 and the length is 0.
		return new bn(new byte[] { (byte)protocol, 34, (byte)(command >> 8), (byte)command, 0, 0, 0, 0 });
	}

	@Test
	public void opensASessionAndHandsOutItsKey() throws Exception
	{
		Recorder recorder = new Recorder();
		ci connection = connect(recorder, port, new Vector());
		connection.a(bq.a, bq.a);
		String id = recorder.next().substring("session ".length());
		// The id must be lowercase hex in groups of 8, 4, 4, 4 and 12.
		assertTrue(id.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"));
		assertEquals(id, ci.a(connection.c()));
		assertEquals("key " + id, recorder.next());
	}

	@Test
	public void reportsNoServerAndFallsBackToTheServerList() throws Exception
	{
		Recorder recorder = new Recorder();
		// A dead port with an empty server list yields state 4 and then the no-session callback.
		connect(recorder, deadPort(), new Vector()).a(bq.a, bq.a);
		assertEquals("state 4", recorder.next());
		assertEquals("no session", recorder.next());

		Vector servers = new Vector();
		servers.addElement("127.0.0.1:" + port);
		// The host still fails, but the single list entry points at the stub, so a session opens.
		connect(recorder, deadPort(), servers).a(bq.a, bq.a);
		assertTrue(recorder.next().startsWith("session "));
	}

	@Test
	public void holdsOperationsUntilTheKeyArrivesAndReplaysThemInOrder() throws Exception
	{
		Recorder recorder = new Recorder();
		ci connection = connect(recorder, port, new Vector());
		send(connection, recorder, (short)2560, 1, null, false);
		send(connection, recorder, (short)2560, 2, null, false);
		connection.a(bq.a, bq.a);
		// Both sends are held until the session key arrives; after the session and key lines,
		// request 1's replies come before request 2's.
		recorder.next();
		recorder.next();
		assertEquals("reply 1 200", recorder.next());
		assertEquals("data 1 200 " + Arrays.toString(request(1, "text")), recorder.next());
		assertEquals("reply 2 200", recorder.next());
	}

	@Test
	public void routesEachReplyToItsCallback() throws Exception
	{
		Recorder recorder = new Recorder();
		ci connection = open(recorder, bq.a);
		// With non-empty binary the stub answers 2584 and echoes the binary instead of the data.
		send(connection, recorder, (short)2560, 3, new byte[] { 9, 8 }, false);
		assertEquals("reply 3 200", recorder.next());
		assertEquals("binary 3 200 [9, 8]", recorder.next());
		// A request may have no callback; later ones still go out.
		connection.a((short)2560, "TEST", request(6, ""), null, (byte)0, 6, null, false);

		// 2581 is acknowledged before any reply; 2608 takes its callback off the listeners.
		send(connection, recorder, (short)2581, 4, null, true);
		assertEquals("data 4 200 null", recorder.next());
		assertEquals("reply 4 200", recorder.next());
		// Throws away the data reply the stub sends after the acknowledgement for every non-zero
		// id.
		recorder.next();
		send(connection, recorder, (short)2608, 5, null, true);
		assertEquals("reply 5 200", recorder.next());
		recorder.next();
		connection.b();
		assertEquals("closed", recorder.next());
	}

	@Test
	public void deliversEventsToTheCallbackUnderIdZero() throws Exception
	{
		Recorder recorder = new Recorder();
		ci connection = open(recorder, bq.a);
		// For id 0 the stub sends only the acknowledgement and no data reply, so a single line is
		// expected.
		connection.a((short)2585, "EVENTS", new byte[0], null, (byte)0, 0, recorder, false);
		assertEquals("reply 0 200", recorder.next());
		// The stub answers the end of stream 6 with an event of type 1 whose data is the byte
		// count, here 5 as [0, 0, 0, 5].
		connection.a(6);
		connection.a(new byte[5], 5);
		connection.b(6);
		assertEquals("chunk", recorder.next());
		assertEquals("event 1 [0, 0, 0, 5]", recorder.next());
	}

	@Test
	public void uploadsAudioAndDownloadsItPastTheSpeexPrefix() throws Exception
	{
		Recorder recorder = new Recorder();
		// The reader codec is Speex, so the stub puts a length prefix in front of each chunk it
		// plays back.
		ci connection = open(recorder, bq.c);
		byte[] longChunk = new byte[200];
		longChunk[0] = 1;
		// Marking both ends of the chunk would show any prefix byte left in the data or any byte
		// lost.
		longChunk[199] = 2;
		connection.a(7, recorder);
		connection.a(7);
		// The stub's prefix for 200 bytes is two bytes: 200 & 0x7F | 0x80 = 0xC8, then 200 >>> 7 =
		// 1.
		connection.a(longChunk, 200);
		// Only the first two bytes go out, so the download expects [3, 4].
		connection.a(new byte[] { 3, 4, 5 }, 2);
		connection.b(7);
		assertEquals("chunk", recorder.next());
		assertEquals("chunk", recorder.next());
		assertEquals("download " + Arrays.toString(longChunk), recorder.next());
		assertEquals("download [3, 4]", recorder.next());
		assertEquals("download end", recorder.next());
	}

	@Test
	public void freesAResourceAndTellsEveryOtherListenerOnce() throws Exception
	{
		Recorder recorder = new Recorder(), owner = new Recorder(), other = new Recorder();
		ci connection = connect(recorder, port, new Vector());
		connection.a(owner);
		connection.a(other);
		// Registered before the session opens; the stub answers every free with status 404 and
		// echoes the resource type, here 6.
		connection.a((byte)6, 42, owner);
		connection.a(bq.a, bq.a);
		recorder.next();
		recorder.next();
		assertEquals("resource 6 404", recorder.next());
		assertEquals(Arrays.asList("key " + ci.a(connection.c()), "resource 6 404"), Arrays.asList(other.next(), other.next()));
		// The listener passed with the free gets no line at all, while other gets the key and the
		// reply once each.
		assertTrue(owner.lines.isEmpty());
		connection.b();
		assertEquals("closed", recorder.next());
	}

	@Test
	public void closesTheSessionAndStopsTheQueue() throws Exception
	{
		Recorder recorder = new Recorder();
		ci connection = open(recorder, bq.a);
		connection.b();
		assertEquals("state 1", recorder.next());
		assertEquals("closed", recorder.next());

		// With the worker stopped, the event stays queued and does not run within 300 ms.
		recorder.queue.a("queued", (event, parameter) -> recorder.lines.add("ran " + event), null);
		assertNull(recorder.lines.poll(300, TimeUnit.MILLISECONDS));
		// Starting a new worker runs the entry still in the queue.
		recorder.queue.a();
		assertEquals("ran queued", recorder.next());
	}

	@Test
	public void idsWrapAsDocumentedAndTheSessionIdIsGroupedHex() throws Exception
	{
		ci connection = connect(new Recorder(), port, new Vector());
		// Ids 1 to 127 come out in turn, and the next one is 1 again.
		for (int id = 1; id <= 127; id++) assertEquals(id, connection.e());
		assertEquals(1, connection.e());

		set(connection, "p", Long.MAX_VALUE);
		assertEquals(Long.MAX_VALUE, connection.d());
		assertEquals(1, connection.d());
		set(null, "n", Integer.MAX_VALUE);
		assertEquals(Integer.MAX_VALUE, connection.a());
		assertEquals(1, connection.a());

		byte[] block = new byte[16];
		// i * 17 gives 0x00, 0x11 and so on up to 0xFF, so the expected string shows the 4-2-2-2-6
		// byte grouping.
		for (int i = 0; i < 16; i++) block[i] = (byte)(i * 17);
		assertEquals("00112233-4455-6677-8899-aabbccddeeff", ci.a(block));
	}

	static void set(ci connection, String field, Object value) throws Exception
	{
		Field counter = ci.class.getDeclaredField(field);
		counter.setAccessible(true);
		counter.set(connection, value);
	}

	@Test
	public void aStatusOtherThan200DropsTheCallback() throws Exception
	{
		Recorder recorder = new Recorder();
		ci connection = open(recorder, bq.a);
		connection.a((short)2585, "EVENTS", new byte[0], null, (byte)0, 0, recorder, false);
		assertEquals("reply 0 200", recorder.next());
		// A hand-built acknowledgement for id 0 with status 500 at offset 21, then an event with a
		// 1-byte body; only the 500 reply may be recorded.
		connection.a(header(2, 2576), ByteBuffer.allocate(27).putInt(17, 0).putShort(21, (short)500).array());
		connection.a(header(2, 2585), ByteBuffer.allocate(26).putInt(21, 1).array());
		assertEquals("reply 0 500", recorder.lines.poll());
		assertNull(recorder.lines.poll());
	}

	@Test
	public void dropsEmptyAndOverlongChunksAndEndsAStreamOnce() throws Exception
	{
		Recorder recorder = new Recorder();
		ci connection = connect(recorder, deadPort(), new Vector());
		// The port is dead, so the two lines thrown away are state 4 and no session, and every
		// later message is injected by hand.
		connection.a(bq.a, bq.a);
		recorder.next();
		recorder.next();
		connection.a(5, recorder);
		// A length of 0 is expected to be dropped.
		connection.a(header(1, 512), ByteBuffer.allocate(10).putInt(5).putInt(0).array());
		// A length of 3 with only two bytes after the 8-byte prefix is expected to be dropped.
		connection.a(header(1, 512), ByteBuffer.allocate(10).putInt(5).putInt(3).array());
		connection.a(header(1, 512), ByteBuffer.allocate(10).putInt(5).putInt(2).put(new byte[] { 1, 2 }).array());
		connection.a(header(1, 1024), ByteBuffer.allocate(4).putInt(5).array());
		// A second end for stream 5 is expected to add no line.
		connection.a(header(1, 1024), ByteBuffer.allocate(4).putInt(5).array());
		assertEquals(Arrays.asList("download [1, 2]", "download end"), Arrays.asList(recorder.lines.toArray()));
	}

	@Test
	public void everyStateChangeDropsListenersAndHeldOperations() throws Exception
	{
		Recorder recorder = new Recorder();
		ci connection = connect(recorder, port, new Vector());
		send(connection, recorder, (short)2560, 11, null, false);
		// With no session open, state 8 gives the no-session callback, and held request 11 is
		// dropped.
		connection.a((short)8);
		assertEquals("state 8", recorder.next());
		assertEquals("no session", recorder.next());

		connection.a(bq.a, bq.a);
		assertTrue(recorder.next().startsWith("session "));
		send(connection, recorder, (short)2560, 12, null, false);
		// Request 12's reply is the first line after the session line, which shows request 11 was
		// not replayed.
		assertEquals("reply 12 200", recorder.next());
		recorder.next();
		// With a session open, the state closes it; the key is cleared only after that check.
		connection.a((short)8);
		assertEquals("closed", recorder.next());
		// The first state 8 closed the session, so this one reports that there is no session.
		connection.a((short)8);
		assertEquals("no session", recorder.next());
	}
}
