/*
 * Takes the database from version 1 to 2 (0.3.21) by adding the http_notify column to campaigns,
 * starting where Ver0_3_15 leaves off. The column is added only if fieldExists reports it absent;
 * otherwise a SKIPPED description is recorded.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

/**
 * Added and HTTP NOTIFY FIELD to campaigns
 * 
 */
public class Ver0_3_21 extends BaseUpdaterModule {

    public int getUpdatesOn() {
        return 1;
    }

    public int getDbVersionAfter() {
        return 2;
    }

    public String getDbVersionNameAfterUpdate() {
        return "0.3.21";
    }

    @Override
    public void doUpdate() {
        boHasRun = true;
        if (!fieldExists("campaigns", "http_notify")) {
            String sql = "ALTER TABLE `campaigns` "
                    + " ADD COLUMN `http_notify` VARCHAR(250) NOT NULL DEFAULT '' ";
            execSQL("Creating field http_notify", sql);
            setUpdateDescription("OK", UpdatePerformed.State.OK);
        } else {
            setUpdateDescription("Field campaigns.http_notify already present", UpdatePerformed.State.SKIPPED);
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
