/*
 * Plays a list of stream paths through one of two engines, the platform MediaPlayer or
 * SmartMediaPlayer, behind a MediaPlayer-like API, with proxy-backed playback going through native
 * code that turns each source path into a local URL. A caller runs initPlayer, waits for
 * OnInitCompleteListener, then calls createPlayer, setDataSource and prepare or prepareAsync
 * before start. Native events reach EventHandler through postEventFromNative, while engine
 * callbacks arrive in the inner listener classes; both mostly forward to the registered public
 * listeners while holding mCallbackLock, and engine calls hold mPlayerLock. mPlayerType picks the
 * engine field and, except for PlayerSystem, which of the parallel native_codec_ and native_media_
 * families a call uses.
 */
package tv.solrora.player;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import tv.cysazo.smartplayer.SmartMediaPlayer;

public class SmartPlayer {
	private static final String TAG = "SmartPlayer";
	public static final boolean METADATA_UPDATE_ONLY = true;
	public static final boolean METADATA_ALL = false;

	public static final boolean APPLY_METADATA_FILTER = true;
	public static final boolean BYPASS_METADATA_FILTER = false;

	/**
	 * Read by EventHandler, which drops messages while this is zero and mPlayerType is not
	 * PlayerCodec; no Java code in this class assigns it.
	 */
	private long mMediaNativeCtx;
	/**
	 * Counterpart of mMediaNativeCtx, checked by EventHandler when mPlayerType is PlayerCodec; no
	 * Java code in this class assigns it either.
	 */
	private int mCodecNativeCtx;

	/**
	 * Engine for PlayerMedia and PlayerSystem, while mPlayerCodec serves PlayerCodec.
	 * initMediaPlayer builds only the one matching mPlayerType, so the other may be null or left
	 * from an earlier session, and each public call picks between them by mPlayerType.
	 */
	private MediaPlayer mPlayerMedia;
	private SmartMediaPlayer mPlayerCodec;

	/**
	 * True between createPlayer and release or finalize. Nearly every public engine call returns
	 * early while it is false, which also keeps them off mPlayerLock before createPlayer has
	 * created it.
	 */
	private boolean misPlayerBuilt = false;
	/**
	 * Set when PROXY_PREPARED arrives before createPlayer, so that reprepareAsync can later do the
	 * skipped engine prepare. initValue clears it.
	 */
	private boolean misProxyPrepared = false;
	/**
	 * Set once a prepared callback has gone to the public listeners; from then on buffering start
	 * and end also raise MEDIA_INFO_PICTURE_STOP and MEDIA_INFO_PICTURE_START, and seekTo raises
	 * MEDIA_INFO_PICTURE_STOP.
	 */
	private boolean misPlayerPrepared = false;
	/**
	 * Codec seeks only: false from seekTo until the codec reports seek completion, so seekTo can
	 * tell that a new seek overlaps an unfinished one.
	 */
	private boolean misSeekComplete = true;
	/**
	 * Codec seeks only: whether the pending seek began while playing, so its completion restarts
	 * playback even when the status is only PlayerSeekComplete.
	 */
	private boolean misSeekRestart = false;

	/**
	 * Holder last given to setDisplay, reattached by playIndex to each newly built engine;
	 * setSurface clears it.
	 */
	private SurfaceHolder mSurfaceHolder;
	/**
	 * Source paths from the last setDataSource call, null before one. mPathIndex indexes it for
	 * local URL lookups and for the url argument of the Url listeners.
	 */
	private String[] mPath;
	private Map<String, String> mHeaders;

	/**
	 * Index into mPath of the entry being played; initValue resets it to 0 and playIndex sets it.
	 */
	private int mPathIndex;
	/**
	 * Created in createPlayer, so every use sits behind a misPlayerBuilt check; it guards engine
	 * calls and the mPlayerStatus changes made from public methods.
	 */
	private Object mPlayerLock;
	/**
	 * Held while public listeners run; createPlayer replaces it with a new object.
	 */
	private Object mCallbackLock = new Object();
	/**
	 * Stream type, volumes, looping and screen flag as last set; -1 marks the type and both
	 * volumes as unset. playIndex reapplies the type and the volumes to each rebuilt engine.
	 */
	private int mAudioStreamType;
	private float mLeftVolume;
	private float mRightVolume;
	private boolean mLooping;
	private boolean mScreenOn;
	private int mVideoScalingMode;
	/**
	 * Target of the last seekTo in milliseconds, or -1. start reports it once as the resume
	 * position and then resets it, so a later resume reports the engine's own position.
	 */
	private int mSeekPos;

	private EventHandler mEventHandler;
	/**
	 * Last arg2 received with PROXY_HTTPSERVER_READ_FILE_ERROR; initValue resets it to 0.
	 */
	public int m_nReadFileError;

	/**
	 * URL of the first .ts segment found while autocheckEngineType parses the playlist;
	 * useH265Engine probes it to choose between the H264 and H265 defaults.
	 */
	private String mTsPath = null;
	private boolean mTsFind = false;
	/**
	 * True for a live playlist, false once #EXT-X-ENDLIST is seen or when detection fails. While
	 * true, seekTo does nothing, prepared callbacks fire at once and M3U8 errors are reported only
	 * when repeated.
	 */
	private boolean mBroadcast = true;
	/**
	 * Start position in milliseconds. When non-zero for a non-live source, the prepared callback
	 * for the last path is held back: the player seeks here first, reports prepared from the seek
	 * completion, then clears this to 0.
	 */
	private int mpreloadMillisecond = 0;
	/**
	 * Segment index that contains mpreloadMillisecond, found while parsing the playlist and passed
	 * to the native preload setting.
	 */
	private int mPreloadIndex = 0;// preload ts index
	/**
	 * Running segment end times in whole seconds, one entry per #EXTINF up to 2000 entries, of
	 * which the first mM3u8TimeCount are valid. Durations 10, 10 and 8 give 10, 20 and 28.
	 */
	private int[] mM3u8Time = new int[2000];
	private int mM3u8TimeCount = 0;
	/**
	 * Last cache time in seconds placed in the TS info map; kept as is when a reported index falls
	 * outside mM3u8Time.
	 */
	private int mCacheTime = 0;

	/**
	 * Time in milliseconds of the last M3U8 error and the count of errors arriving less than 10
	 * seconds apart; both are used only for live sources.
	 */
	private long m_M3u8ErrorLastTime = 0;
	private long m_M3u8ErrorCount = 0;

	/**
	 * Engine in use. The three defaults below are chosen from by initPlayer and by playlist
	 * detection, and a PlayerSystem default is swapped out when there is more than one path.
	 */
	private PlayerType mPlayerType = PlayerType.PlayerMedia;
	private PlayerType mH264DefaultPlayerType = PlayerType.PlayerMedia;
	private PlayerType mH265DefaultPlayerType = PlayerType.PlayerMedia;
	private PlayerType mBroadcastDefaultPlayerType = PlayerType.PlayerSystem;

	/**
	 * Set once by the static initializer from Build.MODEL and read by OnMediaInfoListenerClass.
	 */
	static SmartTVType mSmartTVType = SmartTVType.SmartTV_None;

	/**
	 * Wrapper-side playback state for the proxy types. start reads it to choose which resume type
	 * to push, the prepared and seek listeners advance it, and the error listeners set or restore
	 * it; PlayerSystem calls mostly bypass it.
	 */
	private enum PlayerStatus {
		PlayerIdle, // 0
		PlayerInit, // 1
		PlayerPreparing, // 2
		PlayerPrepared, // 3
		PlayerPlaying, // 4
		PlayerSeeking, // 5
		PlayerSeekComplete, // 6
		PlayerPause, // 7
		PlayerPlayerComplete, // 8
		PlayerStop, // 9
		PlayerError, // 10
	}

	private PlayerStatus mPlayerStatus = PlayerStatus.PlayerIdle;

	/**
	 * PlayerCodec and PlayerMedia play through the native proxy using SmartMediaPlayer or
	 * MediaPlayer; PlayerSystem hands paths straight to MediaPlayer and plays only the first path.
	 */
	public enum PlayerType {
		PlayerCodec,
		PlayerMedia,
		PlayerSystem;
	};

	public enum SmartTVType {
		SmartTV_None, SmartTV_XPS3A
	};

	/**
	 * Values of msg.what posted by native code through postEventFromNative and handled in
	 * EventHandler; codes without a case there are ignored.
	 */
	private static final int PROXY_NOP = 501;
	private static final int PROXY_PREPARED = 502;
	private static final int PROXY_DOWNLOAD_MESSAGE = 503;
	private static final int PROXY_DOWNLOAD_SPEED = 504;
	private static final int PROXY_DOWNLOAD_TS_IP = 505;
	private static final int PROXY_START_SEND = 506;
	private static final int PROXY_END_SEND = 507;
	private static final int PROXY_SECOND_POSITION = 508;
	private static final int PROXY_SWITCH_STREAM = 509;
	private static final int PROXY_DOWNLOAD_TS_INFO = 520;
	private static final int PROXY_DOWNLOAD_M3U8_IP = 521;
	public static final int PROXY_DOWNLOAD_M3U8_ERROR = 530;
	public static final int PROXY_PARSER_M3U8_ERROR = 531;
	private static final int PROXY_HTTPSERVER_READ_FILE_ERROR = 532;
	private static final int PROXY_PRE_DOWNLOAD_FINISH = 533;

	private static final int PROXY_ERROR = 550;

	public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT = 1;
	public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING = 2;

	/**
	 * Event types sent back to native code through pushMessage, each with the key set pushMessage
	 * builds for it.
	 */
	private static final int MESSAGE_PREPARE = 1;
	private static final int MESSAGE_PAUSE = 2;
	private static final int MESSAGE_RESUME = 3;
	private static final int MESSAGE_SEEK = 4;
	private static final int MESSAGE_BUFFER = 5;
	private static final int MESSAGE_STOP = 6;

	private static final int MESSAGE_ERROR = 100;

	/**
	 * The native_media_ and native_codec_ families mirror each other; a call goes to the family
	 * matching mPlayerType, and both setups run in the constructor with a weak reference to this
	 * object.
	 */
	private native final void native_media_setup(Object smartplayer_weak_this);

	private static final native void native_media_init();

	private final native void native_media_setDataSource(String path, String[] keys, String[] values);

	private final native void native_media_setDataSource(String[] path, String[] keys, String[] values);

	/**
	 * Returns the local URL an engine plays for a path index; the Java callers treat null or the
	 * text error as failure.
	 */
	private final native String native_media_getLocalUrl(int index);

	private native int native_media_prepare();

	private native int native_media_prepareAsync();

	private final native void native_media_release();

	private final native void native_media_finalize();

	private final native void native_media_reset();

	private native void native_media_pushMessage(int type, String[] key, String[] value);

	private native void native_media_setSn(String sn);

	private native void native_media_setUserAgent(String userAgent);

	private native void native_media_setPreloadSegIndex(int nSegIndex);

	private native int native_media_getCacheTsIndex();

	private native void media_setNativeSDCardAvailable(boolean bFlag, String szSDCardPath, long nTotalSize, long nAvailableSize, long nStartUseSize);

	private native final void native_codec_setup(Object smartplayer_weak_this);

	private static final native void native_codec_init();

	private final native void native_codec_setDataSource(String path, String[] keys, String[] values);

	private final native void native_codec_setDataSource(String[] path, String[] keys, String[] values);

	private final native String native_codec_getLocalUrl(int index);

	private native int native_codec_prepare();

	private native int native_codec_prepareAsync();

	private final native void native_codec_release();

	private final native void native_codec_finalize();

	private final native void native_codec_reset();

	private native void native_codec_pushMessage(int type, String[] key, String[] value);

	private native void native_codec_setSn(String sn);

	private native void native_codec_setUserAgent(String userAgent);

	private native void native_codec_setPreloadSegIndex(int nSegIndex);

	private native int native_codec_getCacheTsIndex();

	private native void codec_setNativeSDCardAvailable(boolean bFlag, String szSDCardPath, long nTotalSize, long nAvailableSize, long nStartUseSize);

	/**
	 * Called from native code with the weak reference given to the setup calls. The event is
	 * dropped if the player has been collected or no handler exists, and otherwise queued so it
	 * runs on the handler's looper thread.
	 */
	private static void postEventFromNative(Object smartplayer_ref, int what, int arg1, int arg2, String obj) {
		SmartPlayer player = (SmartPlayer) ((WeakReference) smartplayer_ref).get();
		if (player == null) {
			return;
		}

		if (player.mEventHandler != null) {
			Message m = player.mEventHandler.obtainMessage(what, arg1, arg2, obj);
			player.mEventHandler.sendMessage(m);
		}
	}

	/**
	 * Sub-codes carried in arg1 of PROXY_DOWNLOAD_TS_INFO, describing one segment download between
	 * a start code and an end code.
	 */
	private static class TsInfo {
		private static final int TsStartInfo = 1;
		private static final int TsIpAddr = 2;
		private static final int TsBitRate = 3;
		private static final int TsDownLoadSpeed = 4;
		private static final int TsUrl = 5;
		private static final int TsEndInfo = 6;
		private static final int TsCacheTime = 7;
	}

