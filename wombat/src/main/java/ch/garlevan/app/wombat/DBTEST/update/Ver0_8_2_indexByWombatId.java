/*
 * Adds the index byWombatId on log_f.wombatId when that index is absent, moving the schema from 22
 * to 23.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

public class Ver0_8_2_indexByWombatId extends BaseUpdaterModule {

    @Override
    public int getUpdatesOn() {
        return 22;
    }

    @Override
    public int getDbVersionAfter() {
        return 23;
    }

    @Override
    public String getDbVersionNameAfterUpdate() {
        return "0.8.2";
    }

    @Override
    public void doUpdate() {
        boHasRun = true;

        int changes = 0;

        // Checking by index name makes a rerun a no-op instead of an attempt to create a duplicate
        // index.
        if (!indexExists("log_f", "byWombatId")) {
            execSQL("Creating index on wombatId",
                     "ALTER TABLE `log_f` " +
                     "  ADD INDEX `byWombatId` (`wombatId`) "
            );
            changes++;
        }


        if (changes > 0) {
            setUpdateDescription("OK", UpdatePerformed.State.OK);
        } else {
            // The SKIPPED message is shared text; here it means the index already existed.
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
