/*
 * Takes the database from version 3 to 4 (0.5.4) by adding the isHidden flag to call_lists, unless
 * fieldExists already finds it. Ver0_5_4b carries the same 0.5.4 label and continues from version
 * 4.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

/**
 * Added isHidden to call_lists
 * 
 */
public class Ver0_5_4 extends BaseUpdaterModule {

    public int getUpdatesOn() {
        return 3;
    }

    public int getDbVersionAfter() {
        return 4;
    }

    public String getDbVersionNameAfterUpdate() {
        return "0.5.4";
    }

    @Override
    public void doUpdate() {
        boHasRun = true;
        if (!fieldExists("call_lists", "isHidden")) {
            String sql = "ALTER TABLE `call_lists`"
                    + " ADD COLUMN `isHidden` BIT(1) NOT NULL DEFAULT 0 ";
            execSQL("Creating field isHidden", sql);
            setUpdateDescription("OK", UpdatePerformed.State.OK);
        } else {
            setUpdateDescription("Field call_lists.isHidden already present", UpdatePerformed.State.SKIPPED);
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