	/**
	 * Keys of the map passed to OnTsInfoListener.
	 */
	public static class DownLoadTsInfo {
		public static final String TsIpAddr = "TsIpAddr";
		public static final String TsBitRate = "TsBitRate";
		public static final String TsDownLoadSpeed = "TsDownLoadSpeed";
		public static final String TsUrl = "TsUrl";
		public static final String TsCacheTime = "TsCacheTime";
	}

	/**
	 * Runs native proxy events on the looper chosen in the constructor; mTsInfoMap collects TS
	 * info fields between a start message and an end message.
	 */
	private class EventHandler extends Handler {
		private SmartPlayer mSmartPlayer;
		private Map<String, String> mTsInfoMap;

		public EventHandler(SmartPlayer p, Looper looper) {
			super(looper);
			mSmartPlayer = p;
			mTsInfoMap = null;
		}

		@Override
		public void handleMessage(Message msg) {
			// Events that arrive once the active engine's native context is zero are logged and
			// dropped.
			if (mPlayerType == PlayerType.PlayerCodec) {
				if (mSmartPlayer.mCodecNativeCtx == 0) {
					Log.w(TAG, "smartplayer went away with unhandled events");
					return;
				}
			} else if (mSmartPlayer.mMediaNativeCtx == 0) {
				Log.w(TAG, "smartplayer went away with unhandled events");
				return;
			}

			switch (msg.what) {
			// The proxy has a local URL ready: the engine is given it and prepared asynchronously,
			// and the outcome arrives through the engine's prepared or error listener.
			case PROXY_PREPARED: {
				// Before createPlayer there is no engine or lock yet, so the event is only
				// remembered for reprepareAsync.
				if (!misPlayerBuilt) {
					Log.i(TAG, "haruiyang: PROXY_PREPARED");
					misProxyPrepared = true;
					return;
				}
				try {
					String url = null;
					if (mPlayerType == PlayerType.PlayerCodec) {
						url = native_codec_getLocalUrl(mPathIndex);
					} else {
						url = native_media_getLocalUrl(mPathIndex);
					}
					Log.i(TAG, "get local url: " + url);
					synchronized (mPlayerLock) {
						mPlayerStatus = PlayerStatus.PlayerPreparing;
						if (mPlayerType == PlayerType.PlayerCodec) {
							if (mPlayerCodec != null) {
								mPlayerCodec.setDataSource(url);
								mPlayerCodec.prepareAsync();
							}
						} else {
							if (mPlayerMedia != null) {
								mPlayerMedia.setDataSource(url);
								mPlayerMedia.prepareAsync();
							}
						}
					}
				} catch (IllegalArgumentException e) {
					// Setup failures here are only printed; no public listener hears of them.
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return;
			}
			// arg1 is forwarded as the extra of MEDIA_INFO_DOWNLOAD_SPEED.
			case PROXY_DOWNLOAD_SPEED: {
				if (mOnInfoListener != null) {
					synchronized (mCallbackLock) {
						mOnInfoListener.onInfo(mSmartPlayer, MEDIA_INFO_DOWNLOAD_SPEED, msg.arg1);
					}
				}
				return;
			}

			// One segment's details come as a run of messages: TsStartInfo opens a new map, the
			// field codes fill it, and TsEndInfo passes it to the listener and discards it. Field
			// messages outside a run are ignored because the map is null.
			case PROXY_DOWNLOAD_TS_INFO: {

				switch (msg.arg1) {
				case TsInfo.TsStartInfo:
					mTsInfoMap = new HashMap<String, String>();
					break;
				case TsInfo.TsIpAddr:
					if ((mTsInfoMap != null) && (msg.obj != null)) {
						mTsInfoMap.put(DownLoadTsInfo.TsIpAddr, msg.obj.toString());
					}
					break;
				case TsInfo.TsBitRate:
					if (mTsInfoMap != null) {
						mTsInfoMap.put(DownLoadTsInfo.TsBitRate, String.valueOf(msg.arg2));
					}
					break;
				case TsInfo.TsDownLoadSpeed:
					if (mTsInfoMap != null) {
						mTsInfoMap.put(DownLoadTsInfo.TsDownLoadSpeed, String.valueOf(msg.arg2));
					}
					break;
				case TsInfo.TsUrl:
					if ((mTsInfoMap != null) && (msg.obj != null)) {
						mTsInfoMap.put(DownLoadTsInfo.TsUrl, msg.obj.toString());
					}
					break;
				case TsInfo.TsEndInfo:
					if ((mTsInfoMap != null) && (mOnTsInfoListener != null)) {
						mOnTsInfoListener.onTsInfo(mSmartPlayer, mTsInfoMap);
					}
					mTsInfoMap = null;
					break;
				// arg2 is a segment index turned into seconds through mM3u8Time; with end times
				// 10, 20 and 28, index 1 gives 20.
				case TsInfo.TsCacheTime:
					if (mTsInfoMap != null) {
						int nTsIndex = msg.arg2;
						if (nTsIndex >= 0 && nTsIndex <= mM3u8TimeCount - 1) {
							mCacheTime = mM3u8Time[nTsIndex];
						}
						mTsInfoMap.put(DownLoadTsInfo.TsCacheTime, String.valueOf(mCacheTime));
					}
					break;
				default:
					break;
				}

				return;
			}

			// The msg.obj text is passed through as the IP list.
			case PROXY_DOWNLOAD_M3U8_IP: {
				if (mOnM3u8IpListener != null) {
					mOnM3u8IpListener.onM3u8TsInfo(mSmartPlayer, msg.obj.toString());
				}

				return;
			}
			// The failing URL is matched against mPath to find its index, which becomes the
			// listener's extra; an unmatched URL leaves i at mPath.length and nothing is reported.
			case PROXY_DOWNLOAD_M3U8_ERROR:
			case PROXY_PARSER_M3U8_ERROR: {
				if (mPath == null) {
					return;
				}
				String m3u8Url = msg.obj.toString();
				int i = 0;
				for (i = 0; i < mPath.length; i++) {
					if (m3u8Url.equals(mPath[i])) {
						break;
					}
				}
				if (i >= 0 && i < mPath.length) {
					if (mOnErrorListener != null) {
						// Live sources report only repeated errors. The first error starts the
						// count at 1; each later one under 10 seconds after the previous raises
						// it, and from the third on each is reported. A gap of 10 seconds or more
						// sets it to 0 without reporting, so errors at 0, 4 and 8 seconds report
						// the third, while 0, 4 and 20 report nothing.
						if (!mBroadcast) {
							mOnErrorListener.onError(mSmartPlayer, msg.what, i);
						} else {
							if (m_M3u8ErrorCount == 0) {
								m_M3u8ErrorLastTime = new Date().getTime();
								m_M3u8ErrorCount++;
							} else {
								long nCurrent = new Date().getTime();
								long nInterval = nCurrent - m_M3u8ErrorLastTime;
								m_M3u8ErrorLastTime = nCurrent;
								if (nInterval < 10 * 1000) {
									m_M3u8ErrorCount++;
								} else {
									m_M3u8ErrorCount = 0;
								}

								if (m_M3u8ErrorCount >= 3) {
									mOnErrorListener.onError(mSmartPlayer, msg.what, i);
								}
							}
						}
					}
				}
				return;
			}
			// arg2 is stored in m_nReadFileError, and only a positive value is reported.
			case PROXY_HTTPSERVER_READ_FILE_ERROR: {
				mSmartPlayer.m_nReadFileError = msg.arg2;
				if (mSmartPlayer.m_nReadFileError > 0) {
					synchronized (mCallbackLock) {
						if (mOnErrorListener != null) {
							// read-file errors from the proxy are reported as error code 1010
							mOnErrorListener.onError(mSmartPlayer, 1010, 0);
						}
					}
				}
				return;
			}

			// Listener exceptions are caught and printed so the handler keeps running.
			case PROXY_PRE_DOWNLOAD_FINISH: {
				Log.i(TAG, "halimin_download0: PROXY_PRE_DOWNLOAD_FINISH");
				try {
					if (mOnPreloadCompleteListener != null) {
						mOnPreloadCompleteListener.OnPreloadComplete(getSmartPlayer());
						Log.i(TAG, "halimin_download1: PROXY_PRE_DOWNLOAD_FINISH");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}

			// A proxy error is offered to the error listener first. Returning true leaves the
			// engine alone; false, or no listener, pushes a stop of type 2 with the current
			// position, stops and resets the engine, sets status to Init, and for the codec engine
			// also reports completion for the current path.
			case PROXY_ERROR: {
				// Ignored before createPlayer, when there is no engine or lock to act on.
				if (!misPlayerBuilt) {
					return;
				}
				boolean ret = false;
				synchronized (mCallbackLock) {
					if (mOnErrorListener != null) {
						ret = mOnErrorListener.onError(mSmartPlayer, msg.arg1, msg.arg2);
					}
				}
				if (!ret) {
					synchronized (mPlayerLock) {
						if (mPlayerType == PlayerType.PlayerCodec) {
							if (mPlayerCodec != null) {
								pushMessage(MESSAGE_STOP, 2, mPlayerCodec.getCurrentPosition());
								mPlayerCodec.stop();
								mPlayerCodec.reset();
							}
						} else {
							if (mPlayerMedia != null) {
								pushMessage(MESSAGE_STOP, 2, mPlayerMedia.getCurrentPosition());
								mPlayerMedia.stop();
								mPlayerMedia.reset();
							}
						}
						mPlayerStatus = PlayerStatus.PlayerInit;
					}
					if (mPlayerType == PlayerType.PlayerCodec) {
						if (mOnCompletionListenerUrl != null) {
							synchronized (mCallbackLock) {
								String url = null;
								// url stays null when mPathIndex is outside mPath.
								if (mPathIndex >= 0 && mPathIndex < mPath.length) {
									url = mPath[mPathIndex];
								}
								mOnCompletionListenerUrl.onCompletion(mSmartPlayer, url);
							}
						}
					}
				}
				return;
			}

			default:
				return;
			}
		}
	}

	/**
	 * Lets the inner classes pass the outer instance to listeners.
	 */
	private SmartPlayer getSmartPlayer() {
		return this;
	}

	/**
	 * Codec playback end: native code gets stop type 0 with the end position, the display is
	 * detached and the engine stopped, then both completion listeners are told.
	 */
	private class OnCodecCompletionListenerClass implements SmartMediaPlayer.OnCompletionListener {
		public void onCompletion(SmartMediaPlayer mp) {
			Log.i(TAG, "recv MediaCodec onCompletion");
			pushMessage(MESSAGE_STOP, 0, mPlayerCodec.getCurrentPosition());
			mp.setDisplay(null);
			mp.stop();

			if (mOnCompletionListener != null) {
				synchronized (mCallbackLock) {
					Log.i(TAG, "send onCompletion");
					mOnCompletionListener.onCompletion(getSmartPlayer());
				}
			}
			if (mOnCompletionListenerUrl != null) {
				String url = null;
				if (mPathIndex >= 0 && mPathIndex < mPath.length) {
					url = mPath[mPathIndex];
				}

				synchronized (mCallbackLock) {
					Log.i(TAG, "send onCompletion url = " + url);
					mOnCompletionListenerUrl.onCompletion(getSmartPlayer(), url);
				}
			}
		}
	}

	/**
	 * Decides whether this prepare is final. It is for live sources, which also drop any start
	 * position, when there is no start position, or when a path other than the last one was
	 * prepared. Otherwise, with paths a and b, a start of 30000 and b prepared, it seeks to 30000
	 * and reports prepared from onSeekComplete.
	 */
	private class OnCodecPreparedListenerClass implements SmartMediaPlayer.OnPreparedListener {
		public void onPrepared(SmartMediaPlayer mp) {
			boolean bFlag = false;

			if (mBroadcast) {
				Log.i(TAG, "halimin: recv MediaPlayer onPrepared 0");
				mpreloadMillisecond = 0;
				bFlag = true;
			} else {
				if (mpreloadMillisecond == 0) {
					Log.i(TAG, "halimin: recv MediaPlayer onPrepared 1");
					bFlag = true;
				} else {
					if (mPathIndex != mPath.length - 1) {
						Log.i(TAG, "halimin: recv MediaPlayer onPrepared 2: " + mPathIndex + ", " + (mPath.length - 1));
						bFlag = true;
					}
				}
			}
			if (bFlag) {

				Log.i(TAG, "halimin: recv MediaPlayer onPrepared");

				pushMessage(MESSAGE_PREPARE, 0, 0);
				if (mPlayerStatus == PlayerStatus.PlayerPreparing) {
					mPlayerStatus = PlayerStatus.PlayerPrepared;
				}

				if (mOnPreparedListener != null) {
					synchronized (mCallbackLock) {
						Log.i(TAG, "send onPreared");
						mOnPreparedListener.onPrepared(getSmartPlayer());
					}
				}
				if (mOnPreparedListenerUrl != null) {
					String url = null;
					if (mPathIndex >= 0 && mPathIndex < mPath.length) {
						url = mPath[mPathIndex];
					}

					synchronized (mCallbackLock) {
						Log.i(TAG, "send onPrepared url = " + url);
						mOnPreparedListenerUrl.onPrepared(getSmartPlayer(), url);
					}
				}
				// Set after the listeners ran, so the synthetic picture codes in the info
				// listeners start only once prepared has been reported.
				misPlayerPrepared = true;
			} else {
				Log.i(TAG, "halimin: recv MediaPlayer onPrepared for seekTo");
				seekTo(mpreloadMillisecond);
			}
		}
	}

	/**
	 * Codec seek end. A seek made for a start position on the last path finishes the delayed
	 * prepare; any other seek updates status, may restart playback and informs the seek listener.
	 */
	private class OnCodecSeekCompleteListenerClass implements SmartMediaPlayer.OnSeekCompleteListener {
		public void onSeekComplete(SmartMediaPlayer mp) {
			// Set before anything else, so a seekTo made from a listener below decides restart
			// from isPlaying alone.
			misSeekComplete = true;
			if (mpreloadMillisecond != 0 && mPathIndex == mPath.length - 1) {
				mpreloadMillisecond = 0;

				Log.i(TAG, "halimin: recv MediaPlayer onPrepared for onSeekComplete");
				if (mOnPreparedListener != null) {
					synchronized (mCallbackLock) {
						Log.i(TAG, "send onPreared");
						mOnPreparedListener.onPrepared(getSmartPlayer());
					}
				}
				if (mOnPreparedListenerUrl != null) {
					String url = null;
					if (mPathIndex >= 0 && mPathIndex < mPath.length) {
						url = mPath[mPathIndex];
					}

					synchronized (mCallbackLock) {
						Log.i(TAG, "send onPrepared url = " + url);
						mOnPreparedListenerUrl.onPrepared(getSmartPlayer(), url);
					}
				}
				misPlayerPrepared = true;
			} else {
				Log.i(TAG, "halimin: recv MediaPlayer onSeekComplete");
				if (mPlayerStatus == PlayerStatus.PlayerSeeking) {
					mPlayerStatus = PlayerStatus.PlayerSeekComplete;
				}
				// Restarts playback because seekTo paused the codec player before seeking. A seek
				// made while paused stays paused.
				if (mPlayerStatus == PlayerStatus.PlayerPlaying || (mPlayerStatus == PlayerStatus.PlayerSeekComplete && misSeekRestart)) {
					start();
				}
				Log.i(TAG, "halimin check: seek complete, status = " + mPlayerStatus);
				if (mOnSeekCompleteListener != null) {
					synchronized (mCallbackLock) {
						Log.i(TAG, "call mOnSeekCompleteListener!");
						mOnSeekCompleteListener.onSeekComplete(getSmartPlayer());
					}
				}
			}
		}
	}

	/**
	 * The buffering percent is passed through unchanged.
	 */
	private class OnCodecBufferingUpdateListenerClass implements SmartMediaPlayer.OnBufferingUpdateListener {
		public void onBufferingUpdate(SmartMediaPlayer mp, int percent) {
			Log.i(TAG, "recv MediaPlayer onBufferingUpDateListener, percent = " + percent);
			if (mOnBufferingUpdateListener != null) {
				synchronized (mCallbackLock) {
					mOnBufferingUpdateListener.onBufferingUpdate(getSmartPlayer(), percent);
				}
			}
		}
	}

	private class OnCodecVideoSizeChangedListenerClass implements SmartMediaPlayer.OnVideoSizeChangedListener {
		public void onVideoSizeChanged(SmartMediaPlayer mp, int width, int height) {
			Log.i(TAG, "recv MediaPlayer onVideoSizeChanged width = " + width + " height = " + height);
			if (mOnVideoSizeChangedListener != null) {
				synchronized (mCallbackLock) {
					Log.i(TAG, "call mOnVideoSizeChangedListener");
					mOnVideoSizeChangedListener.onVideoSizeChanged(getSmartPlayer(), width, height);
				}
			}
		}
	}

	/**
	 * Status is Error while the listener runs; if it returns true and nothing changed the status
	 * meanwhile, the prior status is put back, so a handled error leaves the state as it was. The
	 * listener's result goes back to the engine.
	 */
	private class OnCodecErrorListenerClass implements SmartMediaPlayer.OnErrorListener {
		public boolean onError(SmartMediaPlayer mp, int what, int extra) {
			Log.i(TAG, "recv MediaPlayer onError, what = " + what + " extra = " + extra);
			boolean ret = false;
			PlayerStatus playerStatus = mPlayerStatus;
			mPlayerStatus = PlayerStatus.PlayerError;
			if (mOnErrorListener != null) {
				synchronized (mCallbackLock) {
					Log.i(TAG, "call mOnErrorListener");
					ret = mOnErrorListener.onError(getSmartPlayer(), what, extra);
				}
			}
			if (ret && (mPlayerStatus == PlayerStatus.PlayerError)) {
				mPlayerStatus = playerStatus;
			}
			return ret;
		}
	}

	/**
	 * Forwards every info code. After prepare, buffering start and end are followed by synthetic
	 * picture stop and start codes, whose return values are ignored.
	 */
	private class OnCodecInfoListenerClass implements SmartMediaPlayer.OnInfoListener {
		public boolean onInfo(SmartMediaPlayer mp, int what, int extra) {
			if (what == MEDIA_INFO_BUFFERING_START || what == MEDIA_INFO_BUFFERING_END || what == 703 || what == 705
					|| what == 707) {
				Log.i(TAG, "halimin check onInfo, what = " + what + " extra = " + extra);
			}

			boolean ret = false;
			if (mOnInfoListener != null) {
				synchronized (mCallbackLock) {
					Log.i(TAG, "call mOnInfoListener");
					ret = mOnInfoListener.onInfo(getSmartPlayer(), what, extra);
					if (misPlayerPrepared) {
						if (what == MEDIA_INFO_BUFFERING_START) {
							mOnInfoListener.onInfo(getSmartPlayer(), MEDIA_INFO_PICTURE_STOP, 0);
						} else if (what == MEDIA_INFO_BUFFERING_END) {
							mOnInfoListener.onInfo(getSmartPlayer(), MEDIA_INFO_PICTURE_START, 0);
						}
					}
				}
			}
			return ret;
		}
	}

	/**
	 * Same flow as the codec completion, except the native stop report is skipped for
	 * PlayerSystem, which does not use the native proxy.
	 */
	private class OnMediaCompletionListenerClass implements MediaPlayer.OnCompletionListener {
		public void onCompletion(MediaPlayer mp) {
			Log.i(TAG, "recv MediaPlayer onCompletion");
			if (mPlayerType == PlayerType.PlayerMedia) {
				pushMessage(MESSAGE_STOP, 0, mPlayerMedia.getCurrentPosition());
			}
			mp.setDisplay(null);
			mp.stop();

			if (mOnCompletionListener != null) {
				synchronized (mCallbackLock) {
					Log.i(TAG, "send onCompletion");
					mOnCompletionListener.onCompletion(getSmartPlayer());
				}
			}
			if (mOnCompletionListenerUrl != null) {
				String url = null;
				if (mPathIndex >= 0 && mPathIndex < mPath.length) {
					url = mPath[mPathIndex];
				}

				synchronized (mCallbackLock) {
					Log.i(TAG, "send onCompletion url = " + url);
					mOnCompletionListenerUrl.onCompletion(getSmartPlayer(), url);
				}
			}
		}
	}

	/**
	 * Same prepare decision as OnCodecPreparedListenerClass; only PlayerMedia pushes the prepare
	 * message and advances status, so PlayerSystem leaves both alone.
	 */
	private class OnMediaPreparedListenerClass implements MediaPlayer.OnPreparedListener {
		public void onPrepared(MediaPlayer mp) {
			boolean bFlag = false;
			if (mBroadcast) {
				mpreloadMillisecond = 0;
				bFlag = true;
			} else {
				if (mpreloadMillisecond == 0) {
					bFlag = true;
				} else {
					if (mPathIndex != mPath.length - 1) {
						bFlag = true;
					}
				}
			}

			if (bFlag) {
				Log.i(TAG, "halimin: recv MediaPlayer onPrepared");
				if (mPlayerType == PlayerType.PlayerMedia) {
					pushMessage(MESSAGE_PREPARE, 0, 0);
					if (mPlayerStatus == PlayerStatus.PlayerPreparing) {
						mPlayerStatus = PlayerStatus.PlayerPrepared;
					}
				}

				if (mOnPreparedListener != null) {
					synchronized (mCallbackLock) {
						Log.i(TAG, "send onPreared");
						mOnPreparedListener.onPrepared(getSmartPlayer());
					}
				}
				if (mOnPreparedListenerUrl != null) {
					String url = null;
					if (mPathIndex >= 0 && mPathIndex < mPath.length) {
						url = mPath[mPathIndex];
					}

					synchronized (mCallbackLock) {
						Log.i(TAG, "send onPrepared url = " + url);
						mOnPreparedListenerUrl.onPrepared(getSmartPlayer(), url);
					}
				}
				misPlayerPrepared = true;
			} else {
				Log.i(TAG, "halimin: recv MediaPlayer onPrepared for seekTo");
				seekTo(mpreloadMillisecond);
			}
		}
	}

	/**
	 * Unlike the codec version, seekTo does not pause MediaPlayer, so nothing is restarted here;
	 * the delayed-prepare branch also pushes the prepare message for PlayerMedia.
	 */
	private class OnMediaSeekCompleteListenerClass implements MediaPlayer.OnSeekCompleteListener {
		public void onSeekComplete(MediaPlayer mp) {

			if (mpreloadMillisecond != 0 && mPathIndex == mPath.length - 1) {
				mpreloadMillisecond = 0;

				Log.i(TAG, "halimin: recv MediaPlayer onPrepared from onSeekComplete");
				if (mPlayerType == PlayerType.PlayerMedia) {
					pushMessage(MESSAGE_PREPARE, 0, 0);
					if (mPlayerStatus == PlayerStatus.PlayerPreparing) {
						mPlayerStatus = PlayerStatus.PlayerPrepared;
					}
				}

				if (mOnPreparedListener != null) {
					synchronized (mCallbackLock) {
						Log.i(TAG, "send onPreared");
						mOnPreparedListener.onPrepared(getSmartPlayer());
					}
				}
				if (mOnPreparedListenerUrl != null) {
					String url = null;
					if (mPathIndex >= 0 && mPathIndex < mPath.length) {
						url = mPath[mPathIndex];
					}

					synchronized (mCallbackLock) {
						Log.i(TAG, "send onPrepared url = " + url);
						mOnPreparedListenerUrl.onPrepared(getSmartPlayer(), url);
					}
				}
				misPlayerPrepared = true;
			} else {
				Log.i(TAG, "halimin: recv MediaPlayer onSeekComplete");
				if (mPlayerType == PlayerType.PlayerMedia) {
					if (mPlayerStatus == PlayerStatus.PlayerSeeking) {
						mPlayerStatus = PlayerStatus.PlayerSeekComplete;
					}
				}
				if (mOnSeekCompleteListener != null) {
					synchronized (mCallbackLock) {
						Log.i(TAG, "call mOnSeekCompleteListener!");
						mOnSeekCompleteListener.onSeekComplete(getSmartPlayer());
					}
				}
			}
		}
	}

	private class OnMediaBufferingUpdateListenerClass implements MediaPlayer.OnBufferingUpdateListener {
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			Log.i(TAG, "recv MediaPlayer onBufferingUpDateListener, percent = " + percent);
			if (mOnBufferingUpdateListener != null) {
				synchronized (mCallbackLock) {
					mOnBufferingUpdateListener.onBufferingUpdate(getSmartPlayer(), percent);
				}
			}
		}
	}

	private class OnMediaVideoSizeChangedListenerClass implements MediaPlayer.OnVideoSizeChangedListener {
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			Log.i(TAG, "recv MediaPlayer onVideoSizeChanged width = " + width + " height = " + height);
			if (mOnVideoSizeChangedListener != null) {
				synchronized (mCallbackLock) {
					Log.i(TAG, "call mOnVideoSizeChangedListener");
					mOnVideoSizeChangedListener.onVideoSizeChanged(getSmartPlayer(), width, height);
				}
			}
		}
	}

