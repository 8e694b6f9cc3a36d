/*
 * Serves in-memory HLS content to tests over a loopback HttpServer on a free port. Tests fill
 * files by path through playlist or vod, and every request is logged with its User-Agent and
 * X-Token headers so tests can check what the player fetched. await pumps the main looper between
 * polls so that callbacks posted there can run while other threads do the work.
 */
package tv.solrora.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Playlists and segments served on a loopback port; the main looper run while waiting. */
public final class Hls {
	/**
	 * Keyed by request path, such as /a0.ts; a concurrent map because the server thread reads it
	 * while the test writes.
	 */
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	private final HttpServer server;

	public Hls() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Absent headers appear as the string null, so a plain request logs as "/a.m3u8 null
			// null".
			requests.add(path + " " + exchange.getRequestHeaders().getFirst("User-Agent") + " "
					+ exchange.getRequestHeaders().getFirst("X-Token"));
			byte[] body = files.get(path);
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** A playlist at /name.m3u8 with one segment of size bytes per #EXTINF value; ended for VOD. */
	public String playlist(String name, boolean ended, int size, String... extinf) {
		StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:10\n");
		for (int i = 0; i < extinf.length; i++) {
			// Segments are named after the playlist plus an index, so playlist("a", true, 1000,
			// "4", "4") lists a0.ts and a1.ts, each a zero-filled 1000-byte file.
			text.append("#EXTINF:").append(extinf[i]).append(",\n").append(name).append(i).append(".ts\n");
			files.put("/" + name + i + ".ts", new byte[size]);
		}
		if (ended) {
			// Without this end tag, HLS treats the playlist as live.
			text.append("#EXT-X-ENDLIST\n");
		}
		files.put("/" + name + ".m3u8", text.toString().getBytes(StandardCharsets.UTF_8));
		return url("/" + name + ".m3u8");
	}

	public String vod(String name, String... extinf) {
		return playlist(name, true, 1000, extinf);
	}

	/** Runs the main looper until the condition holds; fails after about 10 s (Robolectric fakes the clock). */
	public static void await(BooleanSupplier condition) {
		// 2000 passes of a 5 ms sleep each make up the limit; idle runs only tasks already due and
		// does not move the looper clock.
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue("timed out", i < 2000);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
