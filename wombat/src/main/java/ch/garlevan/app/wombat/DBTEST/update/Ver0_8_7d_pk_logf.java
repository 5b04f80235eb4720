/*
 * Redefines log_f.id as a plain INT(11) NOT NULL, removing AUTO_INCREMENT, when the table exists;
 * this moves the schema from 29 to 30.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

public class Ver0_8_7d_pk_logf extends BaseUpdaterModule {

    @Override
    public int getUpdatesOn() {
        return 29;
    }

    @Override
    public int getDbVersionAfter() {
        return 30;
    }

    @Override
    public String getDbVersionNameAfterUpdate() {
        return "0.8.7";
    }

    @Override
    public void doUpdate() {
        boHasRun = true;

        int changes = 0;


        // Gated only on the table existing, so each run issues the same CHANGE again.
        if (tableExists("log_f")) {
            // After this, the database no longer generates ids, so every insert into log_f must
            // supply its own non-null id.
            execSQL("Removing auto_increment from log_f",
            "ALTER TABLE `log_f` CHANGE `id` `id` INT(11)  NOT NULL ");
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
