/*
 * Maintenance step that builds an LLMv2 instance, calls refreshLix on it and records the update as
 * OK under a fixed description.
 */
package ch.garlevan.app.wombat.DBTEST;

import ch.garlevan.tpf.dbcreator.dbtest.BaseCreatorModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

import it.garlevan.tpf.transaction.cs.LLMv2;

public class ActivateLLMv2 extends BaseCreatorModule {

    @Override
    public void doUpdate() {
        LLMv2 l = new LLMv2();
        l.refreshLix();
        // OK is recorded without any check once refreshLix returns.
        setUpdateDescription("LLMv2 Active", UpdatePerformed.State.OK);
    }

    @Override
    public String getDbVersionNameAfterUpdate() {
        return "Activating LLMv2";
    }
        
}