	/**
	 * Same restore rule as the codec error listener, applied only to PlayerMedia; for PlayerSystem
	 * the status is left untouched.
	 */
	private class OnMediaErrorListenerClass implements MediaPlayer.OnErrorListener {
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.i(TAG, "recv MediaPlayer onError, what = " + what + " extra = " + extra);
			boolean ret = false;
			PlayerStatus playerStatus = mPlayerStatus;

			if (mPlayerType == PlayerType.PlayerMedia) {
				mPlayerStatus = PlayerStatus.PlayerError;
			}
			if (mOnErrorListener != null) {
				synchronized (mCallbackLock) {
					Log.i(TAG, "call mOnErrorListener");
					ret = mOnErrorListener.onError(getSmartPlayer(), what, extra);
				}
			}
			if (mPlayerType == PlayerType.PlayerMedia && ret && (mPlayerStatus == PlayerStatus.PlayerError)) {
				mPlayerStatus = playerStatus;
			}
			return ret;
		}
	}

	/**
	 * Unlike the codec listener, it logs every code. Because what is replaced before the picture
	 * check, a remapped code also triggers the synthetic picture start.
	 */
	private class OnMediaInfoListenerClass implements MediaPlayer.OnInfoListener {
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			Log.i(TAG, "recv MediaPlayer onInfo, what = " + what + " extra = " + extra);
			boolean ret = false;
			if (mOnInfoListener != null) {
				synchronized (mCallbackLock) {
					Log.i(TAG, "call mOnInfoListener");
					// on the XPS3A the end of buffering arrives as info code 1002
					if (what == 1002) {
						if (mSmartTVType == SmartTVType.SmartTV_XPS3A) {
							what = MEDIA_INFO_BUFFERING_END;
						}
					}
					ret = mOnInfoListener.onInfo(getSmartPlayer(), what, extra);
					if (misPlayerPrepared) {
						if (what == MEDIA_INFO_BUFFERING_START) {
							mOnInfoListener.onInfo(getSmartPlayer(), MEDIA_INFO_PICTURE_STOP, 0);
						} else if (what == MEDIA_INFO_BUFFERING_END) {
							mOnInfoListener.onInfo(getSmartPlayer(), MEDIA_INFO_PICTURE_START, 0);
						}
					}
				}
			}
			return ret;
		}
	}

	static {
		// Loads the codec libraries and initialises that side, then does the same for the media
		// side, so each init runs after its own libraries are present; a library that fails to
		// load throws and stops class initialisation.
		String Version = "2.0.0";
		System.loadLibrary("ismartvmediaplayerutils" + Version);
		System.loadLibrary("ismartvmediaplayerioproto" + Version);
		System.loadLibrary("ismartvmediaplayerjson" + Version);
		System.loadLibrary("ismartvmediaplayerproxy" + Version);
		System.loadLibrary("ismartvmediaplayerproxyjni" + Version);
		native_codec_init();

		System.loadLibrary("ismartvutils" + Version);
		System.loadLibrary("ismartvioproto" + Version);
		System.loadLibrary("ismartvjson" + Version);
		System.loadLibrary("ismartvproxy" + Version);
		System.loadLibrary("ismartvproxyjni" + Version);
		native_media_init();

		// Runs once per process, when the class initialises.
		setAspectRatio();

		if (Build.MODEL.equalsIgnoreCase("LCD-S3A-01")) {
			mSmartTVType = SmartTVType.SmartTV_XPS3A;
		}
	}

	/**
	 * Looks up a vendor media class by name and calls its static setAspectRatio with 0 through
	 * reflection; where the class or method is absent, the exception is only logged.
	 */
	private static void setAspectRatio() {
		try {
			Class<?> cls = Class.forName("com.konka.android.media.KKMediaPlayer");
			Method method = cls.getMethod("setAspectRatio", int.class);
			method.invoke(null, 0);
		} catch (Exception e) {
			Log.e("KKMediaPlayer", "setContext method.invoke error!");
		}
	}

	/**
	 * Each default is taken only when it equals one of the three PlayerType values, so a null
	 * argument keeps the field's initial value. Events run on the calling thread's looper if it
	 * has one, otherwise on the main looper. Both native sides get a weak reference, so they do
	 * not keep this object alive.
	 */
	public SmartPlayer(PlayerType H264DefaultType, PlayerType H265DefaultType, PlayerType BroadcastDefaultType) {
		if ((H264DefaultType == PlayerType.PlayerCodec) || (H264DefaultType == PlayerType.PlayerMedia) || (H264DefaultType == PlayerType.PlayerSystem)) {
			mH264DefaultPlayerType = H264DefaultType;
		}

		if ((H265DefaultType == PlayerType.PlayerCodec) || (H265DefaultType == PlayerType.PlayerMedia) || (H265DefaultType == PlayerType.PlayerSystem)) {
			mH265DefaultPlayerType = H265DefaultType;
		}

		if ((BroadcastDefaultType == PlayerType.PlayerCodec) || (BroadcastDefaultType == PlayerType.PlayerMedia) || (BroadcastDefaultType == PlayerType.PlayerSystem)) {
			mBroadcastDefaultPlayerType = BroadcastDefaultType;
		}

		Looper looper;
		if ((looper = Looper.myLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else {
			mEventHandler = null;
		}
		native_codec_setup(new WeakReference<SmartPlayer>(this));
		native_media_setup(new WeakReference<SmartPlayer>(this));
	}

	public void initPlayer(String[] Path, int preloadMillisecond) {

		// Set before initValue, which does not reset it.
		mpreloadMillisecond = preloadMillisecond;

		initValue();

		// Detection reads the last path as the playlist; an empty array passes null with a count
		// of 0, which falls back to PlayerMedia and reports init failure at once on this thread.
		autocheckEngineType(Path.length > 0 ? Path[Path.length - 1] : null, Path.length, preloadMillisecond);
	}

	/**
	 * Chooses the engine from the caller's flags instead of probing: live uses the broadcast
	 * default, otherwise the H265 or H264 default. A PlayerSystem choice with more than one path
	 * becomes PlayerCodec for live and PlayerMedia otherwise.
	 */
	public void initPlayer(String[] Path, boolean isBroadcast, boolean isH265, int preloadMillisecond) {
		Log.i(TAG, "halimin: initPlayer -> isBroadcast: " + isBroadcast + " isH265: " + isH265);
		initValue();
		mpreloadMillisecond = preloadMillisecond;
		mBroadcast = isBroadcast;

		if (isBroadcast) {
			mPlayerType = mBroadcastDefaultPlayerType;
			if ((mPlayerType == PlayerType.PlayerSystem) && (Path.length > 1)) {
				mPlayerType = PlayerType.PlayerCodec;
			}
		} else {
			if (isH265) {
				mPlayerType = mH265DefaultPlayerType;
				if ((mPlayerType == PlayerType.PlayerSystem) && (Path.length > 1)) {
					mPlayerType = PlayerType.PlayerMedia;
				}
			} else {
				mPlayerType = mH264DefaultPlayerType;
				if ((mPlayerType == PlayerType.PlayerSystem) && (Path.length > 1)) {
					mPlayerType = PlayerType.PlayerMedia;
				}
			}
		}

		if (mPlayerType == PlayerType.PlayerCodec) {
			Log.i(TAG, "current player type:  PlayerCodec");
		} else if (mPlayerType == PlayerType.PlayerMedia) {
			Log.i(TAG, "current player type:  PlayerMedia");
		} else {
			Log.i(TAG, "current player type:  PlayerSystem");
		}

		// PlayerSystem needs no playlist parse and reports success on this thread; the other types
		// parse the last path on a worker thread, which reports init completion from there.
		if (mPlayerType == PlayerType.PlayerSystem) {
			SendInitCompleteMessage(true);
		} else {
			specifyEngineType(Path[Path.length - 1], preloadMillisecond);
		}
	}

	/**
	 * Uses Type as given, without the multi-path swap the other overloads apply.
	 */
	public void initPlayer(String[] Path, PlayerType Type, int preloadMillisecond) {

		initValue();

		mpreloadMillisecond = preloadMillisecond;

		mPlayerType = Type;

		if (mPlayerType == PlayerType.PlayerCodec) {
			Log.i(TAG, "current player type:  PlayerCodec");
		} else if (mPlayerType == PlayerType.PlayerMedia) {
			Log.i(TAG, "current player type:  PlayerMedia");
		} else {
			Log.i(TAG, "current player type:  PlayerSystem");
		}

		if (mPlayerType == PlayerType.PlayerSystem) {
			SendInitCompleteMessage(true);
		} else {
			specifyEngineType(Path[Path.length - 1], preloadMillisecond);
		}
	}

	/**
	 * Clears per-source state; mPath, mPlayerType, mBroadcast, mpreloadMillisecond and
	 * misSeekRestart keep their values.
	 */
	private void initValue() {
		mPathIndex = 0;
		mAudioStreamType = -1;
		mLeftVolume = -1f;
		mRightVolume = -1f;
		mLooping = false;
		mScreenOn = true;
		mSeekPos = -1;
		misPlayerBuilt = false;
		misProxyPrepared = false;
		misPlayerPrepared = false;
		mCacheTime = 0;
		m_nReadFileError = 0;
		misSeekComplete = true;
	}

	public PlayerType getPlayerType() {
		return mPlayerType;
	}

	/**
	 * Fetches the playlist at _Url on a new thread and reads it line by line after the #EXTM3U
	 * line: #EXTINF durations fill mM3u8Time and the preload index, the first .ts line gives
	 * mTsPath, and #EXT-X-ENDLIST marks a non-live source. It then sets mPlayerType, sends the
	 * preload index to native code and calls onInitComplete from the worker thread; any failure
	 * falls back to PlayerMedia with success false.
	 */
	private void autocheckEngineType(final String _Url, final int _UrlCount, final int _preloadMillisecond) {
		mTsFind = false;
		mTsPath = null;
		mBroadcast = true;
		mPreloadIndex = 0;
		mM3u8TimeCount = 0;

		// With no paths, finishes synchronously with the PlayerMedia fallback.
		if (_UrlCount <= 0) {
			mBroadcast = false;
			mPlayerType = PlayerType.PlayerMedia;
			SendInitCompleteMessage(false);
			return;
		}

		Thread thread = new Thread() {
			@Override
			public void run() {
				super.run();

				URL url = null;
				try {
					url = new URL(_Url);
				} catch (MalformedURLException e) {
					mBroadcast = false;
					mPlayerType = PlayerType.PlayerMedia;
					SendInitCompleteMessage(false);
					e.printStackTrace();
					return;
				}
				HttpURLConnection urlConn = null;
				try {
					urlConn = (HttpURLConnection) url.openConnection();
					urlConn.setRequestMethod("GET");
					InputStreamReader isr = new InputStreamReader(urlConn.getInputStream());
					BufferedReader buffer = new BufferedReader(isr);
					String strM3U8 = "#EXTM3U";
					String inputLine = null;
					boolean bStart = false;
					String temp = null;
					String str = null;
					String strExtInf = "#EXTINF:";
					int nIndex = 0;
					int nDuration = 0;
					int nInterval = 0;
					int nCount = 0;
					while ((inputLine = buffer.readLine()) != null) {
						if (bStart == false) {
							int i = inputLine.indexOf(strM3U8);
							if (i != -1) {
								bStart = true;
							}
							continue;
						}

						// Tag lines are examined only for #EXTINF; lines without a # are candidate
						// segment URIs.
						int i = inputLine.indexOf("#");
						if (i != -1) {
							i = inputLine.indexOf(strExtInf);
							if (i != -1) {
								nIndex = inputLine.indexOf(",");
								if (nIndex != -1) {
									// This takes the text between the tag and the first comma.
									// A fractional duration is rounded to whole seconds.
									str = inputLine.substring(strExtInf.length(), nIndex);
									nInterval = Math.round(Float.parseFloat(str));

									// Durations past the 2000th are not stored, though counting
									// and the preload search continue.
									if (mM3u8TimeCount < mM3u8Time.length) {
										if (mM3u8TimeCount > 0) {
											mM3u8Time[mM3u8TimeCount] = mM3u8Time[mM3u8TimeCount - 1] + nInterval;
										} else {
											mM3u8Time[mM3u8TimeCount] = nInterval;
										}
										mM3u8TimeCount++;
									}
								} else {
									str = inputLine.substring(strExtInf.length());
									nInterval = Math.round(Float.parseFloat(str));

									if (mM3u8TimeCount < mM3u8Time.length) {
										if (mM3u8TimeCount > 0) {
											mM3u8Time[mM3u8TimeCount] = mM3u8Time[mM3u8TimeCount - 1] + nInterval;
										} else {
											mM3u8Time[mM3u8TimeCount] = nInterval;
										}
										mM3u8TimeCount++;
									}
								}

								// Picks the segment whose span holds the start position. With
								// durations 10, 10 and 8 and a start of 15000 ms, the second
								// segment covers 10000 up to 20000, so mPreloadIndex becomes 1.
								if (_preloadMillisecond >= nDuration * 1000 && _preloadMillisecond < (nDuration + nInterval) * 1000) {
									mPreloadIndex = nCount;
								}

								nCount++;
								nDuration = nDuration + nInterval;
							}
						} else {
							// Only the first segment line is kept, with .ts preferred over .TS
							// when both appear; text after the extension, such as a query string,
							// is dropped.
							if (mTsFind == false) {
								int a = inputLine.indexOf(".ts");
								int b = inputLine.indexOf(".TS");
								if (a != -1 || b != -1) {
									int c = 0;
									if (a >= 0) {
										c = a;
									} else {
										c = b;
									}
									temp = inputLine.substring(0, 4);
									// A line starting with http in any case, which includes https,
									// is taken as absolute.
									if (temp.equalsIgnoreCase("http")) {
										mTsPath = inputLine.substring(0, c + 3);
										mTsFind = true;
									} else {
										// Relative lines are joined to the playlist URL up to and
										// including its last slash, so dir/index.m3u8 with seg1.ts
										// gives dir/seg1.ts.
										nIndex = _Url.lastIndexOf("/");
										if (nIndex != -1) {
											mTsPath = _Url.substring(0, nIndex + 1);
											mTsPath += inputLine.substring(0, c + 3);
											mTsFind = true;
										}
									}
								}
							}
						}

						// Compared case-insensitively against the whole line, so the tag must
						// stand alone with no surrounding spaces.
						if (inputLine.equalsIgnoreCase("#ext-x-endlist")) {
							mBroadcast = false;
						}
					}
					buffer.close();
					isr.close();
					urlConn.disconnect();

					if (mBroadcast) {
						mPlayerType = mBroadcastDefaultPlayerType;
						if ((mPlayerType == PlayerType.PlayerSystem) && (_UrlCount > 1)) {
							mPlayerType = PlayerType.PlayerCodec;
						}
					} else {
						// For non-live sources the video codec of the first segment decides which
						// default applies.
						if (useH265Engine()) {
							mPlayerType = mH265DefaultPlayerType;
							if ((mPlayerType == PlayerType.PlayerSystem) && (_UrlCount > 1)) {
								mPlayerType = PlayerType.PlayerMedia;
							}
						} else {
							mPlayerType = mH264DefaultPlayerType;
							if ((mPlayerType == PlayerType.PlayerSystem) && (_UrlCount > 1)) {
								mPlayerType = PlayerType.PlayerMedia;
							}
						}
					}

					if (mPlayerType == PlayerType.PlayerCodec) {
						Log.i(TAG, "current player type:  PlayerCodec");
						// The preload index goes to the native family of the chosen engine;
						// PlayerSystem gets none.
						native_codec_setPreloadSegIndex(mPreloadIndex);
					} else if (mPlayerType == PlayerType.PlayerMedia) {
						Log.i(TAG, "current player type:  PlayerMedia");
						native_media_setPreloadSegIndex(mPreloadIndex);
					} else {
						Log.i(TAG, "current player type:  PlayerSystem");
					}
					SendInitCompleteMessage(true);

					return;
				} catch (Exception e) {
					// Network, read and parse failures all land here, including a non-numeric
					// #EXTINF duration, which makes Float.parseFloat throw.
					if (urlConn != null) {
						urlConn.disconnect();
					}
					mBroadcast = false;
					mPlayerType = PlayerType.PlayerMedia;
					SendInitCompleteMessage(false);
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	/**
	 * Like autocheckEngineType but keeps the engine type already chosen: it parses only durations
	 * and the preload index, then reports success from the worker thread. On any failure it
	 * switches to PlayerMedia and reports false.
	 */
	private void specifyEngineType(final String _Url, final int preloadMillisecond) {
		mPreloadIndex = 0;
		mM3u8TimeCount = 0;
		Thread thread = new Thread() {
			@Override
			public void run() {
				super.run();

				URL url = null;
				try {
					url = new URL(_Url);
				} catch (MalformedURLException e) {
					mPlayerType = PlayerType.PlayerMedia;
					SendInitCompleteMessage(false);
					e.printStackTrace();
					return;
				}
				HttpURLConnection urlConn = null;
				try {
					urlConn = (HttpURLConnection) url.openConnection();
					urlConn.setRequestMethod("GET");
					InputStreamReader isr = new InputStreamReader(urlConn.getInputStream());
					BufferedReader buffer = new BufferedReader(isr);
					String strM3U8 = "#EXTM3U";
					String inputLine = null;
					boolean bStart = false;
					String str = null;
					String strExtInf = "#EXTINF:";
					int nIndex = 0;
					int nDuration = 0;
					int nInterval = 0;
					int nCount = 0;
					while ((inputLine = buffer.readLine()) != null) {
						if (bStart == false) {
							int i = inputLine.indexOf(strM3U8);
							if (i != -1) {
								bStart = true;
							}
							continue;
						}

						// Each #EXTINF line counts here, with no separate test for a leading #.
						int i = inputLine.indexOf(strExtInf);
						if (i != -1) {
							nIndex = inputLine.indexOf(",");
							if (nIndex != -1) {
								str = inputLine.substring(strExtInf.length(), nIndex);
								nInterval = Math.round(Float.parseFloat(str));

								if (mM3u8TimeCount < mM3u8Time.length) {
									if (mM3u8TimeCount > 0) {
										mM3u8Time[mM3u8TimeCount] = mM3u8Time[mM3u8TimeCount - 1] + nInterval;
									} else {
										mM3u8Time[mM3u8TimeCount] = nInterval;
									}
									mM3u8TimeCount++;
								}
							} else {
								str = inputLine.substring(strExtInf.length());
								nInterval = Math.round(Float.parseFloat(str));

								if (mM3u8TimeCount < mM3u8Time.length) {
									if (mM3u8TimeCount > 0) {
										mM3u8Time[mM3u8TimeCount] = mM3u8Time[mM3u8TimeCount - 1] + nInterval;
									} else {
										mM3u8Time[mM3u8TimeCount] = nInterval;
									}
									mM3u8TimeCount++;
								}
							}

							if (preloadMillisecond >= nDuration * 1000 && preloadMillisecond < (nDuration + nInterval) * 1000) {
								mPreloadIndex = nCount;
							}

							nCount++;
							nDuration = nDuration + nInterval;
						}
					}
					buffer.close();
					isr.close();
					urlConn.disconnect();

					if (mPlayerType == PlayerType.PlayerCodec) {
						native_codec_setPreloadSegIndex(mPreloadIndex);
					} else if (mPlayerType == PlayerType.PlayerMedia) {
						native_media_setPreloadSegIndex(mPreloadIndex);
					}
					SendInitCompleteMessage(true);

					return;
				} catch (Exception e) {
					if (urlConn != null) {
						urlConn.disconnect();
					}
					mPlayerType = PlayerType.PlayerMedia;
					SendInitCompleteMessage(false);
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	/**
	 * Returns false only when the probed segment's first AVC or HEVC video track is AVC; no
	 * segment, no matching track or a probe failure all count as H265.
	 */
	private boolean useH265Engine() {
		boolean bFlag = true;
		if (mTsFind == false) {
			return bFlag;
		}

		if (mTsPath == null) {
			return bFlag;
		}
		MediaExtractor extractor = null;
		try {
			extractor = new MediaExtractor();
			extractor.setDataSource(mTsPath);
			int numTracks = extractor.getTrackCount();
			// Stops at the first AVC or HEVC track; other tracks, such as audio, are skipped.
			for (int i = 0; i < numTracks; ++i) {
				MediaFormat format = extractor.getTrackFormat(i);
				String mime = format.getString(MediaFormat.KEY_MIME);
				if (mime.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
					bFlag = false;
					break;
				} else if (mime.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
					bFlag = true;
					break;
				}
			}
			extractor.release();
			extractor = null;
		} catch (Exception e) {
			if (extractor != null) {
				extractor.release();
			}
			return bFlag;
		}

		return bFlag;
	}

	/**
	 * Runs the listener on the calling thread, which is a worker thread for the playlist paths;
	 * listener exceptions are caught and printed.
	 */
	private void SendInitCompleteMessage(boolean bSuccess) {
		try {
			if (this.mOnInitCompleteListener != null) {
				this.mOnInitCompleteListener.onInitComplete(this.getSmartPlayer(), bSuccess);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void sleep(int nMillisecond) {
		try {
			Thread.sleep(nMillisecond);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * create player
	 */
	public void createPlayer() {
		// Builds the engine for the current mPlayerType, so this must follow init completion; a
		// later type change needs another createPlayer call.
		initMediaPlayer();
		mPlayerLock = new Object();
		mCallbackLock = new Object();
		// Set last, after the lock exists, since this flag is what lets the other methods use
		// mPlayerLock.
		misPlayerBuilt = true;
	}

	/**
	 * Does the engine prepare that PROXY_PREPARED skipped because it arrived before createPlayer;
	 * does nothing unless built, proxy-prepared and not PlayerSystem.
	 */
	public void reprepareAsync() {
		if (!misPlayerBuilt) {
			return;
		}
		if (!misProxyPrepared) {
			return;
		}
		if (mPlayerType == PlayerType.PlayerSystem) {
			return;
		}

		try {
			String url = null;
			if (mPlayerType == PlayerType.PlayerCodec) {
				url = native_codec_getLocalUrl(mPathIndex);
			} else {
				url = native_media_getLocalUrl(mPathIndex);
			}
			Log.i(TAG, "get local url: " + url);
			synchronized (mPlayerLock) {
				mPlayerStatus = PlayerStatus.PlayerPreparing;
				if (mPlayerType == PlayerType.PlayerCodec) {
					mPlayerCodec.setDataSource(url);
					mPlayerCodec.prepareAsync();
				} else {
					mPlayerMedia.setDataSource(url);
					mPlayerMedia.prepareAsync();
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the cumulative seconds up to the end of the segment the native cache has reached, 0
	 * when that index is outside mM3u8Time, or -1 for PlayerSystem. With end times 10, 20 and 28,
	 * index 2 returns 28.
	 */
	public int getCacheTime() {

		if (mPlayerType == PlayerType.PlayerSystem) {
			return -1;
		}

		int nCacheTime = 0;
		int nTsIndex = 0;

		if (mPlayerType == PlayerType.PlayerCodec) {
			nTsIndex = native_codec_getCacheTsIndex();
		} else {
			nTsIndex = native_media_getCacheTsIndex();
		}

		if (nTsIndex >= 0 && nTsIndex <= mM3u8TimeCount - 1) {
			nCacheTime = mM3u8Time[nTsIndex];
		}
		return nCacheTime;
	}

	/**
	 * Resets and releases any existing engine of the current type and builds a new one with fresh
	 * listeners; volume, stream type and display are not carried over here, which playIndex does
	 * afterwards.
	 */
	private void initMediaPlayer() {
		Log.i(TAG, "init MediaPlayer");
		if (mPlayerType == PlayerType.PlayerCodec) {
			if (mPlayerCodec != null) {
				mPlayerCodec.setDisplay(null);
				mPlayerCodec.reset();
				mPlayerCodec.release();
			}
			mPlayerCodec = new SmartMediaPlayer();
			mPlayerCodec.setOnBufferingUpdateListener(new OnCodecBufferingUpdateListenerClass());
			mPlayerCodec.setOnCompletionListener(new OnCodecCompletionListenerClass());
			mPlayerCodec.setOnErrorListener(new OnCodecErrorListenerClass());
			mPlayerCodec.setOnInfoListener(new OnCodecInfoListenerClass());
			mPlayerCodec.setOnPreparedListener(new OnCodecPreparedListenerClass());
			mPlayerCodec.setOnSeekCompleteListener(new OnCodecSeekCompleteListenerClass());
			mPlayerCodec.setOnVideoSizeChangedListener(new OnCodecVideoSizeChangedListenerClass());
		} else {
			if (mPlayerMedia != null) {
				mPlayerMedia.setDisplay(null);
				mPlayerMedia.reset();
				mPlayerMedia.release();
			}
			mPlayerMedia = new MediaPlayer();
			mPlayerMedia.setOnBufferingUpdateListener(new OnMediaBufferingUpdateListenerClass());
			mPlayerMedia.setOnCompletionListener(new OnMediaCompletionListenerClass());
			mPlayerMedia.setOnErrorListener(new OnMediaErrorListenerClass());
			mPlayerMedia.setOnInfoListener(new OnMediaInfoListenerClass());
			mPlayerMedia.setOnPreparedListener(new OnMediaPreparedListenerClass());
			mPlayerMedia.setOnSeekCompleteListener(new OnMediaSeekCompleteListenerClass());
			mPlayerMedia.setOnVideoSizeChangedListener(new OnMediaVideoSizeChangedListenerClass());
		}

		// PlayerSystem status is not tracked here.
		if (mPlayerType != PlayerType.PlayerSystem) {
			mPlayerStatus = PlayerStatus.PlayerInit;
		}
	}

	/**
	 * set display for smartplayer
	 * 
	 * @param sh
	 *            display surface to be set
	 */
	public void setDisplay(SurfaceHolder sh) {
		// Before createPlayer the holder is not even stored, so it will not reach a later engine
		// either.
		if (!misPlayerBuilt) {
			return;
		}
		Log.i(TAG, "enter setDisplay!");
		mSurfaceHolder = sh;
		synchronized (mPlayerLock) {
			Log.i(TAG, "call setDisplay()");
			if (mPlayerType == PlayerType.PlayerCodec) {
				mPlayerCodec.setDisplay(sh);
			} else {
				mPlayerMedia.setDisplay(sh);
			}
		}
		Log.i(TAG, "exit setDisplay");
	}

	public void setSurface(Surface surface) {
		if (!misPlayerBuilt) {
			return;
		}
		Log.i(TAG, "enter setSurface!");
		// With the holder cleared, playIndex reattaches no display to the next engine, so a
		// surface must be set again after switching paths.
		mSurfaceHolder = null;
		synchronized (mPlayerLock) {
			Log.i(TAG, "call setSurface()");
			if (mPlayerType == PlayerType.PlayerCodec) {
				mPlayerCodec.setSurface(surface);
			} else {
				mPlayerMedia.setSurface(surface);
			}
		}
	}

	/**
	 * PlayerSystem plays only the first path, directly, and needs createPlayer first; the proxy
	 * types hand all paths to native code without headers and need no engine yet.
	 */
	public void setDataSource(String[] path) {

		Log.i(TAG, "setDataSource path.length = " + path.length);
		for (int i = 0; i < path.length; i++) {
			Log.i(TAG, "halimin: " + " setDataSource -> " + i + " : " + path[i]);
		}

		if (mPlayerType == PlayerType.PlayerSystem) {
			if (!misPlayerBuilt) {
				return;
			}
			mPath = path;
			mPathIndex = 0;
			if (path.length > 0) {
				try {
					if (mPlayerMedia != null) {
						mPlayerMedia.setDataSource(mPath[mPathIndex]);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			if (mPlayerType == PlayerType.PlayerCodec) {
				mPath = path;
				native_codec_setDataSource(path, null, null);
			} else if (mPlayerType == PlayerType.PlayerMedia) {
				mPath = path;
				native_media_setDataSource(path, null, null);
			}
		}
	}

	/**
	 * Public entry for switching to another path; an index outside mPath throws
	 * IllegalArgumentException before anything changes.
	 */
	public void playUrl(int index) throws IOException, IllegalArgumentException, IllegalStateException {
		Log.i(TAG, "play urlindex =" + index + " path.length = " + mPath.length);
		if (!misPlayerBuilt) {
			return;
		}
		if (mPlayerType == PlayerType.PlayerSystem) {
			return;
		}

		if (!(index >= 0 && index < mPath.length)) {
			throw new IllegalArgumentException("error arg!");
		}

		playIndex(index);
	}

	/**
	 * Replaces the engine under mPlayerLock, reapplies stream type, volume and display, and
	 * prepares asynchronously on the path's local URL, with the outcome coming through the
	 * prepared listener. The local URL is fetched first so a failed lookup throws before the
	 * running engine is torn down.
	 */
	private void playIndex(int index) throws IOException, IllegalArgumentException, IllegalStateException {
		if (!misPlayerBuilt) {
			return;
		}
		if (mPlayerType == PlayerType.PlayerSystem) {
			return;
		}

		String localUrl = null;

		if (mPlayerType == PlayerType.PlayerCodec) {
			localUrl = native_codec_getLocalUrl(index);
		} else {
			localUrl = native_media_getLocalUrl(index);
		}

		Log.i(TAG, "get local url: " + localUrl);

		if (localUrl == null || "error".equals(localUrl)) {
			throw new IllegalArgumentException("get local url error!, local url = " + localUrl);
		}

		synchronized (mPlayerLock) {
			Log.i(TAG, "reset MediaPlayer");

			Log.i(TAG, "call MediaPlayer.rese()");
			// Releases the current engine, so playback stops here even if setDataSource below
			// fails.
			initMediaPlayer();

			// Updated before prepare so the prepared and completion listeners report this path's
			// URL.
			mPathIndex = index;

			if (mPlayerType == PlayerType.PlayerCodec) {
				// The >= 0 tests skip the -1 "unset" marker, so a stream type of 0 and a mute are
				// re-applied too.
				if (mAudioStreamType >= 0) {
					mPlayerCodec.setAudioStreamType(mAudioStreamType);
				}

				if (mLeftVolume >= 0 && mRightVolume >= 0) {
					mPlayerCodec.setVolume(mLeftVolume, mRightVolume);
				}

				if (mSurfaceHolder != null) {
					mPlayerCodec.setDisplay(mSurfaceHolder);
				}

				Log.i(TAG, "setDataSource: " + localUrl);
				mPlayerCodec.setDataSource(localUrl);
				mPlayerStatus = PlayerStatus.PlayerPreparing;
				Log.i(TAG, "call pre");
				mPlayerCodec.prepareAsync();
			} else {
				if (mAudioStreamType >= 0) {
					mPlayerMedia.setAudioStreamType(mAudioStreamType);
				}

				if (mLeftVolume >= 0 && mRightVolume >= 0) {
					mPlayerMedia.setVolume(mLeftVolume, mRightVolume);
				}

				if (mSurfaceHolder != null) {
					mPlayerMedia.setDisplay(mSurfaceHolder);
				}

				Log.i(TAG, "setDataSource: " + localUrl);
				mPlayerMedia.setDataSource(localUrl);
				mPlayerStatus = PlayerStatus.PlayerPreparing;
				Log.i(TAG, "call prepareAsync");
				mPlayerMedia.prepareAsync();
			}
		}
	}

	public int getCurrentPlayUrl() {
		return mPathIndex;
	}

	/**
	 * Checks external storage by creating and deleting a test file named by the current time;
	 * returns true only if creation succeeded, false on any exception.
	 */
	private boolean checkFileSystemCanWrite() {
		boolean result = false;
		try {
			Date now = new Date();
			long times = now.getTime();
			String FileName = Environment.getExternalStorageDirectory().toString() + "/" + times + ".test";
			Log.i(TAG, "sdcard test file path = " + FileName);
			File file = new File(FileName);

			result = file.createNewFile();
			file.delete();
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	public void setSDCardisAvailable(boolean flag) {
		Log.i(TAG, "enter setSDCardisAvailable = " + flag);
		if (mPlayerType == PlayerType.PlayerSystem) {
			return;
		}

		if (mPlayerType == PlayerType.PlayerCodec) {
			codec_setNativeSDCardAvailable(false, null, 0L, 0L, 0L);
		} else {
			media_setNativeSDCardAvailable(false, null, 0L, 0L, 0L);
		}
	}

	/**
	 * Goes to the native family of the current type, so it needs initPlayer to have chosen that
	 * type; PlayerSystem ignores it.
	 */
	public void setSn(String sn) {
		Log.i(TAG, "enter setSn sn = " + sn);
		if (mPlayerType == PlayerType.PlayerCodec) {
			native_codec_setSn(sn);
		} else {
			if (mPlayerType == PlayerType.PlayerMedia) {
				native_media_setSn(sn);
			}
		}
	}

	public void setUserAgent(String useragent) {

		Log.i(TAG, "enter useragent = " + useragent);
		if (mPlayerType == PlayerType.PlayerCodec) {
			native_codec_setUserAgent(useragent);
		} else {
			if (mPlayerType == PlayerType.PlayerMedia) {
				native_media_setUserAgent(useragent);
			}
		}
	}

	/**
	 * Single-path form: mPath becomes a one-entry array so the index-based lookups still work.
	 */
	public void setDataSource(String path) {
		Log.i(TAG, "enter setDataSource path = " + path);
		if (mPlayerType == PlayerType.PlayerSystem) {
			if (!misPlayerBuilt) {
				return;
			}
			mPath = new String[1];
			mPath[0] = path;
			mPathIndex = 0;
			try {
				if (mPlayerMedia != null) {
					mPlayerMedia.setDataSource(path);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (mPlayerType == PlayerType.PlayerCodec) {
				mPath = new String[1];
				mPath[0] = path;
				native_codec_setDataSource(path, null, null);
			} else if (mPlayerType == PlayerType.PlayerMedia) {
				mPath = new String[1];
				mPath[0] = path;
				native_media_setDataSource(path, null, null);
			}
		}
	}

	/**
	 * Headers go to native code as parallel key and value arrays in the map's iteration order;
	 * null headers send null arrays and leave mHeaders as it was. PlayerSystem ignores the
	 * headers.
	 */
	public void setDataSource(String[] path, Map<String, String> headers) {
		Log.i(TAG, "enter setDataSource path.length = " + path.length);
		if (mPlayerType == PlayerType.PlayerSystem) {
			if (!misPlayerBuilt) {
				return;
			}
			mPathIndex = 0;
			mPath = path;
			if (path.length > 0) {
				try {
					if (mPlayerMedia != null) {
						mPlayerMedia.setDataSource(mPath[mPathIndex]);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			String[] keys = null;
			String[] values = null;

			mPath = path;
			if (headers != null) {
				keys = new String[headers.size()];
				values = new String[headers.size()];

				int i = 0;
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					keys[i] = entry.getKey();
					values[i] = entry.getValue();
					i++;
				}
				mHeaders = headers;
			}

			if (mPlayerType == PlayerType.PlayerCodec) {
				native_codec_setDataSource(path, keys, values);
			} else {
				native_media_setDataSource(path, keys, values);
			}
		}
	}

	/**
	 * Same header flattening as the array form, for a single path.
	 */
	public void setDataSource(String path, Map<String, String> headers) {
		Log.i(TAG, "enter setDataSource path = " + path);
		if (mPlayerType == PlayerType.PlayerSystem) {
			if (!misPlayerBuilt) {
				return;
			}
			mPath = new String[1];
			mPath[0] = path;
			mPathIndex = 0;
			try {
				if (mPlayerMedia != null) {
					mPlayerMedia.setDataSource(path);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			String[] keys = null;
			String[] values = null;

			mPath = new String[1];
			mPath[0] = path;
			if (headers != null) {
				keys = new String[headers.size()];
				values = new String[headers.size()];

				int i = 0;
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					keys[i] = entry.getKey();
					values[i] = entry.getValue();
					i++;
				}
				mHeaders = headers;
			}

			if (mPlayerType == PlayerType.PlayerCodec) {
				native_codec_setDataSource(path, keys, values);
			} else {
				native_media_setDataSource(path, keys, values);
			}
		}
	}

	/**
	 * Synchronous path: native prepare must return 0 and the local URL for mPathIndex must be
	 * valid, else IllegalStateException; then the engine is prepared in place and native code is
	 * told prepare finished. PlayerSystem only prepares MediaPlayer.
	 */
	public void prepare() throws IOException, IllegalStateException {
		Log.i(TAG, "enter prepare!");
		if (!misPlayerBuilt) {
			return;
		}
		if (mPlayerType == PlayerType.PlayerSystem) {
			synchronized (mPlayerLock) {
				if (mPlayerMedia != null) {
					mPlayerMedia.prepare();
				}
			}
			return;
		}

		int ret = -1;
		if (mPlayerType == PlayerType.PlayerCodec) {
			ret = native_codec_prepare();
		} else {
			ret = native_media_prepare();
		}

		if (ret != 0) {
			Log.i(TAG, "prepare throw exception");
			throw new IllegalStateException("native prepare error!");
		}

		String path = null;
		if (mPlayerType == PlayerType.PlayerCodec) {
			path = native_codec_getLocalUrl(mPathIndex);
		} else {
			path = native_media_getLocalUrl(mPathIndex);
		}
		Log.i(TAG, "get local url: " + path);
		if (path == null || "error".equals(path)) {
			Log.i(TAG, "prepare throw exception");
			throw new IllegalStateException("native get local url error!");
		}

		synchronized (mPlayerLock) {
			Log.i(TAG, "call setDataSource() path = " + path);
			if (mPlayerType == PlayerType.PlayerCodec) {
				mPlayerCodec.setDataSource(path);
				mPlayerStatus = PlayerStatus.PlayerPreparing;
				Log.i(TAG, "call prepare()");
				mPlayerCodec.prepare();
				mPlayerStatus = PlayerStatus.PlayerPrepared;
			} else {
				mPlayerMedia.setDataSource(path);
				mPlayerStatus = PlayerStatus.PlayerPreparing;
				Log.i(TAG, "call prepare()");
				mPlayerMedia.prepare();
				mPlayerStatus = PlayerStatus.PlayerPrepared;
			}
		}

		pushMessage(MESSAGE_PREPARE, 0, 0);
		Log.i(TAG, "exit prepare!");
	}

	/**
	 * For the proxy types this only starts native preparation; the engine is prepared when
	 * PROXY_PREPARED reaches EventHandler, or through reprepareAsync if that event came before
	 * createPlayer.
	 */
	public void prepareAsync() {
		Log.i(TAG, "prepareAsync!");
		if (mPlayerType == PlayerType.PlayerSystem) {
			if (!misPlayerBuilt) {
				return;
			}
			synchronized (mPlayerLock) {
				if (mPlayerMedia != null) {
					mPlayerMedia.prepareAsync();
				}
			}
			return;
		}

		if (mPlayerType == PlayerType.PlayerCodec) {
			native_codec_prepareAsync();
		} else {
			native_media_prepareAsync();
		}
	}

	/**
	 * Does nothing if already playing. Native code gets resume type 1 with the current position
	 * after a pause, or type 2 after a seek, preferring the seek target; other states, such as a
	 * first start after prepare, push nothing. Status then becomes Playing.
	 */
	public void start() throws IllegalStateException {
		Log.i(TAG, "enter start()");
		if (!misPlayerBuilt) {
			return;
		}
		if (mPlayerType == PlayerType.PlayerSystem) {
			synchronized (mPlayerLock) {
				Log.i(TAG, "call MediaPlayer.start()");
				if (mPlayerMedia != null) {
					mPlayerMedia.start();
				}
			}
			return;
		}
		if (isPlaying()) {
			return;
		}

		synchronized (mPlayerLock) {
			Log.i(TAG, "call start()");
			if (mPlayerType == PlayerType.PlayerCodec) {
				mPlayerCodec.start();
				if (mPlayerStatus == PlayerStatus.PlayerPause) {
					pushMessage(MESSAGE_RESUME, 1, mPlayerCodec.getCurrentPosition());
				} else if (mPlayerStatus == PlayerStatus.PlayerSeekComplete || mPlayerStatus == PlayerStatus.PlayerSeeking) {
					if (mSeekPos != -1) {
						pushMessage(MESSAGE_RESUME, 2, mSeekPos);
						mSeekPos = -1;
					} else {
						pushMessage(MESSAGE_RESUME, 2, mPlayerCodec.getCurrentPosition());
					}
				}
			} else {
				mPlayerMedia.start();
				if (mPlayerStatus == PlayerStatus.PlayerPause) {
					pushMessage(MESSAGE_RESUME, 1, mPlayerMedia.getCurrentPosition());
				} else if (mPlayerStatus == PlayerStatus.PlayerSeekComplete || mPlayerStatus == PlayerStatus.PlayerSeeking) {
					if (mSeekPos != -1) {
						pushMessage(MESSAGE_RESUME, 2, mSeekPos);
						mSeekPos = -1;
					} else {
						pushMessage(MESSAGE_RESUME, 2, mPlayerMedia.getCurrentPosition());
					}
				}
			}
			mPlayerStatus = PlayerStatus.PlayerPlaying;
		}
	}

	public void stop() throws IllegalStateException {
		Log.i(TAG, "enter stop");
		if (!misPlayerBuilt) {
			return;
		}

		if (mPlayerType == PlayerType.PlayerSystem) {
			synchronized (mPlayerLock) {
				if (mPlayerMedia != null) {
					mPlayerMedia.stop();
				}
			}
			return;
		}

		// Acts only while playing or paused.
		if (!isPlaying() && mPlayerStatus != PlayerStatus.PlayerPause) {
			return;
		}

		synchronized (mPlayerLock) {
			Log.i(TAG, "call stop()");
			if (mPlayerType == PlayerType.PlayerCodec) {
				Log.i(TAG, "mPlayer = " + mPlayerCodec);
				// Stop type 1 here, against 0 from completion and 2 from proxy errors, lets native
				// code tell the three apart; the position is read before the engine stops.
				pushMessage(MESSAGE_STOP, 1, mPlayerCodec.getCurrentPosition());
				mPlayerCodec.stop();
			} else {
				Log.i(TAG, "mPlayer = " + mPlayerMedia);
				pushMessage(MESSAGE_STOP, 1, mPlayerMedia.getCurrentPosition());
				mPlayerMedia.stop();
			}
			mPlayerStatus = PlayerStatus.PlayerStop;
		}
	}

	/**
	 * Acts only while playing; the position is pushed in arg1, which pushMessage sends under the
	 * position key, before the engine pauses.
	 */
	public void pause() throws IllegalStateException {
		Log.i(TAG, "enter pause!");
		if (!misPlayerBuilt) {
			return;
		}
		if (mPlayerType == PlayerType.PlayerSystem) {
			synchronized (mPlayerLock) {
				if (mPlayerMedia != null) {
					mPlayerMedia.pause();
				}
			}
			return;
		}

		if (!isPlaying()) {
			return;
		}

		synchronized (mPlayerLock) {
			Log.i(TAG, "call pause()");
			if (mPlayerType == PlayerType.PlayerCodec) {
				pushMessage(MESSAGE_PAUSE, mPlayerCodec.getCurrentPosition(), 0);
				mPlayerCodec.pause();
			} else {
				pushMessage(MESSAGE_PAUSE, mPlayerMedia.getCurrentPosition(), 0);
				mPlayerMedia.pause();
			}
			mPlayerStatus = PlayerStatus.PlayerPause;
		}
	}

	public void setWakeMode(Context context, int mode) {
		Log.i(TAG, "enter setWakeMode!");
		if (!misPlayerBuilt) {
			return;
		}
		synchronized (mPlayerLock) {
			if (mPlayerType == PlayerType.PlayerCodec) {
				mPlayerCodec.setWakeMode(context, mode);
			} else {
				mPlayerMedia.setWakeMode(context, mode);
			}
		}
	}

	public void setScreenOnWhilePlaying(boolean screenOn) {

		Log.i(TAG, "enter setScreenOnWhilePlaying");
		if (!misPlayerBuilt) {
			return;
		}

		synchronized (mPlayerLock) {
			mScreenOn = screenOn;
			if (mPlayerType == PlayerType.PlayerCodec) {
				mPlayerCodec.setScreenOnWhilePlaying(screenOn);
			} else {
				mPlayerMedia.setScreenOnWhilePlaying(screenOn);
			}
		}
	}

	public int getVideoWidth() {
		Log.i(TAG, "enter getVideoWidth!");
		// This and the other getters return a fixed default, such as -1, 0 or false, before
		// createPlayer.
		int width = -1;
		if (!misPlayerBuilt) {
			return width;
		}
		synchronized (mPlayerLock) {
			if (mPlayerType == PlayerType.PlayerCodec) {
				width = mPlayerCodec.getVideoWidth();
			} else {
				width = mPlayerMedia.getVideoWidth();
			}
		}
		return width;
	}

	public int getVideoHeight() {
		Log.i(TAG, "enter getVideoHeight!");
		int height = -1;
		if (!misPlayerBuilt) {
			return height;
		}
		synchronized (mPlayerLock) {
			if (mPlayerType == PlayerType.PlayerCodec) {
				height = mPlayerCodec.getVideoHeight();
			} else {
				height = mPlayerMedia.getVideoHeight();
			}
		}
		return height;
	}

	public boolean isPlaying() {
		Log.i(TAG, "enter isPlaying!");
		boolean isplaying = false;
		if (!misPlayerBuilt) {
			return isplaying;
		}
		synchronized (mPlayerLock) {
			if (mPlayerType == PlayerType.PlayerCodec) {
				isplaying = mPlayerCodec.isPlaying();
			} else {
				isplaying = mPlayerMedia.isPlaying();
			}
		}
		return isplaying;
	}

	/**
	 * Ignored for live sources. For PlayerSystem MediaPlayer seeks directly; for proxy types
	 * status becomes Seeking, the target is kept for start's resume report, and native code gets
	 * the position being left. Once prepared, listeners get MEDIA_INFO_PICTURE_STOP right after
	 * the seek is issued.
	 */
	public void seekTo(int msec) throws IllegalStateException {
		Log.i(TAG, "enter seekTo msec = " + msec);
		if (!misPlayerBuilt) {
			return;
		}
		if (mBroadcast) {
			return;
		}
		if (mPlayerType == PlayerType.PlayerSystem) {
			synchronized (mPlayerLock) {
				if (mPlayerMedia != null) {
					mPlayerMedia.seekTo(msec);
					if (misPlayerPrepared && mOnInfoListener != null) {
						mOnInfoListener.onInfo(this, MEDIA_INFO_PICTURE_STOP, 0);
					}
				}
			}
			return;
		}
		synchronized (mPlayerLock) {
			mPlayerStatus = PlayerStatus.PlayerSeeking;
			mSeekPos = msec;
			// The restart flag keeps an earlier decision across overlapping seeks: while playing,
			// seek A sets it true and misSeekComplete false; a seek B before A completes finds the
			// engine paused, yet the unfinished-and-restart test keeps it true, so B's completion
			// still restarts playback.
			if (mPlayerType == PlayerType.PlayerCodec) {
				// The codec player is paused before seeking. Its onSeekComplete calls start()
				// again when status is Playing, or SeekComplete after a seek begun while playing.
				misSeekRestart = mPlayerCodec.isPlaying() || (!misSeekComplete && misSeekRestart);
				misSeekComplete = false;
				mPlayerCodec.pause();
				// The position sent is the one being left, read after the pause.
				pushMessage(MESSAGE_SEEK, mPlayerCodec.getCurrentPosition(), 0);

				mPlayerCodec.seekTo(msec, false);
				Log.i(TAG, "halimin check: seekto");
			} else {
				pushMessage(MESSAGE_SEEK, mPlayerMedia.getCurrentPosition(), 0);
				mPlayerMedia.seekTo(msec);
			}

			if (misPlayerPrepared && mOnInfoListener != null) {
				mOnInfoListener.onInfo(this, MEDIA_INFO_PICTURE_STOP, 0);
			}
		}
	}

	public int getCurrentPosition() {
		Log.i(TAG, "enter getCurrentPosition");
		int currentposition = 0;
		if (!misPlayerBuilt) {
			return currentposition;
		}
		synchronized (mPlayerLock) {
			if (mPlayerType == PlayerType.PlayerCodec) {
				currentposition = mPlayerCodec.getCurrentPosition();
			} else {
				currentposition = mPlayerMedia.getCurrentPosition();
			}
		}
		return currentposition;
	}

	public int getDuration() {
		Log.i(TAG, "enter getDuration ");
		int duration = -1;
		if (!misPlayerBuilt) {
			return duration;
		}
		synchronized (mPlayerLock) {
			if (mPlayerType == PlayerType.PlayerCodec) {
				duration = mPlayerCodec.getDuration();
			} else {
				duration = mPlayerMedia.getDuration();
			}
		}
		return duration;
	}

	/**
	 * Releases the engine and both native sides if the object is collected without release; the
	 * native finalize calls run even when the engine was already released.
	 */
	@Override
	protected void finalize() {
		Log.i(TAG, "enter finalize");
		if (misPlayerBuilt) {
			if (mPlayerType == PlayerType.PlayerCodec) {
				if (mPlayerCodec != null) {
					mPlayerCodec.release();
					mPlayerCodec = null;
				}
			} else {
				if (mPlayerMedia != null) {
					mPlayerMedia.release();
					mPlayerMedia = null;
				}
			}
			misPlayerBuilt = false;
		}
		native_codec_finalize();
		native_media_finalize();
	}

	/**
	 * Releases only the current type's engine, then both native sides, whether or not the player
	 * was built.
	 */
	public void release() {
		Log.i(TAG, "enter release");
		if (misPlayerBuilt) {
			synchronized (mPlayerLock) {
				if (mPlayerType == PlayerType.PlayerCodec) {
					mPlayerCodec.release();
					mPlayerCodec = null;
				} else {
					mPlayerMedia.release();
					mPlayerMedia = null;
				}
			}
			misPlayerBuilt = false;
		}
		native_codec_release();
		native_media_release();
	}

	/**
	 * Stored after being applied, so playIndex gives later engines the same type.
	 */
	public void setAudioStreamType(int streamtype) {
		Log.i(TAG, "enter setAudioStreamType type = " + streamtype);
		if (!misPlayerBuilt) {
			return;
		}
		synchronized (mPlayerLock) {
			if (mPlayerType == PlayerType.PlayerCodec) {
				mPlayerCodec.setAudioStreamType(streamtype);
			} else {
				mPlayerMedia.setAudioStreamType(streamtype);
			}
			mAudioStreamType = streamtype;
		}
	}

	public void setLooping(boolean looping) {
		Log.i(TAG, "enter setLooping");
		if (!misPlayerBuilt) {
			return;
		}
		synchronized (mPlayerLock) {
			if (mPlayerType == PlayerType.PlayerCodec) {
				mPlayerCodec.setLooping(looping);
			} else {
				mPlayerMedia.setLooping(looping);
			}
		}
	}

	public boolean isLooping() {
		Log.i(TAG, "enter isLooping");
		boolean isloop = false;
		if (!misPlayerBuilt) {
			return isloop;
		}
		synchronized (mPlayerLock) {
			Log.i(TAG, "call isLooping");
			if (mPlayerType == PlayerType.PlayerCodec) {
				isloop = mPlayerCodec.isLooping();
			} else {
				isloop = mPlayerMedia.isLooping();
			}
		}
		return isloop;
	}

	/**
	 * Stored for playIndex, which reapplies them only when both are 0 or more.
	 */
	public void setVolume(float leftVolume, float rightVolume) {
		Log.i(TAG, "enter setVolume, left = " + leftVolume + " right = " + rightVolume);
		if (!misPlayerBuilt) {
			return;
		}
		synchronized (mPlayerLock) {
			if (mPlayerType == PlayerType.PlayerCodec) {
				mPlayerCodec.setVolume(leftVolume, rightVolume);
			} else {
				mPlayerMedia.setVolume(leftVolume, rightVolume);
			}
			mLeftVolume = leftVolume;
			mRightVolume = rightVolume;
		}
	}

	public void setAudioSessionId(int sessionId) throws IllegalArgumentException, IllegalStateException {
		if (!misPlayerBuilt) {
			return;
		}
		synchronized (mPlayerLock) {
			if (mPlayerType == PlayerType.PlayerCodec) {
				mPlayerCodec.setAudioSessionId(sessionId);
			} else {
				mPlayerMedia.setAudioSessionId(sessionId);
			}
		}
	}

	public int getAudioSessionId() {
		int audioSessionId = -1;
		if (!misPlayerBuilt) {
			return audioSessionId;
		}
		synchronized (mPlayerLock) {
			if (mPlayerType == PlayerType.PlayerCodec) {
				audioSessionId = mPlayerCodec.getAudioSessionId();
			} else {
				audioSessionId = mPlayerMedia.getAudioSessionId();
			}
		}
		return audioSessionId;
	}

	public void setAuxEffectSendLevel(float level) {
		if (!misPlayerBuilt) {
			return;
		}
		synchronized (mPlayerLock) {
			if (mPlayerType == PlayerType.PlayerCodec) {
				mPlayerCodec.setAuxEffectSendLevel(level);
			} else {
				mPlayerMedia.setAuxEffectSendLevel(level);
			}
		}
	}

	public void setVideoScalingMode(int mode) {
		if (!misPlayerBuilt) {
			return;
		}
		synchronized (mPlayerLock) {
			if (mPlayerType == PlayerType.PlayerCodec) {
				mPlayerCodec.setVideoScalingMode(mode);
			} else {
				mPlayerMedia.setVideoScalingMode(mode);
			}
		}
		mVideoScalingMode = mode;
	}

	/**
	 * Builds parallel key and value arrays for the native message by type: pause and seek send the
	 * position from arg1; resume and stop send their type from arg1 and position from arg2; error
	 * and buffer pair arg1 and arg2 under two keys; prepare and unknown types send null arrays. A
	 * pause at 12345 ms sends position 12345.
	 */
	private void pushMessage(int type, int arg1, int arg2) {
		String[] key = null;
		String[] value = null;

		switch (type) {
		case MESSAGE_PREPARE:
			key = null;
			value = null;
			break;
		case MESSAGE_PAUSE:
			key = new String[] { "position" };
			value = new String[] { String.valueOf(arg1) };
			break;
		case MESSAGE_RESUME:
			key = new String[] { "resume_type", "position" };
			value = new String[] { String.valueOf(arg1), String.valueOf(arg2) };
			break;
		case MESSAGE_ERROR:
			key = new String[] { "code", "desc" };
			value = new String[] { String.valueOf(arg1), String.valueOf(arg2) };
			break;
		case MESSAGE_SEEK:
			key = new String[] { "position" };
			value = new String[] { String.valueOf(arg1) };
			break;
		case MESSAGE_BUFFER:
			key = new String[] { "position", "perecnt" };
			value = new String[] { String.valueOf(arg1), String.valueOf(arg2) };
			break;
		case MESSAGE_STOP:
			key = new String[] { "stop_type", "position" };
			value = new String[] { String.valueOf(arg1), String.valueOf(arg2) };
			break;
		default:
			break;
		}

		if (mPlayerType == PlayerType.PlayerCodec) {
			native_codec_pushMessage(type, key, value);
		} else {
			native_media_pushMessage(type, key, value);
		}
	}

	/**
	 * Interface definition for a callback to be invoked when buffering of the
	 * media data happens.
	 */
	public interface OnBufferingUpdateListener {
		/**
		 * Called to notify buffering updates.
		 * 
		 * @param mp
		 *            The {@code SmartPlayer} the update pertains to.
		 * @param percent
		 *            Fraction of the media that has been buffered.
		 */
		void onBufferingUpdate(SmartPlayer mp, int percent);
	}

	/**
	 * Interface definition for a callback to be invoked when media playback
	 * completes.
	 */
	public interface OnCompletionListener {
		/**
		 * Called to notify the client that playback has completed.
		 * 
		 * @param mp
		 *            the {@code SmartPlayer} that reached the end of playback
		 */
		void onCompletion(SmartPlayer mp);
	}

	/**
	 * url is mPath[mPathIndex], or null when the index is outside mPath.
	 */
	public interface OnCompletionListenerUrl {
		/**
		 * Called to notify the client that playback has completed.
		 * 
		 * @param mp
		 *            the {@code SmartPlayer} that reached the end of playback
		 */
		void onCompletion(SmartPlayer mp, String url);
	}

	/**
	 * Interface definition of a callback to be invoked when an error has
	 * happened during an asynchronous operation.
	 */
	public interface OnErrorListener {
		/**
		 * Called to indicate an error.
		 * 
		 * @param mp
		 *            the {@code SmartPlayer} the error pertains to
		 * @param what
		 *            the type of error that has occurred:
		 *            <ul>
		 *            <li>{@link SmartPlayer#MEDIA_ERROR_UNKNOWN}
		 *            <li>{@link SmartPlayer#MEDIA_ERROR_SERVER_DIED}
		 *            </ul>
		 * @param extra
		 *            an extra code, specific to the error.
		 * @return True if the method handled the error, false if it didn't.
		 */
		boolean onError(SmartPlayer mp, int what, int extra);
	}

	/**
	 * Interface definition of a callback to be invoked to communicate some
	 * info and/or warning about the media or its playback.
	 */
	public interface OnInfoListener {
		/**
		 * Called to indicate an info or a warning.
		 * 
		 * @param mp
		 *            the {@code SmartPlayer} the info pertains to.
		 * @param what
		 *            the type of info or warning.
		 *            <ul>
		 *            <li>{@link SmartPlayer#MEDIA_INFO_UNKNOWN}
		 *            <li>{@link SmartPlayer#MEDIA_INFO_VIDEO_TRACK_LAGGING}
		 *            <li>{@link SmartPlayer#MEDIA_INFO_BAD_INTERLEAVING}
		 *            <li>{@link SmartPlayer#MEDIA_INFO_NOT_SEEKABLE}
		 *            <li>{@link SmartPlayer#MEDIA_INFO_METADATA_UPDATE}
		 *            </ul>
		 * @param extra
		 *            an extra code, specific to the info.
		 * @return True if the method handled the info, false if it didn't.
		 */
		boolean onInfo(SmartPlayer mp, int what, int extra);
	}

	/**
	 * Interface definition for a callback to be invoked when the media source
	 * is ready for playback.
	 */
	public interface OnPreparedListener {
		/**
		 * Called when the media file is ready for playback.
		 * 
		 * @param mp
		 *            the SmartPlayer that is ready for playback
		 */
		void onPrepared(SmartPlayer mp);
	}

	/**
	 * Uses the same url rule as OnCompletionListenerUrl, and fires both after the engine prepares
	 * and after a delayed start-position seek completes.
	 */
	public interface OnPreparedListenerUrl {
		void onPrepared(SmartPlayer mp, String url);
	}

	/**
	 * bSuccess is false when the playlist fetch or parse failed and PlayerMedia was chosen as
	 * fallback; the call may come from a worker thread.
	 */
	public interface OnInitCompleteListener {
		void onInitComplete(SmartPlayer mp, boolean bSuccess);
	}

	/**
	 * Interface definition of a callback to be invoked indicating the
	 * completion of a seek operation.
	 */
	public interface OnSeekCompleteListener {
		/**
		 * Called to indicate the completion of a seek operation.
		 * 
		 * @param mp
		 *            the {@code SmartPlayer} that issued the seek operation
		 */
		void onSeekComplete(SmartPlayer mp);
	}

	/**
	 * Interface definition of a callback to be invoked when the video size is
	 * first known or updated
	 */
	public interface OnVideoSizeChangedListener {
		/**
		 * Called to indicate the video size
		 * 
		 * @param mp
		 *            the SmartPlayer associated with this callback
		 * @param width
		 *            the width of the video
		 * @param height
		 *            the height of the video
		 */
		void onVideoSizeChanged(SmartPlayer mp, int width, int height);
	}

	/**
	 * Receives the text of PROXY_DOWNLOAD_M3U8_IP on the handler's thread.
	 */
	public interface OnM3u8IpListener {
		void onM3u8TsInfo(SmartPlayer mp, String strTsIpList);
	}

	/**
	 * The map holds only the DownLoadTsInfo keys sent during that run, with every value as a
	 * string.
	 */
	public interface OnTsInfoListener {
		void onTsInfo(SmartPlayer mp, Map<String, String> tsInfo);
	}

	/**
	 * Called on the handler's thread when native code posts PROXY_PRE_DOWNLOAD_FINISH.
	 */
	public interface OnPreloadCompleteListener {
		void OnPreloadComplete(SmartPlayer mp);
	}

	public void setOnInitCompleteListener(OnInitCompleteListener listener) {
		mOnInitCompleteListener = listener;
	}

	public void setOnPreloadCompleteListener(OnPreloadCompleteListener listener) {
		mOnPreloadCompleteListener = listener;
	}

	public void setOnPreparedListenerUrl(OnPreparedListenerUrl listener) {
		mOnPreparedListenerUrl = listener;
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	public void setOnCompletionListenerUrl(OnCompletionListenerUrl listener) {
		mOnCompletionListenerUrl = listener;
	}

	/**
	 * Register a callback to be invoked when playback of a media source has
	 * completed.
	 * 
	 * @param listener
	 *            the callback that will be run
	 */
	public void setOnCompletionListener(OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		mOnBufferingUpdateListener = listener;
	}

	/**
	 * Register a callback to be invoked when a seek operation has been
	 * completed.
	 * 
	 * @param listener
	 *            the callback that will be run
	 */
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		mOnSeekCompleteListener = listener;
	}

	/**
	 * Register a callback to be invoked when the video size is known or updated
	 * 
	 * @param listener
	 *            the callback that will be run
	 */
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		mOnVideoSizeChangedListener = listener;
	}

	public void setOnM3u8IpListener(OnM3u8IpListener listener) {
		mOnM3u8IpListener = listener;
	}

	/**
	 * Register a callback to be invoked when an error occurs during playback or
	 * setup.
	 * 
	 * @param listener
	 *            the callback that will be run
	 */
	public void setOnErrorListener(OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	/**
	 * Register a callback to be invoked when an info/warning is available.
	 * 
	 * @param listener
	 *            the callback that will be run
	 */
	public void setOnInfoListener(OnInfoListener listener) {
		mOnInfoListener = listener;
	}

	public void setOnTsInfoListener(OnTsInfoListener listener) {
		mOnTsInfoListener = listener;
	}

	/**
	 * Listener fields are assigned without a lock and read from whichever thread raises the event.
	 */
	private OnInitCompleteListener mOnInitCompleteListener;

	private OnPreloadCompleteListener mOnPreloadCompleteListener;

	private OnPreparedListenerUrl mOnPreparedListenerUrl;
	private OnPreparedListener mOnPreparedListener;

	private OnCompletionListenerUrl mOnCompletionListenerUrl;
	private OnCompletionListener mOnCompletionListener;

	private OnBufferingUpdateListener mOnBufferingUpdateListener;

	private OnSeekCompleteListener mOnSeekCompleteListener;

	private OnVideoSizeChangedListener mOnVideoSizeChangedListener;

	private OnM3u8IpListener mOnM3u8IpListener;

	public static final int MEDIA_ERROR_UNKNOWN = 1;

	public static final int MEDIA_ERROR_SERVER_DIED = 100;

	public static final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;

	private OnErrorListener mOnErrorListener;

	public static final int MEDIA_INFO_UNKNOWN = 1;

	public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;

	/**
	 * Besides being forwarded, these two codes trigger the synthetic picture codes in the info
	 * listeners once prepared.
	 */
	public static final int MEDIA_INFO_BUFFERING_START = 701;
	public static final int MEDIA_INFO_BUFFERING_END = 702;
	public static final int MEDIA_INFO_BAD_INTERLEAVING = 800;

	public static final int MEDIA_INFO_NOT_SEEKABLE = 801;

	public static final int MEDIA_INFO_METADATA_UPDATE = 802;

	/**
	 * Info code used to forward PROXY_DOWNLOAD_SPEED, with the speed as the extra.
	 */
	public static final int MEDIA_INFO_DOWNLOAD_SPEED = 8192;

	/**
	 * Synthetic codes this class adds after a prepare has been reported: picture stop after
	 * buffering start or a seek, picture start after buffering end.
	 */
	public static final int MEDIA_INFO_PICTURE_STOP = 2017;
	public static final int MEDIA_INFO_PICTURE_START = 2018;

	private OnInfoListener mOnInfoListener;

	private OnTsInfoListener mOnTsInfoListener;
}
