/*
 * Checks that two commands given to addCommand, with a wait on the thread in the executer's
 * pThread field after each, are both polled from pQueue by run() in the order they were added.
 */
package tv.solrora.player.manager;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class AsyncPlayerCommandExecuterTest {
	/** A subclass whose run() takes the commands from pQueue. */
	private static class Drain extends AsyncPlayerCommandExecuter<String> {
		final List<String> taken = new CopyOnWriteArrayList<String>();

		@Override
		public void run() {
			for (String cmd; (cmd = pQueue.poll()) != null;) {
				taken.add(cmd);
			}
		}

		void finish() throws InterruptedException {
			Thread worker = (Thread) ReflectionHelpers.getField(this, "pThread");
			// Waits at most ten seconds, so a worker that never ends cannot hang the test.
			worker.join(10000);
		}
	}

	@Test
	public void addCommandQueuesItAndStartsANewWorkerWhenTheLastHasFinished() throws Exception {
		Drain drain = new Drain();
		drain.addCommand("play");
		drain.finish();
		drain.addCommand("stop");
		drain.finish();
		assertEquals(List.of("play", "stop"), drain.taken);
	}
}
