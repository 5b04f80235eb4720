/*
 * Takes the database from version 7 to 8 by moving every campaign whose pace is 'RUNNING' to
 * 'RUNNABLE'.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

/**
 * Remove the running status from the previous "RUNNING" campaign status.
 * 
 */
public class Ver0_5_10_noMoreRunning extends BaseUpdaterModule {

    public int getUpdatesOn() {
        return 7;
    }

    public int getDbVersionAfter() {
        return 8;
    }

    public String getDbVersionNameAfterUpdate() {
        return "0.5.10";
    }

    @Override
    public void doUpdate() {
        boHasRun = true;
        // No existence check is needed: the WHERE clause matches only rows still set to 'RUNNING',
        // so a second run changes no rows and still records OK.
        execSQL("Remove RUNNING state from existing campaigns",
                "UPDATE campaigns SET pace='RUNNABLE' where pace='RUNNING' ");
        setUpdateDescription("OK", UpdatePerformed.State.OK);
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
