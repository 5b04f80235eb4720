/*
 * Takes the database from version 6 to 7 by adding logging_alias to campaigns, and records SKIPPED
 * if the column is already there. It shares the 0.5.10 label with Ver0_5_10_noMoreRunning, which
 * continues from 7, so only the numeric versions tell the two apart.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

/**
 * Adding the logging alias to campaigns.
 * 
 */
public class Ver0_5_10_loggingAlias extends BaseUpdaterModule {

    public int getUpdatesOn() {
        return 6;
    }

    public int getDbVersionAfter() {
        return 7;
    }

    public String getDbVersionNameAfterUpdate() {
        return "0.5.10";
    }

    @Override
    public void doUpdate() {
        boHasRun = true;
        if (!fieldExists("campaigns", "logging_alias")) {
            String sql = "ALTER TABLE `campaigns` "
                    + " ADD COLUMN `logging_alias` VARCHAR(250) NULL DEFAULT '' ";
            execSQL("Creating field logging_alias", sql);
            setUpdateDescription("OK", UpdatePerformed.State.OK);
        } else {
            setUpdateDescription("Field campaigns.logging_alias already present", UpdatePerformed.State.SKIPPED);
        }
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
