/*
 * Replaces the primary key of hop_calls with one on bagId when the table exists, moving the schema
 * from 28 to 29.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

public class Ver0_8_7c_pk_hop_calls extends BaseUpdaterModule {

    @Override
    public int getUpdatesOn() {
        return 28;
    }

    @Override
    public int getDbVersionAfter() {
        return 29;
    }

    @Override
    public String getDbVersionNameAfterUpdate() {
        return "0.8.7";
    }

    @Override
    public void doUpdate() {
        boHasRun = true;

        int changes = 0;


        // The branch runs whenever the table exists, without checking which primary key is
        // currently in place.
        if (tableExists("hop_calls")) {
            // A table holds only one primary key, so the drop must come before the add.
            execSQL("Dropping old PK on hop_calls",
            "ALTER TABLE `hop_calls` " +
            "DROP PRIMARY KEY ");

            // MySQL rejects this statement if bagId contains duplicate or null values.
            execSQL("Creating new PK on hop_calls",
                    "ALTER TABLE `hop_calls` " +
                    "ADD PRIMARY KEY (`bagId`) " );
            changes++;
        }



        if (changes > 0) {
            setUpdateDescription("OK", UpdatePerformed.State.OK);
        } else {
            // Reported as SKIPPED only when hop_calls does not exist.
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
