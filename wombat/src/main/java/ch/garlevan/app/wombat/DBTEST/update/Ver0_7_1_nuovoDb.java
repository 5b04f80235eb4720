/*
 * Adds clType to campaigns_cl and autopause and agentClid to campaigns, taking the schema from
 * version 15 to 16 (named 0.7.1). Each column is created only when fieldExists reports it missing.
 * nPerf counts the columns created and chooses between OK and SKIPPED.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

/**
 *
 * This update adds the new fields
 * autopause on campaigns
 * agentClid on campaigns
 * clType on campaigns_cl
 *
 */
public class Ver0_7_1_nuovoDb extends BaseUpdaterModule {

    @Override
    public int getUpdatesOn() {
        return 15;
    }

    @Override
    public int getDbVersionAfter() {
        return 16;
    }

    @Override
    public String getDbVersionNameAfterUpdate() {
        return "0.7.1";
    }

    @Override
    public void doUpdate() {
        boHasRun = true;
        int nPerf = 0;

        if (!fieldExists("campaigns_cl", "clType")) {
            // NOT NULL with a default, so every existing campaigns_cl row is filled with
            // 'CALL_LIST' when the column is added.
            execSQL("Creating field campaigns_cl.clType", "ALTER TABLE `campaigns_cl`  ADD COLUMN `clType` VARCHAR(255) NOT NULL DEFAULT 'CALL_LIST' ");
            nPerf++;
        }

        if (!fieldExists("campaigns", "autopause")) {
            // Existing campaigns rows get autopause 0 here and an empty agentClid below, which
            // keeps both NOT NULL columns valid.
            execSQL("Creating field campaigns.autopause", "ALTER TABLE `campaigns`  ADD COLUMN `autopause` BIT(1) NOT NULL DEFAULT 0 ");
            nPerf++;
        }

        if (!fieldExists("campaigns", "agentClid")) {
            execSQL("Creating field campaigns.agentClid", "ALTER TABLE `campaigns`  ADD COLUMN `agentClid` VARCHAR(255) NOT NULL DEFAULT '' ");
            nPerf++;
        }

        // If only one of the three columns was missing, nPerf is 1 and the step still reports OK.
        if (nPerf > 0) {
            this.setUpdateDescription("OK", UpdatePerformed.State.OK);
        } else {
            this.setUpdateDescription("Field already present", UpdatePerformed.State.SKIPPED);
        }
    }

    @Override
    public void checkSanity() {
    }

    @Override
    public boolean isUpdateOk() {
        return (!dbErrors);
    }
}
