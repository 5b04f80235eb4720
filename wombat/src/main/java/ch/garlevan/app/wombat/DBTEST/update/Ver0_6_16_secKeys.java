/*
 * Adds a securityKey text column to astservers, call_lists, campaigns, trunks and endpoints,
 * taking the schema from version 14 to 15 (named 0.6.16). doUpdate calls createStringField once
 * per table with the shared VARCHAR_255_EMPTY definition. It counts how many columns were really
 * created, and that count picks OK or SKIPPED.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

/**
 *
 * This update adds a securityKey field
 * to tables astservers, call_lists, campaigns, trunks and endpoints
 *
 */
public class Ver0_6_16_secKeys extends BaseUpdaterModule {

    @Override
    public int getUpdatesOn() {
        return 14;
    }

    @Override
    public int getDbVersionAfter() {
        return 15;
    }

    @Override
    public String getDbVersionNameAfterUpdate() {
        return "0.6.16";
    }

    /**
     * Spliced after the column name, giving for example ADD COLUMN `securityKey`  VARCHAR(255)
     * NULL DEFAULT '' ; existing rows receive an empty string.
     */
    public static final String VARCHAR_255_EMPTY = " VARCHAR(255) NULL DEFAULT '' ";

    @Override
    public void doUpdate() {
        boHasRun = true;
        int perf = 0;

        if (createStringField("astservers", "securityKey", VARCHAR_255_EMPTY)) perf++;
        if (createStringField("call_lists", "securityKey", VARCHAR_255_EMPTY)) perf++;
        if (createStringField("campaigns", "securityKey", VARCHAR_255_EMPTY)) perf++;
        if (createStringField("trunks", "securityKey", VARCHAR_255_EMPTY)) perf++;
        if (createStringField("endpoints", "securityKey", VARCHAR_255_EMPTY)) perf++;


        // With three of the five columns already present, perf is 2 and the step reports OK; only
        // all five present gives SKIPPED.
        if (perf > 0) {
            this.setUpdateDescription("OK", UpdatePerformed.State.OK);
        } else {
            this.setUpdateDescription("Field already present", UpdatePerformed.State.SKIPPED);
        }
    }

    /**
     * Returns true only when the column was missing and an ALTER was issued; table and column
     * names go into the SQL unescaped, and every call here passes fixed identifiers.
     */
    private boolean createStringField(String tabella, String campo, String tipoDefinizione) {
        if (!fieldExists(tabella, campo)) {
            execSQL("Creating field " + tabella + "." + campo, "ALTER TABLE `" + tabella + "`  ADD COLUMN `" + campo + "` " + tipoDefinizione);
            return true;
        }
        return false;
    }

    @Override
    public void checkSanity() {

    }

    @Override
    public boolean isUpdateOk() {
        return (!dbErrors);
    }
}
