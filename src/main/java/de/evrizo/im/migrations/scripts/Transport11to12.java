/*
 * Adds an isinpush INTEGER column to TRANSPORT_SETTINGS, bringing the transport schema to version
 * 12.
 */
package de.evrizo.im.migrations.scripts;

import de.evrizo.im.database.IDataBase;
import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DBManager;

/**
 * Added push settings for transport
 */
public class Transport11to12 implements IMigrationScript
{

    @Override
    public int getDBVersion()
    {
        return 12;
    }

    @Override
    public void run() throws Exception
    {
        IDataBase database = null;
        try
        {
            database = DBManager.openWritableDB();
            // No default is given, so existing transports hold NULL here until they are written
            // again. A failure, such as a column that already exists, is only logged.
            DBManager.execSQL(database, "ALTER TABLE TRANSPORT_SETTINGS ADD COLUMN isinpush INTEGER");
        }
        catch (Exception exception)
        {
            Logger.w("Transport update 11 to 12 error", exception);
        }
        finally
        {
            DBManager.safeClose(database);
        }
    }
}
