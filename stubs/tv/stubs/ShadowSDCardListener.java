/*
 * Stand-in for the native side that SDCardListener reports the external storage to (the vendor's
 * proxy library, which can't be had): a Robolectric shadow that logs the reported state.
 */
package tv.stubs;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import tv.solrora.player.SDCardListener;

@Implements(SDCardListener.class)
public class ShadowSDCardListener {
	@Implementation
	protected void setNativeSDCardAvailable(boolean flag, String path, long blockSize, long freeBlocks, long allBlocks) {
		Log.i("SDCardNative", "flag=" + flag + " path=" + path + " blockSize=" + blockSize + " freeBlocks=" + freeBlocks
				+ " allBlocks=" + allBlocks);
	}
}
