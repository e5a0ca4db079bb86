/*
 * Loads images for requests on one background thread. loadImage replaces any queued request with
 * an equal parameter, pushes the new one and wakes the worker, starting the thread on first use.
 * The worker pops the newest request, passes its parameter to getBitmap, which subclasses must
 * override, and answers through that request's callback.
 */
package de.evrizo.im.util.avatars;

import de.evrizo.im.util.Logger;

import java.util.Stack;

import org.apache.commons.lang.NotImplementedException;

public abstract class AsyncImageLoader<T> {

	/**
	 * Both fields must be non-null, and the parameter's equals decides which queued requests clean
	 * drops.
	 */
	private class LoadRef {
		public T param;
		public CachedImageStorage.IImageLoaderCallback callback;

		public LoadRef(final T param, final CachedImageStorage.IImageLoaderCallback callback) {
			if (param == null)
				throw new IllegalArgumentException("path og image cant be null");

			if (callback == null)
				throw new IllegalArgumentException("callback cant be null");

			this.param = param;
			this.callback = callback;
		}
	}

	private class ImageQueueManager implements Runnable {
		@Override
		public void run() {
			try {
				do {
					synchronized (imageQueue.imageRefs) {
						if (imageQueue.imageRefs.isEmpty()) {
							// The lock is released while waiting, and emptiness is checked again
							// after waking.
							imageQueue.imageRefs.wait();
						}
					}

					if (!imageQueue.imageRefs.isEmpty()) {
						LoadRef imageToLoad = null;

						synchronized (imageQueue.imageRefs) {
							try {
								// Stack order loads the newest request first; an empty stack
								// throws here, which is logged and leaves the request null.
								imageToLoad = imageQueue.imageRefs.pop();
							} catch (Throwable e) {
								Logger.d("AsyncImageLoader pop exception", e);
							}
						}

						final LoadRef imageToLoadCopy = imageToLoad;

						if (imageToLoadCopy != null) {
							// An exception from getBitmap or a callback ends this loop, and
							// loadImage will not restart the thread because its state is no longer
							// NEW.
							ImageLoadResult loadResult = getBitmap(imageToLoadCopy.param);

							if (loadResult.getImage() != null)
								imageToLoadCopy.callback.Imageloaded(loadResult.getImage(), loadResult.getHash());
							else
								imageToLoadCopy.callback.ImageNotLoaded();
						}
					}
				} while (!Thread.interrupted());
				Logger.e("Loader Thread Interrupted");
			} catch (InterruptedException e) {
				Logger.e("AsyncImageLoader InterruptedException exception", e);
			} catch (Throwable throwable) {
				Logger.e("AsyncImageLoader Throwable exception", throwable);
			}
		}
	}

	private class ImageQueue {
		private Stack<LoadRef> imageRefs;

		public ImageQueue() {
			imageRefs = new Stack<LoadRef>();
		}

		public void clean(final T p) {
			int i = 0;
			while (i < imageRefs.size()) {
				if (imageRefs.get(i).param.equals(p)) {
					// the next element moved into slot i, so check it again
					imageRefs.remove(i);
					continue;
				}
				i++;
			}
		}
	}

	private ImageQueue imageQueue = new ImageQueue();
	private Thread imageLoaderThread = new Thread(new ImageQueueManager(), "AsyncImageLoader");

	public AsyncImageLoader() {
	}

	/**
	 * Only the latest queued callback for a parameter is kept; a request the worker has already
	 * taken is still answered.
	 */
	public void loadImage(final T param, final CachedImageStorage.IImageLoaderCallback callback) {
		synchronized (this.imageQueue.imageRefs) {
			imageQueue.clean(param);
			final LoadRef loadRef = new LoadRef(param, callback);
			imageQueue.imageRefs.push(loadRef);
			imageQueue.imageRefs.notifyAll();
		}
		// RUNNABLE is the fallback so that a failed state query never starts the thread.
		Thread.State st = Thread.State.RUNNABLE;
		try {
			st = imageLoaderThread.getState();
		} catch (ArrayIndexOutOfBoundsException ex) {
			Logger.w("Index out of bounds while Thread.getState()");
		}
		if (st == Thread.State.NEW)
			imageLoaderThread.start();
	}

	public ImageLoadResult getBitmap(T path) {
		throw new NotImplementedException("getBitmap");
	}

}
