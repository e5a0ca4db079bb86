package de.evrizo.im.database;

/**
 * Factory whose createDataBase builds a new UnsequredDataBase on each call.
 */
public class SQLUnsequredDataBaseFactory extends SQLDataBaseFactory {

	@Override
	public IDataBase createDataBase() {
		return new UnsequredDataBase();
	}
}
