package tv.solrora.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import tv.solrora.player.SmartPlayer.PlayerType;

@RunWith(RobolectricTestRunner.class)
public class SmartPlayerTest {
	private Hls hls;
	private final List<String> events = new CopyOnWriteArrayList<String>();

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
		p.setOnErrorListener((mp, what, extra) -> events.add("error " + what + " " + extra));
		p.setOnTsInfoListener((mp, info) -> events.add("ts " + info.get(SmartPlayer.DownLoadTsInfo.TsUrl)));
		p.setOnPreloadCompleteListener(mp -> events.add("preload"));
		return p;
	}

	private boolean has(String event) {
		return events.contains(event);
	}

	private static void play(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static String pushed() {
		StringBuilder text = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HlsProxy")) {
			text.append(item.msg).append('\n');
		}
		return text.toString();
	}

	@Test
	public void mediaTypePlaysThroughTheProxy() {
		String url = hls.vod("a", "4", "4");
		SmartPlayer p = player(null, null, null);
		p.initPlayer(new String[] { url }, PlayerType.PlayerMedia, 0);
		Hls.await(() -> has("init true"));
		p.createPlayer();
		p.setDataSource(new String[] { url });
		p.prepareAsync();
		Hls.await(() -> has("prepared " + url));
		p.start();
		assertTrue(p.isPlaying());
		play(8000);
		assertTrue(events.toString(), has("completion " + url));
		Hls.await(() -> has("preload"));
		assertTrue(has("ts " + hls.url("/a1.ts")));
		assertTrue(pushed(), pushed().contains("media pushMessage type=6 stop_type=0"));
	}
}
