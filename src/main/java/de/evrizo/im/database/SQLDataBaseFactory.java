package de.evrizo.im.database;

/**
 * Abstract factory, so callers get an IDataBase without naming its concrete class.
 */
public abstract class SQLDataBaseFactory {
	public abstract IDataBase createDataBase();
}
