package de.evrizo.im.database;

/**
 * Factory whose createDataBase builds a new SequredDataBase on each call.
 */
public class SQLSecuredDataBaseFactory extends SQLDataBaseFactory {

	@Override
	public IDataBase createDataBase() {
		return new SequredDataBase();
	}
}
