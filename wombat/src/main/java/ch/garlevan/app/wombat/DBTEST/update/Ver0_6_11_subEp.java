/*
 * Takes the database from version 12 to 13 (0.6.11) by adding subEp and bridgedChannel to both
 * hop_calls and call_logs. Each of the four columns is checked and added on its own. cCreated
 * counts how many ALTERs were run, so that a single description can summarize the whole module.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

/**
 * Add the "SubEp" info to call_logs and hop_calls
 * 
 */
public class Ver0_6_11_subEp extends BaseUpdaterModule {

    public int getUpdatesOn() {
        return 12;
    }

    public int getDbVersionAfter() {
        return 13;
    }

    public String getDbVersionNameAfterUpdate() {
        return "0.6.11";
    }

    @Override
    public void doUpdate() {
        boHasRun = true;

        int cCreated = 0;
        if (!fieldExists("hop_calls", "subEp")) {
            String sql = "ALTER TABLE `hop_calls` "
                    + " ADD COLUMN `subEp` VARCHAR(255) NULL DEFAULT '' ";
            execSQL("Creating field hopCalls.subEp", sql);
            cCreated++;
        }


        // bridgedChannel is checked separately from subEp, so a table that holds just one of the
        // two gets the other.
        if (!fieldExists("hop_calls", "bridgedChannel")) {
            String sql = "ALTER TABLE `hop_calls` "
                    + " ADD COLUMN `bridgedChannel` VARCHAR(255) NULL DEFAULT '' ";
            execSQL("Creating field hop_calls.bridgedChannel", sql);
            cCreated++;
        }

        if (!fieldExists("call_logs", "subEp")) {
            String sql = "ALTER TABLE `call_logs` "
                    + " ADD COLUMN `subEp` VARCHAR(255) NULL DEFAULT '' ";
            execSQL("Creating field call_logs.subEp", sql);
            cCreated++;
        }

        if (!fieldExists("call_logs", "bridgedChannel")) {
            String sql = "ALTER TABLE `call_logs` "
                    + " ADD COLUMN `bridgedChannel` VARCHAR(255) NULL DEFAULT '' ";
            execSQL("Creating field call_logs.bridgedChannel", sql);
            cCreated++;
        }
        // The result is OK if at least one column was added, and SKIPPED only when all four were
        // already there. For example, if hop_calls is complete but call_logs lacks both columns,
        // cCreated is 2 and the result is OK.
        if ( cCreated > 0 )
            setUpdateDescription("OK", UpdatePerformed.State.OK);
        else
            setUpdateDescription("Field already present", UpdatePerformed.State.SKIPPED);
    }

    @Override
    public void checkSanity() {
        /// nothing to do
    }

    @Override
    public boolean isUpdateOk() {
        return !dbErrors;
    }
}
