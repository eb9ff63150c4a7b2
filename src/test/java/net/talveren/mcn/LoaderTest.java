/*
 * Exercises GameActivity's internal HTTP loaders against a local HttpServer, and StreamedLoader
 * against a raw ServerSocket, reading results back from engine messages. The server records each
 * request as method, X-Game header and body, and answers "hello loader". It gzips that reply on
 * /gzip and answers 404 with "not here" on /missing. Internal loaders report
 * singletons.didComplete or didReceiveError with their id. Streamed loaders report
 * singletons.slEvent messages tagged with the loader id, so each test waits on its own id.
 */
package net.talveren.mcn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;
	private String base;
	private final List<String> requests = new ArrayList<String>();
	private GameActivity activity;

	@Before
	public void start() throws IOException {
		// Port 0 picks a free port; base is then built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = exchange.getRequestBody().readAllBytes();
				// Records "method header body"; a request without an X-Game header shows "null"
				// there.
				requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game") + " " + new String(body));
				String path = exchange.getRequestURI().getPath();
				byte[] reply = "hello loader".getBytes();
				if (path.equals("/gzip")) {
					ByteArrayOutputStream zipped = new ByteArrayOutputStream();
					GZIPOutputStream gzip = new GZIPOutputStream(zipped);
					gzip.write(reply);
					gzip.close();
					reply = zipped.toByteArray();
					// The header tells the loader to unzip; the length sent is the zipped size.
					exchange.getResponseHeaders().add("Content-Encoding", "gzip");
				}
				if (path.equals("/missing")) reply = "not here".getBytes();
				// The body length is given up front, so the reply is not chunked.
				exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, reply.length);
				exchange.getResponseBody().write(reply);
				exchange.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		activity = Hosts.launch(GameActivity_Google.class).get();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * Each call sends the header X-Game: mcn, so recorded requests show "mcn"; the final argument
	 * stays false here.
	 */
	private int load(String path, byte[] data, String method, String saveDir, boolean serializeOnly) {
		return activity.createInternalLoader(base + path, data, new String[] { "X-Game" }, new String[] { "mcn" }, 5f, method, saveDir, serializeOnly, false);
	}

	/**
	 * Waits for this loader's message; matching on "{\"id\":" + id + "," keeps id 1 from matching
	 * id 12.
	 */
	private static JSONObject result(String kind, int id) throws Exception {
		String message = Hosts.await("singletons." + kind + ": {\"id\":" + id + ",");
		return new JSONObject(message.substring(message.indexOf(": ") + 2));
	}

	@Test
	public void getKeepsBodyUntilDestroyedAndPostSendsData() throws Exception {
		int id = load("/data", null, "GET", null, false);
		// size is the body length: "hello loader" is 12 bytes.
		assertEquals(12, result("didComplete", id).getInt("size"));
		assertArrayEquals("hello loader".getBytes(), activity.getInternalLoaderBytes(id));
		// A GET sends no body, so the record ends with the header and a space.
		assertEquals("GET mcn ", requests.get(0));

		int post = load("/data", "score=10".getBytes(), "POST", null, false);
		// Ids go up by one for each loader created.
		assertEquals(id + 1, post);
		result("didComplete", post);
		assertEquals("POST mcn score=10", requests.get(1));

		// Destroy drops the body and returns true once; destroying the same id again returns
		// false.
		assertTrue(activity.destroyInternalLoader(id));
		assertNull(activity.getInternalLoaderBytes(id));
		assertFalse(activity.destroyInternalLoader(id));
	}

	@Test
	public void gzipBodiesAreUnzippedAndSavedToFiles() throws Exception {
		int id = load("/gzip", null, "GET", null, false);
		result("didComplete", id);
		// The gzip reply is unzipped before it is kept.
		assertArrayEquals("hello loader".getBytes(), activity.getInternalLoaderBytes(id));

		File saved = new File(folder.getRoot(), "saved.bin");
		// With a save path, the body is written to the file and also kept in memory.
		id = load("/data", null, "GET", saved.getPath(), false);
		result("didComplete", id);
		assertArrayEquals("hello loader".getBytes(), Files.readAllBytes(saved.toPath()));
		assertArrayEquals("hello loader".getBytes(), activity.getInternalLoaderBytes(id));

		File only = new File(folder.getRoot(), "only.bin");
		// With serializeOnly set, the unzipped body goes to the file only and nothing is kept.
		id = load("/gzip", null, "GET", only.getPath(), true);
		result("didComplete", id);
		assertArrayEquals("hello loader".getBytes(), Files.readAllBytes(only.toPath()));
		assertNull(activity.getInternalLoaderBytes(id));
	}

	@Test
	public void errorStatusAndRefusedConnectionAreReported() throws Exception {
		int id = load("/missing", null, "GET", null, false);
		// A 404 reports the response body as the error and keeps no bytes.
		assertEquals("not here", result("didReceiveError", id).getString("error"));
		assertNull(activity.getInternalLoaderBytes(id));

		// Binding a socket and closing it gives a local port with nothing listening, so the
		// connection fails; null header arrays are accepted.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		id = activity.createInternalLoader("http://127.0.0.1:" + closed.getLocalPort() + "/", null, null, null, 5f, "GET", null, false, false);
		assertTrue(result("didReceiveError", id).has("error"));
	}

	@Test
	public void backgroundLoaderCompletesAfterThreadCountsChange() throws Exception {
		// Thread counts change first; a loader created afterwards with the last flag true must
		// still complete.
		activity.setLoaderThreadCounts(2, 1);
		int id = activity.createInternalLoader(base + "/data", null, null, null, 5f, "GET", null, false, true);
		result("didComplete", id);
	}

	// Streamed HTTP, as the game calls StreamedLoader

	private static List<JSONObject> events(int loader) throws Exception {
		// Every engine message is parsed as JSON, not only the slEvent ones, so every logged
		// payload must be JSON.
		List<JSONObject> events = new ArrayList<JSONObject>();
		for (String message : Hosts.unity()) {
			JSONObject event = new JSONObject(message.substring(message.indexOf(": ") + 2));
			if (message.startsWith("singletons.slEvent") && event.getInt("loader") == loader) events.add(event);
		}
		return events;
	}

	private static String kinds(int loader) throws Exception {
		StringBuilder kinds = new StringBuilder();
		// Event names joined by spaces in arrival order, for example "sl-connect sl-data".
		for (JSONObject event : events(loader)) kinds.append(event.getString("event")).append(" ");
		return kinds.toString().trim();
	}

	private static void awaitLast(final int loader, final String kind) throws Exception {
		// Waits until this loader's newest event is the given kind.
		Hosts.until(() -> kinds(loader).endsWith(kind));
	}

	/** Accepts one stream and reads its request head. */
	private static BufferedReader accept(ServerSocket streams, List<String> head, List<Socket> sockets) throws IOException {
		// The 5 second read timeout stops a stalled loader from hanging the test.
		Socket socket = streams.accept();
		socket.setSoTimeout(5000);
		sockets.add(socket);
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		// Reads header lines up to the blank line, leaving the reader at the body.
		for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) head.add(line);
		return in;
	}

	@Test
	public void streamSendsChunksAndReportsTheChunkedReply() throws Exception {
		// Backlog of 2, with a 5 second accept timeout.
		ServerSocket streams = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
		streams.setSoTimeout(5000);
		List<String> head = new ArrayList<String>();
		List<Socket> sockets = new ArrayList<Socket>();
		try {
			// The address has no scheme; the request head must be a POST to the given path with a
			// chunked body and the given header.
			int id = StreamedLoader.init("127.0.0.1:" + streams.getLocalPort() + "/stream?room=7", new String[] { "X-Token" }, new String[] { "t-1" }, 0, 5f, 5f, null);
			BufferedReader in = accept(streams, head, sockets);
			assertEquals("POST /stream?room=7 HTTP/1.1", head.get(0));
			assertTrue(head.contains("Transfer-Encoding: chunked") && head.contains("X-Token: t-1"));
			awaitLast(id, "sl-connect");

			// Writing 7 bytes gives a chunk with the size line "7" followed by the data.
			StreamedLoader.writeBytes(id, "move:e4".getBytes(), 7);
			assertEquals("7", in.readLine());
			assertEquals("move:e4", in.readLine());

			OutputStream out = sockets.get(0).getOutputStream();
			// The reply ends with the last chunk but holds back the final "\n", so the data events
			// come before the stream is complete.
			out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nX-Room: 7\r\n\r\n5\r\nhello\r\n6\r\nworld!\r\n0\r\n\r".getBytes());
			// After 200 ms the last byte is sent, letting the loader finish and disconnect.
			Thread.sleep(200);
			out.write('\n');
			awaitLast(id, "sl-disconnect");
			// Headers come before data, and each of the two chunks gives one sl-data event.
			assertEquals("sl-connect sl-reponse-hdrs sl-data sl-data sl-disconnect", kinds(id));
			// The headers event holds its data as a JSON string with lower-cased header names.
			assertEquals("7", new JSONObject(events(id).get(1).getString("data")).getJSONObject("headers").getString("x-room"));
			// Index 3 is the second chunk's event.
			assertEquals("world!", events(id).get(3).getString("data"));
		} finally {
			streams.close();
		}
	}

	@Test
	public void streamErrorStatusAndDestroy() throws Exception {
		ServerSocket streams = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
		streams.setSoTimeout(5000);
		List<String> head = new ArrayList<String>();
		List<Socket> sockets = new ArrayList<Socket>();
		try {
			int failing = StreamedLoader.init("127.0.0.1:" + streams.getLocalPort() + "/a", null, null, 0, 5f, 5f, null);
			accept(streams, head, sockets);
			awaitLast(failing, "sl-connect");
			// A 500 with an empty body gives an error event and then a disconnect, with no header
			// or data events.
			sockets.get(0).getOutputStream().write("HTTP/1.1 500 Server Error\r\nContent-Length: 0\r\n\r\n".getBytes());
			awaitLast(failing, "sl-disconnect");
			assertEquals("sl-connect sl-response-error sl-disconnect", kinds(failing));

			// This loader passes 0 where the others pass 5; closing the server side still ends it
			// with sl-disconnect.
			int ended = StreamedLoader.init("127.0.0.1:" + streams.getLocalPort() + "/c", null, null, 0, 0f, 5f, null);
			accept(streams, head, sockets);
			awaitLast(ended, "sl-connect");
			sockets.get(1).close();
			awaitLast(ended, "sl-disconnect");

			int destroyed = StreamedLoader.init("127.0.0.1:" + streams.getLocalPort() + "/b", null, null, 0, 5f, 5f, null);
			// Streamed loader ids also go up by one.
			assertEquals(ended + 1, destroyed);
			accept(streams, head, sockets);
			awaitLast(destroyed, "sl-connect");
			// After destroy the server reads end of stream, and the reply sent afterwards adds no
			// events past sl-connect.
			StreamedLoader.destroy(destroyed);
			OutputStream out = sockets.get(2).getOutputStream();
			out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n".getBytes());
			out.flush();
			assertEquals(-1, sockets.get(2).getInputStream().read());
			assertEquals("sl-connect", kinds(destroyed));
		} finally {
			streams.close();
		}
	}
}
