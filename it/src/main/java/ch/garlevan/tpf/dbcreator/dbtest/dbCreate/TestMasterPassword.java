/*
 * Checks the master credentials by opening a master connection and closing it right away. Success
 * records OK and any failure records ERROR with the exception text.
 */
package ch.garlevan.tpf.dbcreator.dbtest.dbCreate;

import ch.garlevan.tpf.dbcreator.dbtest.BaseCreatorModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.U;

import java.sql.Connection;

public class TestMasterPassword extends BaseCreatorModule {

    @Override
    public String getDbVersionNameAfterUpdate() {
        return "Checking the supplied MySQL root password";
    }

    @Override
    public void doUpdate() {
        try {
            // No query is run, because opening the connection is the whole test.
            Connection cnx = connectToMasterDb();
            SQL.closeConnection( cnx );
            setUpdateDescription( "Master account is OK", UpdatePerformed.State.OK );
        } catch (Throwable t) {
            setUpdateDescription( "Error:"+ U.stringifyException( t ), UpdatePerformed.State.ERROR );
        }

    }
}
