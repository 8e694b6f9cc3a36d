/*
 * Covers SmartPlayer against the Hls loopback server: the player type chosen by initPlayer,
 * playback through the local proxy with the Media and Codec types and directly with the System
 * type, the control messages logged under the HlsProxy tag, and how proxy and player events reach
 * the listeners. Each listener installed by player() appends a string to events, or a map to
 * tsInfo, and tests wait on these with Hls.await. The usual order is initPlayer, wait for init,
 * createPlayer, setDataSource, then prepareAsync. fromProxy calls the static native callback
 * directly and then runs the looper.
 */
package tv.solrora.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import tv.cysazo.smartplayer.SmartMediaPlayer;
import tv.solrora.player.SmartPlayer.PlayerType;

@RunWith(RobolectricTestRunner.class)
public class SmartPlayerTest {
	private static final PlayerType CODEC = PlayerType.PlayerCodec;
	private static final PlayerType MEDIA = PlayerType.PlayerMedia;
	private static final PlayerType SYSTEM = PlayerType.PlayerSystem;

	private Hls hls;
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private final List<Map<String, String>> tsInfo = new CopyOnWriteArrayList<Map<String, String>>();
	/**
	 * Return value of the error listener; tests set it to choose between the handled and the
	 * unhandled error paths.
	 */
	private boolean handled;

	@Before
	public void serve() throws Exception {
		hls = new Hls();
	}

	@After
	public void stopServing() {
		hls.stop();
	}

	private SmartPlayer player(PlayerType h264, PlayerType h265, PlayerType live) {
		SmartPlayer p = new SmartPlayer(h264, h265, live);
		p.setOnInitCompleteListener((mp, ok) -> events.add("init " + ok));
		p.setOnPreparedListenerUrl((mp, url) -> events.add("prepared " + url));
		p.setOnCompletionListenerUrl((mp, url) -> events.add("completion " + url));
		// add returns true for a list, so the listener returns handled.
		p.setOnErrorListener((mp, what, extra) -> events.add("error " + what + " " + extra) && handled);
		// Info 8192 is recorded without its extra, so tests can count it whatever that value is.
		p.setOnInfoListener((mp, what, extra) -> events.add("info " + what + (what == 8192 ? "" : " " + extra)));
		p.setOnTsInfoListener((mp, info) -> tsInfo.add(info));
		p.setOnPreloadCompleteListener(mp -> events.add("preload"));
		p.setOnM3u8IpListener((mp, ip) -> events.add("ip " + ip));
		p.setOnSeekCompleteListener(mp -> events.add("seek"));
		p.setOnBufferingUpdateListener((mp, percent) -> events.add("buffering " + percent));
		p.setOnVideoSizeChangedListener((mp, w, h) -> events.add("size " + w + "x" + h));
		return p;
	}

	/** initPlayer by flags (VOD or live, H.264) for a player whose defaults are all the given type. */
	private SmartPlayer initialised(PlayerType type, boolean live, String... urls) {
		SmartPlayer p = player(type, type, type);
		p.initPlayer(urls, live, false, 0);
		Hls.await(() -> has("init true"));
		return p;
	}

	/** Then createPlayer, setDataSource, prepareAsync, and wait for the first URL's prepare. */
	private SmartPlayer prepared(PlayerType type, boolean live, String... urls) {
		SmartPlayer p = initialised(type, live, urls);
		p.createPlayer();
		p.setDataSource(urls);
		p.prepareAsync();
		Hls.await(() -> has("prepared " + urls[0]));
		return p;
	}

	private boolean has(String event) {
		return events.contains(event);
	}

	private int count(String event) {
		return Collections.frequency(events, event);
	}

	private static void play(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static String proxyLog() {
		StringBuilder text = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HlsProxy")) {
			text.append(item.msg).append('\n');
		}
		return text.toString();
	}

	private static MediaPlayer media(SmartPlayer p) {
		return ReflectionHelpers.getField(p, "mPlayerMedia");
	}

