/*
 * Callback pair that ConnectionToGateManager uses to start and stop a connection-to-gate
 * animation.
 */
package de.evrizo.im.net;

public interface IConnectionToGate {
	public void startConnectionToGateAnimation();
	public void stopConnectionToGateAnimation();
}
