/*
 * Stand-in for the vendor's native HLS caching proxy (the ismartv...proxy 2.0.0 libraries), which
 * can't be had. One instance serves one prefix of SmartPlayer's native methods (native_media_* or
 * native_codec_*). It downloads the playlists and segments over HTTP and reports what it did with
 * the proxy's event codes; it keeps no local copy, so the local URL is the source URL.
 */
package tv.stubs;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public class HlsProxy {
	private static final String TAG = "HlsProxy";

	/** Event codes and TS info subtypes, as SmartPlayer's EventHandler reads them. */
	static final int PROXY_PREPARED = 502;
	static final int PROXY_DOWNLOAD_SPEED = 504;
	static final int PROXY_DOWNLOAD_TS_INFO = 520;
	static final int PROXY_DOWNLOAD_M3U8_IP = 521;
	static final int PROXY_DOWNLOAD_M3U8_ERROR = 530;
	static final int PROXY_PARSER_M3U8_ERROR = 531;
	static final int PROXY_PRE_DOWNLOAD_FINISH = 533;
	static final int PROXY_ERROR = 550;
	static final int MEDIA_ERROR_UNKNOWN = 1;

	/** How the proxy hands an event to the player: postEventFromNative's arguments. */
	public interface Events {
		void post(int what, int arg1, int arg2, String obj);
	}

	/** A read playlist: its segment URLs, resolved, and their #EXTINF durations in seconds. */
	public static class Playlist {
		public final List<String> segments = new ArrayList<String>();
		public final List<Double> durations = new ArrayList<Double>();

		public int durationMs() {
			double sum = 0;
			for (double d : durations) {
				sum += d;
			}
			return (int) Math.round(sum * 1000);
		}
	}

	private final String mName;
	private final Events mEvents;
	private String[] mUrls;
	private String[] mKeys;
	private String[] mValues;
	private String mUserAgent;
	private String mSn;
	private boolean mSDCardAvailable;
	private int mPreloadSegIndex;
	private volatile int mCacheTsIndex = -1;
	private volatile Thread mWorker;

	public HlsProxy(String name, Events events) {
		mName = name;
		mEvents = events;
	}

	/** The host's part: Robolectric's MediaPlayer learns an HLS playlist's length from its text. */
	public static void installMediaInfoProvider() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
			try {
				Playlist playlist = readPlaylist((String) ReflectionHelpers.getField(dataSource, "dataSource"), null, null, null);
				return playlist == null ? null : new ShadowMediaPlayer.MediaInfo(playlist.durationMs(), 0);
			} catch (IOException e) {
				return null;
			}
		});
	}

	private static HttpURLConnection open(String url, String userAgent, String[] keys, String[] values) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		if (userAgent != null) {
			conn.setRequestProperty("User-Agent", userAgent);
		}
		for (int i = 0; keys != null && i < keys.length; i++) {
			conn.setRequestProperty(keys[i], values[i]);
		}
		return conn;
	}

	/** Returns null when the text is not a playlist (no #EXTM3U); IOException when it can't be read. */
	public static Playlist readPlaylist(String url, String userAgent, String[] keys, String[] values) throws IOException {
		HttpURLConnection conn = open(url, userAgent, keys, values);
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
			Playlist playlist = new Playlist();
			boolean started = false;
			double duration = 0;
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (!started) {
					started = line.startsWith("#EXTM3U");
				} else if (line.startsWith("#EXTINF:")) {
					int comma = line.indexOf(',');
					duration = Double.parseDouble(line.substring(8, comma == -1 ? line.length() : comma));
				} else if (!line.isEmpty() && !line.startsWith("#")) {
					playlist.segments.add(new URL(new URL(url), line).toString());
					playlist.durations.add(duration);
				}
			}
			return started ? playlist : null;
		} catch (NumberFormatException e) {
			return null;
		} finally {
			conn.disconnect();
		}
	}

	private static String hostAddress(String url) {
		try {
			return InetAddress.getByName(new URL(url).getHost()).getHostAddress();
		} catch (IOException e) {
			return "";
		}
	}

	public void setDataSource(String[] urls, String[] keys, String[] values) {
		mUrls = urls;
		mKeys = keys;
		mValues = values;
	}

	public void setUserAgent(String userAgent) {
		mUserAgent = userAgent;
	}

	public void setSn(String sn) {
		mSn = sn;
		Log.i(TAG, mName + " setSn " + sn);
	}

	public void setPreloadSegIndex(int index) {
		mPreloadSegIndex = index;
	}

	public String getLocalUrl(int index) {
		return (mUrls != null && index >= 0 && index < mUrls.length) ? mUrls[index] : "error";
	}

	public int getCacheTsIndex() {
		return mCacheTsIndex;
	}

	public int prepare() {
		try {
			return mUrls != null && mUrls.length > 0 && readPlaylist(mUrls[0], mUserAgent, mKeys, mValues) != null ? 0 : -1;
		} catch (IOException e) {
			return -1;
		}
	}

	public int prepareAsync() {
		stop();
		final String[] urls = mUrls;
		Thread worker = new Thread(() -> download(urls), "HlsProxy");
		mWorker = worker;
		worker.start();
		return 0;
	}

	private void download(String[] urls) {
		boolean prepared = false;
		for (int u = 0; urls != null && u < urls.length && mWorker == Thread.currentThread(); u++) {
			Playlist playlist;
			try {
				playlist = readPlaylist(urls[u], mUserAgent, mKeys, mValues);
			} catch (IOException e) {
				mEvents.post(PROXY_DOWNLOAD_M3U8_ERROR, 0, 0, urls[u]);
				continue;
			}
			if (playlist == null) {
				mEvents.post(PROXY_PARSER_M3U8_ERROR, 0, 0, urls[u]);
				continue;
			}
			mEvents.post(PROXY_DOWNLOAD_M3U8_IP, 0, 0, hostAddress(urls[u]));
			int first = (u == urls.length - 1) ? Math.max(mPreloadSegIndex, 0) : 0;
			for (int s = first; s < playlist.segments.size() && mWorker == Thread.currentThread(); s++) {
				if (!downloadSegment(playlist, s)) {
					break;
				}
				if (!prepared) {
					prepared = true;
					mEvents.post(PROXY_PREPARED, 0, 0, null);
				}
			}
		}
		if (mWorker == Thread.currentThread()) {
			mEvents.post(PROXY_PRE_DOWNLOAD_FINISH, 0, 0, null);
		}
	}

	private boolean downloadSegment(Playlist playlist, int index) {
		String url = playlist.segments.get(index);
		long bytes = 0;
		long start = System.nanoTime();
		int status = -1;
		try {
			HttpURLConnection conn = open(url, mUserAgent, mKeys, mValues);
			try {
				status = conn.getResponseCode();
				if (status / 100 != 2) {
					throw new IOException("HTTP " + status);
				}
				byte[] buffer = new byte[8192];
				try (InputStream in = conn.getInputStream()) {
					for (int n; (n = in.read(buffer)) != -1;) {
						bytes += n;
					}
				}
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			mEvents.post(PROXY_ERROR, MEDIA_ERROR_UNKNOWN, status, url);
			return false;
		}
		long nanos = Math.max(System.nanoTime() - start, 1);
		int speed = (int) (bytes * 1000000000L / nanos);
		double seconds = playlist.durations.get(index);
		int bitRate = seconds > 0 ? (int) (bytes * 8 / seconds) : 0;
		mCacheTsIndex = index;
		mEvents.post(PROXY_DOWNLOAD_TS_INFO, 1, 0, null);
		mEvents.post(PROXY_DOWNLOAD_TS_INFO, 2, 0, hostAddress(url));
		mEvents.post(PROXY_DOWNLOAD_TS_INFO, 3, bitRate, null);
		mEvents.post(PROXY_DOWNLOAD_TS_INFO, 4, speed, null);
		mEvents.post(PROXY_DOWNLOAD_TS_INFO, 5, 0, url);
		mEvents.post(PROXY_DOWNLOAD_TS_INFO, 7, index, null);
		mEvents.post(PROXY_DOWNLOAD_TS_INFO, 6, 0, null);
		mEvents.post(PROXY_DOWNLOAD_SPEED, speed, 0, null);
		return true;
	}

	public void pushMessage(int type, String[] keys, String[] values) {
		StringBuilder text = new StringBuilder(mName + " pushMessage type=" + type);
		for (int i = 0; keys != null && i < keys.length; i++) {
			text.append(' ').append(keys[i]).append('=').append(values[i]);
		}
		Log.i(TAG, text.toString());
	}

	public void setSDCardAvailable(boolean flag, String path, long total, long available, long startUse) {
		mSDCardAvailable = flag;
		Log.i(TAG, mName + " setNativeSDCardAvailable flag=" + flag + " path=" + path + " total=" + total + " available=" + available
				+ " startUse=" + startUse);
	}

	/** reset, release and finalize: stop the worker, forget the data source. */
	public void stop() {
		Thread worker = mWorker;
		mWorker = null;
		if (worker != null) {
			worker.interrupt();
		}
	}

	public void reset() {
		stop();
		mUrls = null;
		mKeys = null;
		mValues = null;
		mCacheTsIndex = -1;
	}
}