	/** An event as the native proxy sends it. */
	private static void fromProxy(SmartPlayer p, int what, int arg1, int arg2, String obj) {
		// Calls the private static callback with the player's weak reference first, then idles the
		// looper so the resulting listener calls run before this returns.
		ReflectionHelpers.callStaticMethod(SmartPlayer.class, "postEventFromNative",
				ClassParameter.from(Object.class, new WeakReference<SmartPlayer>(p)), ClassParameter.from(int.class, what),
				ClassParameter.from(int.class, arg1), ClassParameter.from(int.class, arg2), ClassParameter.from(String.class, obj));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void initByProbingReadsTheLastPlaylist() {
		String first = hls.vod("a", "4");
		String last = hls.vod("b", "4", "4", "4");
		// Gives the last playlist's first segment an AVC video track, so the H.264 default, CODEC,
		// is chosen.
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(hls.url("/b0.ts")),
				MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240), new byte[0]);
		SmartPlayer p = player(CODEC, MEDIA, SYSTEM);
		// With a 5000 ms preload, tsInfo later holds a0, b1 and b2: 5000 ms falls in b's second
		// segment (4 to 8 s), so b0 is skipped.
		p.initPlayer(new String[] { first, last }, 5000);
		Hls.await(() -> has("init true"));
		assertEquals(CODEC, p.getPlayerType());

