/*
 * Adds a boost factor and a predictive-model column to hopper, and the matching i_ columns to
 * campaigns, each pair only when absent, moving the schema from 23 to 24.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

public class Ver0_8_4_boost extends BaseUpdaterModule {

    @Override
    public int getUpdatesOn() {
        return 23;
    }

    @Override
    public int getDbVersionAfter() {
        return 24;
    }

    @Override
    public String getDbVersionNameAfterUpdate() {
        return "0.8.4";
    }

    @Override
    public void doUpdate() {
        boHasRun = true;

        int changes = 0;

        // Only boost_factor is checked, but both columns are added together; existing hopper rows
        // get 1 and 'OFF'.
        if (!fieldExists("hopper", "boost_factor")) {
            execSQL("Creating new run boostfactor and model",
                     "ALTER TABLE `hopper`   " +
                     "ADD `boost_factor` double NOT NULL DEFAULT '1', " +
                     "ADD `predictive_model` varchar(255) NOT NULL DEFAULT 'OFF' " );
            changes++;
        }
        // Checked separately from the hopper change, so either table can be upgraded alone on a
        // rerun; existing campaigns also get 1 and 'OFF'.
        if (!fieldExists("campaigns", "i_boost_factor")) {
            execSQL("Creating new campaign boostfactor and model",
                     "ALTER TABLE `campaigns`   " +
                     "ADD `i_boost_factor` double NOT NULL DEFAULT '1', " +
                     "ADD `i_pred_model` varchar(255) NOT NULL DEFAULT 'OFF' " );
            changes++;
        }


        if (changes > 0) {
            setUpdateDescription("OK", UpdatePerformed.State.OK);
        } else {
            setUpdateDescription("Field already present", UpdatePerformed.State.SKIPPED);
        }
    }

    @Override
    public void checkSanity() {
    }

    @Override
    public boolean isUpdateOk() {
        return !dbErrors;
    }

}
