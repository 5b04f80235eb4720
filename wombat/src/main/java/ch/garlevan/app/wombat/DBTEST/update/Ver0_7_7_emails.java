/*
 * Adds the columns email_addresses and email_events to campaigns when they are missing, then sets
 * default email settings on existing campaigns, moving the schema from 20 to 21.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

public class Ver0_7_7_emails extends BaseUpdaterModule {

    @Override
    public int getUpdatesOn() {
        return 20;
    }

    @Override
    public int getDbVersionAfter() {
        return 21;
    }

    @Override
    public String getDbVersionNameAfterUpdate() {
        return "0.7.7";
    }

    @Override
    public void doUpdate() {
        boHasRun = true;

        int changes = 0;

        // Aggiungiamo un campo EmailAddresses
        if (!fieldExists("campaigns", "email_addresses")) {
            execSQL("Creating field campaigns.email_addresses",
                "ALTER TABLE `campaigns`  ADD COLUMN `email_addresses` VARCHAR(255) NULL DEFAULT '' ");
            changes++;
        }

        // Each column is checked and added on its own, so a rerun after a partial update adds only
        // the column that is still missing.
        if (!fieldExists("campaigns", "email_events")) {
            execSQL("Creating field campaigns.email_events",
                "ALTER TABLE `campaigns`  ADD COLUMN `email_events` VARCHAR(255) NULL DEFAULT '' ");
            changes++;
        }

        // This statement runs on every call, even when both columns already existed. Any row whose
        // email_events is null or empty gets 'NO', and its email_addresses is also reset to ''.
        execSQL("Updating events fo existing campaigns",
            "UPDATE campaigns " +
            " SET email_events = 'NO', email_addresses = '' " +
            " WHERE (email_events is null) " +
            "    OR (email_events = '') ");

        // changes counts only the added columns, so a run that performed just the UPDATE is
        // reported as SKIPPED.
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
