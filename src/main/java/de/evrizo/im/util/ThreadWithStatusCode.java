package de.evrizo.im.util;

/**
 * A thread whose run() leaves a status code for whoever joins it. The code stays -1 until run()
 * sets one, so a run that ends by an exception reads as neither stored nor a known failure.
 */
public abstract class ThreadWithStatusCode extends Thread {

	private volatile int statusCode = -1;

	public ThreadWithStatusCode(String name) {
		super(name);
	}

	protected void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