		p.createPlayer();
		p.setDataSource(new String[] { first, last });
		p.prepareAsync();
		Hls.await(() -> has("preload"));
		assertEquals("the last URL is downloaded from the preload segment", 3, tsInfo.size());
		assertEquals(hls.url("/b1.ts"), tsInfo.get(1).get(SmartPlayer.DownLoadTsInfo.TsUrl));
		// 12 s is the end of b2, the last cached segment (3 × 4 s).
		assertEquals(12, p.getCacheTime());
	}

	@Test
	public void initByProbingChoosesTheTypeAndReportsFailures() {
		// The playlist is unended, so these URLs are live and the third default, SYSTEM, applies.
		String live = hls.playlist("live", false, 100, "4", "4");
		SmartPlayer p = player(MEDIA, MEDIA, SYSTEM);
		p.initPlayer(new String[] { live, live }, 0);
		// Counts are used rather than has() because events accumulates across every player made in
		// this test.
		Hls.await(() -> count("init true") == 1);
		assertEquals("System with several live URLs becomes Codec", CODEC, p.getPlayerType());

		String hevc = hls.vod("h", "4");
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(hls.url("/h0.ts")),
				MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 320, 240), new byte[0]);
		p = player(CODEC, SYSTEM, CODEC);
		p.initPlayer(new String[] { hevc, hevc }, 0);
		Hls.await(() -> count("init true") == 2);
		assertEquals("H.265 default System with several VOD URLs becomes Media", MEDIA, p.getPlayerType());

		p = player(CODEC, CODEC, CODEC);
		// The values 4.5 and 3.96 must parse; init succeeds even though f0.ts has no registered
		// track.
		p.initPlayer(new String[] { hls.vod("f", "4.5", "3.96") }, 0);
		Hls.await(() -> count("init true") == 3);
		assertEquals("fractional #EXTINF values are read", CODEC, p.getPlayerType());

		// A missing playlist and an empty URL array both fail init, and each falls back to MEDIA.
		String[][] failing = { { hls.url("/missing.m3u8") }, {} };
		for (int i = 0; i < failing.length; i++) {
			p = player(CODEC, CODEC, CODEC);
			p.initPlayer(failing[i], 0);
			final int failures = i + 1;
			Hls.await(() -> count("init false") == failures);
			assertEquals(MEDIA, p.getPlayerType());
		}
	}

	@Test
	public void initByFlagsReportsSystemAtOnceAndReadsThePlaylistOtherwise() {
		String url = hls.vod("a", "4", "4");
		SmartPlayer p = player(null, null, null);
		// With null defaults these flags select SYSTEM, whose init result arrives before the call
		// returns, so has() needs no await.
		p.initPlayer(new String[] { url }, true, false, 0);
		assertTrue("System reports on the caller's thread", has("init true"));
		assertEquals(SYSTEM, p.getPlayerType());

		// The type is already set when initPlayer returns, while the init event for this call
		// still arrives asynchronously.
		p.initPlayer(new String[] { url, url }, true, false, 0);
		assertEquals("System with several live URLs becomes Codec", CODEC, p.getPlayerType());
		Hls.await(() -> count("init true") == 2);

		SmartPlayer vod = player(SYSTEM, SYSTEM, SYSTEM);
		vod.initPlayer(new String[] { url, url }, false, true, 0);
		assertEquals("System with several VOD URLs becomes Media", MEDIA, vod.getPlayerType());
		Hls.await(() -> count("init true") == 3);
		// The last request the server saw was the VOD playlist, so this init read it.
		assertTrue(hls.requests.toString(), hls.requests.get(hls.requests.size() - 1).startsWith("/a.m3u8"));
	}

	@Test
	public void initWithAGivenTypeKeepsItUnlessThePlaylistFails() {
		String url = hls.vod("a", "4");
		SmartPlayer p = player(null, null, null);
		// A given SYSTEM type reports init at once, with no await needed.
		p.initPlayer(new String[] { url, url }, SYSTEM, 0);
		assertTrue(has("init true"));
		assertEquals(SYSTEM, p.getPlayerType());

		p.initPlayer(new String[] { url }, CODEC, 0);
		Hls.await(() -> count("init true") == 2);
		assertEquals(CODEC, p.getPlayerType());

		p.initPlayer(new String[] { hls.vod("f", "4.5") }, CODEC, 0);
		Hls.await(() -> count("init true") == 3);
		assertEquals("fractional #EXTINF values are read", CODEC, p.getPlayerType());

		// Only a failing playlist overrides the given type, which then falls back to MEDIA.
		p.initPlayer(new String[] { hls.url("/missing.m3u8") }, CODEC, 0);
		Hls.await(() -> has("init false"));
		assertEquals(MEDIA, p.getPlayerType());
	}

	@Test
	public void mediaTypePlaysThroughTheProxy() {
		String url = hls.vod("a", "4", "4");
		SmartPlayer p = prepared(MEDIA, false, url);
		p.start();
		assertTrue(p.isPlaying());
		// Two 4 s segments, so 8000 ms reaches the end; the proxy then logs type 6 with stop_type
		// 0 at position 8000, after type 1 at start.
		play(8000);
		assertTrue(events.toString(), has("completion " + url));
		assertTrue(proxyLog(), proxyLog().contains("media pushMessage type=1\n"));
		assertTrue(proxyLog(), proxyLog().contains("media pushMessage type=6 stop_type=0 position=8000"));
	}

	@Test
	public void codecTypePlaysThroughTheProxy() {
		String url = hls.vod("a", "4", "4");
		SmartPlayer p = prepared(CODEC, false, url);
		p.start();
		play(4000);
		// The codec player's position follows the looper clock exactly: 4000 ms played, 4000
		// reported.
		assertEquals(4000, p.getCurrentPosition());
		play(4000);
		assertTrue(events.toString(), has("completion " + url));
		assertTrue(proxyLog(), proxyLog().contains("codec pushMessage type=6 stop_type=0 position=8000"));
	}

	@Test
	public void proxyPreparedBeforeCreatePlayerIsActedOnByReprepareAsync() {
		String url = hls.vod("a", "4");
		// Without createPlayer the proxy still preloads but no player exists to report prepared;
		// reprepareAsync after createPlayer acts on the proxy's earlier result.
		SmartPlayer p = initialised(MEDIA, false, url);
		p.setDataSource(url);
		p.prepareAsync();
		Hls.await(() -> has("preload"));
		assertFalse(has("prepared " + url));
		p.createPlayer();
		p.reprepareAsync();
		Hls.await(() -> has("prepared " + url));
	}

	@Test
	public void prepareSynchronouslyNeedsTheProxyAndALocalUrl() throws Exception {
		String url = hls.vod("a", "4", "4");
		SmartPlayer p = initialised(MEDIA, false, url);
		p.createPlayer();
		p.setDataSource(url);
		// prepare returns with the duration already known; for an unknown playlist the proxy has
		// no local URL and prepare throws IllegalStateException.
		p.prepare();
		assertEquals(8000, p.getDuration());
		assertTrue(proxyLog(), proxyLog().contains("media pushMessage type=1\n"));

		p.setDataSource(hls.url("/missing.m3u8"));
		assertThrows(IllegalStateException.class, p::prepare);
	}

	@Test
	public void systemTypePlaysTheUrlWithoutTheProxy() {
		String url = hls.vod("a", "4");
		SmartPlayer p = player(null, null, null);
		p.initPlayer(new String[] { url }, true, false, 0);
		p.createPlayer();
		p.setDataSource(url);
		p.prepareAsync();
		Hls.await(() -> has("prepared " + url));
		p.start();
		play(4000);
		assertTrue(has("completion " + url));
		// The System type leaves the proxy log empty, and the server sees no segment request.
		assertEquals("", proxyLog());
		assertFalse(hls.requests.toString().contains(".ts"));
	}

	@Test
	public void controlsPushTheirMessagesToTheProxy() {
		String url = hls.vod("a", "4", "4");
		SmartPlayer p = prepared(MEDIA, false, url);
		assertEquals(8000, p.getDuration());
		assertEquals(0, p.getVideoWidth());
		assertEquals(0, p.getVideoHeight());
		p.start();
		play(1000);
		p.pause();
		assertFalse(p.isPlaying());
		p.start();
		p.pause();
		p.seekTo(3000);
		play(0);
		p.start();
		assertEquals(3000, p.getCurrentPosition());
		p.stop();
		// Start sends type 1; pause after 1000 ms sends 2; start sends 3 with resume_type 1; the
		// second pause sends 2; the seek sends 4 at the old position 1000; the next start sends 3
		// with resume_type 2 at 3000; stop sends 6 with stop_type 1.
		assertEquals("media pushMessage type=1\n" + "media pushMessage type=2 position=1000\n"
				+ "media pushMessage type=3 resume_type=1 position=1000\n" + "media pushMessage type=2 position=1000\n"
				+ "media pushMessage type=4 position=1000\n" + "media pushMessage type=3 resume_type=2 position=3000\n"
				+ "media pushMessage type=6 stop_type=1 position=3000\n", proxyLog());
		assertTrue(has("seek"));
	}

	@Test
	public void controlsDropLiveSeeksPauseTheCodecForASeekAndWaitForCreatePlayer() {
		// With no initPlayer or createPlayer, controls do nothing and the getters return -1.
		SmartPlayer idle = player(null, null, null);
		idle.start();
		idle.seekTo(100);
		assertFalse(idle.isPlaying());
		assertEquals(-1, idle.getDuration());
		assertEquals(-1, idle.getVideoWidth());

		String live = hls.playlist("live", false, 100, "4", "4");
		SmartPlayer p = prepared(MEDIA, true, live);
		p.start();
		p.seekTo(1000);
		assertFalse("live streams drop seeks", proxyLog().contains("type=4"));

		String url = hls.vod("a", "4", "4");
		SmartPlayer codec = prepared(CODEC, false, url);
		codec.start();
		play(1000);
		// A codec seek logs type 4 at the pre-seek position 1000 and pauses; once the seek
		// completes it restarts and logs type 3 with resume_type 2 at 5000.
		codec.seekTo(5000);
		assertTrue(proxyLog().contains("codec pushMessage type=4 position=1000"));
		play(0);
		assertTrue("onSeekComplete restarts", codec.isPlaying());
		assertTrue(proxyLog(), proxyLog().contains("codec pushMessage type=3 resume_type=2 position=5000"));
		assertEquals(5000, codec.getCurrentPosition());

		// Seeking while paused defers the resume message to the next start, which then carries the
		// new position 2000.
		codec.pause();
		codec.seekTo(2000);
		play(0);
		assertFalse("a seek made while paused stays paused", codec.isPlaying());
		codec.start();
		assertTrue(proxyLog(), proxyLog().contains("codec pushMessage type=3 resume_type=2 position=2000"));
	}

	@Test
	public void vodPreloadSeeksBeforeReportingPrepared() {
		String url = hls.vod("a", "4", "4", "4");
		SmartPlayer p = player(MEDIA, MEDIA, MEDIA);
		// A 5000 ms preload lands in the second VOD segment; the player seeks there before
		// reporting prepared and sends no seek event.
		p.initPlayer(new String[] { url }, 5000);
		Hls.await(() -> has("init true"));
		p.createPlayer();
		p.setDataSource(url);
		p.prepareAsync();
		Hls.await(() -> has("prepared " + url));
		assertEquals(5000, p.getCurrentPosition());
		assertFalse("prepared is reported once, after the seek", has("seek"));

		String live = hls.playlist("live", false, 100, "4", "4", "4");
		SmartPlayer l = player(MEDIA, MEDIA, MEDIA);
		l.initPlayer(new String[] { live }, 5000);
		Hls.await(() -> count("init true") == 2);
		l.createPlayer();
		l.setDataSource(live);
		l.prepareAsync();
		Hls.await(() -> has("prepared " + live));
		assertEquals("live clears the preload", 0, l.getCurrentPosition());
	}

	@Test
	public void playUrlRebuildsThePlayerForThatUrl() throws Exception {
		String a = hls.vod("a", "4");
		String b = hls.vod("b", "4");
		SmartPlayer p = prepared(MEDIA, false, a, b);
		SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder();
		// Settings made on the old player must survive playUrl's rebuild: stream type, a volume
		// pair with one side muted and the display holder are all checked on the new MediaPlayer.
		p.setAudioStreamType(AudioManager.STREAM_ALARM);
		p.setVolume(0.5f, 0.0f);
		p.setDisplay(holder);
		MediaPlayer old = media(p);
		p.playUrl(1);
		Hls.await(() -> has("prepared " + b));
		assertEquals(1, p.getCurrentPlayUrl());
		ShadowMediaPlayer rebuilt = shadowOf(media(p));
		assertFalse(old == media(p));
		assertEquals(AudioManager.STREAM_ALARM, rebuilt.getTheAudioStreamType());
		assertEquals("a one-sided mute is re-applied", 0.5f, rebuilt.getLeftVolume(), 0);
		assertEquals(0.0f, rebuilt.getRightVolume(), 0);
		assertSame(holder, ReflectionHelpers.getField(media(p), "mSurfaceHolder"));
	}

	@Test
	public void playUrlRejectsAnIndexOutsideTheUrlsAndAnErrorLocalUrl() {
		String a = hls.vod("a", "4");
		SmartPlayer p = prepared(MEDIA, false, a);
		// Valid indices run from 0 to urls.length - 1, so only 0 here.
		assertThrows(IllegalArgumentException.class, () -> p.playUrl(1));
		assertThrows(IllegalArgumentException.class, () -> p.playUrl(-1));
		p.release();
		p.createPlayer();
		assertThrows("the released proxy has no local URL", IllegalArgumentException.class, () -> p.playUrl(0));
	}

	@Test
	public void proxyEventsReachTheListeners() {
		String url = hls.vod("a", "4", "4");
		SmartPlayer p = prepared(MEDIA, false, url);
		Hls.await(() -> has("preload"));
		// The proxy reports the playlist host, two 8192 infos for the two segments, and one tsInfo
		// map per segment.
		assertTrue(events.toString(), has("ip 127.0.0.1"));
		assertEquals(2, count("info 8192"));
		Map<String, String> first = tsInfo.get(0);
		assertEquals("127.0.0.1", first.get(SmartPlayer.DownLoadTsInfo.TsIpAddr));
		// 2000 is consistent with 1000-byte segments of 4 s: 1000 × 8 / 4 = 2000.
		assertEquals("2000", first.get(SmartPlayer.DownLoadTsInfo.TsBitRate));
		assertEquals(hls.url("/a0.ts"), first.get(SmartPlayer.DownLoadTsInfo.TsUrl));
		// Each entry's cache time is the end of its segment: 4 for a0, 8 for a1.
		assertEquals("4", first.get(SmartPlayer.DownLoadTsInfo.TsCacheTime));
		assertTrue(Integer.parseInt(first.get(SmartPlayer.DownLoadTsInfo.TsDownLoadSpeed)) > 0);
		assertEquals("8", tsInfo.get(1).get(SmartPlayer.DownLoadTsInfo.TsCacheTime));

		// From the proxy, 532 with arg2 5 reaches the listener as error 1010 0, and 550 with (1,
		// 404) as error 1 404.
		fromProxy(p, 532, 0, 5, null);
		assertTrue(has("error 1010 0"));
		fromProxy(p, 550, 1, 404, null);
		assertTrue(has("error 1 404"));
	}

	@Test
	public void proxyPlaylistErrorsAreReportedWithTheirIndex() {
		String good = hls.vod("a", "4");
		String missing = hls.url("/missing.m3u8");
		SmartPlayer p = initialised(MEDIA, false, good);
		p.createPlayer();
		p.setDataSource(new String[] { good, missing });
		p.prepareAsync();
		// The missing second playlist makes the proxy post 530 itself; the extra is that URL's
		// index in the data source, 1.
		Hls.await(() -> has("error 530 1"));
		fromProxy(p, 531, 0, 0, missing);
		fromProxy(p, 531, 0, 0, missing);
		assertEquals("VOD reports every playlist error", 2, count("error 531 1"));
		fromProxy(p, 530, 0, 0, hls.url("/other.m3u8"));
		assertEquals("a URL not in mPath is not reported", 1, count("error 530 1"));

		SmartPlayer live = initialised(MEDIA, true, good);
		live.setDataSource(good);
		for (int i = 0; i < 3; i++) {
			fromProxy(live, 530, 0, 0, good);
		}
		assertEquals("live reports from the third error on", 1, count("error 530 0"));
		// Each error after the third is reported as well.
		fromProxy(live, 530, 0, 0, good);
		assertEquals(2, count("error 530 0"));
	}

	@Test
	public void proxyTsFieldsOutsideAStartEndPairAreDropped() {
		SmartPlayer p = initialised(MEDIA, false, hls.vod("a", "4"));
		// Judging by the result, arg1 1 opens an entry, 6 closes it and 5 sets TsUrl from obj;
		// fields sent before an open or after a close are dropped, so only "inside" is kept.
		fromProxy(p, 520, 2, 0, "outside");
		fromProxy(p, 520, 1, 0, null);
		fromProxy(p, 520, 5, 0, "inside");
		fromProxy(p, 520, 6, 0, null);
		fromProxy(p, 520, 5, 0, "after");
		fromProxy(p, 520, 6, 0, null);
		assertEquals(1, tsInfo.size());
		assertEquals(Collections.singletonMap(SmartPlayer.DownLoadTsInfo.TsUrl, "inside"), tsInfo.get(0));
	}

	@Test
	public void anUnhandledProxyErrorStopsAndResetsThePlayer() {
		String url = hls.vod("a", "4", "4");
		SmartPlayer p = prepared(MEDIA, false, url);
		p.start();
		// An unhandled 550 with extra -1 makes the media type stop with stop_type 2 and reset to
		// IDLE without completion, whereas the codec type stops and does report completion.
		fromProxy(p, 550, 1, -1, null);
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(media(p)).getState());
		assertTrue(proxyLog().contains("media pushMessage type=6 stop_type=2"));
		assertFalse(has("completion " + url));

		SmartPlayer codec = prepared(CODEC, false, url);
		codec.start();
		fromProxy(codec, 550, 1, -1, null);
		assertFalse(codec.isPlaying());
		assertTrue(proxyLog().contains("codec pushMessage type=6 stop_type=2"));
		assertTrue("the codec type also reports completion", has("completion " + url));
	}

	@Test
	public void playerEventsAreForwarded() {
		SmartPlayer p = prepared(MEDIA, false, hls.vod("a", "4", "4"));
		ShadowMediaPlayer shadow = shadowOf(media(p));
		shadow.invokeInfoListener(701, 0);
		shadow.invokeInfoListener(702, 0);
		// Each 701 and 702 info is forwarded as-is and also as 2017 and 2018 respectively.
		assertTrue(events.toString(), events.containsAll(List.of("info 701 0", "info 2017 0", "info 702 0", "info 2018 0")));
		// mSmartTVType is static, so finally restores it and other tests keep SmartTV_None.
		SmartPlayer.mSmartTVType = SmartPlayer.SmartTVType.SmartTV_XPS3A;
		try {
			shadow.invokeInfoListener(1002, 0);
		} finally {
			SmartPlayer.mSmartTVType = SmartPlayer.SmartTVType.SmartTV_None;
		}
		assertEquals("1002 is buffering end on the XPS3A", 2, count("info 702 0"));
		((MediaPlayer.OnBufferingUpdateListener) ReflectionHelpers.getField(media(p), "mOnBufferingUpdateListener"))
				.onBufferingUpdate(media(p), 40);
		((MediaPlayer.OnVideoSizeChangedListener) ReflectionHelpers.getField(media(p), "mOnVideoSizeChangedListener"))
				.onVideoSizeChanged(media(p), 640, 360);
		assertTrue(has("buffering 40") && has("size 640x360"));

		p.start();
		p.pause();
		// With handled true, the error leaves the paused state intact, so the next start resumes
		// with resume_type 1.
		handled = true;
		shadow.invokeErrorListener(100, 7);
		assertTrue(has("error 100 7"));
		p.start();
		assertTrue("the handled error restored the paused status",
				proxyLog().contains("media pushMessage type=3 resume_type=1"));
	}

	@Test
	public void codecPlayerEventsAreForwarded() {
		SmartPlayer p = prepared(CODEC, false, hls.vod("a", "4"));
		SmartMediaPlayer codec = ReflectionHelpers.getField(p, "mPlayerCodec");
		// Rows are (what, arg1, arg2) as the codec engine posts them; the checks show 5 mapping to
		// size, 3 to buffering, and 200 with 701 to info 701 plus info 2017.
		int[][] fromEngine = { { 5, 640, 360 }, { 3, 30, 0 }, { 200, 701, 0 } };
		for (int[] event : fromEngine) {
			ReflectionHelpers.callStaticMethod(SmartMediaPlayer.class, "postEventFromNative",
					ClassParameter.from(Object.class, new WeakReference<SmartMediaPlayer>(codec)),
					ClassParameter.from(int.class, event[0]), ClassParameter.from(int.class, event[1]),
					ClassParameter.from(int.class, event[2]), ClassParameter.from(String.class, null));
		}
		play(0);
		assertTrue(events.toString(), has("size 640x360") && has("buffering 30"));
		assertTrue(events.toString(), has("info 701 0") && has("info 2017 0"));
	}

	@Test
	public void cacheTimeIsTheEndOfTheCachedSegment() {
		String url = hls.vod("a", "4", "4", "4");
		SmartPlayer p = initialised(MEDIA, false, url);
		assertEquals("no segment cached yet", 0, p.getCacheTime());
		p.createPlayer();
		p.setDataSource(url);
		p.prepareAsync();
		Hls.await(() -> has("preload"));
		assertEquals(12, p.getCacheTime());

		SmartPlayer system = player(null, null, null);
		system.initPlayer(new String[] { url }, true, false, 0);
		// The System type uses no proxy, so the cache time is -1.
		assertEquals(-1, system.getCacheTime());
	}

	@Test
	public void settingsReachTheCurrentPlayer() {
		SmartPlayer p = prepared(MEDIA, false, hls.vod("a", "4"));
		MediaPlayer mp = media(p);
		p.setLooping(true);
		assertTrue(p.isLooping());
		p.setVolume(0.3f, 0.6f);
		// A right volume of 0.6 shows the pair is passed on in left, right order.
		assertEquals(0.6f, shadowOf(mp).getRightVolume(), 0);
		p.setAudioStreamType(AudioManager.STREAM_RING);
		assertEquals(AudioManager.STREAM_RING, shadowOf(mp).getTheAudioStreamType());
		SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder();
		p.setDisplay(holder);
		assertSame(holder, ReflectionHelpers.getField(mp, "mSurfaceHolder"));
		// setSurface(null) also clears the holder set just before.
		p.setSurface(null);
		assertNull(ReflectionHelpers.getField(mp, "mSurfaceHolder"));
		p.setScreenOnWhilePlaying(true);
		assertTrue((Boolean) ReflectionHelpers.getField(mp, "mScreenOnWhilePlaying"));
		p.setWakeMode(RuntimeEnvironment.getApplication(), android.os.PowerManager.PARTIAL_WAKE_LOCK);
		assertTrue(ReflectionHelpers.getField(mp, "mWakeLock") != null);
		p.setAudioSessionId(9);
		p.setAuxEffectSendLevel(0.5f);
		assertEquals(9, p.getAudioSessionId());

		SmartPlayer codec = prepared(CODEC, false, hls.vod("c", "4"));
		codec.setVideoScalingMode(SmartPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
		// The codec type rejects mode 3.
		assertThrows(IllegalArgumentException.class, () -> codec.setVideoScalingMode(3));
		assertEquals("the codec player has no audio session", -1, codec.getAudioSessionId());
	}

	@Test
	public void snUserAgentAndSdCardReachTheProxyOfTheCurrentType() {
		String url = hls.vod("a", "4");
		SmartPlayer p = initialised(MEDIA, false, url);
		p.setSn("sn-1");
		p.setUserAgent("agent-1");
		p.setSDCardisAvailable(true);
		// Headers given with the data source go out on both the playlist and the segment requests,
		// together with the user agent set above.
		p.setDataSource(new String[] { url }, Collections.singletonMap("X-Token", "t1"));
		p.prepareAsync();
		Hls.await(() -> has("preload"));
		assertTrue(hls.requests.toString(), hls.requests.contains("/a.m3u8 agent-1 t1"));
		assertTrue(hls.requests.toString(), hls.requests.contains("/a0.ts agent-1 t1"));
		assertTrue(proxyLog(), proxyLog().contains("media setSn sn-1"));
		// The logged storage values do not echo the true passed in; here the proxy gets flag=false
		// path=null.
		assertTrue(proxyLog(), proxyLog().contains("media setNativeSDCardAvailable flag=false path=null"));

		SmartPlayer codec = initialised(CODEC, false, url);
		codec.setSn("sn-2");
		codec.setSDCardisAvailable(true);
		assertTrue(proxyLog(), proxyLog().contains("codec setSn sn-2"));
		assertTrue(proxyLog(), proxyLog().contains("codec setNativeSDCardAvailable"));
	}

	@Test
	public void releaseAndFinalizeFreeThePlayerAndBothNativeSides() {
		String url = hls.vod("a", "4", "4");
		SmartPlayer p = prepared(MEDIA, false, url);
		Hls.await(() -> has("preload"));
		// Two 4 s segments are cached, so the cache time is 8.
		assertEquals(8, p.getCacheTime());
		p.release();
		assertNull(media(p));
		p.start();
		assertFalse(p.isPlaying());
		assertEquals(-1, p.getDuration());
		assertEquals("the proxy forgot its segments", 0, p.getCacheTime());

		SmartPlayer f = prepared(CODEC, false, url);
		// Calling finalize directly frees the codec player as release does.
		f.finalize();
		assertNull(ReflectionHelpers.getField(f, "mPlayerCodec"));
		assertEquals(-1, f.getDuration());
	}
}
