/*
 * Schema update step from version 33 to 34 ("0.9.5") that redefines log_f.id as INT(11) NOT NULL
 * AUTO_INCREMENT, so inserts that leave id out get the next number from the database.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

public class Ver0_9_5_async_log extends BaseUpdaterModule {


    @Override
    public int getUpdatesOn() {
        return 33;
    }

    @Override
    public int getDbVersionAfter() {
        return 34;
    }
    @Override
    public String getDbVersionNameAfterUpdate() {
        return "0.9.5";
    }

    @Override
    public void doUpdate() {

        boHasRun = true;

        int updatesDone = 0;
        String sql = "";
        //
        // Make log_f ids auto-increment
        //
        sql = "ALTER TABLE `log_f` CHANGE `id` `id` INT(11)  NOT NULL  AUTO_INCREMENT";
        // No existence or type check comes before this ALTER, so it runs each time the step runs.
        // The counter below is raised without a condition, so the recorded outcome is always OK.
        execSQL("Making table auto-inserting", sql);

        updatesDone++;
        if ( updatesDone > 0) {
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
