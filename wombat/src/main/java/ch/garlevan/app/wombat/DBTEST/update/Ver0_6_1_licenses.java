/*
 * Creates the arch_lic table, which holds license data, and seeds it with one row, taking the
 * schema from version 9 to 10 (named 0.6.1). Creation and seeding happen only when tableExists
 * reports the table missing. After that, LLMv2.refreshLix is called and the step is marked OK.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

import it.garlevan.tpf.transaction.cs.LLMv2;

/**
 *
 * This update includes the table containing the licensing key
 *
 */
public class Ver0_6_1_licenses extends BaseUpdaterModule {

    @Override
    public int getUpdatesOn() {
        return 9;
    }

    @Override
    public int getDbVersionAfter() {
        return 10;
    }

    @Override
    public String getDbVersionNameAfterUpdate() {
        return "0.6.1";
    }

    @Override
    public void doUpdate() {
        boHasRun = true;

        if (!tableExists("arch_lic")) {
            execSQL("Creating table arch_lic", "CREATE TABLE `arch_lic` ("
                    + "\t`id` VARCHAR(200) NOT NULL,"
                    + "\t`ek` TEXT NOT NULL,"
                    + "\t`es` TEXT NOT NULL,"
                    + "\tPRIMARY KEY (`id`)"
                    + ") ENGINE=MyISAM");

            // Inside the same guard as the CREATE, so an existing arch_lic keeps its rows and no
            // insert on an already used id is attempted.
            execSQL("Loading initial key", "INSERT INTO `arch_lic`  (`id`, `ek`, `es`)  "
                    + " VALUES  ('DEMO070.1905457-3047986', '', '')");
        }
        // Distribute the lic key
        LLMv2 lix = new LLMv2();
        // Called on every run, including when arch_lic already existed.
        lix.refreshLix();
        // Set unconditionally; isUpdateOk, not this description, checks the dbErrors flag.
        this.setUpdateDescription("OK", UpdatePerformed.State.OK);
    }

    @Override
    public void checkSanity() {
    }

    @Override
    public boolean isUpdateOk() {
        return (!dbErrors);
    }
}
