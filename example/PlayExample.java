/*
 * Drives SmartPlayer end to end from a JUnit test. It takes a comma-separated URL list from the
 * urls system property, or serves example/hls over loopback when none is given, then calls
 * initPlayer, createPlayer, setDataSource and prepareAsync in that order. The listeners chain
 * playback: prepared starts the player, and each completion moves to the next index through
 * playUrl until the list runs out. The two volatile fields are the only state shared between the
 * callbacks and the test thread, which polls them through waitFor while pumping the main looper.
 */
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.solrora.player.SmartPlayer;

/**
 * Plays HLS URLs with SmartPlayer as an app does: mvn -q test -Dtest=PlayExample [-Durls=a,b]
 * [-Dpreload=ms]. With no URLs it serves example/hls/ on a free loopback port and plays that.
 * Robolectric is the host: this class runs the main looper while it waits.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayExample {
	/**
	 * Boxed so that null means no init result yet; the init listener stores the reported flag, and
	 * the test waits until it is non-null.
	 */
	private volatile Boolean mInit;
	/**
	 * Set by the last completion, by a failed playUrl or by an error to end the wait; nothing
	 * resets it, so one run plays the list once.
	 */
	private volatile boolean mDone;

	private static HttpServer serve(final File dir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The request path is resolved under dir, so /index.m3u8 maps to dir/index.m3u8;
			// anything that is not a regular file gets a 404 with no body (length -1).
			File file = new File(dir, exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Runs the main looper until the condition holds, for a minute at most. */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// Wall-clock deadline; each pass idles the looper for 100 ms of looper time and sleeps 5
		// ms so the player's own threads can progress between passes.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(5);
		}
		// Checked once more after the loop, so a condition met on the final pass counts as success
		// rather than as a timeout.
		return condition.getAsBoolean();
	}

	@Test
	public void play() throws Exception {
		HttpServer server = null;
		String list = System.getProperty("urls", "");
		if (list.isEmpty()) {
			server = serve(new File("example/hls"));
			// Port 0 in serve lets the system pick a free port, which is read back here to build
			// the playlist URL.
			list = "http://127.0.0.1:" + server.getAddress().getPort() + "/index.m3u8";
		}
		final String[] urls = list.split(",");
		// Defaults to 0 when -Dpreload is absent; a non-numeric value throws NumberFormatException
		// before any player exists.
		int preload = Integer.parseInt(System.getProperty("preload", "0"));

		// With all three default types null, initPlayer decides the type, which is printed once
		// init completes.
		final SmartPlayer player = new SmartPlayer(null, null, null);
		player.setOnInitCompleteListener((mp, ok) -> {
			System.out.println("init complete: " + ok);
			mInit = ok;
		});
		player.setOnPreparedListenerUrl((mp, url) -> {
			System.out.println("prepared: " + url);
			mp.start();
		});
		player.setOnCompletionListenerUrl((mp, url) -> {
			System.out.println("completion: " + url);
			// getCurrentPlayUrl is the index of the URL that just finished, so with two URLs the
			// end of index 0 plays index 1 and the end of index 1 sets mDone.
			int next = mp.getCurrentPlayUrl() + 1;
			if (next >= urls.length) {
				mDone = true;
				return;
			}
			try {
				mp.playUrl(next);
			} catch (IOException | RuntimeException e) {
				System.out.println("playUrl " + next + " failed: " + e);
				mDone = true;
			}
		});
		player.setOnErrorListener((mp, what, extra) -> {
			System.out.println("error: " + what + " " + extra);
			mDone = true;
			return true;
		});
		player.setOnInfoListener((mp, what, extra) -> {
			System.out.println("info: " + what + " " + extra);
			return true;
		});
		player.setOnTsInfoListener((mp, info) -> System.out.println("ts info: " + info));
		player.setOnPreloadCompleteListener(mp -> System.out.println("preload complete"));

		player.initPlayer(urls, preload);
		assertTrue("no init result", waitFor(() -> mInit != null));
		System.out.println("player type: " + player.getPlayerType());

		player.createPlayer();
		player.setDataSource(urls);
		player.prepareAsync();
		boolean ended = waitFor(() -> mDone);
		// Released and stopped before the final assertion, so a timed-out run still frees the
		// player and the port.
		player.release();
		if (server != null) {
			server.stop(0);
		}
		System.out.println(ended ? "done" : "timed out");
		assertTrue("timed out", ended);
	}
}
