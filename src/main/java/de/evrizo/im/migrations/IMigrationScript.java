package de.evrizo.im.migrations;

/**
 * Implementations are created by class name, so they need a public no-argument constructor.
 */
public interface IMigrationScript {
	/** used for filtering migrations between DB versions */
	public int getDBVersion();

	/** execute migration */
	public void run() throws Exception;
}
