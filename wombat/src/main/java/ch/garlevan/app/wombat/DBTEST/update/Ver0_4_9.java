/*
 * Takes the database from version 2 to 3 (0.4.9) by adding boostFactor and maxWaitingCalls to
 * endpoints. Each column has its own existence check, so a table that already has one of them gets
 * only the other.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

/**
 * Added boost factor and max wait calls to endpoints
 *
 */
public class Ver0_4_9 extends BaseUpdaterModule {

    public int getUpdatesOn() {
        return 2;
    }

    public int getDbVersionAfter() {
        return 3;
    }

    public String getDbVersionNameAfterUpdate() {
        return "0.4.9";
    }

    @Override
    public void doUpdate() {
        boHasRun = true;
        if (!fieldExists("endpoints", "boostFactor")) {
            execSQL("Creating field boostFactor",
                    "ALTER TABLE `endpoints` ADD COLUMN `boostFactor` DOUBLE NOT NULL DEFAULT '1' ");
            setUpdateDescription("OK", UpdatePerformed.State.OK);
        } else {
            setUpdateDescription("Field endpoints.boostFactor already present", UpdatePerformed.State.SKIPPED);
        }

        if (!fieldExists("endpoints", "maxWaitingCalls")) {
            execSQL("Creating field maxWaitingCalls",
                    "ALTER TABLE `endpoints` ADD COLUMN `maxWaitingCalls` INT NOT NULL DEFAULT '2' ");
            setUpdateDescription("OK", UpdatePerformed.State.OK);
        } else {
            setUpdateDescription("Field endpoints.maxWaitingCalls already present", UpdatePerformed.State.SKIPPED);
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
