/*
 * Sends a Poster's requests one at a time through doSend on its own thread named PosterQ, taking
 * them from a concurrent queue that any thread may add to. The writer waits on this object's
 * monitor while the poster is not connected or the queue is empty. It wakes on wakeUpPosterQueue,
 * on stop, or when the polling interval times out, and after a full idle interval while connected
 * it queues an empty standard request. A send failure other than an interruption ends the thread.
 */
package de.evrizo.im.net;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;

import java.io.InterruptedIOException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PosterQueue implements Runnable {

	private Thread thread;
	private final ConcurrentLinkedQueue<Request> requestQueue = new ConcurrentLinkedQueue<Request>();

	private volatile boolean aborting = false;

	private Poster poster;
	
	public PosterQueue(Poster poster){
		this.poster = poster;
	}

	public void startThread() {
		thread = new Thread(this, "PosterQ") ;
		thread.start();
	}

	public void sendRequest(Request request) {
		if (request != null) {
			requestQueue.add(request);
			wakeUpPosterQueue();
		} else {
			Logger.w("PosterQueue.sendRequest() called with NULL request, ignoring");
		}
	}

	public boolean isEmpty() {
		return requestQueue.isEmpty();
	}

	public void run() {

		// Starts at 0, so the first wait computes a negative remainder and falls back to the full
		// interval.
		long lastSendCommand = 0;

		Logger.d("Starting Poster Queue Writing Thread...");

		while (!aborting) {

			try {
				Request r = null;
				synchronized (this) {
					if (!poster.connected || requestQueue.isEmpty()) {
						if (aborting) {
							break;
						}
						long timeToWait, curr;
						do {
							// Waits for what remains of the interval since the last send: with
							// interval P and the last send 20000 ms ago, the wait is P - 20000 ms.
							timeToWait = Poller.DEFAULT_PASSIVE_POLLING - (System.currentTimeMillis() - lastSendCommand);
							timeToWait = (timeToWait > 0) ? timeToWait : Poller.DEFAULT_PASSIVE_POLLING;
							wait(timeToWait);
							// continue in a do-while jumps to its condition, so a wake-up that
							// finds work, abort or no connection skips the idle check.
							if (aborting || !poster.connected || !requestQueue.isEmpty()) {
								continue;
							}

							curr = System.currentTimeMillis();

							// idle for the whole polling interval: queue a ping
							if (curr - lastSendCommand >= Poller.DEFAULT_PASSIVE_POLLING) {
								// The empty request counts as work, so the do-while ends and the
								// request is sent like any other.
								String cmd = "";
								r = new Request(RequestType.STANDARD, cmd);
								requestQueue.add(r);
							}
						} while (!aborting && (!poster.connected || requestQueue.isEmpty()));

						if (aborting) {
							break;
						}

						if (requestQueue.isEmpty() || !poster.connected) {
							continue;
						}
					}
				}
				try {
					r = requestQueue.poll();
					if (r == null) {
						continue;
					}

					poster.doSend(r);

					// Set only after a successful send, so the idle time counts from the last
					// request that actually went out.
					lastSendCommand = System.currentTimeMillis();
				} catch (Exception e) {
					Logger.w("SendQueue Err-7 " + (r == null ? "" : r.getText()));
					throw e;
				}
			} catch (final InterruptedException e) {
			} catch (final InterruptedIOException ex) {
			} catch (final Exception e) {
				// Any other send failure stops this thread for good. It aborts this queue's own
				// poster while the transport still holds it; a poster already replaced was stopped.
				Logger.w("sendCommand failed, ", e);
				aborting = true;

				TransportManager tm = IMplusApp.getTransport();
				if (tm != null) {
					Poster poster = this.poster;
					if (poster != null && poster == tm.getPoster())
						poster.abortAndNotify();
				}
			}

			Thread.yield();
		} // while

		// Requests still queued at stop are logged and discarded, not sent.
		if (!requestQueue.isEmpty()) {
			Logger.w("requestQueue  is not empty, but PosterQueue has been stopped");
			while (!requestQueue.isEmpty()) {
				Logger.w("cmd in requestQueue: " + requestQueue.poll());
			}
		}

		Logger.d("Stopping PosterQueue thread ...");
	}

	public synchronized void wakeUpPosterQueue() {
		// notifyAll needs the monitor, hence synchronized; it wakes the wait in run.
		notifyAll();
	}

	void stop() {
		aborting = true;
		wakeUpPosterQueue();

		if (thread != null) {
			// The interrupt ends a wait in progress; the resulting InterruptedException is ignored
			// and the loop exits on aborting.
			thread.interrupt();
		}
	}
}
