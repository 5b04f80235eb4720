/*
 * Supplies the base schema updater with the module list for creating a database from scratch,
 * ending with the LLMv2 activation step.
 */
package ch.garlevan.app.wombat.DBTEST;

import ch.garlevan.tpf.dbcreator.dbtest.BaseDbMaintModule;
import ch.garlevan.tpf.dbcreator.dbtest.BaseSchemaUpdater;
import ch.garlevan.tpf.dbcreator.dbtest.dbCreate.CreateDatabase;
import ch.garlevan.tpf.dbcreator.dbtest.dbCreate.CreateLocalUser;
import ch.garlevan.tpf.dbcreator.dbtest.dbCreate.SetPlexId;
import ch.garlevan.tpf.dbcreator.dbtest.dbCreate.TestMasterPassword;
import ch.garlevan.tpf.dbcreator.dbtest.dbCreate.UploadDatabase;

import java.util.ArrayList;
import java.util.List;

public class WbtCreator extends BaseSchemaUpdater {
    @Override
    public List<BaseDbMaintModule> getUpdateSuite() {
        // Modules are added in the order the suite returns them; ActivateLLMv2 follows
        // UploadDatabase, the same sequence UploadDatabaseAndActivateKeys performs within one
        // module.
        List<BaseDbMaintModule> upd = new ArrayList<BaseDbMaintModule>();
        upd.add( new TestMasterPassword());
        upd.add( new CreateDatabase());
        upd.add( new CreateLocalUser());
        upd.add( new UploadDatabase());
        upd.add( new SetPlexId());
        upd.add( new ActivateLLMv2());
        return upd;
    }
    
}
