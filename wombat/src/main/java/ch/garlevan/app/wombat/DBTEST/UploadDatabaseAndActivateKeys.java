/*
 * Runs the inherited database upload first, then calls refreshLix on a new LLMv2 instance.
 */
package ch.garlevan.app.wombat.DBTEST;

import ch.garlevan.tpf.dbcreator.dbtest.dbCreate.UploadDatabase;

import it.garlevan.tpf.transaction.cs.LLMv2;

public class UploadDatabaseAndActivateKeys extends UploadDatabase {
    
    @Override
    public void doUpdate() {
        super.doUpdate();
        LLMv2 l = new LLMv2();
        l.refreshLix();
    }
}
