/*
 * Tracks whether external storage is mounted and writable and reports the result to native code.
 * The constructor checks the current state once, and onReceive rechecks on each media broadcast. A
 * mount broadcast triggers a writability test, while removal, checking, sharing and unmount
 * actions mark storage unavailable. Both paths end in setSDCardAvailable, which reads block
 * statistics with StatFs only when storage is usable and passes them through the native method.
 */
package tv.solrora.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.util.Date;

public class SDCardListener extends BroadcastReceiver {	
	SDCardListener() {
		boolean flag = false;
		final String SDCardStatus = Environment.getExternalStorageState();
		// Writability is tested only when the state is exactly MEDIA_MOUNTED, so a read-only mount
		// or any other state reports false.
		if (SDCardStatus.equals(Environment.MEDIA_MOUNTED)) {
			flag = checkFileSystemCanWrite();
		}
		setSDCardAvailable(flag);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
			boolean flag = checkFileSystemCanWrite();
			setSDCardAvailable(flag);
		} else if (intent.getAction().equals(Intent.ACTION_MEDIA_BAD_REMOVAL) ||
				intent.getAction().equals(Intent.ACTION_MEDIA_CHECKING) ||
				intent.getAction().equals("mounted_ro") ||
				intent.getAction().equals(Intent.ACTION_MEDIA_NOFS) ||
				intent.getAction().equals(Intent.ACTION_MEDIA_REMOVED) ||
				intent.getAction().equals(Intent.ACTION_MEDIA_SHARED) ||
				intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTABLE) ||
				intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
			setSDCardAvailable(false);
			
		}
	}
	
	/*
	 * Tests whether the external storage can be written to by creating
	 * and deleting a temporary file.
	 */
	private boolean checkFileSystemCanWrite() {
		boolean fsFlag = false;
		String FileName = null;
		File file = null;
		try {
			Date date = new Date();
			long times = date.getTime();
			// The current time in milliseconds names the probe file, so it is unlikely to match an
			// existing file, which would make createNewFile return false.
			FileName = Environment.getExternalStorageDirectory().toString() + "/"+times+".test";
			Log.i("SDCardListener", "sdcard test file path = "+ FileName);
			file = new File(FileName);
			fsFlag = file.createNewFile();
			// The probe is deleted whether or not it was created, and any exception below counts
			// as not writable.
			file.delete();
		} catch (Exception e) {
			e.printStackTrace();
			fsFlag = false;
		}
		
		return fsFlag;
	}
	
	/*
	 * Passes the storage state and its block statistics to the native player.
	 */
	private void setSDCardAvailable(boolean flag) {
		if (flag) {
			File SDPath = null;
			long blockSize = 0;
			long freeBlocks = 0;
			long allBlocks = 0;
			SDPath = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(SDPath.getPath());
			blockSize = sf.getBlockSize();
			freeBlocks = sf.getAvailableBlocks();
			allBlocks = sf.getBlockCount();
			Log.i("SDCardListener", "sdcardpath = "+SDPath.toString()+" blockSize ="
					+blockSize+" freeBlocks = "+freeBlocks+" allBlocks = "+allBlocks);
			setNativeSDCardAvailable(flag, SDPath.toString(),blockSize,freeBlocks,allBlocks);
		} else {
			Log.i("SDCardListener", "sdcard flag = "+flag);
			// Without usable storage, the native side receives a null path and zero for every
			// block count.
			setNativeSDCardAvailable(flag, null,0,0,0);
		}
	}
	
	private native void setNativeSDCardAvailable(boolean flag,String SDPath,long blockSize,long freeBlocks,long allBlocks);
}
