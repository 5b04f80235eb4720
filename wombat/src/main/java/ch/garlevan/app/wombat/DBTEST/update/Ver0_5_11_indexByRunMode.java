/*
 * Takes the database from version 8 to 9 (0.5.11) by adding the byRunMode index on hopper.runMode.
 * The ALTER is skipped when indexExists already finds an index of that name.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

/**
 * Adding the byRunMode index to the hopper table.
 * 
 */
public class Ver0_5_11_indexByRunMode extends BaseUpdaterModule {

    public int getUpdatesOn() {
        return 8;
    }

    public int getDbVersionAfter() {
        return 9;
    }

    public String getDbVersionNameAfterUpdate() {
        return "0.5.11";
    }

    @Override
    public void doUpdate() {
        boHasRun = true;
        // The check is by index name only, so an index on runMode under another name would not
        // stop a second one from being created.
        if (!indexExists("hopper", "byRunMode")) {
            String sql = "ALTER TABLE `hopper` ADD INDEX `byRunMode` (`runMode`) ";
            execSQL("Creating index hopper.byRunMode", sql);
            setUpdateDescription("OK", UpdatePerformed.State.OK);
        } else {
            setUpdateDescription("Index hopper.byRunMode already present", UpdatePerformed.State.SKIPPED);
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
