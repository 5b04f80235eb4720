/*
 * Schema update step from version 38 to 39 ("18.05") that adds an enum column serverType to
 * astservers, after serverDesc, when it is missing. Existing rows take the default 'ASTERISKAMI';
 * the only other allowed value is 'FAKEAMI'.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;

public class Ver1805b_ami_head_type extends BaseUpdaterModule {

    @Override
    public int getUpdatesOn() {
        return 38;
    }

    @Override
    public int getDbVersionAfter() {
        return 39;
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

        addFieldIfMissing("astservers", "serverType",
                "enum('ASTERISKAMI','FAKEAMI')  NOT NULL  DEFAULT 'ASTERISKAMI'  AFTER `serverDesc`");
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
     * Returns true after issuing ADD INDEX when indexExists reports the index absent. Otherwise it
     * runs SELECT 1 under a description noting that the index already exists and returns false.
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
