package tv.solrora.player.manager;

import java.util.concurrent.ConcurrentLinkedQueue;

public class AsyncPlayerCommandExecuter<T>  implements Runnable{

	private Thread pThread = null;
	protected ConcurrentLinkedQueue<T> pQueue = new ConcurrentLinkedQueue<T>();
	
	@Override
	public void run() {
	}
	/**
	 * Queues cmd in pQueue and starts the worker thread if it is not running.
	 */
	public void addCommand(T cmd){
		pQueue.add(cmd);
		// A finished Thread cannot be restarted, so each restart wraps this runnable in a new
		// Thread.
		if (pThread == null || !pThread.isAlive()) {
			pThread = new Thread(this);
			pThread.start();
		}
	}
}
