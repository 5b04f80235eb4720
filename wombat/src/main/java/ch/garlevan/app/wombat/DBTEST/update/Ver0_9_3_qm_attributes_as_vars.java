/*
 * Schema update step from version 31 to 32 ("0.9.3") that adds a LONGTEXT NOT NULL column qmvars
 * to campaigns unless fieldExists already finds it. The number of statements run picks the
 * recorded outcome: one gives OK, zero gives SKIPPED.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

public class Ver0_9_3_qm_attributes_as_vars extends BaseUpdaterModule {


    @Override
    public int getUpdatesOn() {
        return 31;
    }

    @Override
    public int getDbVersionAfter() {
        return 32;
    }
    @Override
    public String getDbVersionNameAfterUpdate() {
        return "0.9.3";
    }

    @Override
    public void doUpdate() {

        boHasRun = true;

        int updatesDone = 0;

        // The existence check keeps a rerun from issuing a second ADD of the same column, which
        // MySQL would reject.
        if (!fieldExists("campaigns", "qmvars")) {
            String sql = "ALTER TABLE `campaigns`   ADD `qmvars` LONGTEXT NOT NULL ";
            execSQL("Creating new campaigns qmvars", sql);
            updatesDone++;
        }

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
