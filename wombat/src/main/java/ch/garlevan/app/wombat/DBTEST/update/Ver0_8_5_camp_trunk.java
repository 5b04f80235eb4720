/*
 * Adds description to trunks and the AMD and vars columns to campaigns, each only when its first
 * column is absent, moving the schema from 24 to 25.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

public class Ver0_8_5_camp_trunk extends BaseUpdaterModule {

    @Override
    public int getUpdatesOn() {
        return 24;
    }

    @Override
    public int getDbVersionAfter() {
        return 25;
    }

    @Override
    public String getDbVersionNameAfterUpdate() {
        return "0.8.5";
    }

    @Override
    public void doUpdate() {
        boHasRun = true;

        int changes = 0;

        // Existing trunks receive an empty description.
        if (!fieldExists("trunks", "description")) {
            execSQL("Creating new field description for trunks",
                    "ALTER TABLE `trunks`   " +
                    "ADD `description` varchar(255) NOT NULL DEFAULT '' "
            );
            changes++;
        }

        // The five campaign columns are added together, gated on amd_trk alone. vars is a NOT NULL
        // longtext with no DEFAULT, because MySQL TEXT columns cannot have one, so existing rows
        // get the type's implicit empty value.
        if (!fieldExists("campaigns", "amd_trk")) {
            execSQL("Creating new AMD and vars field on campaigns",
                    "ALTER TABLE `campaigns`   " +
                    "ADD `amd_trk` varchar(255) NOT NULL  DEFAULT 'OFF',  " +
                    "ADD `amd_parms` varchar(255) NOT NULL  DEFAULT '',  " +
                    "ADD `amd_audio_file` varchar(255) NOT NULL  DEFAULT '',  " +
                    "ADD `amd_fax_file` varchar(255) NOT NULL  DEFAULT '',  " +
                    "ADD `vars` longtext NOT NULL  "
            );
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
