/*
 * Writes the plex id held in the process-wide SysProps system info into the target database. It
 * first switches the master connection to qmDb, then calls LLHandler.writePlexIdOnDB. The id
 * returned by that call replaces the in-memory value, so the running system holds what the
 * database received. Failures are recorded as ERROR.
 */
package ch.garlevan.tpf.dbcreator.dbtest.dbCreate;

import ch.garlevan.tpf.dbcreator.dbtest.BaseCreatorModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.U;
import it.garlevan.tpf.transaction.cs.pub.SysProps;
import it.garlevan.tpf.transaction.db.LLHandler;

import java.sql.Connection;

public class SetPlexId extends BaseCreatorModule {
    

    /** Return a string describing in English what this updater does */
    @Override
    public String getDbVersionNameAfterUpdate() {
        return "Assigning a plex-id";
    }

    @Override
    public void doUpdate() {
        try {
            Connection cnx = connectToMasterDb();

            SysProps sp = SysProps.getInstance();
            String setPlexId = sp.getSystemInfo().plexId;
            // Statements issued on this connection afterwards run against qmDb rather than the
            // master default.
            SQL.execSql( cnx, "USE "+ SQL.qfld( qmDb ).trim() );
            String actualPlexId = LLHandler.writePlexIdOnDB( cnx, setPlexId );

            // The in-memory id is updated only after the database write has returned.
            sp.getSystemInfo().plexId = actualPlexId;
            SQL.closeConnection( cnx ); 
            setUpdateDescription( "Plex-id assigned", UpdatePerformed.State.OK );

        } catch (Throwable t) {
            setUpdateDescription( "Error:"+ U.stringifyException( t ), UpdatePerformed.State.ERROR );
        }
    } 


}
