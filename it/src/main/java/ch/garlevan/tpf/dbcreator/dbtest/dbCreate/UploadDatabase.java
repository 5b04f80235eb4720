package ch.garlevan.tpf.dbcreator.dbtest.dbCreate;

import ch.garlevan.tpf.dbcreator.dbtest.BaseCreatorModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.TextFile;
import it.garlevan.tpf.U;

import java.sql.Connection;

public class UploadDatabase extends BaseCreatorModule {


    /** This function must return a short description of what this updater does */
    @Override
    public String getDbVersionNameAfterUpdate() {
        return "Uploading initial schema";
    }

    /** Actual update code of the class */
    @Override
    public void doUpdate() {

        try {
            Connection cnx = connectToMasterDb();

            // load the file containing the schema commands
            String sql = TextFile.loadFileAsLargeString( schemaFile );
            int count = 0;

            // Cut it on ';'
            String[] vSql = sql.split(";");

            SQL.execSql( cnx, "USE "+ SQL.qfld( qmDb ).trim() );

            // Exec all the non-empty commands; the first failure aborts the upload
            for (String sql1 : vSql) {
                String c = sql1.trim();
                logger.error( "#"+ count +": "+ c );
                // Blank fragments, such as the one after the final ';', are skipped and not
                // counted.
                if (c.length()>0) {
                    SQL.execSql( cnx, c);
                    count++;
                    // Pauses 100 ms after each statement, so 200 statements add about 20 seconds.
                    U.waitMs( 100 );
                }
            }

            setUpdateDescription( "Database loaded: "+ count +" statements", UpdatePerformed.State.OK );
            SQL.closeConnection( cnx );

        } catch (Throwable t) {
            setUpdateDescription( "Error:"+ U.stringifyException( t ), UpdatePerformed.State.ERROR );
        }


    }





}
