/*
 * Creates the application account qmUser with password qmPass and grants it all privileges on
 * qmDb, once for each of three local host names, over the master connection. Each host gets a
 * CREATE USER followed by a GRANT ALL, built by the static helpers. A failure at any step stops
 * the remaining steps and records ERROR with the exception text.
 */
package ch.garlevan.tpf.dbcreator.dbtest.dbCreate;

import ch.garlevan.tpf.dbcreator.dbtest.BaseCreatorModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.Str;
import it.garlevan.tpf.U;
import it.garlevan.tpf.common.exceptions.TechException;

import java.sql.Connection;

public class CreateLocalUser extends BaseCreatorModule {


    @Override
    public String getDbVersionNameAfterUpdate() {
        return "Creating grants for local  user";
    }

    @Override
    public void doUpdate() {
        try {
            Connection cnx = connectToMasterDb();
            // The hosts are handled in order. Accounts and grants made for earlier hosts stay in
            // place when a later host fails.
            createUserAndGiveGrants( cnx, qmDb,  qmUser, "localhost", qmPass );
            createUserAndGiveGrants( cnx, qmDb, qmUser, "localhost.localdomain", qmPass );
            createUserAndGiveGrants( cnx, qmDb, qmUser, "127.0.0.1", qmPass );

            SQL.closeConnection( cnx );
            setUpdateDescription( "Grants created", UpdatePerformed.State.OK );

        } catch (Throwable t) {
            setUpdateDescription( "Error:"+ U.stringifyException( t ), UpdatePerformed.State.ERROR );
        }
    }



    private void createUserAndGiveGrants( Connection cnx, String qmDb, String qmUser, String host, String qmPass  )  throws TechException {
        SQL.execSql( cnx, createUser( qmUser, host, qmPass ));
        SQL.execSql( cnx, grantAllOn( qmUser, host, qmDb ));
    }

    protected static String createUser( String user, String host, String pass) {
        // Builds a CREATE USER statement for the user@host form, with the password quoted through
        // SQL.qq.
        return Str.str( "CREATE USER ", userAtHost( user, host ), " identified by ", SQL.qq( pass ));
    }

    
    protected static String grantAllOn( String user, String host, String db) {
        // The .* suffix extends the grant to every object in the quoted database.
        return Str.str( "GRANT ALL ON ", SQL.qfld(db).trim(), ".* TO ", userAtHost( user, host ));
    }

    private static String userAtHost(String user, String host) {
        // User and host are quoted separately and joined by @, so each part is its own quoted
        // token.
        return Str.str( SQL.qq(user).trim(), "@", SQL.qq( host ).trim() );
    }

}
