/*
 * Stand-in for the native side of SmartPlayer, the vendor's HLS caching proxy, which can't be had:
 * a Robolectric shadow of exactly the native methods SmartPlayer declares. native_media_* and
 * native_codec_* forward to one HlsProxy each; events go back through SmartPlayer's own
 * postEventFromNative, as the native side sends them.
 */
package tv.stubs;

import java.lang.ref.WeakReference;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import tv.solrora.player.SmartPlayer;

@Implements(SmartPlayer.class)
public class ShadowSmartPlayer {
	@RealObject
	private SmartPlayer mPlayer;

	private HlsProxy mMedia;
	private HlsProxy mCodec;

	private static HlsProxy proxyFor(String name, final Object weakThis) {
		return new HlsProxy(name, (what, arg1, arg2, obj) -> ReflectionHelpers.callStaticMethod(SmartPlayer.class, "postEventFromNative",
				ClassParameter.from(Object.class, weakThis), ClassParameter.from(int.class, what),
				ClassParameter.from(int.class, arg1), ClassParameter.from(int.class, arg2),
				ClassParameter.from(String.class, obj)));
	}

	@Implementation
	protected void native_media_setup(Object weakThis) {
		mMedia = proxyFor("media", weakThis);
		ReflectionHelpers.setField(mPlayer, "mMediaNativeCtx", (long) System.identityHashCode(mMedia) | 1L);
		HlsProxy.installMediaInfoProvider();
	}

	@Implementation
	protected static void native_media_init() {
	}

	@Implementation
	protected void native_media_setDataSource(String path, String[] keys, String[] values) {
		mMedia.setDataSource(new String[] { path }, keys, values);
	}

	@Implementation
	protected void native_media_setDataSource(String[] path, String[] keys, String[] values) {
		mMedia.setDataSource(path, keys, values);
	}

	@Implementation
	protected String native_media_getLocalUrl(int index) {
		return mMedia.getLocalUrl(index);
	}

	@Implementation
	protected int native_media_prepare() {
		return mMedia.prepare();
	}

	@Implementation
	protected int native_media_prepareAsync() {
		return mMedia.prepareAsync();
	}

	@Implementation
	protected void native_media_release() {
		mMedia.reset();
	}

	@Implementation
	protected void native_media_finalize() {
		mMedia.reset();
	}

	@Implementation
	protected void native_media_reset() {
		mMedia.reset();
	}

	@Implementation
	protected void native_media_pushMessage(int type, String[] key, String[] value) {
		mMedia.pushMessage(type, key, value);
	}

	@Implementation
	protected void native_media_setSn(String sn) {
		mMedia.setSn(sn);
	}

	@Implementation
	protected void native_media_setUserAgent(String userAgent) {
		mMedia.setUserAgent(userAgent);
	}

	@Implementation
	protected void native_media_setPreloadSegIndex(int nSegIndex) {
		mMedia.setPreloadSegIndex(nSegIndex);
	}

	@Implementation
	protected int native_media_getCacheTsIndex() {
		return mMedia.getCacheTsIndex();
	}

	@Implementation
	protected void media_setNativeSDCardAvailable(boolean bFlag, String path, long total, long available, long startUse) {
		mMedia.setSDCardAvailable(bFlag, path, total, available, startUse);
	}

	@Implementation
	protected void native_codec_setup(Object weakThis) {
		mCodec = proxyFor("codec", weakThis);
		ReflectionHelpers.setField(mPlayer, "mCodecNativeCtx", System.identityHashCode(mCodec) | 1);
	}

	@Implementation
	protected static void native_codec_init() {
	}

	@Implementation
	protected void native_codec_setDataSource(String path, String[] keys, String[] values) {
		mCodec.setDataSource(new String[] { path }, keys, values);
	}

	@Implementation
	protected void native_codec_setDataSource(String[] path, String[] keys, String[] values) {
		mCodec.setDataSource(path, keys, values);
	}

	@Implementation
	protected String native_codec_getLocalUrl(int index) {
		return mCodec.getLocalUrl(index);
	}

	@Implementation
	protected int native_codec_prepare() {
		return mCodec.prepare();
	}

	@Implementation
	protected int native_codec_prepareAsync() {
		return mCodec.prepareAsync();
	}

	@Implementation
	protected void native_codec_release() {
		mCodec.reset();
	}

	@Implementation
	protected void native_codec_finalize() {
		mCodec.reset();
	}

	@Implementation
	protected void native_codec_reset() {
		mCodec.reset();
	}

	@Implementation
	protected void native_codec_pushMessage(int type, String[] key, String[] value) {
		mCodec.pushMessage(type, key, value);
	}

	@Implementation
	protected void native_codec_setSn(String sn) {
		mCodec.setSn(sn);
	}

	@Implementation
	protected void native_codec_setUserAgent(String userAgent) {
		mCodec.setUserAgent(userAgent);
	}

	@Implementation
	protected void native_codec_setPreloadSegIndex(int nSegIndex) {
		mCodec.setPreloadSegIndex(nSegIndex);
	}

	@Implementation
	protected int native_codec_getCacheTsIndex() {
		return mCodec.getCacheTsIndex();
	}

	@Implementation
	protected void codec_setNativeSDCardAvailable(boolean bFlag, String path, long total, long available, long startUse) {
		mCodec.setSDCardAvailable(bFlag, path, total, available, startUse);
	}
}
