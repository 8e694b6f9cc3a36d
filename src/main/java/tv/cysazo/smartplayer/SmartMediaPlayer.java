/*
 * Wraps a native playback engine in a media-player style API and lends that engine Java's audio
 * output and hardware video decoder. Public calls log and forward to private native methods. The
 * engine reports back through postEventFromNative, which queues messages on EventHandler so
 * listeners run on a looper thread. The engine also calls the static AudioTrack* and VideoCodec*
 * methods with the weak reference given at construction, driving mAudioTrack and a MediaCodec that
 * renders to the stored Surface or SurfaceHolder. Decoded buffers are tracked in mVideoFrameInfo,
 * matched by sequence number and released by timestamp. Any codec failure sets a sticky error flag
 * that blocks further decoding.
 */
package tv.cysazo.smartplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.PowerManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SmartMediaPlayer
{
    public static final boolean METADATA_UPDATE_ONLY = true;

    public static final boolean METADATA_ALL = false;

    public static final boolean APPLY_METADATA_FILTER = true;

    public static final boolean BYPASS_METADATA_FILTER = false;

    private static final String TAG = "SmartMediaPlayerJava";
    private static final String IMEDIA_PLAYER = "tv.cysazo.smartplayer";

    /**
     * EventHandler drops every message while this is 0, its starting value; no Java statement in
     * this class writes it.
     */
    private int mNativeCtx = 0;
    /**
     * At most one of mSurfaceHolder and mSurface is set after a setter runs: setDisplay clears
     * mSurface and setSurface clears mSurfaceHolder. initVideoCodecVideoInfo configures the
     * decoder onto the holder's surface first, else onto mSurface.
     */
    private SurfaceHolder mSurfaceHolder;
    private Surface mSurface;

    /**
     * Null when no looper was found, or after resetVal; postEventFromNative then drops events
     * instead of queuing them.
     */
    private EventHandler mEventHandler;
    /**
     * Created only by setWakeMode; while it is null, start and pause change no lock and only
     * mStayAwake moves.
     */
    private PowerManager.WakeLock mWakeLock;
    private boolean mScreenOnWhilePlaying;
    private boolean mStayAwake;

    /**
     * Decoder owned by this object: created in initVideoCodecVideoInfo, started by
     * VideoCodecStart, and stopped and released by VideoCodecRelease, release or the next init.
     */
    private MediaCodec mVideoCodec = null;
    /**
     * Sticky failure flag. Any codec call that throws sets it, and from then on the start,
     * dequeue, queue and output-release callbacks return -1 without touching the codec. Only
     * initVideoCodecVideoInfo, VideoCodecRelease and release clear it.
     */
    private boolean mVideoCodecErrorFlag = false;
    /**
     * Makes VideoCodecIsEnd post the error event at most once per codec init; only
     * initVideoCodecVideoInfo clears it.
     */
    private boolean mVideoCodecErrorReported = false;
    /**
     * Arrays from getInputBuffers and getOutputBuffers, fetched in VideoCodecStart; the output
     * array is refreshed on INFO_OUTPUT_BUFFERS_CHANGED. Codec indices are bounds-checked against
     * their lengths.
     */
    private ByteBuffer[] mVideoInputBuffer = null;
    private ByteBuffer[] mVideoOutputBuffer = null;
    /**
     * Rebuilt by every initAudioTrack call. setVolume, attachAuxEffect and setAuxEffectSendLevel
     * apply to it at once when it exists.
     */
    private AudioTrack mAudioTrack = null;
    /**
     * Read only when initAudioTrack builds the next track, so a change does not affect a track
     * that already exists.
     */
    private int mAudioStreamType = AudioManager.STREAM_MUSIC;
    /**
     * Set when the end-of-stream flag is first queued. While set, later flagged queues add
     * nothing, and VideoCodecFlush rebuilds the codec instead of flushing it.
     */
    private boolean mHasRecvVideoEndFlag = false;

    // for AudioTrack
    private float mLeftVolume = -1.0f;
    /**
     * Like mLeftVolume, these hold the last value given, whether or not a track exists, so the
     * next track built by initAudioTrack gets the same settings; resetVal puts them back to -1.
     */
    private float mRightVolume = -1.0f;
    private int mAudioEffect = -1;
    private float mAuxEffectSendLevel = -1;

    // for mediacodec
    private List<FrameInfo> mVideoFrameInfo = null;

    private OnPreparedListener mOnPreparedListener = null;
    private OnCompletionListener mOnCompletionListener = null;
    private OnBufferingUpdateListener mOnBufferingUpdateListener = null;
    private OnSeekCompleteListener mOnSeekCompleteListener = null;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener = null;
    private OnInfoListener mOnInfoListener = null;
    private OnErrorListener mOnErrorListener = null;
    /**
     * Kept so initVideoCodecVideoInfo applies the last chosen mode to each new codec.
     */
    private int mVideoScalingMode = MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING;
    /**
     * Modes accepted by setVideoScalingMode; the int is handed unchanged to
     * MediaCodec.setVideoScalingMode.
     */
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT = 1;
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING = 2;

    /**
     * Event codes shared with the engine: postEventFromNative uses them as Message.what, and
     * EventHandler maps each one to a listener.
     */
    private static final int MEDIA_NOP = 0; // interface test message
    private static final int MEDIA_PREPARED = 1;
    private static final int MEDIA_PLAYBACK_COMPLETE = 2;
    private static final int MEDIA_BUFFERING_UPDATE = 3;
    private static final int MEDIA_SEEK_COMPLETE = 4;
    private static final int MEDIA_SET_VIDEO_SIZE = 5;
    private static final int MEDIA_ERROR = 100;
    private static final int MEDIA_INFO = 200;
    /**
     * Carries a String in msg.obj, which is handed to OnStartPlayBackMp4Url.
     */
    private static final int MEDIA_PLAYBACK_MP4URL = 300;

    public static final int MEDIA_ERROR_UNKNOWN = 1;
    public static final int MEDIA_ERROR_SERVER_DIED = 100;
    public static final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;

    public static final int MEDIA_INFO_UNKNOWN = 1;
    public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    public static final int MEDIA_INFO_BAD_INTERLEAVING = 800;
    public static final int MEDIA_INFO_NOT_SEEKABLE = 801;
    public static final int MEDIA_INFO_METADATA_UPDATE = 802;

    /**
     * Gives the engine the weak reference that it passes back as mediaplayer_ref to every static
     * callback below.
     */
    private native final void native_mediacodec_setup(Object mediaplayer_this);

    /**
     * Runs once, from the static initializer, after all libraries have loaded.
     */
    private static final native void native_mediacodec_init();


    /**
     * Returns Java-side state to its starting values after release or finalize. It leaves
     * mVideoCodecErrorFlag, mVideoCodecErrorReported, mVideoInfo, mNativeCtx and
     * mOnStartPlayBackMp4Url as they are. It nulls mEventHandler, so events posted afterwards are
     * dropped.
     */
    private void resetVal()
    {
        mSurfaceHolder = null;
        mSurface = null;
        mEventHandler = null;
        mWakeLock = null;
        mScreenOnWhilePlaying = false;
        mStayAwake = false;

        mVideoCodec = null;
        mVideoInputBuffer = null;
        mVideoOutputBuffer = null;
        mAudioTrack = null;
        mAudioStreamType = AudioManager.STREAM_MUSIC;
        mHasRecvVideoEndFlag = false;

        mLeftVolume = -1.0f;
        mRightVolume = -1.0f;
        mAudioEffect = -1;
        mAuxEffectSendLevel = -1;
        mVideoFrameInfo = null;

        mOnPreparedListener = null;
        mOnCompletionListener = null;
        mOnBufferingUpdateListener = null;
        mOnSeekCompleteListener = null;
        mOnVideoSizeChangedListener = null;
        mOnInfoListener = null;
        mOnErrorListener = null;
        mVideoScalingMode = MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING;
    }

    /**
     * Picks the looper for listener callbacks: the calling thread's looper if it has one, else the
     * main looper. If neither exists, no handler is created and native events are dropped.
     */
    public SmartMediaPlayer()
    {
        Looper looper;
        if ((looper = Looper.myLooper()) != null)
        {
            mEventHandler = new EventHandler(this, looper);
        }
        else if ((looper = Looper.getMainLooper()) != null)
        {
            mEventHandler = new EventHandler(this, looper);
        }
        else
        {
            mEventHandler = null;
        }

        /*
         * The native side keeps a weak reference to this object.
         */
        native_mediacodec_setup(new WeakReference<SmartMediaPlayer>(this));
    }

    /**
     * Switches output to a SurfaceHolder, drops any Surface, and reapplies the keep-screen-on
     * state to the new holder. Only a codec built afterwards sees the change, because
     * initVideoCodecVideoInfo reads the target when it configures.
     */
    public void setDisplay(SurfaceHolder sh)
    {
        Log.i(TAG, "call SmartMediaPlayer setDisplay!");

        mSurfaceHolder = sh;
        mSurface = null;
        updateSurfaceScreenOn();
    }

    /**
     * Works like setDisplay for a bare Surface. mSurfaceHolder is cleared, so
     * updateSurfaceScreenOn does nothing and the screen-on setting has no effect.
     */
    public void setSurface(Surface surface)
    {
        Log.i(TAG, "call SmartMediaPlayer setSurface!");

        if (mScreenOnWhilePlaying && surface != null)
        {
            Log.w(TAG, "setScreenOnWhilePlaying(true) is ineffective for Surface");
        }

        mSurfaceHolder = null;
        mSurface = surface;
        updateSurfaceScreenOn();
    }

    /**
     * Only 1 and 2 pass, so setVideoScalingMode throws for any other value, such as 0 or 3.
     */
    private boolean isVideoScalingModeSupported(int mode)
    {
        return (mode == VIDEO_SCALING_MODE_SCALE_TO_FIT || mode == VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
    }

    /**
     * Stores the mode for codecs built later and applies it now if a codec exists. An invalid mode
     * throws before any field changes.
     */
    public void setVideoScalingMode(int mode)
    {
        Log.i(TAG, "call SmartMediaPlayer setVideoScalingMode mode = " + mode);

        if (!isVideoScalingModeSupported(mode))
        {
            final String msg = "Scaling mode " + mode + " is not supported";
            throw new IllegalArgumentException(msg);
        }

        mVideoScalingMode = mode;
        if (mVideoCodec != null)
        {
            mVideoCodec.setVideoScalingMode(mode);
        }
    }

    /**
     * Same as the headers form with no headers: both key and value arrays go to native as null.
     */
    public void setDataSource(String path) throws IllegalArgumentException, SecurityException,
            IllegalStateException, IOException
    {
        Log.i(TAG, "call SmartMediaPlayer setDataSource path = " + path);
        native_mediacodec_setDataSource(path, null, null);
    }

    /**
     * Sends several paths in one call. path must not be null, because its length is logged before
     * the native call.
     */
    public void setDataSource(String[] path) throws IllegalArgumentException, SecurityException,
            IllegalStateException, IOException
    {
        Log.i(TAG, "call SmartMediaPlayer setDataSource path.length = " + path.length);
        native_mediacodec_setDataSourceArray(path);
    }

    /**
     * Flattens headers into two parallel arrays in the map's iteration order. For example, {A=1,
     * B=2} gives keys [A, B] and values [1, 2]. A null map passes both arrays as null.
     */
    public void setDataSource(String path, Map<String, String> headers)
            throws IllegalArgumentException, SecurityException, IllegalStateException, IOException
    {
        Log.i(TAG, "call SmartMediaPlayer setDataSource path = " + path + " headers = "
                + headers);

        String[] keys = null;
        String[] values = null;

        if (headers != null)
        {
            keys = new String[headers.size()];
            values = new String[headers.size()];

            int i = 0;
            for (Map.Entry<String, String> entry : headers.entrySet())
            {
                keys[i] = entry.getKey();
                values[i] = entry.getValue();
                ++i;
            }
        }
        native_mediacodec_setDataSource(path, keys, values);
    }

    private native void native_mediacodec_setDataSource(String path, String[] keys, String[] values)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

    private native void native_mediacodec_setDataSourceArray(String[] path) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException;

    public void prepare() throws IllegalStateException, IOException
    {
        Log.i(TAG, "call SmartMediaPlayer perpare");
        native_mediacodec_prepare();
    }

    private native void native_mediacodec_prepare() throws IOException, IllegalStateException;

    public void prepareAsync()
    {
        Log.i(TAG, "call SmartMediaPlayer prepareAsync!");
        native_mediacodec_prepareAsync();
    }

    private native void native_mediacodec_prepareAsync() throws IllegalStateException;

    /**
     * The wake lock is taken and keep-screen-on is updated before the engine is told to start.
     */
    public void start()
    {
        Log.i(TAG, "call SmartMediaPlayer start!");
        stayAwake(true);
        native_mediacodec_start();
    }

    private native void native_mediacodec_start() throws IllegalStateException;

    public void stop()
    {
        Log.i(TAG, "call SmartMediaPlayer stop");
        stayAwake(false);
        native_mediacodec_stop();
    }

    private native void native_mediacodec_stop() throws IllegalStateException;

    /**
     * Like stop, drops the wake lock and keep-screen-on before the native call.
     */
    public void pause() throws IllegalStateException
    {
        Log.i(TAG, "call SmartMediaPlayer pause!");
        stayAwake(false);
        native_mediacodec_pause();
    }

    private native void native_mediacodec_pause() throws IllegalStateException;

    /**
     * Replaces the wake lock and carries over its held state. If the old lock was held, it is
     * released and the new one is acquired, so a mode change during playback keeps the device
     * awake. ON_AFTER_RELEASE is OR'd into every mode, and context must not be null.
     */
    public void setWakeMode(Context context, int mode)
    {
        Log.i(TAG, "call SmartMediaPlayer setWakeMode mode = " + mode);

        boolean washeld = false;

        if (mWakeLock != null)
        {
            if (mWakeLock.isHeld())
            {
                washeld = true;
                mWakeLock.release();
            }
            mWakeLock = null;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(mode | PowerManager.ON_AFTER_RELEASE, SmartMediaPlayer.class.getName());
        if (washeld)
        {
            mWakeLock.acquire();
        }
    }

    /**
     * Acts only on a real change. The missing-holder warning is only logged and the flag is still
     * stored, so it takes effect once setDisplay supplies a holder.
     */
    public void setScreenOnWhilePlaying(boolean screenOn)
    {
        Log.i(TAG, "call SmartMediaPlayer setScreenOnWhilePlaying screenOn = " + screenOn);

        if (mScreenOnWhilePlaying != screenOn)
        {
            if (screenOn && mSurfaceHolder == null)
            {
                Log.w(TAG, "setScreenOnWhilePlaying(true) is ineffective without a SurfaceHolder");
            }
            mScreenOnWhilePlaying = screenOn;
            updateSurfaceScreenOn();
        }
    }

    /**
     * start calls this with true; pause, stop, reset and release call it with false. mStayAwake
     * feeds the keep-screen-on decision.
     */
    private void stayAwake(boolean awake)
    {
        if (mWakeLock != null)
        {
            if (awake && !mWakeLock.isHeld())
            {
                mWakeLock.acquire();
            }
            else if (!awake && mWakeLock.isHeld())
            {
                mWakeLock.release();
            }
        }
        mStayAwake = awake;
        updateSurfaceScreenOn();
    }

    /**
     * Keep-screen-on is the AND of the user setting and the playing state. For example,
     * setScreenOnWhilePlaying(true) then start gives true, and a later pause gives false. When
     * only a Surface is set, nothing changes.
     */
    private void updateSurfaceScreenOn()
    {
        if (mSurfaceHolder != null)
        {
            mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying && mStayAwake);
        }
    }

    public int getVideoWidth() // native
    {
        Log.i(TAG, "call SmartMediaPlayer getVideoWidth");
        return native_mediacodec_getVideoWidth();
    }

    private native int native_mediacodec_getVideoWidth();

    public int getVideoHeight()
    {
        Log.i(TAG, "call SmartMediaPlayer getVideoHeight");
        return native_mediacodec_getVideoHeight();
    }

    private native int native_mediacodec_getVideoHeight();

    public boolean isPlaying()
    {
        Log.i(TAG, "call SmartMediaPlayer isPlaying");
        return native_mediacodec_isPlaying();
    }

    private native boolean native_mediacodec_isPlaying(); // native

    /**
     * iswaiting is passed through unchanged; this method itself neither waits nor calls the seek
     * listener.
     */
    public void seekTo(int msec, boolean iswaiting) throws IllegalStateException
    {
        Log.i(TAG, "call SmartMediaPlayer seekTo, seekPos = " + msec);
        native_mediacodec_seekTo(msec, iswaiting); // native
    }

    private native void native_mediacodec_seekTo(int msec, boolean iswaiting) throws IllegalStateException;

    public int getCurrentPosition()
    {
        Log.i(TAG, "call SmartMediaPlayer getCurrentPosition");
        return native_mediacodec_getCurrentPosition();
    }

    private native int native_mediacodec_getCurrentPosition();

    public int getDuration()
    {
        Log.i(TAG, "call SmartMediaPlayer getDuration");
        return native_mediacodec_getDuration(); // native for SmartMediaPlayer
    }

    private native int native_mediacodec_getDuration();

    /**
     * Always returns -1, and neither set is read.
     */
    public int setMetadataFilter(Set<Integer> allow, Set<Integer> block)
    {
        return -1;
    }

    /**
     * The wake lock and keep-screen-on are dropped, then native release runs. The Java codec is
     * then flushed, stopped and released; failures in flush and stop are caught so teardown
     * continues to resetVal.
     */
    public void release()
    {
        Log.i(TAG, "tracer call SmartMediaPlayer release");
        stayAwake(false);
        native_mediacodec_release();

        if (mVideoCodec != null)
        {
            Log.i(TAG, "tracer check SmartMediaPlayer release 1");

            // Tracked frames are dropped before the flush, so no entry keeps a buffer index that
            // the flush invalidates.
            if (mVideoFrameInfo != null)
            {
                mVideoFrameInfo.clear();
                mVideoFrameInfo = null;
            }
            try
            {
                mVideoCodec.flush();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            mHasRecvVideoEndFlag = false;
            Log.i(TAG, "tracer check SmartMediaPlayer release 2");
            mVideoInputBuffer = null;
            mVideoOutputBuffer = null;
            try
            {
                mVideoCodec.stop();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                Log.i(TAG, "tracer check SmartMediaPlayer release 3");
                // Runs in finally, so the codec is freed even when stop throws.
                mVideoCodec.release();
                mVideoCodec = null;
            }
            mVideoCodecErrorFlag = false;
        }

        // resetVal also nulls the event handler, so no listener runs for events arriving after
        // this point.
        resetVal();
    }

    private native void native_mediacodec_release();

    public void reset()
    {
        Log.i(TAG, "call SmartMediaPlayer reset");
        stayAwake(false);
        native_mediacodec_reset();
    }

    private native void native_mediacodec_reset();

    public void setAudioStreamType(int streamtype)
    {
        Log.i(TAG, "call SmartMediaPlayer setAudioStreamType streamtype = " + streamtype);
        mAudioStreamType = streamtype;
    }

    private native void native_mediacodec_setLooping(boolean looping);

    public void setLooping(boolean looping)
    {
        native_mediacodec_setLooping(looping);
    }

    private native boolean native_mediacodec_isLooping();

    public boolean isLooping()
    {
        return native_mediacodec_isLooping();
    }

    /**
     * The values are kept even with no track, so initAudioTrack applies them to the next track it
     * builds.
     */
    public void setVolume(float leftVolume, float rightVolume)
    {
        Log.i(TAG, "call SmartMediaPlayer setVolume, left = " + leftVolume + " right = " + rightVolume);
        mLeftVolume = leftVolume;
        mRightVolume = rightVolume;
        if (mAudioTrack != null)
        {
            mAudioTrack.setStereoVolume(leftVolume, rightVolume);
        }
    }

    public Bitmap getFrameAt(int msec) throws IllegalStateException
    {
        return null;
    }

    public void setAudioSessionId(int sessionId) throws IllegalArgumentException,
            IllegalStateException
    {

    }

    /**
     * Returns -1 whatever setAudioSessionId received, because that method stores nothing.
     */
    public int getAudioSessionId()
    {
        return -1;
    }

    /**
     * Stored so initAudioTrack can reattach the effect to the next track, where it is attached
     * only when above 0.
     */
    public void attachAuxEffect(int effect)
    {
        mAudioEffect = effect;
        if (mAudioTrack != null)
        {
            mAudioTrack.attachAuxEffect(mAudioEffect);
        }
    }

    public boolean setParameter(int key, Parcel value)
    {
        return false;
    }

    public boolean setParameter(int key, String value)
    {
        return false;
    }

    public boolean setParameter(int key, int value)
    {
        return false;
    }

    public void getParameter(int key, Parcel reply)
    {
    }

    public Parcel getParcelParameter(int key)
    {
        return null;
    }

    public String getStringParameter(int key)
    {
        return null;
    }

    public int getIntParameter(int key)
    {
        return -1;
    }

    /**
     * Stored for the next track as well; initAudioTrack replays it only when above 0, so a level
     * of 0 reaches only a track that already exists.
     */
    public void setAuxEffectSendLevel(float level)
    {
        mAuxEffectSendLevel = level;
        if(mAudioTrack != null)
        {
            mAudioTrack.setAuxEffectSendLevel(mAuxEffectSendLevel);
        }
    }

    @Override
    protected void finalize()
    {
        // The native finalize runs first, then resetVal clears the Java references.
        Log.i(TAG, "call SmartMediaPlayer finalize");
        native_mediacodec_finalize();
        resetVal();
    }

    private native void native_mediacodec_finalize();

    /**
     * Runs on the looper chosen in the constructor and routes each message to its listener. arg1,
     * arg2 and obj are the values given to postEventFromNative.
     */
    private class EventHandler extends Handler
    {
        private SmartMediaPlayer mMediaPlayer;

        public EventHandler(SmartMediaPlayer mp, Looper looper)
        {
            super(looper);
            mMediaPlayer = mp;
        }

        @Override
        public void handleMessage(Message msg)
        {
            if (mMediaPlayer.mNativeCtx == 0)
            {
                return;
            }
            Log.i(TAG, "enter handle message msg.what = " + msg.what + " msg.arg1 = " + msg.arg1 + " msg.arg2 = " + msg.arg2 + " msg.obj = " + msg.obj);
            switch (msg.what)
            {
                case MEDIA_PREPARED:
                    if (mOnPreparedListener != null)
                    {
                        mOnPreparedListener.onPrepared(mMediaPlayer);
                    }
                    break;
                case MEDIA_PLAYBACK_COMPLETE:
                    if (mOnCompletionListener != null)
                    {
                        mOnCompletionListener.onCompletion(mMediaPlayer);
                    }
                    break;
                case MEDIA_BUFFERING_UPDATE:
                    if (mOnBufferingUpdateListener != null)
                    {
                        mOnBufferingUpdateListener.onBufferingUpdate(mMediaPlayer, msg.arg1);
                    }
                    break;
                case MEDIA_SEEK_COMPLETE:
                    Log.i(TAG, "recv onSeekComplete!");
                    if (mOnSeekCompleteListener != null)
                    {
                        Log.i(TAG, "send onSeekComplete message!");
                        mOnSeekCompleteListener.onSeekComplete(mMediaPlayer);
                    }
                    break;
                // arg1 and arg2 are passed on as width and height.
                case MEDIA_SET_VIDEO_SIZE:
                    if (mOnVideoSizeChangedListener != null)
                    {
                        mOnVideoSizeChangedListener.onVideoSizeChanged(mMediaPlayer, msg.arg1, msg.arg2);
                    }
                    break;
                case MEDIA_ERROR:
                    // The boolean that onError returns is not read, so returning true or false has
                    // the same effect.
                    if (mOnErrorListener != null)
                    {
                        mOnErrorListener.onError(mMediaPlayer, msg.arg1, msg.arg2);
                    }
                    break;
                case MEDIA_INFO:
                    // onInfo's result is also ignored. After the call, the case falls into
                    // MEDIA_NOP's break.
                    if (mOnInfoListener != null)
                    {
                        mOnInfoListener.onInfo(mMediaPlayer, msg.arg1, msg.arg2);
                    }
                    //$FALL-THROUGH$
                case MEDIA_NOP: // interface test message - ignore
                    break;
                case MEDIA_PLAYBACK_MP4URL:
                    // msg.obj is cast to String. It is the obj string that postEventFromNative
                    // received, and it may be null.
                    if (mOnStartPlayBackMp4Url != null)
                    {
                        mOnStartPlayBackMp4Url.onStartPlay(mMediaPlayer, (String) msg.obj);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Interface definition for a callback to be invoked when the media source
     * is ready for playback.
     */
    public interface OnPreparedListener
    {
        /**
         * Called when the media file is ready for playback.
         *
         * @param mp the player that is ready for playback
         */
        void onPrepared(SmartMediaPlayer mp);
    }

    /**
     * Register a callback to be invoked when the media source is ready for
     * playback.
     *
     * @param listener the callback that will be run
     */
    public void setOnPreparedListener(OnPreparedListener listener)
    {
        mOnPreparedListener = listener;
    }

    /**
     * Interface definition for a callback to be invoked when playback of a
     * media source has completed.
     */
    public interface OnCompletionListener
    {
        /**
         * Called when the end of a media source has been reached during
         * playback.
         *
         * @param mp the player that reached the end of the file
         */
        void onCompletion(SmartMediaPlayer mp);
    }

    /**
     * Register a callback to be invoked when the end of a media source has been
     * reached during playback.
     *
     * @param listener the callback that will be run
     */
    public void setOnCompletionListener(OnCompletionListener listener)
    {
        mOnCompletionListener = listener;
    }

    /**
     * Interface definition of a callback to be invoked indicating buffering
     * status.
     */
    public interface OnBufferingUpdateListener
    {
        /**
         * Called to update the buffering status.
         *
         * @param mp      the player the update pertains to
         * @param percent the buffering percentage reported by the native player
         */
        void onBufferingUpdate(SmartMediaPlayer mp, int percent);
    }

    /**
     * Register a callback to be invoked when the buffering status has changed.
     *
     * @param listener the callback that will be run.
     */
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener)
    {
        mOnBufferingUpdateListener = listener;
    }

    /**
     * Interface definition of a callback to be invoked indicating the
     * completion of a seek operation.
     */
    public interface OnSeekCompleteListener
    {
        /**
         * Called to indicate the completion of a seek operation.
         *
         * @param mp the player that issued the seek operation
         */
        void onSeekComplete(SmartMediaPlayer mp);
    }

    /**
     * Register a callback to be invoked when a seek operation has been
     * completed.
     *
     * @param listener the callback that will be run
     */
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener)
    {
        mOnSeekCompleteListener = listener;
    }

    /**
     * Interface definition of a callback to be invoked when the video size is
     * reported.
     */
    public interface OnVideoSizeChangedListener
    {
        /**
         * Called to indicate the video size.
         *
         * @param mp     the player associated with this callback
         * @param width  the reported width
         * @param height the reported height
         */
        void onVideoSizeChanged(SmartMediaPlayer mp, int width, int height);
    }

    /**
     * Register a callback to be invoked when the video size is reported.
     *
     * @param listener the callback that will be run
     */
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener)
    {
        mOnVideoSizeChangedListener = listener;
    }

    public interface OnErrorListener
    {
        /**
         * Called to indicate an error.
         *
         * @param mp    the player the error pertains to
         * @param what  the type of error that has occurred
         * @param extra an extra code, specific to the error
         * @return True if the method handled the error, false if it didn't.
         */
        boolean onError(SmartMediaPlayer mp, int what, int extra);
    }

    /**
     * Register a callback to be invoked when an error has happened during an
     * asynchronous operation.
     *
     * @param listener the callback that will be run
     */
    public void setOnErrorListener(OnErrorListener listener)
    {
        mOnErrorListener = listener;
    }

    public interface OnInfoListener
    {
        /**
         * Called to indicate an info or a warning.
         *
         * @param mp    the player the info pertains to.
         * @param what  the type of info or warning
         * @param extra an extra code, specific to the info
         * @return True if the method handled the info, false if it didn't.
         */
        boolean onInfo(SmartMediaPlayer mp, int what, int extra);
    }

    /**
     * Register a callback to be invoked when an info/warning is available.
     *
     * @param listener the callback that will be run
     */
    public void setOnInfoListener(OnInfoListener listener)
    {
        mOnInfoListener = listener;
    }

    /**
     * Listener for MEDIA_PLAYBACK_MP4URL. resetVal does not clear it, so it stays set after
     * release.
     */
    private OnStartPlayBackMp4Url mOnStartPlayBackMp4Url = null;

    public interface OnStartPlayBackMp4Url
    {
        void onStartPlay(SmartMediaPlayer mp, String mp4url);
    }

    public void setOnStartPlayBackMp4Url(OnStartPlayBackMp4Url listener)
    {
        mOnStartPlayBackMp4Url = listener;
    }

    /**
     * Loads the native libraries in a fixed order, then runs native_mediacodec_init once per class
     * load. A library that cannot be found throws UnsatisfiedLinkError, and the class fails to
     * initialize.
     */
    static
    {
        String Version = "2.0.0";

        System.loadLibrary("ismartvavutil2.6.4");
        System.loadLibrary("ismartvswresample2.6.4");
        System.loadLibrary("ismartvavcodec2.6.4");
        System.loadLibrary("ismartvavformat2.6.4");
        System.loadLibrary("ismartvswscale2.6.4");
        System.loadLibrary("ismartvavfilter2.6.4");
        System.loadLibrary("ismartvplayer" + Version);
        System.loadLibrary("ismartvplayerjni" + Version);
        System.loadLibrary("ismartvmediaplayerioproto" + Version);
        System.loadLibrary("ismartvmediaplayerutils" + Version);
        System.loadLibrary("ismartvmediaplayerjson" + Version);
        System.loadLibrary("ismartvmediaplayerproxy" + Version);
        Log.i(TAG, "LoadLibrary smartmediaplayer");
        native_mediacodec_init();
    }

    /**
     * Entry point for engine events, callable from any thread. If the weak reference has been
     * cleared or there is no handler, the event is dropped. Otherwise it is queued with
     * sendMessage, so listeners run later on the handler's looper, not on the calling thread.
     * what, arg1, arg2 and obj become the Message fields of the same names.
     */
    private static void postEventFromNative(Object mediaplayer_ref, int what, int arg1, int arg2, String obj)
    {
        SmartMediaPlayer mp = (SmartMediaPlayer) ((WeakReference) mediaplayer_ref).get();
        if (mp == null)
        {
            return;
        }
        if (mp.mEventHandler != null)
        {
            Message msg = mp.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            mp.mEventHandler.sendMessage(msg);
        }
    }

    /**
     * Sample-format codes that the engine passes to initAudioTrack; any other code leaves
     * ENCODING_DEFAULT.
     */
    private static final int AudioSampleFmtU8 = 1; //uint8
    private static final int AudioSampleFmtS16 = 2; //int16

    /**
     * Called by the engine to open audio output, releasing any existing track before a new one
     * replaces it. For example, 44100, 2, 2 gives a stereo 16-bit streaming track sized to
     * getMinBufferSize for those values. That size is returned to the caller; -1 means the player
     * was already collected.
     */
    private static int initAudioTrack(Object mediaplayer_ref, int sampleRate, int channels, int format)
    {
        SmartMediaPlayer mp = (SmartMediaPlayer) ((WeakReference) mediaplayer_ref).get();
        if (mp == null)
        {
            return -1;
        }
        if (mp.mAudioTrack != null)
        {
            mp.mAudioTrack.release();
        }
        Log.i(TAG, "enter init AudioTrack, sampleRate = " + sampleRate + " channels = " + channels + " format = " + format);

        int audioFormat = AudioFormat.ENCODING_DEFAULT;
        Log.i("TAG", "1");
        if (format == AudioSampleFmtU8)
        {
            audioFormat = AudioFormat.ENCODING_PCM_8BIT;
        }
        else if (format == AudioSampleFmtS16)
        {
            audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        }

        // Channel counts other than 1 or 2, such as 6, fall back to CHANNEL_OUT_DEFAULT.
        int audioChannelConfig = AudioFormat.CHANNEL_OUT_DEFAULT;
        if (channels == 1)
        {
            audioChannelConfig = AudioFormat.CHANNEL_OUT_MONO;
        }
        else if (channels == 2)
        {
            audioChannelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        }

        int minBufSize = AudioTrack.getMinBufferSize(sampleRate, audioChannelConfig, audioFormat);
        Log.i(TAG, "AudioTrack minBufSize = " + minBufSize);
        Log.i(TAG, "2 mp.mAudioStreamType = " + mp.mAudioStreamType + " sampleRate = " + sampleRate + " channels = " + channels + " audioFormat = " + audioFormat + " minBufSize = " + minBufSize);
        // Built in streaming mode with the stream type last set by setAudioStreamType, which is
        // STREAM_MUSIC by default.
        mp.mAudioTrack = new AudioTrack(mp.mAudioStreamType, sampleRate, audioChannelConfig, audioFormat, minBufSize, AudioTrack.MODE_STREAM);
        Log.i(TAG, "123123123 mp.mAudioTrack = "+mp.mAudioTrack);

        // Stored settings are replayed onto the new track. The initial -1 values mean the setting
        // was never made. A stored volume of 0 is applied too, so a mute made before the track
        // exists holds; the effect and send level are applied only when positive.
        if (mp.mLeftVolume >= 0.0f && mp.mRightVolume >= 0.0f)
        {
            mp.mAudioTrack.setStereoVolume(mp.mLeftVolume, mp.mRightVolume);
        }
        if (mp.mAudioEffect > 0)
        {
            mp.mAudioTrack.attachAuxEffect(mp.mAudioEffect);
        }
        if (mp.mAuxEffectSendLevel > 0.0f)
        {
            mp.mAudioTrack.setAuxEffectSendLevel(mp.mAuxEffectSendLevel);
        }
        return minBufSize;
    }

    /**
     * The AudioTrack callbacks from here on share one contract. Each returns -1 when the player
     * has been collected or has no track. Otherwise it returns 0 after the call, or, for writes
     * and head position, the track's own result.
     */
    private static int AudioTrackPlay(Object mediaplayer_ref)
    {
        SmartMediaPlayer mp = (SmartMediaPlayer) ((WeakReference) mediaplayer_ref).get();
        if (mp == null || mp.mAudioTrack == null)
        {
            return -1;
        }
        Log.e(TAG, "3 AudioTrackPlay mp = " + mp + " mp.mAudioTrack = " + mp.mAudioTrack);
        mp.mAudioTrack.play();
        return 0;
    }

    private static int AudioTrackStop(Object mediaplayer_ref)
    {
        SmartMediaPlayer mp = (SmartMediaPlayer) ((WeakReference) mediaplayer_ref).get();
        if (mp == null || mp.mAudioTrack == null)
        {
            return -1;
        }
        mp.mAudioTrack.stop();
        return 0;
    }

    private static int AudioTrackPause(Object mediaplayer_ref)
    {
        SmartMediaPlayer mp = (SmartMediaPlayer) ((WeakReference) mediaplayer_ref).get();
        if (mp == null || mp.mAudioTrack == null)
        {
            return -1;
        }
        mp.mAudioTrack.pause();
        return 0;
    }

    private static int AudioTrackFlush(Object mediaplayer_ref)
    {
        Log.i(TAG, "enter AudioTrackFlush");
        SmartMediaPlayer mp = (SmartMediaPlayer) ((WeakReference) mediaplayer_ref).get();
        if (mp == null || mp.mAudioTrack == null)
        {
            return -1;
        }
        mp.mAudioTrack.flush();
        return 0;
    }

    private static int AudioTrackWriteByte(Object mediaplayer_ref, byte[] audioData, int offsetInBytes, int sizeInBytes)
    {
        SmartMediaPlayer mp = (SmartMediaPlayer) ((WeakReference) mediaplayer_ref).get();
        if (mp == null || mp.mAudioTrack == null)
        {
            return -1;
        }
        // Returns AudioTrack.write's result: the count of bytes written, or a negative error code.
        return mp.mAudioTrack.write(audioData, offsetInBytes, sizeInBytes);
    }

    private static int AudioTrackWriteShort(Object mediaplayer_ref, short[] audioData, int offsetInShorts, int sizeInShorts)
    {
        SmartMediaPlayer mp = (SmartMediaPlayer) ((WeakReference) mediaplayer_ref).get();
        if (mp == null || mp.mAudioTrack == null)
        {
            return -1;
        }
        // Same as the byte form for 16-bit samples, with offset, size and result counted in
        // shorts.
        return mp.mAudioTrack.write(audioData, offsetInShorts, sizeInShorts);
    }

    private static int AudioTrackGetPlaybackHeadPosition(Object mediaplayer_ref)
    {
        SmartMediaPlayer mp = (SmartMediaPlayer) ((WeakReference) mediaplayer_ref).get();
        if (mp == null || mp.mAudioTrack == null)
        {
            return -1;
        }
        // Head position in frames as reported by the track.
        return mp.mAudioTrack.getPlaybackHeadPosition();
    }

    /**
     * Returns 0 whether or not a track existed. mAudioTrack keeps referring to the released track
     * until initAudioTrack or resetVal replaces it.
     */
    private static int AudioTrackRelease(Object mediaplayer_ref)
    {
        SmartMediaPlayer mp = (SmartMediaPlayer) ((WeakReference) mediaplayer_ref).get();
        if (mp == null)
        {
            return -1;
        }
        if (mp.mAudioTrack != null)
        {
            mp.mAudioTrack.release();
        }
        return 0;
    }

    /**
     * Codes for initVideoCodec's format argument. VIDEO_FORMAT_UNKNOWN and any other value leave
     * codecType null.
     */
    private static final int VIDEO_FORMAT_UNKNOWN = 0;
    private static final int VIDEO_FORMAT_H264 = 1;
    private static final int VIDEO_FORMAT_HEVC = 2;

    /**
     * Saved decoder parameters, held in mVideoInfo so VideoCodecFlush can rebuild the same codec
     * after end of stream.
     */
    private static class VideoInfo
    {
        int width;
        int height;
        byte[] csd0;
        byte[] csd1;
        String codecType;

        public VideoInfo()
        {
            width = -1;
            height = -1;
            csd0 = null;
            csd1 = null;
            codecType = null;
        }
    }

    private VideoInfo mVideoInfo = null;

    /**
     * Builds a fresh decoder from videoInfo and configures it; starting it is left to
     * VideoCodecStart. The error and end flags are cleared first, and any previous codec is
     * stopped and released, so only one codec exists. Returns 0 on success. If configure or the
     * scaling mode fails, it sets mVideoCodecErrorFlag, returns -1, and leaves the created codec
     * in mVideoCodec.
     */
    private static int initVideoCodecVideoInfo(SmartMediaPlayer player, VideoInfo videoInfo) throws IOException
    {
        Log.i(TAG, "tracer call initVideoCodecVideoInfo");
        // A null codecType, from an unknown format, returns -1 before anything is reset, so the
        // previous codec is left as it was.
        if (player == null || videoInfo == null || videoInfo.codecType == null)
        {
            Log.e(TAG, "player = " + player + " videoInfo = " + videoInfo);
            return -1;
        }
        Log.i(TAG, "initVideoCodecVideoInfo reset MediaCodec");
        player.mHasRecvVideoEndFlag = false;

        player.mVideoCodecErrorFlag = false;
        player.mVideoCodecErrorReported = false;
        if (player.mVideoCodec != null)
        {
            try
            {
                player.mVideoCodec.stop();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                Log.i(TAG, "tracer:VideoCodecRelease 2");
                player.mVideoCodec.release();
                player.mVideoCodec = null;
            }
        }
        Log.i(TAG, "tracer check initVideoCodecVideoInfo MediaFormat: " + videoInfo.width + ", " + videoInfo.height);
        MediaFormat format = MediaFormat.createVideoFormat(videoInfo.codecType, videoInfo.width, videoInfo.height);
        if (videoInfo.csd0 != null)
        {
            // The csd buffers are added only when the engine supplied them; ByteBuffer.wrap shares
            // the stored arrays without copying.
            format.setByteBuffer("csd-0", ByteBuffer.wrap(videoInfo.csd0));
        }
        if (videoInfo.csd1 != null)
        {
            format.setByteBuffer("csd-1", ByteBuffer.wrap(videoInfo.csd1));
        }
        // The input size limit is one byte per pixel; for example, 1920x1080 gives 2073600 bytes.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, videoInfo.width * videoInfo.height);

        Log.i(TAG, "tracer check initVideoCodecVideoInfo codec: " + videoInfo.codecType);
        // createDecoderByType throws IOException when no decoder can be created. It is not caught
        // here, so it propagates through initVideoCodec to the engine.
        player.mVideoCodec = MediaCodec.createDecoderByType(videoInfo.codecType);
        if (player.mVideoCodec == null)
        {
            Log.i(TAG, "tracer check: mVideoCodecErrorFlag is true. 1");
            Log.e(TAG, "alloc VideoCodec error!");
            player.mVideoCodecErrorFlag = true;
            return -1;
        }
        // The holder's surface takes priority over mSurface; if neither is set, configure is never
        // called.
        if (player.mSurfaceHolder != null)
        {
            try
            {
                player.mVideoCodec.configure(format, player.mSurfaceHolder.getSurface(), null, 0);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                player.mVideoCodecErrorFlag = true;
                Log.i(TAG, "tracer check: mVideoCodecErrorFlag is true. 2");
                return -1;
            }
        }
        else if (player.mSurface != null)
        {
            try
            {
                player.mVideoCodec.configure(format, player.mSurface, null, 0);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                player.mVideoCodecErrorFlag = true;
                Log.i(TAG, "tracer check: mVideoCodecErrorFlag is true. 3");
                return -1;
            }
        }
        // The stored mode is applied to every new codec, so setVideoScalingMode calls made before
        // any codec existed still take effect.
        try
        {
            player.mVideoCodec.setVideoScalingMode(player.mVideoScalingMode);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            player.mVideoCodecErrorFlag = true;
            Log.i(TAG, "tracer check: mVideoCodecErrorFlag is true. 4");
            return -1;
        }
        Log.i(TAG, "init VideoCodec OK!");
        return 0;
    }

    /**
     * Engine callback that records the stream's parameters and builds the decoder; format 1
     * selects AVC and 2 selects HEVC. csd0 and csd1 are copied into new arrays, so the VideoInfo
     * that VideoCodecFlush later rebuilds from does not share the caller's arrays.
     */
    private static int initVideoCodec(Object mediaplayer_ref, int format, int width, int height, byte[] csd0, byte[] csd1) throws IOException
    {
        Log.i(TAG, "tracer call initVideoCodec!");
        SmartMediaPlayer mp = (SmartMediaPlayer) ((WeakReference) mediaplayer_ref).get();
        if (mp == null)
        {
            Log.e(TAG, "tracer download: f1");
            Log.e(TAG, "initVideoCodec mp == null, return false");
            return -1;
        }
        Log.e(TAG, "format = " + format + " width = " + width + " height = " + height);
        // mVideoInfo is replaced even if the init below fails.
        mp.mVideoInfo = new VideoInfo();
        mp.mVideoInfo.width = width;
        mp.mVideoInfo.height = height;
        if (csd0 != null)
        {
            Log.e(TAG, "csd0.length = " + csd0.length);
            mp.mVideoInfo.csd0 = new byte[csd0.length];
            for(int i=0; i<csd0.length; i++)
            {
                mp.mVideoInfo.csd0[i] = csd0[i];
            }
        }
        if (csd1 != null)
        {
            Log.e(TAG, "csd1.length = " + csd1.length);
            mp.mVideoInfo.csd1 = new byte[csd1.length];
            for(int i=0; i<csd1.length; i++)
            {
                mp.mVideoInfo.csd1[i] = csd1[i];
            }
        }
        // For any other format value, codecType stays null and no decoder is created.
        if (format == VIDEO_FORMAT_H264)
        {
            Log.e(TAG, "tracer format = VIDEO_FORMAT_H264");
            mp.mVideoInfo.codecType = MediaFormat.MIMETYPE_VIDEO_AVC;
        }
        else if (format == VIDEO_FORMAT_HEVC)
        {
            Log.e(TAG, "tracer format = VIDEO_FORMAT_HEVC");
            mp.mVideoInfo.codecType = MediaFormat.MIMETYPE_VIDEO_HEVC;
        }

        return initVideoCodecVideoInfo(mp, mp.mVideoInfo);
    }

    /**
     * Returns false only while a healthy codec still holds tracked frames. For example, a started
     * codec with three frames queued and no error gives false, and the same codec with an empty
     * list gives true. A collected player or a missing codec also gives true.
     */
    private static boolean CanResetVideoCodec(Object mediaplayer_ref)
    {
        SmartMediaPlayer mp = (SmartMediaPlayer) ((WeakReference) mediaplayer_ref).get();
        if(mp == null || mp.mVideoCodec == null)
        {
            return true;
        }
        if(mp.mVideoFrameInfo == null || mp.mVideoFrameInfo.size() == 0)
        {
            return true;
        }
        if(mp.mVideoCodecErrorFlag)
        {
            return true;
        }
        return false;
    }

    /**
     * Requires a successful initVideoCodec: a missing codec or a set error flag returns -1. After
     * start, the buffer arrays are fetched and an empty frame list replaces any earlier one.
     */
    private static int VideoCodecStart(Object mediaplayer_ref)
    {
        Log.i(TAG, "tracer call VideoCodecStart!");
        SmartMediaPlayer mp = (SmartMediaPlayer) ((WeakReference) mediaplayer_ref).get();
        if (mp == null || mp.mVideoCodec == null || mp.mVideoCodecErrorFlag)
        {
            return -1;
        }
        try
        {
            mp.mVideoCodec.start();
            // Fetched only after start, because MediaCodec hands out its buffer arrays only while
            // it is running.
            mp.mVideoInputBuffer = mp.mVideoCodec.getInputBuffers();
            mp.mVideoOutputBuffer = mp.mVideoCodec.getOutputBuffers();
            mp.mVideoFrameInfo = new LinkedList<FrameInfo>();
            return 0;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            mp.mVideoCodecErrorFlag = true;
            Log.i(TAG, "tracer check: mVideoCodecErrorFlag is true. 5");
            return -1;
        }
    }

    /**
     * Stops the codec without releasing it, so VideoCodecStart can run again. A failed stop sets
     * the error flag, but the method still returns 0 and the finally block still drops tracked
     * frames and buffer arrays.
     */
    private static int VideoCodecStop(Object mediaplayer_ref)
    {
        Log.i(TAG, "tracer check VideoCodecStop");
        SmartMediaPlayer mp = (SmartMediaPlayer) ((WeakReference) mediaplayer_ref).get();
        if (mp == null || mp.mVideoCodec == null)
        {
            return -1;
        }
        try
        {
            Log.i(TAG, "tracer check VideoCodecStop 1");
            mp.mVideoCodec.stop();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            mp.mVideoCodecErrorFlag = true;
            Log.i(TAG, "tracer check: mVideoCodecErrorFlag is true. 6");
        }
        finally
        {
            if (mp.mVideoFrameInfo != null)
            {
                mp.mVideoFrameInfo.clear();
            }
            mp.mVideoFrameInfo = null;
            mp.mVideoInputBuffer = null;
            mp.mVideoOutputBuffer = null;
        }
        return 0;
    }

    private static int VideoCodecFlush(Object mediaplayer_ref) throws IOException
    {
        Log.i(TAG, "tracer check VideoCodecFlush");
        SmartMediaPlayer mp = (SmartMediaPlayer) ((WeakReference) mediaplayer_ref).get();
        if (mp == null || mp.mVideoCodec == null)
        {
            return -1;
        }
        // Entries are cleared in both branches, because their buffer indices no longer hold after
        // a flush or a rebuild.
        if (mp.mVideoFrameInfo != null)
        {
            mp.mVideoFrameInfo.clear();
        }
        
        // A failed flush sets the error flag, but the method still returns 0.
        if (!mp.mHasRecvVideoEndFlag)
        {
            try
            {
                Log.i(TAG, "tracer check VideoCodecFlush 1");
                mp.mVideoCodec.flush();
            }
            catch(Exception e)
            {
                e.printStackTrace();
                mp.mVideoCodecErrorFlag = true;
                Log.i(TAG, "tracer check: mVideoCodecErrorFlag is true. 7");
            }
        }
        else
        {
            // after end of stream the codec is recreated instead of flushed
            int ret = initVideoCodecVideoInfo(mp, mp.mVideoInfo);
            if (ret != 0)
            {
                return ret;
            }
            ret = VideoCodecStart(mediaplayer_ref);
            if (ret != 0)
            {
                return ret;
            }
        }

        // On the rebuild path, initVideoCodecVideoInfo has already cleared this flag; this line
        // covers the plain flush.
        mp.mHasRecvVideoEndFlag = false;
        return 0;
    }

    /**
     * Polls with a timeout of 0, so it never waits. MediaCodec returns INFO_TRY_AGAIN_LATER, which
     * is -1, when no input buffer is free, the same value as this method's error return. Only
     * mVideoCodecErrorFlag tells the two cases apart.
     */
    private static int VideoCodecDequeueInputBuffer(Object mediaplayer_ref)
    {
        SmartMediaPlayer mp = (SmartMediaPlayer) ((WeakReference) mediaplayer_ref).get();
        if (mp == null || mp.mVideoCodec == null || mp.mVideoCodecErrorFlag)
        {
            return -1;
        }
        int ret = -1;
        try
        {
            ret = mp.mVideoCodec.dequeueInputBuffer(0);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            mp.mVideoCodecErrorFlag = true;
            Log.i(TAG, "tracer check: mVideoCodecErrorFlag is true. 8");
        }
        return ret;
    }

    /**
     * Copies one compressed frame into input buffer index and queues it with seqNum as the
     * presentation time; VideoCodecDequeueOutputBuffer later uses that time to find the frame's
     * entry. A nonzero flag marks end of stream, but only the first time. For example, 4000 bytes,
     * index 3, seqNum 17, timestamp 1.25 and flag 0 queues 4000 bytes with time 17 and appends an
     * entry (17, 1.25).
     */
    private static int VideoCodecQueueInputBuffer(Object mediaplayer_ref, byte[] data, int dataSize, int index, long seqNum, double timestamp, int flag)
    {
        SmartMediaPlayer mp = (SmartMediaPlayer) ((WeakReference) mediaplayer_ref).get();
        if (mp == null || mp.mVideoCodec == null || mp.mVideoCodecErrorFlag)
        {
            return -1;
        }
        // An empty frame is accepted only together with the end flag; without it, -1 is returned.
        if ((data == null || dataSize == 0) && flag == 0)
        {
            Log.e(TAG, "data = " + data + " dataSize = " + dataSize + " flag = " + flag);
            return -1;
        }

        if (index < 0 || index >= mp.mVideoInputBuffer.length)
        {
            Log.e(TAG, "VideoCodecQueueInputBuffer return false 2");
            return -1;
        }
        ByteBuffer buffer = mp.mVideoInputBuffer[index];
        // put writes the whole data array from position 0, while queueInputBuffer is told dataSize
        // bytes starting at offset 0.
        buffer.position(0);
        if (data != null && dataSize > 0)
        {
            buffer.put(data);
        }
        int decodeVideoFlag = 0;
        // A repeated end flag leaves decodeVideoFlag at 0. With no data, nothing is queued and 0
        // is still returned.
        if (flag != 0)
        {
            if (!mp.mHasRecvVideoEndFlag)
            {
                mp.mHasRecvVideoEndFlag = true;
                decodeVideoFlag = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            }
        }
        if ((data != null && dataSize != 0) || decodeVideoFlag == MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        {
            try
            {
                mp.mVideoCodec.queueInputBuffer(index, 0, dataSize, seqNum, decodeVideoFlag);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                mp.mVideoCodecErrorFlag = true;
                Log.i(TAG, "tracer check: mVideoCodecErrorFlag is true. 9");
                return -1;
            }
        }
        // Only data frames get an entry; the end-of-stream buffer gets none.
        if (data != null && dataSize > 0)
        {
            mp.mVideoFrameInfo.add(new FrameInfo(seqNum, timestamp));
        }
        return 0;
    }

    /**
     * Polls for one decoded buffer without waiting and returns the codec's index or info code
     * unchanged, widened to long. A real buffer is parked in its frame's entry until
     * VideoCodecReleaseOutputBuffer renders or drops it.
     */
    private static long VideoCodecDequeueOutputBuffer(Object mediaplayer_ref)
    {
        SmartMediaPlayer mp = (SmartMediaPlayer) ((WeakReference) mediaplayer_ref).get();
        if (mp == null || mp.mVideoCodec == null || mp.mVideoCodecErrorFlag)
        {
            return -1;
        }
        MediaCodec.BufferInfo bufInfo = new MediaCodec.BufferInfo();
        int index = -1;
        try
        {
            index = mp.mVideoCodec.dequeueOutputBuffer(bufInfo, 0);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            mp.mVideoCodecErrorFlag = true;
            Log.i(TAG, "tracer check: mVideoCodecErrorFlag is true. 10");
            return -1;
        }
        if (index >= 0 && index < mp.mVideoOutputBuffer.length)
        {
            // attach the output buffer to the queued frame with the same sequence number
            boolean hasInfo = false;
            if (mp.mVideoFrameInfo.size() > 0)
            {
                for(int i=0; i<mp.mVideoFrameInfo.size(); i++)
                {
                    FrameInfo info = mp.mVideoFrameInfo.get(i);
                    if (info != null && info.getSeq() == bufInfo.presentationTimeUs)
                    {
                        info.mBufInfo = bufInfo;
                        info.mOutputBufferIndex = index;
                        hasInfo = true;
                        break;
                    }
                }
            }
            // An output with no matching entry is handed back at once without rendering, so it
            // does not stay held by this class.
            if(!hasInfo)
            {
                Log.i(TAG, "VideoCodec releaseOutputBuffer index = " + index + " bufInfo.seq = " + bufInfo.presentationTimeUs);
                try
                {
                    mp.mVideoCodec.releaseOutputBuffer(index, false);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    mp.mVideoCodecErrorFlag = true;
                    Log.i(TAG, "tracer check: mVideoCodecErrorFlag is true. 11");
                    return -1;
                }
            }
        }
        else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
        {
            try
            {
                // The array is replaced, so later bounds checks use the new length.
                mp.mVideoOutputBuffer = mp.mVideoCodec.getOutputBuffers();
                Log.i(TAG, "mp.mVideoOutputBuffer.length = " + mp.mVideoOutputBuffer.length);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                mp.mVideoCodecErrorFlag = true;
                Log.i(TAG, "tracer check: mVideoCodecErrorFlag is true. 12");
                return -1;
            }
        }
        else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
        {
            try
            {
                // A format change is only logged; width and height are not read from it.
                MediaFormat format = mp.mVideoCodec.getOutputFormat();
                Log.i(TAG, "VideoCodecDequeueOutputBuffer format = " + format.toString());
            }
            catch(Exception e)
            {
                e.printStackTrace();
                mp.mVideoCodecErrorFlag = true;
                Log.i(TAG, "tracer check: mVideoCodecErrorFlag is true. 13");
                return -1;
            }
        }
        return index;
    }

    /**
     * Finds the earliest timestamp among the searched entries, keeping the first one on ties. It
     * returns that timestamp only if that frame already has a decoded buffer, otherwise -1.0. For
     * example, with timestamps 2.0, 1.5 and 1.7, it returns 1.5 if the 1.5 frame is decoded. If
     * only 2.0 and 1.7 are decoded, it still returns -1.0.
     */
    private static double VideoCodecGetMinBufferTimestamp(Object mediaplayer_ref)
    {
        SmartMediaPlayer mp = (SmartMediaPlayer) ((WeakReference) mediaplayer_ref).get();
        if (mp == null || mp.mVideoCodec == null || mp.mVideoCodecErrorFlag)
        {
            return -1.0;
        }
        if (mp.mVideoFrameInfo == null || mp.mVideoFrameInfo.size() == 0)
        {
            return -1.0;
        }
        int idx = -1;
        double timestamp = -1.0;
        // only the first 10 queued frames are searched
        int count = mp.mVideoFrameInfo.size() > 10 ? 10 : mp.mVideoFrameInfo.size();
        for (int index = 0; index < count; index++)
        {
            if (idx < 0)
            {
                idx = index;
            }
            else
            {
                FrameInfo frameInfo1 = mp.mVideoFrameInfo.get(idx);
                FrameInfo frameInfo2 = mp.mVideoFrameInfo.get(index);
                if (frameInfo1.mTimeStamp > frameInfo2.mTimeStamp)
                {
                    idx = index;
                }
            }
        }
        if (idx != -1 && mp.mVideoFrameInfo.get(idx).mBufInfo != null && mp.mVideoFrameInfo.get(idx).mOutputBufferIndex != -1)
        {
            timestamp = mp.mVideoFrameInfo.get(idx).mTimeStamp;
        }

        return timestamp;
    }

    /**
     * Count of tracked frames, queued or decoded but not yet released. Returns 0 when there is no
     * codec or list, or after an error.
     */
    private static int VideoCodecGetBufferSize(Object mediaplayer_ref)
    {
        SmartMediaPlayer mp = (SmartMediaPlayer) ((WeakReference) mediaplayer_ref).get();
        if (mp == null || mp.mVideoCodec == null || mp.mVideoFrameInfo == null || mp.mVideoCodecErrorFlag)
        {
            return 0;
        }
        return mp.mVideoFrameInfo.size();
    }

    /**
     * Scans every entry for the earliest timestamp. If that frame is due against the caller's
     * timestamp, its buffer is released with render and its entry removed. At most one entry goes
     * per call. Returns the number of entries left, 0 when there is no list, or -1 on an error.
     */
    private static int VideoCodecReleaseOutputBuffer(Object mediaplayer_ref, double timestamp, boolean render)
    {
        SmartMediaPlayer mp = (SmartMediaPlayer) ((WeakReference) mediaplayer_ref).get();
        if (mp == null || mp.mVideoCodec == null || mp.mVideoCodecErrorFlag)
        {
            return -1;
        }
        int index1 = -1;
        FrameInfo frameInfo1 = null;
        FrameInfo frameInfo2 = null;
        if (mp.mVideoFrameInfo != null && mp.mVideoFrameInfo.size() > 0)
        {
            int index = 0;
            while(index < mp.mVideoFrameInfo.size())
            {
                if (frameInfo1 == null)
                {
                    index1 = index;
                    frameInfo1 = mp.mVideoFrameInfo.get(index);
                }
                else
                {
                    frameInfo2 = mp.mVideoFrameInfo.get(index);
                    if (frameInfo1.mTimeStamp > frameInfo2.mTimeStamp)
                    {
                        index1 = index;
                        frameInfo1 = mp.mVideoFrameInfo.get(index);
                    }
                }
                index++;
            }
            if (frameInfo1 != null)
            {
                // the earliest frame is released once it is due
                if (frameInfo1.mTimeStamp - timestamp < 0.005)
                {
                    // If the entry has no valid output index, the entry is still removed below,
                    // but no buffer is released.
                    if (frameInfo1.mOutputBufferIndex >= 0 && frameInfo1.mOutputBufferIndex < mp.mVideoOutputBuffer.length)
                    {
                        try
                        {
                            mp.mVideoCodec.releaseOutputBuffer(frameInfo1.mOutputBufferIndex, render);
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                            mp.mVideoCodecErrorFlag = true;
                            Log.i(TAG, "tracer check: mVideoCodecErrorFlag is true. 13");
                            return -1;
                        }
                    }
                    mp.mVideoFrameInfo.remove(index1);
                    index1 = -1;
                    frameInfo1 = null;
                }
            }
        }
        else if (mp.mVideoFrameInfo == null)
        {
            return 0;
        }
        return mp.mVideoFrameInfo.size();
    }

    /**
     * Returns true once end of stream was queued and no tracked frame remains, or when the codec
     * is in error. A codec's error is posted once through EventHandler, so onError runs on the
     * looper.
     */
    private static boolean VideoCodecIsEnd(Object mediaplayer_ref)
    {
        SmartMediaPlayer mp = (SmartMediaPlayer) ((WeakReference) mediaplayer_ref).get();
        // The checks run in this order, so a finished stream reports its end without posting the
        // error, even if the error flag is also set.
        if(mp == null)
        {
            Log.i(TAG, "tracer check: VideoCodecIsEnd 1");
            return true;
        }
        else if(mp.mHasRecvVideoEndFlag && (mp.mVideoFrameInfo == null || mp.mVideoFrameInfo.size() == 0))
        {
            Log.i(TAG, "tracer check: VideoCodecIsEnd 2");
            if(mp.mVideoFrameInfo == null)
            {
                Log.i(TAG, "tracer check: VideoCodecIsEnd 2.1");
            }
            else if(mp.mVideoFrameInfo.size() == 0)
            {
                Log.i(TAG, "tracer check: VideoCodecIsEnd 2.2");
            }
            return true;
        }
        else if(mp.mVideoCodecErrorFlag)
        {
            if(!mp.mVideoCodecErrorReported)
            {
                mp.mVideoCodecErrorReported = true;
                // Posted through the same path as engine events, with arg1 2008 and arg2 0, which
                // onError receives as what and extra.
                postEventFromNative(mediaplayer_ref, MEDIA_ERROR, 2008, 0, null);
            }
            Log.i(TAG, "tracer check: VideoCodecIsEnd 3");
            return true;
        }
        return false;
    }

    /**
     * Tears the decoder down fully. Buffer arrays and frame entries go first, then stop, then
     * release in finally, so release runs even if stop throws. The error flag is cleared for the
     * next init, while mHasRecvVideoEndFlag and mVideoCodecErrorReported are left as they are.
     * Returns 0 unless the player was collected.
     */
    private static int VideoCodecRelease(Object mediaplayer_ref)
    {
        Log.i(TAG, "tracer check VideoCodecRelease");
        SmartMediaPlayer mp = (SmartMediaPlayer) ((WeakReference) mediaplayer_ref).get();
        if (mp == null)
        {
            return -1;
        }
        mp.mVideoInputBuffer = null;
        mp.mVideoOutputBuffer = null;
        if (mp.mVideoFrameInfo != null)
        {
            mp.mVideoFrameInfo.clear();
            mp.mVideoFrameInfo = null;
        }
        if (mp.mVideoCodec != null)
        {
            try
            {
                mp.mVideoCodec.stop();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (mp != null && mp.mVideoCodec != null)
                {
                    Log.i(TAG, "tracer check VideoCodecRelease 1");
                    mp.mVideoCodec.release();
                    mp.mVideoCodec = null;
                }
            }
        }
        mp.mVideoCodecErrorFlag = false;
        return 0;
    }

    /**
     * Blocks the calling thread; an interrupt ends the wait early and is only printed.
     */
    private static void Sleep(int millisecond)
    {
        try
        {
            Thread.sleep(millisecond);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }
}
