/*
 * Adds the columns description, dial_find and dial_replace to endpoints, then fills description
 * from each endpoint's type and channel name, moving the schema from 21 to 22.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

public class Ver0_8_2_epdescription extends BaseUpdaterModule {

    @Override
    public int getUpdatesOn() {
        return 21;
    }

    @Override
    public int getDbVersionAfter() {
        return 22;
    }

    @Override
    public String getDbVersionNameAfterUpdate() {
        return "0.8.2";
    }

    @Override
    public void doUpdate() {
        boHasRun = true;

        int changes = 0;

        // The three columns are added in one statement, gated only on the presence of description.
        if (!fieldExists("endpoints", "description")) {
            execSQL("Creating new description fields on endpoints",
                     "ALTER TABLE `endpoints`  " +
                     "ADD COLUMN `description` VARCHAR(50) NOT NULL DEFAULT '' ,  " +
                     "ADD COLUMN `dial_find` VARCHAR(50) NOT NULL DEFAULT '' ,  " +
                     "ADD COLUMN `dial_replace` VARCHAR(50) NOT NULL DEFAULT '' "
            );
            changes++;

            // Runs only inside the same branch, so descriptions are seeded just once. For example,
            // type "A" and channelName "b" give "A b".
            execSQL("Creating initial descriptions",
                     "UPDATE endpoints  " +
                     "SET description = CONCAT( `type`, \" \", `channelName` ) "
            );
            changes++;
        }


        // Any value above zero means the work was done; the count of 2 has no other effect.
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
