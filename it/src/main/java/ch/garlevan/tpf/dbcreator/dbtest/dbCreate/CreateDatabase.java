/*
 * Creates the target database named by qmDb through the master connection, unless a database with
 * that name already exists. The outcome is recorded with setUpdateDescription as SKIPPED when the
 * database is present, OK when it is created, or ERROR with the exception text.
 */
package ch.garlevan.tpf.dbcreator.dbtest.dbCreate;

import ch.garlevan.tpf.dbcreator.dbtest.BaseCreatorModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LTable;

import java.sql.Connection;

public class CreateDatabase extends BaseCreatorModule {


    /** This function must return a short description of what this updater does */
    @Override
    public String getDbVersionNameAfterUpdate() {
        return "Create database";
    }

    /** Actual update code of the class */
    @Override
    public void doUpdate() {

        try {
            Connection cnx = connectToMasterDb();
            LTable dbs = SQL.selectLt( cnx, "SHOW DATABASES LIKE '"+SQL.quoteString( qmDb )+"'" );

            // Any returned row counts as the database being present, so nothing is created.
            if (dbs.numRows() > 0 ) {
                // the database is already created.
                setUpdateDescription( "Database already present: "+qmDb, UpdatePerformed.State.SKIPPED );

            } else {
                SQL.execSql( cnx, "CREATE DATABASE "+SQL.qfld( qmDb ).trim());
                setUpdateDescription( "database created: "+ qmDb, UpdatePerformed.State.OK );
            }

            SQL.closeConnection( cnx );

        } catch (Throwable t) {
            setUpdateDescription( "Error:"+ U.stringifyException( t ), UpdatePerformed.State.ERROR );
        }
    }
}
