/*
 * Exercises SmartMediaPlayer under Robolectric by calling its static engine-facing bridge methods
 * reflectively, as the native engine calls them, and checking the Android objects they drive: an
 * AudioTrack for audio, a MediaCodec for video, plus event delivery, the wake lock and
 * keep-screen-on. Each test gets a fresh player and an event list that listen() fills with one
 * string per callback, in arrival order. Events posted through the bridge reach the list only when
 * the main looper runs, so the tests call play(0) before checking them.
 */
package tv.cysazo.smartplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Surface;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import tv.solrora.player.Hls;

@RunWith(RobolectricTestRunner.class)
public class SmartMediaPlayerTest {
	/**
	 * A copy-on-write list, so the test can compare or iterate it while callbacks append to it.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private final SmartMediaPlayer mp = new SmartMediaPlayer();

	private void listen() {
		mp.setOnPreparedListener(p -> events.add("prepared"));
		mp.setOnCompletionListener(p -> events.add("completion"));
		mp.setOnBufferingUpdateListener((p, percent) -> events.add("buffering " + percent));
		mp.setOnSeekCompleteListener(p -> events.add("seek"));
		mp.setOnVideoSizeChangedListener((p, w, h) -> events.add("size " + w + "x" + h));
		mp.setOnErrorListener((p, what, extra) -> events.add("error " + what + " " + extra));
		mp.setOnInfoListener((p, what, extra) -> events.add("info " + what + " " + extra));
		mp.setOnStartPlayBackMp4Url((p, url) -> events.add("mp4 " + url));
	}

	/** A static bridge method called as the engine calls it, with the player's weak reference first. */
	private Object bridge(String name, Object... args) throws Exception {
		// Every bridge method called here takes the weak reference first, so ("initAudioTrack",
		// 44100, 1, 1) is invoked as (ref, 44100, 1, 1).
		Object[] all = new Object[args.length + 1];
		all[0] = new WeakReference<SmartMediaPlayer>(mp);
		System.arraycopy(args, 0, all, 1, args.length);
		// Matched by name alone, so the first declared method with that name is used; invoking
		// with a null target works only for static methods.
		for (Method m : SmartMediaPlayer.class.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return m.invoke(null, all);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static void play(long ms) {
		// idleFor advances the looper clock by ms and runs whatever falls due, so play(0) runs
		// only messages that are already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void playerApiDeliversTheEngineEventsOnTheLooper() throws Exception {
		Hls hls = new Hls();
		try {
			listen();
			mp.setDataSource(hls.vod("a", "4", "4"));
			mp.prepareAsync();
			// Preparation completes off the test thread, so await pumps the looper until the
			// prepared callback lands.
			Hls.await(() -> events.contains("prepared"));
			// Two 4-second segments give 8000 ms.
			assertEquals(8000, mp.getDuration());
			mp.start();
			play(1000);
			mp.seekTo(5000, false);
			play(0);
			assertTrue(events.contains("seek"));
			assertEquals(5000, mp.getCurrentPosition());
			// From 5000 ms, another 3000 ms reaches the 8000 ms end, so completion must have fired
			// by now.
			play(3000);
			assertTrue(events.contains("completion"));
			assertFalse(mp.isPlaying());

			// Each row is (what, arg1, arg2, obj) as the engine posts it; the expected list below
			// shows 3 going to buffering, 5 to size, 100 to error, 200 to info and 300 to the mp4
			// URL callback.
			Object[][] fromEngine = { { 3, 30, 0, null }, { 5, 640, 360, null }, { 100, 1, 2, null }, { 200, 701, 0, null },
					{ 300, 0, 0, "http://host/a.mp4" } };
			for (Object[] e : fromEngine) {
				bridge("postEventFromNative", e);
			}
			assertEquals("nothing is delivered before the looper runs", 3, events.size());
			play(0);
			// Delivery keeps posting order, after the three events from real playback.
			assertEquals(List.of("prepared", "seek", "completion", "buffering 30", "size 640x360", "error 1 2", "info 701 0",
					"mp4 http://host/a.mp4"), events);
		} finally {
			hls.stop();
		}
	}

	@Test
	public void audioBridgeDrivesAnAudioTrack() throws Exception {
		assertEquals("no track yet", -1, bridge("AudioTrackPlay"));
		mp.setVolume(0.5f, 0.0f);
		// The arguments are sample rate, channel count and a sample-size code: (44100, 1, 1) gives
		// a mono 8-bit track, and (48000, 2, 2) below gives a stereo 16-bit one; the returned size
		// must be positive.
		int size = (Integer) bridge("initAudioTrack", 44100, 1, 1);
		AudioTrack mono = ReflectionHelpers.getField(mp, "mAudioTrack");
		assertTrue(size > 0);
		assertEquals(AudioFormat.ENCODING_PCM_8BIT, mono.getAudioFormat());
		assertEquals(1, mono.getChannelCount());
		assertEquals("the stored volume is replayed, a mute too", 0.0f, (Float) ReflectionHelpers.getField(mono, "mRightVolume"), 0);

		// A second init replaces the track, and the earlier mono track must end uninitialized, so
		// it was released rather than left open.
		bridge("initAudioTrack", 48000, 2, 2);
		AudioTrack track = ReflectionHelpers.getField(mp, "mAudioTrack");
		assertEquals(AudioTrack.STATE_UNINITIALIZED, mono.getState());
		assertEquals(AudioFormat.ENCODING_PCM_16BIT, track.getAudioFormat());
		assertEquals(2, track.getChannelCount());

		assertEquals(0, bridge("AudioTrackPlay"));
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
		// Byte writes return the count written, 64 here; the short write only has to be
		// non-negative.
		assertEquals(64, bridge("AudioTrackWriteByte", new byte[64], 0, 64));
		assertTrue("written to the track", (Integer) bridge("AudioTrackWriteShort", new short[32], 0, 32) >= 0);
		assertTrue((Integer) bridge("AudioTrackGetPlaybackHeadPosition") >= 0);
		assertEquals(0, bridge("AudioTrackPause"));
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
		assertEquals(0, bridge("AudioTrackFlush"));
		assertEquals(0, bridge("AudioTrackStop"));
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
		assertEquals(0, bridge("AudioTrackRelease"));
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
	}

	/** Polls the output until a decoded buffer comes, as the engine's loop does. */
	private long dequeueOutput() throws Exception {
		// Up to 100 polls, because an output may not be ready on the first dequeue; a negative
		// index means none yet.
		for (int i = 0; i < 100; i++) {
			long index = (Long) bridge("VideoCodecDequeueOutputBuffer");
			if (index >= 0) {
				return index;
			}
		}
		throw new AssertionError("no output buffer");
	}

	@Test
	public void videoBridgeDecodesThroughMediaCodec() throws Exception {
		// Registers a fake AVC decoder that copies input to output, so every queued frame comes
		// back as an output buffer.
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
		mp.setSurface(new Surface(new SurfaceTexture(1)));
		// Codec type 1 pairs with the AVC decoder registered above, as type 2 pairs with HEVC in
		// the next test.
		assertEquals(0, bridge("initVideoCodec", 1, 320, 240, new byte[] { 0, 0, 1 }, new byte[] { 0, 0, 1 }));
		assertEquals(0, bridge("VideoCodecStart"));

		int in = (Integer) bridge("VideoCodecDequeueInputBuffer");
		// Queues data, its length, the input index, the long 7 and timestamp 1.0 with a final flag
		// of 0; queuing with a flag of 1, as below, marks end of stream.
		assertEquals(0, bridge("VideoCodecQueueInputBuffer", new byte[] { 1, 2, 3 }, 3, in, 7L, 1.0, 0));
		assertFalse("a queued frame would be lost", (Boolean) bridge("CanResetVideoCodec"));
		assertEquals(1, bridge("VideoCodecGetBufferSize"));
		dequeueOutput();
		assertEquals(1.0, (Double) bridge("VideoCodecGetMinBufferTimestamp"), 0);
		// Release compares the frame's 1.0 timestamp with the given clock: at 0.5 it returns 1 and
		// keeps the frame, at 0.999 it returns 0 and releases it, so a clock just short of the
		// timestamp already counts as due.
		assertEquals("not due yet", 1, bridge("VideoCodecReleaseOutputBuffer", 0.5, true));
		assertEquals(0, bridge("VideoCodecReleaseOutputBuffer", 0.999, true));
		assertFalse((Boolean) bridge("VideoCodecIsEnd"));

		in = (Integer) bridge("VideoCodecDequeueInputBuffer");
		// Null data with flag 1 queues end of stream, and VideoCodecIsEnd then reports true.
		assertEquals(0, bridge("VideoCodecQueueInputBuffer", null, 0, in, 8L, 0.0, 1));
		assertTrue((Boolean) bridge("VideoCodecIsEnd"));
		MediaCodec ended = ReflectionHelpers.getField(mp, "mVideoCodec");
		// After end of stream, the flush swaps in a new MediaCodec instance and clears the end
		// state.
		assertEquals(0, bridge("VideoCodecFlush"));
		assertNotSame("rebuilt after end of stream", ended, ReflectionHelpers.getField(mp, "mVideoCodec"));
		assertFalse((Boolean) bridge("VideoCodecIsEnd"));

		assertEquals(0, bridge("VideoCodecStop"));
		assertEquals(0, bridge("VideoCodecRelease"));
		// Nothing is pending once the codec is released, so a reset is allowed again.
		assertTrue((Boolean) bridge("CanResetVideoCodec"));
	}

	@Test
	public void videoBridgeMatchesOutputBySequenceAndReportsCodecErrors() throws Exception {
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_HEVC, new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
		listen();
		mp.setSurface(new Surface(new SurfaceTexture(1)));
		// Type 2 accepts null for both byte arrays.
		assertEquals(0, bridge("initVideoCodec", 2, 320, 240, null, null));
		bridge("VideoCodecStart");
		int first = (Integer) bridge("VideoCodecDequeueInputBuffer");
		int second = (Integer) bridge("VideoCodecDequeueInputBuffer");
		// The first-queued frame carries timestamp 2.0 and the second 1.0, so queue order and
		// presentation order differ.
		bridge("VideoCodecQueueInputBuffer", new byte[] { 1 }, 1, first, 1L, 2.0, 0);
		bridge("VideoCodecQueueInputBuffer", new byte[] { 2 }, 1, second, 2L, 1.0, 0);
		dequeueOutput();
		// With only the 2.0 frame out, the call returns -1.0 rather than 2.0, so a later frame is
		// not offered while an earlier one is still inside the codec.
		assertEquals("the earliest frame is not decoded yet", -1.0, (Double) bridge("VideoCodecGetMinBufferTimestamp"), 0);
		dequeueOutput();
		assertEquals(1.0, (Double) bridge("VideoCodecGetMinBufferTimestamp"), 0);
		// Releasing at clock 1.0 takes the 1.0 frame and leaves the 2.0 frame as the new minimum.
		assertEquals("the earliest frame goes first", 1, bridge("VideoCodecReleaseOutputBuffer", 1.0, true));
		assertEquals(2.0, (Double) bridge("VideoCodecGetMinBufferTimestamp"), 0);

		int eos = (Integer) bridge("VideoCodecDequeueInputBuffer");
		assertEquals(0, bridge("VideoCodecQueueInputBuffer", null, 0, eos, 99L, 0.0, 1));
		assertEquals("end of stream is queued once", 0, bridge("VideoCodecQueueInputBuffer", null, 0, eos, 99L, 0.0, 1));
		assertEquals("no data and no flag", -1, bridge("VideoCodecQueueInputBuffer", null, 0, eos, 100L, 0.0, 0));
		// This output matches no pending frame, so the count stays at the single 2.0 frame.
		dequeueOutput();
		assertEquals("a stray output is released, not tracked", 1, bridge("VideoCodecGetBufferSize"));

		// Forcing the error flag makes IsEnd report true on repeated calls, while the resulting
		// 2008 error event is posted a single time and reaches listeners only after the looper
		// runs.
		ReflectionHelpers.setField(mp, "mVideoCodecErrorFlag", true);
		assertTrue((Boolean) bridge("VideoCodecIsEnd"));
		assertTrue((Boolean) bridge("VideoCodecIsEnd"));
		assertEquals("nothing is delivered before the looper runs", List.of(), events);
		play(0);
		assertEquals("a codec's error is reported once", List.of("error 2008 0"), events);
		assertTrue((Boolean) bridge("CanResetVideoCodec"));
		// In the error state the input dequeue is refused with -1.
		assertEquals(-1, bridge("VideoCodecDequeueInputBuffer"));
	}

	/** A holder that remembers what keep-screen-on was last set to. */
	private static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
		boolean keepScreenOn;

		@Override
		public void setKeepScreenOn(boolean screenOn) {
			keepScreenOn = screenOn;
		}
	}

	@Test
	public void wakeLockAndScreenFollowPlayback() {
		// Wake mode and display are set while stopped, so neither the lock nor keep-screen-on is
		// engaged until start.
		mp.setWakeMode(RuntimeEnvironment.getApplication(), PowerManager.PARTIAL_WAKE_LOCK);
		Holder holder = new Holder();
		mp.setDisplay(holder);
		mp.setScreenOnWhilePlaying(true);
		assertFalse(holder.keepScreenOn);
		mp.start();
		assertTrue(holder.keepScreenOn);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		mp.setWakeMode(RuntimeEnvironment.getApplication(), PowerManager.FULL_WAKE_LOCK);
		assertTrue("a new lock keeps the held state", ShadowPowerManager.getLatestWakeLock().isHeld());
		mp.pause();
		assertFalse(holder.keepScreenOn);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// Scale-to-fit is a defined mode; 0 is not, and it is rejected.
		mp.setVideoScalingMode(SmartMediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
		assertThrows(IllegalArgumentException.class, () -> mp.setVideoScalingMode(0));

		// reset and release must each drop both the wake lock and keep-screen-on even when called
		// during playback.
		mp.start();
		mp.reset();
		assertFalse(holder.keepScreenOn);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		mp.start();
		mp.release();
		assertFalse(holder.keepScreenOn);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
