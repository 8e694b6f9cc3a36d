/*
 * Checks what SDCardListener reports about external storage by reading the lines it logs under the
 * SDCardNative tag, one line per report. The first test shows one report at construction and one
 * per media broadcast; the second shows that a state other than mounted yields the unavailable
 * line.
 */
package tv.solrora.player;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class SDCardListenerTest {
	private static List<String> reported() {
		List<String> states = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDCardNative")) {
			states.add(item.msg);
		}
		return states;
	}

	@Test
	public void reportsTheStorageAtConstructionAndOnBroadcasts() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		// Registers 100 total, 20 free and 10 available blocks for dir; the expected line has
		// freeBlocks=10, so the available count is the one reported.
		ShadowStatFs.registerStats(dir, 100, 20, 10);
		String writable = "flag=true path=" + dir + " blockSize=4096 freeBlocks=10 allBlocks=100";
		String unavailable = "flag=false path=null blockSize=0 freeBlocks=0 allBlocks=0";

		SDCardListener listener = new SDCardListener();
		listener.onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_MEDIA_UNMOUNTED));
		listener.onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_MEDIA_MOUNTED));
		// The storage state stays mounted throughout, yet the unmounted broadcast reports
		// unavailable, so that report follows the broadcast's action.
		assertEquals(List.of(writable, unavailable, writable), reported());
	}

	@Test
	public void reportsUnavailableUnlessMountedAndIgnoresOtherActions() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		SDCardListener listener = new SDCardListener();
		// EJECT adds no line, so the single report comes from construction with the unmounted
		// state.
		listener.onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_MEDIA_EJECT));
		assertEquals(List.of("flag=false path=null blockSize=0 freeBlocks=0 allBlocks=0"), reported());
	}
}
