/*
 * Schema update step that applies when the database is at version 30 and brings it to 31, named
 * "0.9.0". It adds a 20-character prefix index on log_f.astUnique when that table exists, then
 * records OK or SKIPPED. isUpdateOk reports success only while the inherited dbErrors flag stays
 * false.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

public class Ver0_9_0_logf_byAstUnique extends BaseUpdaterModule {

    @Override
    public int getUpdatesOn() {
        return 30;
    }

    @Override
    public int getDbVersionAfter() {
        return 31;
    }
    @Override
    public String getDbVersionNameAfterUpdate() {
        return "0.9.0";
    }

    @Override
    public void doUpdate() {
        boHasRun = true;

        int updatesDone = 0;
        // Without log_f nothing runs, so updatesDone stays 0 and the step is recorded as SKIPPED.
        if (tableExists("log_f")) {
            String sql = "ALTER TABLE `log_f` ADD INDEX `byAstUnique` (`astUnique` (20));";
            execSQL("Create index byAstUnique on log_f", sql);
            updatesDone++;
        }

        if ( updatesDone > 0) {
            setUpdateDescription("OK", UpdatePerformed.State.OK);
        } else {
            setUpdateDescription("Field already present", UpdatePerformed.State.SKIPPED);
        }
    }

    @Override
    public void checkSanity() {}

    @Override
    public boolean isUpdateOk() {
        return !dbErrors;
    }
}
