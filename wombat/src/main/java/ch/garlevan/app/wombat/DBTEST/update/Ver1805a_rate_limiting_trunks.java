/*
 * Schema update step from version 37 to 38 ("18.05") that adds integer columns rlMaxMsg (default
 * 100) and rlMsgEvery (default 1000) to trunks when each is missing; existing rows take these
 * defaults.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;

public class Ver1805a_rate_limiting_trunks extends BaseUpdaterModule {

    @Override
    public int getUpdatesOn() {
        return 37;
    }

    @Override
    public int getDbVersionAfter() {
        return 38;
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

        addFieldIfMissing("trunks", "rlMaxMsg", "INT  NOT NULL  DEFAULT '100'  AFTER `description`");
        // rlMsgEvery is placed after rlMaxMsg, so this relies on the line above having added that
        // column first.
        addFieldIfMissing("trunks", "rlMsgEvery", "INT NOT NULL  DEFAULT '1000'  AFTER `rlMaxMsg`");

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
     * Adds the index through execSQL and returns true, unless indexExists already finds it. In
     * that case a no-op SELECT runs under a description saying so, and false is returned.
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
