/*
 * Takes the database from version 0 to 1 (0.3.15) by adding the byHopCamp index on
 * call_logs.hopCamp. indexExists is checked first, so a repeat run records SKIPPED instead of
 * issuing a duplicate index.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

/**
 * We have added the hopCamp index to the table call_logs
 * 
 */
public class Ver0_3_15 extends BaseUpdaterModule {

    public int getUpdatesOn() {
        return 0;
    }

    public int getDbVersionAfter() {
        return 1;
    }

    public String getDbVersionNameAfterUpdate() {
        return "0.3.15";
    }

    public void doUpdate() {
        // Set before any SQL, so it is true on both the create branch and the skip branch.
        boHasRun = true;
        if (!indexExists("call_logs", "byHopCamp")) {
            execSQL("Creating index byHopCamp",
                    "ALTER TABLE `call_logs` " +
                    " ADD INDEX `byHopCamp` (`hopCamp`); ");
            setUpdateDescription("OK", UpdatePerformed.State.OK);
        } else {
            setUpdateDescription("Index call_logs.byHopCamp already present", UpdatePerformed.State.SKIPPED);
        }
    }

    public void checkSanity() {
        // Nothing here
    }

    public boolean isUpdateOk() {
        return !dbErrors;
    }

}
