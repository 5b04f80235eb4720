/*
 * Schema update step from version 36 to 37 ("18.05") for arch_users. It makes ultimo_logon
 * nullable and widens PASSWORD to 200 characters, adds pversion and psalt when they are missing,
 * adds prefix indexes on login and email when they are missing, and drops do_logon if it is
 * present.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;

public class Ver1805_encrpwd extends BaseUpdaterModule {

    @Override
    public int getUpdatesOn() {
        return 36;
    }

    @Override
    public int getDbVersionAfter() {
        return 37;
    }

    public String getDbVersionAfterUpdate() {
        return "18.05";
    }

    @Override
    public String getDbVersionNameAfterUpdate() {
        return "18.05";
    }

    @Override
    public void doUpdate() {

        //
        // Allow ultimo_logon to be NULL
        //
        execSQL("Updating size of Password",
                "ALTER TABLE `arch_users` CHANGE `ultimo_logon` `ultimo_logon` DATETIME DEFAULT NULL");

        execSQL("Updating size of Password",
                "ALTER TABLE `arch_users` CHANGE `PASSWORD` `PASSWORD` VARCHAR(200) NOT NULL  DEFAULT ''");

        // pversion defaults to 1, so existing rows read as version 1.
        addFieldIfMissing("arch_users", "pversion",
                "INT  NOT NULL  DEFAULT '1'  AFTER `PASSWORD`");

        addFieldIfMissing("arch_users", "psalt",
                "VARCHAR(100)  NOT NULL  DEFAULT ''  AFTER `pversion`");

        addIndexIfMissing("arch_users", "by_login", "`login`(10)");
        addIndexIfMissing("arch_users", "by_email", "`email`(10)");

        dropIndexIfPresent("arch_users", "do_logon");

        boHasRun = true;
    }

    @Override
    public void checkSanity() {

    }

    @Override
    public boolean isUpdateOk() {
        return !dbErrors;
    }

    /**
     * Returns true when the index was added. If indexExists finds the index, a no-op SELECT still
     * goes through execSQL with a description saying so, and false is returned. indexDefinition is
     * inserted as given, for example "`login`(10)".
     */
    public boolean addIndexIfMissing(String tableName, String indexName, String indexDefinition) {
        if (!indexExists(tableName, indexName)) {
            execSQL("Adding index " + indexName + " to table " + tableName,
                    "ALTER TABLE `" + tableName + "` ADD INDEX `" + indexName + "` (" + indexDefinition + ");");
            return true;
        } else {
            execSQL(
                    "Index " + indexName + " in table " + tableName + " already exists - not added",
                    "SELECT 1 AS NOTHINGTODO");
            return false;
        }
    }
}
