/*
 * Plain stand-in for the vendor's native decoder engine (the ismartvplayer 2.0.0 and ismartvav*
 * libraries), a renderer that is not rebuilt: a Robolectric shadow of the native methods
 * SmartMediaPlayer declares. It reads the playlist for its length and keeps a play position on
 * Robolectric's clock; it decodes nothing and drives none of the Java audio and video bridges.
 * Events go back through SmartMediaPlayer's own postEventFromNative.
 */
package tv.stubs;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import tv.cysazo.smartplayer.SmartMediaPlayer;

@Implements(SmartMediaPlayer.class)
public class ShadowSmartMediaPlayer {
	private static final int MEDIA_PREPARED = 1;
	private static final int MEDIA_PLAYBACK_COMPLETE = 2;
	private static final int MEDIA_SEEK_COMPLETE = 4;
	private static final int MEDIA_ERROR = 100;

	@RealObject
	private SmartMediaPlayer mPlayer;

	private Object mWeakThis;
	private String mUrl;
	private volatile int mDuration;
	private volatile Thread mWorker;
	private boolean mPlaying;
	private boolean mLooping;
	private int mPosition;
	private long mStartedAt;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mEnd = this::onEnd;

	private void post(int what, int arg1, int arg2) {
		ReflectionHelpers.callStaticMethod(SmartMediaPlayer.class, "postEventFromNative",
				ClassParameter.from(Object.class, mWeakThis), ClassParameter.from(int.class, what),
				ClassParameter.from(int.class, arg1), ClassParameter.from(int.class, arg2),
				ClassParameter.from(String.class, null));
	}

	@Implementation
	protected void native_mediacodec_setup(Object weakThis) {
		mWeakThis = weakThis;
		ReflectionHelpers.setField(mPlayer, "mNativeCtx", System.identityHashCode(this) | 1);
	}

	@Implementation
	protected static void native_mediacodec_init() {
	}

	@Implementation
	protected void native_mediacodec_setDataSource(String path, String[] keys, String[] values) {
		mUrl = path;
	}

	@Implementation
	protected void native_mediacodec_setDataSourceArray(String[] path) {
		mUrl = path.length > 0 ? path[0] : null;
	}

	private int readDuration() throws IOException {
		HlsProxy.Playlist playlist = mUrl == null ? null : HlsProxy.readPlaylist(mUrl, null, null, null);
		if (playlist == null) {
			throw new IOException("not a playlist: " + mUrl);
		}
		return playlist.durationMs();
	}

	@Implementation
	protected void native_mediacodec_prepare() throws IOException {
		mDuration = readDuration();
	}

	@Implementation
	protected void native_mediacodec_prepareAsync() {
		Thread worker = new Thread(() -> {
			int what = MEDIA_PREPARED;
			try {
				mDuration = readDuration();
			} catch (IOException e) {
				what = MEDIA_ERROR;
			}
			if (mWorker == Thread.currentThread()) {
				post(what, what == MEDIA_ERROR ? SmartMediaPlayer.MEDIA_ERROR_UNKNOWN : 0, 0);
			}
		}, "engine");
		mWorker = worker;
		worker.start();
	}

	@Implementation
	protected int native_mediacodec_getCurrentPosition() {
		if (!mPlaying) {
			return mPosition;
		}
		return (int) Math.min(mDuration, mPosition + SystemClock.uptimeMillis() - mStartedAt);
	}

	private void hold() {
		mPosition = native_mediacodec_getCurrentPosition();
		mPlaying = false;
		mHandler.removeCallbacks(mEnd);
	}

	private void run() {
		mStartedAt = SystemClock.uptimeMillis();
		mPlaying = true;
		mHandler.postAtTime(mEnd, mStartedAt + Math.max(mDuration - mPosition, 0));
	}

	private void onEnd() {
		mPlaying = false;
		mPosition = mDuration;
		if (mLooping) {
			mPosition = 0;
			run();
		} else {
			post(MEDIA_PLAYBACK_COMPLETE, 0, 0);
		}
	}

	@Implementation
	protected void native_mediacodec_start() {
		if (!mPlaying) {
			run();
		}
	}

	@Implementation
	protected void native_mediacodec_pause() {
		hold();
	}

	@Implementation
	protected void native_mediacodec_stop() {
		hold();
	}

	@Implementation
	protected boolean native_mediacodec_isPlaying() {
		return mPlaying;
	}

	@Implementation
	protected int native_mediacodec_getDuration() {
		return mDuration;
	}

	@Implementation
	protected void native_mediacodec_seekTo(int msec, boolean iswaiting) {
		boolean playing = mPlaying;
		hold();
		mPosition = Math.max(0, Math.min(msec, mDuration));
		if (playing) {
			run();
		}
		post(MEDIA_SEEK_COMPLETE, 0, 0);
	}

	@Implementation
	protected void native_mediacodec_setLooping(boolean looping) {
		mLooping = looping;
	}

	@Implementation
	protected boolean native_mediacodec_isLooping() {
		return mLooping;
	}

	@Implementation
	protected int native_mediacodec_getVideoWidth() {
		return 0;
	}

	@Implementation
	protected int native_mediacodec_getVideoHeight() {
		return 0;
	}

	@Implementation
	protected void native_mediacodec_reset() {
		hold();
		mWorker = null;
		mUrl = null;
		mDuration = 0;
		mPosition = 0;
	}

	@Implementation
	protected void native_mediacodec_release() {
		native_mediacodec_reset();
	}

	@Implementation
	protected void native_mediacodec_finalize() {
		native_mediacodec_reset();
	}
}
